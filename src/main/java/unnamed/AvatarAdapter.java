/*
 * Feeds a spinner or grid: the count is the array length, each item is a drawable id, and each
 * item id is the position, which is the avatar or emoticon id that callers store. Each row is a
 * square image of sizeDp, 64 by default.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * Spinner adapter that shows one avatar drawable per row; the position is the avatar id. EmojiAdapter shows
 * the emoticons the same way, in smaller cells.
 */
public class AvatarAdapter extends BaseAdapter {

	public Context context;
	public Integer[] avatars;
	public int sizeDp;

	public AvatarAdapter(Context context, Integer[] avatars) {
		this(context, avatars, 64);
	}

	public AvatarAdapter(Context context, Integer[] avatars, int sizeDp) {
		this.context = context;
		this.avatars = avatars;
		this.sizeDp = sizeDp;
	}

	@Override
	public int getCount() {
		return avatars.length;
	}

	@Override
	public Object getItem(int position) {
		return avatars[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled view only when it is an ImageView.
		ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
		// For example, 64 dp at density 3.0 gives a 192-pixel square.
		int size = AppUtils.dpToPx(sizeDp, context);
		imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageView.setImageResource(avatars[position]);
		return imageView;
	}
}
