/*
 * Turns a list of DailyDeal into rows of the offers dialog: ArrayAdapter builds each row, and the
 * override then writes the offer's text into the row's content view.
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
 * Rows of the daily offers dialog: each shows the offer's text, with its '+' signs as line breaks.
 */
public class DailyDealAdapter extends ArrayAdapter<DailyDeal> {

	public DailyDealAdapter(Context context, int resource, int textViewResourceId, List<DailyDeal> items) {
		super(context, resource, textViewResourceId, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// ArrayAdapter inflates or reuses the row and sets its own text first; the content then
		// replaces it, must be non-null, and shows each '+' as a newline, so "Today+Half price" is
		// two lines.
		View rowView = super.getView(position, convertView, parent);
		((TextView) rowView.findViewById(R.id.textview_dailydealContent)).setText(getItem(position).getContent().replace('+', '\n'));
		return rowView;
	}
}
