package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * Grid adapter of the emoticon picker; the position of a cell is the emoticon id that is sent.
 */
public class EmojiAdapter extends BaseAdapter {

	public Context context;
	public Integer[] emojis;

	public EmojiAdapter(Context context, Integer[] emojis) {
		this.context = context;
		this.emojis = emojis;
	}

	@Override
	public int getCount() {
		return emojis.length;
	}

	@Override
	public Object getItem(int position) {
		return emojis[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
		int size = AppUtils.dpToPx(50, context);
		imageView.setLayoutParams(new android.widget.GridView.LayoutParams(size, size));
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setImageResource(emojis[position]);
		return imageView;
	}
}
