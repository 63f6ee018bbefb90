/*
 * Shows a vertical list of posters. Each row has the poster's name, post count, rank, activity and
 * award icons, and a nested horizontal list of that poster's posts. Binding a row queries the
 * offline post table by the poster's owner email, builds PostData objects from the cursor and
 * gives them to a new PostHorizontalAdapter. Tapping a post in the nested list saves session
 * values from MediaShareFragment to the myPref preferences, then asks the hosting MainActivity2 to
 * open that post. Taps on a whole row go to this adapter's own listener instead.
 */
package com.jalvalin.randomneighborchatEnglish;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.bumptech.glide.Glide;
import unnamed.PostData;
import unnamed.Poster;

public class PosterListAdapter extends RecyclerView.Adapter<PosterListAdapter.PosterViewHolder> {

    /**
     * Row data read by position in onBindViewHolder; its size is the row count.
     */
    public List<Poster> posters;

    public Context context;
    /**
     * Receives row taps; may be null.
     */
    public OnPosterClickListener listener;

    public PosterListAdapter(List<Poster> posters, Context context, OnPosterClickListener listener) {
        this.posters = posters;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(PosterViewHolder viewHolder, int i) {
        Poster poster = posters.get(i);
        viewHolder.bind(poster);
    }

    @Override
    public PosterViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.main_list_item_post_mod_ver, viewGroup, false);
        // This context is later cast to MainActivity2 when a post is tapped, so the RecyclerView
        // must be hosted by that activity.
        context = viewGroup.getContext();
        return new PosterViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return posters.size();
    }


    public class PosterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public Poster poster;
        public TextView nameView;
        public TextView countView;
        public ImageView rankView;
        public ImageView crownView;
        public ImageView activityView;
        public ImageView badgeView;
        public RecyclerView postList;
        /**
         * The name's colours from the layout. They are restored before the rank step of each bind,
         * so a recycled row does not keep the previous poster's rank or activity colour.
         */
        private final ColorStateList defaultNameColors;


        public PosterViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            nameView = itemView.findViewById(R.id.textView_PosterNameInList);
            defaultNameColors = nameView.getTextColors();
            postList = itemView.findViewById(R.id.RecycleView_PostHorizontal);
            countView = itemView.findViewById(R.id.textView_PosterPostsCount);
            rankView = itemView.findViewById(R.id.iv_rank);
            activityView = itemView.findViewById(R.id.iv_activity);
            crownView = itemView.findViewById(R.id.iv_crownordiamond);
            badgeView = itemView.findViewById(R.id.iv_badge);

        }

        /**
         * Rebuilds the row for one poster. The post count, name and nested post list come from the
         * offline post table, then the name colour and icons come from the poster's rank, activity
         * and gender. The query runs on the thread that binds, so each bind reads the database
         * again.
         */
        public void bind(Poster posterData) {
            this.poster = posterData;

            int count = 0;
            // A new list for each bind, so posts never carry over between rows.
            List<PostData> posts = new CopyOnWriteArrayList<PostData>();

            // Reads all columns of the offline post rows whose owneremail matches this poster. A
            // null cursor skips the count, the name and the nested list, leaving what a recycled
            // row last showed.
            Cursor cursor2 = context.getContentResolver()
                    .query(
                            DataProvider.offlineUserPostUri,
                            null,
                            "owneremail = ?",
                            new String[]{
                                    poster.getOwnerEmail()
                            },
                            null
                    );

            if (cursor2 != null) {

                if (cursor2.moveToFirst()) {

                    // getCount() is the number of matching rows, so three posts show "(3)".
                    count = cursor2.getCount();
                    countView.setText("(" + String.valueOf(count) + ")");

                    nameView.setText(poster.getPosterName());
                    nameView.setMarqueeRepeatLimit(-1);
                    nameView.setSingleLine(true);
                    nameView.setHorizontallyScrolling(true);
                    nameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    nameView.setSelected(true);

                    do {

                        PostData post = new PostData();
                        // Copies one row into a PostData holding the fields that
                        // PostHorizontalAdapter and openPostActivity read.
                        post.setPostId(cursor2.getString(cursor2.getColumnIndex("postid")));
                        post.setOwnerEmail(cursor2.getString(cursor2.getColumnIndex("owneremail")));
                        post.setPostDesc(cursor2.getString(cursor2.getColumnIndex("postdesc")));
                        post.setIconPath(cursor2.getString(cursor2.getColumnIndex("iconpath")));
                        post.setPostType(cursor2.getString(cursor2.getColumnIndex("posttype")));
                        post.setPostName(cursor2.getString(cursor2.getColumnIndex("postname")));
                        post.setPosterName(cursor2.getString(cursor2.getColumnIndex("postername")));
                        post.setPosterRank(cursor2.getString(cursor2.getColumnIndex("posterrank")));
                        post.setPosterActivity(cursor2.getString(cursor2.getColumnIndex("posteractivity")));
                        post.setDeviceId(cursor2.getString(cursor2.getColumnIndex("device_id")));
                        post.setPostRating(cursor2.getString(cursor2.getColumnIndex("postrating")));
                        posts.add(post);

                    } while (cursor2.moveToNext());

                    //posts adapter in horizontal
                    PostHorizontalAdapter adapter = new PostHorizontalAdapter(
                            posts,
                            context,
                            new PostHorizontalAdapter.OnItemClickListener() {
                                @Override
                                public void onItemClick(PostData roomData, int position) {

                                    // Before the post opens, the session values held in
                                    // MediaShareFragment's static fields are written to the myPref
                                    // preferences, and apply() saves them in the background. The
                                    // context is then cast to MainActivity2 to open the post with
                                    // the tapped post's fields.
                                    SharedPreferences.Editor editor = context.getSharedPreferences("myPref", Context.MODE_PRIVATE).edit();
                                    editor.putString("nickName", MediaShareFragment.sessionNickName);
                                    editor.putString("regid", MediaShareFragment.sessionRegId);
                                    editor.putString("age", MediaShareFragment.sessionAge);
                                    editor.putString("gender", MediaShareFragment.sessionGender);
                                    editor.putString("email", MediaShareFragment.subEmail);
                                    editor.putString("LocLong", MediaShareFragment.sessionLocLong);
                                    editor.putString("LocLat", MediaShareFragment.sessionLocLat);
                                    editor.putString("avatar", MediaShareFragment.sessionAvatar);
                                    editor.putString("rank", MediaShareFragment.sessionRank);
                                    editor.putString("activitylevel", MediaShareFragment.sessionActivityLevel);
                                    editor.putString("deviceid", MediaShareFragment.sessionDeviceId);
                                    editor.apply();

                                    ((MainActivity2) context).openPostActivity(
                                            roomData.getPostId(),
                                            roomData.getOwnerEmail(),
                                            roomData.getPostDesc(),
                                            roomData.getPostType(),
                                            roomData.getPostName(),
                                            roomData.getPosterName(),
                                            roomData.getPosterRank(),
                                            roomData.getPosterActivity(),
                                            roomData.getDeviceId(),
                                            roomData.getPostRating()
                                    );

                                }
                            });
                    // Each bind builds a new horizontal layout manager and adapter for the nested
                    // list, replacing those of the row's previous poster.
                    LinearLayoutManager layoutManager
                            = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

                    postList.setLayoutManager(layoutManager);

                    postList.setItemAnimator(new DefaultItemAnimator());
                    postList.setAdapter(adapter);

                } else {

                    // No posts: the row shows "(0)" and the name with an empty nested list.
                    postList.setAdapter(null);
                    count = 0;
                    countView.setText("(" + String.valueOf(count) + ")");

                    nameView.setText(poster.getPosterName());
                    nameView.setMarqueeRepeatLimit(-1);
                    nameView.setSingleLine(true);
                    nameView.setHorizontallyScrolling(true);
                    nameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    nameView.setSelected(true);
                }

                // Closed after either branch, once all rows have been copied.
                cursor2.close();
            }


            // true once the rank has coloured the name
            boolean boldName = true;
            // Resetting the colour and clearing the rank icon first matters because rows are
            // recycled: a poster without rank 1 or 2 would otherwise show the last poster's star.
            nameView.setTextColor(defaultNameColors);
            Glide.with(context).clear(rankView);
            try {
                // Rank 1 gives the rankOneName colour and a gold star, and rank 2 the rankTwoName
                // colour and a silver star. Any other number, or an unreadable rank, sets boldName
                // to false and adds nothing.
                int rank = Integer.parseInt(poster.getPosterRank());
                switch (rank) {
                    case 1:

                        nameView.setTextColor(context.getResources().getColor(R.color.rankOneName));
                        try {
                            Glide.with(context)
                                    .load(R.drawable.ic_star_gold)
                                    .into(rankView);

                        } catch (Exception ex) {

                        }

                        break;
                    case 2:
                        nameView.setTextColor(context.getResources().getColor(R.color.rankTwoName));
                        try {
                            Glide.with(context)
                                    .load(R.drawable.ic_star_silver)
                                    .into(rankView);

                        } catch (Exception ex) {

                        }

                        break;

                    default:
                        boldName = false;
                }
            } catch (Exception ex) {

                boldName = false;

            }


            // Crown and badge are cleared so that only a poster at activity level 3 shows them.
            Glide.with(context).clear(crownView);
            Glide.with(context).clear(badgeView);

            try {

                // Activity 1 shows only a low-activity star. Levels 2 and 3 also colour the name,
                // but only when the rank did not. Example: rank "1", activity "3" and gender
                // "Female" keep the rank-one colour and show the high star, a diamond and the
                // badge.
                if (Integer.parseInt(poster.getPosterActivity()) == 1) {
                    Glide.with(context)
                            .load(R.drawable.ic_star_lowactive)
                            .into(activityView);

                } else {

                    if (Integer.parseInt(poster.getPosterActivity()) == 2) {
                        if (!boldName) {
                            nameView.setTextColor(context.getResources().getColor(R.color.mediumActiveName));
                        }

                        Glide.with(context)
                                .load(R.drawable.ic_star_mediumactive)
                                .into(activityView);

                    } else {
                        if (Integer.parseInt(poster.getPosterActivity()) == 3) {
                            if (!boldName) {
                                nameView.setTextColor(context.getResources().getColor(R.color.highActiveName));
                            }
                            Glide.with(context)
                                    .load(R.drawable.ic_star_highactive)
                                    .into(activityView);

                            // A gender other than "Male" or "Female" shows no crown or diamond but
                            // still gets the badge. A null gender throws, and the catch below
                            // swallows it, so no badge is shown either.
                            if (poster.getPosterGender().equals("Male")) {


                                Glide.with(context)
                                        .load(R.drawable.ic_crown)
                                        .into(crownView);

                            } else {

                                if (poster.getPosterGender().equals("Female")) {

                                    Glide.with(context)
                                            .load(R.drawable.ic_diamond)
                                            .into(crownView);

                                }

                            }
                            Glide.with(context)
                                    .load(R.drawable.ic_badge)
                                    .into(badgeView);


                        }
                    }
                }
            } catch (Exception ex) {

            }

        }


        /**
         * Reports the bound poster and its current adapter position.
         */
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onPosterClick(poster, getBindingAdapterPosition());
            }
        }

    }

    /**
     * Supplied by whoever builds this adapter to handle taps on a whole row.
     */
    public interface OnPosterClickListener {

        void onPosterClick(Poster poster, int position);
    }
}
