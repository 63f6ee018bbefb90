/*
 * Turns a list of NotificationItem into rows of the notifications dialog: ArrayAdapter builds each
 * row, and the override then writes the notification's content into the row's text view.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalvalin.randomneighborchatEnglish.R;

import java.util.List;

/**
 * Rows of the notifications dialog: each shows the notification's text.
 */
public class NotificationAdapter extends ArrayAdapter<NotificationItem> {

	public NotificationAdapter(Context context, int resource, int textViewResourceId, List<NotificationItem> items) {
		super(context, resource, textViewResourceId, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// ArrayAdapter inflates or reuses the row and fills its own text view first; the content
		// then replaces the text in textview_notificationContent, whichever view that is.
		View rowView = super.getView(position, convertView, parent);
		((TextView) rowView.findViewById(R.id.textview_notificationContent)).setText(getItem(position).getContent());
		return rowView;
	}
}
