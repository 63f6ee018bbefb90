/*
 * Builds list rows for chat users showing name, age, distance, a status line, an avatar, a rank
 * star, an activity badge and a crown or diamond. getView inflates a row, fills its text fields,
 * looks up a stored profile picture through the content provider, and falls back to numbered
 * avatar resources or gender drawables. The row background depends on gender. Rank colours take
 * priority over activity colours through the isRankUser flag. Distance comes from getDistanceText,
 * comparing the static coordinates in MainChatListFragment with each user's stored location.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvalin.randomneighborchatEnglish.DataProvider;
import com.jalvalin.randomneighborchatEnglish.MainChatListFragment;
import com.jalvalin.randomneighborchatEnglish.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserListAdapter extends ArrayAdapter<ChatUser> {

	public Context context;
	/**
	 * The same list is passed to the ArrayAdapter superclass, so getView reads positions from the
	 * list that the adapter counts.
	 */
	public CopyOnWriteArrayList<ChatUser> users;
	/**
	 * Row layout resource that getView inflates for every position.
	 */
	public int layoutId;

	public UserListAdapter(Context context, int resource,
			int textViewResourceId, CopyOnWriteArrayList<ChatUser> users) {

		super(context, resource, textViewResourceId, users);
		this.context = context;
		this.users = users;
		this.layoutId = resource;
	}

	/**
	 * Degrees to radians; for example, 180 gives π.
	 */
	public static double toRadians(double deg) {
		return (deg * Math.PI / 180.0);
	}

	/**
	 * Converts radians to degrees despite the parameter name; it turns the central angle into
	 * degrees of arc.
	 */
	public static double toDegrees(double deg) {
		return (deg * 180.0 / Math.PI);
	}

	/**
	 * Returns text such as " (12.35) " followed by the km-away string, or the no-GPS string when a
	 * location is unusable or any coordinate fails to parse, null included.
	 */
	public static String getDistanceText(Context context,
			String currentUserLatitude, String currentUserLongitude,
			String matchUserLatitude, String matchUserLongitude) {
		try {
			// A latitude and longitude of exactly 0,0 for either user is taken as having no
			// location.
			if ((Double.parseDouble(currentUserLatitude) == 0 && Double
					.parseDouble(currentUserLongitude) == 0)
					|| (Double.parseDouble(matchUserLatitude) == 0 && Double
							.parseDouble(matchUserLongitude) == 0))
				return context.getString(R.string.noGPS);
			else {
				// Spherical law of cosines: degrees -> statute miles -> kilometres
				double theta = Double.parseDouble(currentUserLongitude)
						- Double.parseDouble(matchUserLongitude);
				double distance = Math
						.sin(toRadians(Double.parseDouble(currentUserLatitude)))
						* Math.sin(toRadians(Double
								.parseDouble(matchUserLatitude)))
						+ Math.cos(toRadians(Double
								.parseDouble(currentUserLatitude)))
						* Math.cos(toRadians(Double
								.parseDouble(matchUserLatitude)))
						* Math.cos(toRadians(theta));
				// acos turns the cosine of the central angle into the angle in radians; identical
				// points give a cosine of 1 and a distance of 0.
				distance = Math.acos(distance);
				distance = toDegrees(distance);
				// Each degree of arc is 60 nautical miles, and the factor 1.1515 converts them to
				// statute miles; 1 degree gives 69.09 miles.
				distance = distance * 60 * 1.1515;
				// Statute miles to kilometres: 69.09 miles becomes about 111.19 km.
				distance = distance * 1.609344;
				// US symbols force a dot as the decimal separator, so Double.valueOf can parse the
				// formatted text in any locale.
				DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(
						Locale.US);
				DecimalFormat df = new DecimalFormat("#.##", otherSymbols);
				// Rounds to at most two decimals through text; a whole number such as 5 prints
				// back as 5.0 because the double is concatenated.
				double currentDistance2 = Double.valueOf(df.format(distance));
				return " (" + currentDistance2 + ") "
						+ context.getString(R.string.kmaway);
			}
		} catch (Exception e) {
			return context.getString(R.string.noGPS);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row is inflated on each call, and convertView is not reused.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(layoutId, parent, false);

		TextView newMessages = (TextView) rowView
				.findViewById(R.id.textNewMessage);

		TextView opponentUserName = (TextView) rowView
				.findViewById(R.id.textName);
		ImageView profilePic = (ImageView) rowView.findViewById(R.id.avatar);
		TextView userAge = (TextView) rowView.findViewById(R.id.textAge);
		ImageView userRankImage = (ImageView) rowView.findViewById(R.id.iv_rank);
		TextView userDistance = (TextView) rowView
				.findViewById(R.id.textDistance);
		ImageView activityBadge = (ImageView) rowView
				.findViewById(R.id.iv_activity);
		ImageView crownOrDiamond = (ImageView) rowView
				.findViewById(R.id.iv_crownordiamond);

		// Any failure while filling the text fields is swallowed, so the remaining fields keep
		// their layout defaults.
		try {
			opponentUserName.setText(users.get(position).getName());
			// A limit of -1 repeats the marquee indefinitely, and the marquee only scrolls while
			// the view is selected.
			opponentUserName.setMarqueeRepeatLimit(-1);
			opponentUserName.setSingleLine(true);
			opponentUserName.setHorizontallyScrolling(true);
			opponentUserName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			opponentUserName.setSelected(true);

			userAge.setText("("
					+ users.get(position).getAge()
					+ ") "
					+ context
							.getString(com.jalvalin.randomneighborchatEnglish.R.string.yrs));

			// Distance runs from the coordinates held statically by MainChatListFragment to this
			// user's stored latitude and longitude.
			userDistance.setText(getDistanceText(context,
					MainChatListFragment.userLatitude,
					MainChatListFragment.userLongitude, users.get(position)
							.getLocLat(), users.get(position).getLocLong()));

			newMessages.setText(users.get(position).getSubStatus());
			newMessages.setMarqueeRepeatLimit(-1);
			newMessages.setSingleLine(true);
			newMessages.setHorizontallyScrolling(true);
			newMessages.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			newMessages.setSelected(true);
		} catch (Exception e) {
		}
		try {

			// Queries the content provider for a stored profile picture path by the user's email.
			Cursor cur = context.getContentResolver().query(
					DataProvider.profilePicUri, null,
					"useremail=?",
					new String[] { String.valueOf(users.get(position).getEmail()) },
					null);

			// When a row matches, a local file is shown if it exists; otherwise the numbered
			// avatar is used.
			if (cur.moveToFirst()) {
				String imagePath = cur.getString(cur
						.getColumnIndex("picpath"));

				File file = new File(imagePath);
				// Memory and disk caching are off, so a file replaced at the same path shows its
				// new image.
				if (file.exists()) {
					Glide.with(context).load(file).apply(RequestOptions.circleCropTransform())
							.apply(RequestOptions.skipMemoryCacheOf(true))
							.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
							.into(profilePic);
				} else {
					// getAvatar must hold a numeric string; a parse failure here jumps to the
					// outer catch and leaves the image unset.
					Glide
							.with(context)
							.load(AppUtils.getAvatarResource(
									context,
									Integer.parseInt(users.get(position).getAvatar())))
							.apply(RequestOptions.circleCropTransform()).into(profilePic);
				}

			} else {
				// With no stored picture, the numbered avatar is tried first; if that throws, a
				// gender drawable is used instead.
				try {
					Glide
							.with(context)
							.load(AppUtils.getAvatarResource(
									context,
									Integer.parseInt(users.get(position).getAvatar())))
							.apply(RequestOptions.circleCropTransform()).into(profilePic);
				} catch (Exception e) {
					try {
						// Gender is compared case-sensitively; a value other than "Male" or
						// "Female" gets no fallback image and a white background.
						if (users.get(position).getGender().equals("Male")) {

							Glide.with(context)
									.load(R.drawable.avatar_male)
									.apply(RequestOptions.circleCropTransform()).into(profilePic);

							rowView.setBackgroundColor(Color.parseColor("#FFFFFF"));
						} else if (users.get(position).getGender().equals("Female")) {
							Glide.with(context)
									.load(R.drawable.avatar_female)
									.apply(RequestOptions.circleCropTransform()).into(profilePic);
							rowView.setBackgroundColor(Color.parseColor("#FFB6C1"));

						} else
							rowView.setBackgroundColor(Color.parseColor("#FFFFFF"));
					} catch (Exception ex) {
					}
				} finally {
					// Row background always follows the user's gender
					try {
						// White for Male or unknown gender, pink for Female; this runs after both
						// the avatar load and its fallback.
						if (users.get(position).getGender().equals("Male")) {
							rowView.setBackgroundColor(Color.parseColor("#FFFFFF"));
						} else if (users.get(position).getGender().equals("Female")) {
							rowView.setBackgroundColor(Color.parseColor("#FFB6C1"));
						} else
							rowView.setBackgroundColor(Color.parseColor("#FFFFFF"));
					} catch (Exception e) {
					}
				}
			}

			cur.close();

		} catch (Exception e) {
		} finally {
			// Runs even when the query throws, so the background still follows gender; a null
			// gender falls into the empty catch.
			try {
				if (users.get(position).getGender().equals("Male")) {
					rowView.setBackgroundColor(Color.parseColor("#FFFFFF"));
				} else if (users.get(position).getGender().equals("Female")) {
					rowView.setBackgroundColor(Color.parseColor("#FFB6C1"));
				} else
					rowView.setBackgroundColor(Color.parseColor("#FFFFFF"));

			} catch (Exception e) {
			}
		}

		// True means neither the rank 1 nor the rank 2 branch ran, so activity colours may still
		// recolour the text; false means rank colours were applied and stay.
		boolean isRankUser = true;
		try {
			// Rank 1 gets the gold star and its colours, rank 2 the silver; any other rank, or one
			// that isn't numeric, leaves the rank icon empty.
			if (Integer.parseInt(users.get(position).getRank()) == 1) {
				opponentUserName.setTextColor(context.getResources().getColor(
						R.color.rankOneName));
				newMessages.setTextColor(context.getResources().getColor(
						R.color.rankOneRoomText));
				try {
					Glide.with(context).load(R.drawable.ic_star_gold)
							.into(userRankImage);
				} catch (Exception e) {
				}
				isRankUser = false;
			} else if (Integer.parseInt(users.get(position).getRank()) == 2) {

				opponentUserName.setTextColor(context.getResources().getColor(
						R.color.rankTwoName));
				newMessages.setTextColor(context.getResources().getColor(
						R.color.rankTwoRoomText));
				try {
					Glide.with(context).load(R.drawable.ic_star_silver)
							.into(userRankImage);
				} catch (Exception e) {
				}
				isRankUser = false;
			}
		} catch (Exception e1) {
		}

		try {
			// Level 1 only sets the low badge; levels 2 and 3 also recolour the text when no rank
			// colour was applied.
			if (Integer.parseInt(users.get(position).getActivityLevel()) == 1) {

				Glide
						.with(context)
						.load(R.drawable.ic_star_lowactive)
						.into(activityBadge);

			} else if (Integer.parseInt(users.get(position).getActivityLevel()) == 2) {
				if (isRankUser) {
					opponentUserName.setTextColor(context.getResources()
							.getColor(R.color.mediumActiveName));
					newMessages.setTextColor(context.getResources().getColor(
							R.color.mediumActiveRoomText));
				}
				Glide
						.with(context)
						.load(R.drawable.ic_star_mediumactive)
						.into(activityBadge);

			} else if (Integer.parseInt(users.get(position).getActivityLevel()) == 3) {
				if (isRankUser) {
					opponentUserName.setTextColor(context.getResources()
							.getColor(R.color.highActiveName));
					newMessages.setTextColor(context.getResources().getColor(
							R.color.highActiveRoomText));
				}
				Glide
						.with(context)
						.load(R.drawable.ic_star_highactive)
						.into(activityBadge);

				// Only activity level 3 adds a crown for Male or a diamond for Female.
				if (users.get(position).getGender().equals("Male")) {
					Glide.with(context)
							.load(R.drawable.ic_crown).into(crownOrDiamond);
				} else if (users.get(position).getGender().equals("Female")) {
					Glide.with(context)
							.load(R.drawable.ic_diamond)
							.into(crownOrDiamond);
				}
			}
		} catch (Exception e) {
		}

		// The row is returned even when every step above failed.
		return rowView;

	}

}
