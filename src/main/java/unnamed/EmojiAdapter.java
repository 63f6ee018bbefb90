/*
 * Hands the emoticon image ids to AvatarAdapter with a fixed third argument, so AvatarAdapter's
 * code builds the grid.
 */
package unnamed;

import android.content.Context;

/**
 * Grid adapter of the emoticon picker; the position of a cell is the emoticon id that is sent.
 */
public class EmojiAdapter extends AvatarAdapter {

	public EmojiAdapter(Context context, Integer[] emojis) {
		super(context, emojis, 50);
	}
}
