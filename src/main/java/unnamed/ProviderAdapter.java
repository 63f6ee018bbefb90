/*
 * Turns the list of AdProvider entries into rows of the consent screen: ArrayAdapter builds each
 * row, and the override then writes the provider's name into the row's text view.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.ads.consent.AdProvider;
import com.jalvalin.randomneighborchatEnglish.R;

import java.util.List;

/**
 * Rows of the ad consent screen: each shows the name of an ad provider.
 */
public class ProviderAdapter extends ArrayAdapter<AdProvider> {

	public ProviderAdapter(Context context, int resource, int textViewResourceId, List<AdProvider> items) {
		super(context, resource, textViewResourceId, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// ArrayAdapter inflates or reuses the row and sets its own text first; getName() of the
		// item at this position then replaces the text in adProviderName.
		View rowView = super.getView(position, convertView, parent);
		((TextView) rowView.findViewById(R.id.adProviderName)).setText(getItem(position).getName());
		return rowView;
	}
}
