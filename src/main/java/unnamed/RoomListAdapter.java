/*
 * Turns a list of RoomItem into rows of the user rooms list: ArrayAdapter builds each row, and the
 * override then writes the room's name into it.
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
 * Rows of the user rooms list: each shows the room's name.
 */
public class RoomListAdapter extends ArrayAdapter<RoomItem> {

	public RoomListAdapter(Context context, int resource, int textViewResourceId, List<RoomItem> items) {
		super(context, resource, textViewResourceId, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// ArrayAdapter inflates or reuses the row and sets its own text first; getRoomName() then
		// replaces the text in textRoomNameUser.
		View rowView = super.getView(position, convertView, parent);
		((TextView) rowView.findViewById(R.id.textRoomNameUser)).setText(getItem(position).getRoomName());
		return rowView;
	}
}
