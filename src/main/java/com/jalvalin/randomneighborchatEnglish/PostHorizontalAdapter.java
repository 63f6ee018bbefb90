/*
 * Binds a list of posts to horizontally scrolling cards that show a thumbnail, a scrolling title,
 * a type icon and a rating bar, and passes taps on a card to a listener. Each view holder's bind()
 * picks the thumbnail source in order: the post's stored icon path if that file exists, then a
 * file named after the post id in the app's external pictures or movies folder chosen by post
 * type, then a placeholder. When the fallback file is found, bind() stores its path as iconpath in
 * two content provider tables, so a later read of the post can use the direct path.
 */
package com.jalvalin.randomneighborchatEnglish;

import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.PostData;

public class PostHorizontalAdapter extends RecyclerView.Adapter<PostHorizontalAdapter.PostViewHolder> {

    /**
     * Read by position in onBindViewHolder, and its size is the item count; the adapter never
     * changes it, so whoever edits the list must also notify the adapter.
     */
    public List<PostData> posts;

    /**
     * Used by every Glide load and content resolver update in bind(); onCreateViewHolder replaces
     * it with the parent view's context.
     */
    public Context context;
    /**
     * May be null, in which case taps are ignored.
     */
    public OnItemClickListener listener;

    public PostHorizontalAdapter(List<PostData> posts, Context context, OnItemClickListener listener) {
        this.posts = posts;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(PostViewHolder viewHolder, int i) {
        PostData post = posts.get(i);
        viewHolder.bind(post);
    }

    @Override
    public PostViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.main_list_item_post_mod_hor, viewGroup, false);
        // From here on, bind() uses the RecyclerView's own context rather than the one passed to
        // the constructor.
        context = viewGroup.getContext();
        return new PostViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }


    /**
     * Holds the views of one card. The whole row, the avatar, the card and the title all send taps
     * to the same onClick, so a tap on any of them reports the bound post.
     */
    public class PostViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public PostData post;
        public ImageView avatarView;
        public TextView nameView;
        public ImageView typeView;
        public CardView cardView;
        public RatingBar ratingBar;
        /**
         * Star count set by the layout. It is kept so that a recycled card whose previous post had
         * an unreadable rating, which set the stars to zero, can show them again.
         */
        private final int defaultNumStars;

        public PostViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            avatarView = itemView.findViewById(R.id.avatar);
            nameView = itemView.findViewById(R.id.postName);
            typeView = itemView.findViewById(R.id.iv_type);
            cardView = itemView.findViewById(R.id.cardView);
            ratingBar = itemView.findViewById(R.id.rating_media);
            // Read once here, before any bind changes the star count.
            defaultNumStars = ratingBar.getNumStars();

            avatarView.setOnClickListener(this);
            cardView.setOnClickListener(this);
            nameView.setOnClickListener(this);

        }

        /**
         * Replaces every part of the card with this post's data and keeps the post for onClick.
         * The thumbnail, type icon and rating steps each catch their own exceptions, so a bad
         * field in one step does not stop the others.
         */
        public void bind(PostData post) {
            this.post = post;

            // A null icon path goes to the type-based lookup in the else branch. An empty path
            // loads nothing, so a recycled card keeps the image of the post it showed before.
            if (this.post.getIconPath() != null) {

                if (!TextUtils.isEmpty(this.post.getIconPath())) {

                    try {
                        // The stored path is used only if the file is still on disk; otherwise the
                        // file is looked for again by post type.
                        File selfiePath = new File(this.post.getIconPath());
                        if (selfiePath.exists()) {
                            // thumbnail(0.25f) first shows the image decoded at a quarter of its
                            // size while the full one loads. Memory caching is skipped, and both
                            // the source and the resized images go to the disk cache.
                            Glide.with(context)
                                    .load(selfiePath)
                                    .thumbnail(0.25f)
                                    .apply(RequestOptions.skipMemoryCacheOf(true))
                                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                                    .into(avatarView);
                        } else {

                            // A post type that is not an integer throws here, and the catch at the
                            // end of this branch shows the placeholder. Types other than 0 and 1
                            // leave the thumbnail as it was.
                            int postType = Integer.parseInt(this.post.getPostType());
                            switch (postType) {
                                case 0:
                                    // Type 0 is an image: for post id 42, the file looked for is
                                    // post_42.jpg in the app's external pictures folder.
                                    File imageIconFile = new File(context.getExternalFilesDir
                                            (Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/post_" + this.post.getPostId() + ".jpg");
                                    if (imageIconFile.exists()) {
                                        Glide.with(context)
                                                .load(imageIconFile)
                                                .thumbnail(0.25f)
                                                .apply(RequestOptions.skipMemoryCacheOf(true))
                                                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                                                .into(avatarView);

                                        // Saves the found path under iconpath in both post tables,
                                        // for rows with this postid. The PostData in the list is
                                        // not changed, so this card takes the direct path only
                                        // after the post is read again with the new value.
                                        ContentValues values = new ContentValues();
                                        values.put("iconpath", imageIconFile.getAbsolutePath());
                                        context.getContentResolver()
                                                .update(DataProvider.offlineUserPostUri,
                                                        values,
                                                        "postid=?",
                                                        new String[]{
                                                                this.post.getPostId()
                                                        }
                                                );

                                        context.getContentResolver()
                                                .update(
                                                        DataProvider.userPostUri,
                                                        values,
                                                        "postid=?",
                                                        new String[]{
                                                                this.post.getPostId()
                                                        }
                                                );

                                    } else {

                                        // With no file on disk, the card shows the media
                                        // placeholder cropped to a circle.
                                        Glide.with(context)
                                                .load(R.drawable.ic_perm_media_black_24dp)
                                                .apply(RequestOptions.circleCropTransform())
                                                .apply(RequestOptions.skipMemoryCacheOf(true))
                                                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                                                .into(avatarView);

                                    }
                                    break;
                                // Type 1 is a video: for post id 42, Glide loads a frame of
                                // post_42.mp4 from the external movies folder.
                                case 1:
//to set the thumbnail from video
                                    File videoIconFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
                                            .getAbsolutePath() + "/post_" + this.post.getPostId() + ".mp4");
                                    if (videoIconFile.exists()) {

                                        Glide.with(context)
                                                .load(videoIconFile)
                                                .thumbnail(0.25f)
                                                .apply(RequestOptions.skipMemoryCacheOf(true))
                                                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                                                .into(avatarView);


                                        // Same write-back as for images, using the video path.
                                        ContentValues values = new ContentValues();
                                        values.put("iconpath", videoIconFile.getAbsolutePath());
                                        context.getContentResolver()
                                                .update(DataProvider.offlineUserPostUri,
                                                        values,
                                                        "postid=?",
                                                        new String[]{
                                                                this.post.getPostId()
                                                        }
                                                );

                                        context.getContentResolver()
                                                .update(
                                                        DataProvider.userPostUri,
                                                        values,
                                                        "postid=?",
                                                        new String[]{
                                                                this.post.getPostId()
                                                        }
                                                );


                                    } else {
                                        Glide.with(context)
                                                .load(R.drawable.ic_perm_media_black_24dp)
                                                .apply(RequestOptions.circleCropTransform())
                                                .apply(RequestOptions.skipMemoryCacheOf(true))
                                                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                                                .into(avatarView);

                                    }
                                    break;

                            }

                        }

                    } catch (Exception ex) {

                        // Any exception in this branch, such as an unreadable post type or a null
                        // external folder, ends with the placeholder.
                        Glide.with(context)
                                .load(R.drawable.ic_perm_media_black_24dp)
                                .apply(RequestOptions.circleCropTransform())
                                .apply(RequestOptions.skipMemoryCacheOf(true))
                                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                                .into(avatarView);

                    }

                }
            } else {

                // With no stored path, the same lookup by post type runs, but here an exception
                // leaves the thumbnail untouched instead of showing the placeholder.
                try {
                    int postType = Integer.parseInt(this.post.getPostType());
                    switch (postType) {
                        case 0:
                            File imageIconFile = new File(context.getExternalFilesDir
                                    (Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/post_" + this.post.getPostId() + ".jpg");
                            if (imageIconFile.exists()) {
                                Glide.with(context)
                                        .load(imageIconFile)
                                        .thumbnail(0.25f)
                                        .apply(RequestOptions.skipMemoryCacheOf(true))
                                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                                        .into(avatarView);

                                // After this path is stored, the next read of this post has an
                                // icon path and skips this lookup.
                                ContentValues values = new ContentValues();
                                values.put("iconpath", imageIconFile.getAbsolutePath());
                                context.getContentResolver()
                                        .update(DataProvider.offlineUserPostUri,
                                                values,
                                                "postid=?",
                                                new String[]{
                                                        this.post.getPostId()
                                                }
                                        );

                                context.getContentResolver()
                                        .update(
                                                DataProvider.userPostUri,
                                                values,
                                                "postid=?",
                                                new String[]{
                                                        this.post.getPostId()
                                                }
                                        );

                            } else {

                                // A missing image file shows the placeholder in this branch too.
                                Glide.with(context)
                                        .load(R.drawable.ic_perm_media_black_24dp)
                                        .apply(RequestOptions.circleCropTransform())
                                        .apply(RequestOptions.skipMemoryCacheOf(true))
                                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                                        .into(avatarView);

                            }


                            break;
                        case 1:
//to set the thumbnail from video
                            File videoIconFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
                                    .getAbsolutePath() + "/post_" + this.post.getPostId() + ".mp4");

                            if (videoIconFile.exists()) {

                                Glide.with(context)
                                        .load(videoIconFile)
                                        .thumbnail(0.25f)
                                        .apply(RequestOptions.skipMemoryCacheOf(true))
                                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                                        .into(avatarView);

                                ContentValues values = new ContentValues();
                                values.put("iconpath", videoIconFile.getAbsolutePath());
                                context.getContentResolver()
                                        .update(DataProvider.offlineUserPostUri,
                                                values,
                                                "postid=?",
                                                new String[]{
                                                        this.post.getPostId()
                                                }
                                        );

                                context.getContentResolver()
                                        .update(
                                                DataProvider.userPostUri,
                                                values,
                                                "postid=?",
                                                new String[]{
                                                        this.post.getPostId()
                                                }
                                        );


                            } else {
                                Glide.with(context)
                                        .load(R.drawable.ic_perm_media_black_24dp)
                                        .apply(RequestOptions.circleCropTransform())
                                        .apply(RequestOptions.skipMemoryCacheOf(true))
                                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                                        .into(avatarView);

                            }

                            break;

                    }
                } catch (Exception ex) {
                    // an unreadable post type leaves the thumbnail untouched
                }

            }


            // A repeat limit of -1 scrolls the title without end. The marquee runs only while the
            // view is selected, which setSelected(true) below turns on.
            nameView.setText(this.post.getPostName());
            nameView.setMarqueeRepeatLimit(-1);
            nameView.setSingleLine(true);
            nameView.setHorizontallyScrolling(true);
            nameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            nameView.setSelected(true);


            // Type 0 gets a camera icon and type 1 a video camera icon. Any other or unreadable
            // type leaves the icon the recycled view already had.
            try {
                int postType = Integer.parseInt(this.post.getPostType());
                switch (postType) {
                    case 0:
                        Glide.with(context)
                                .load(R.drawable.ic_photo_camera_24dp)
                                .apply(RequestOptions.skipMemoryCacheOf(true))
                                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                                .into(typeView);

                        break;
                    case 1:
                        Glide.with(context)
                                .load(R.drawable.ic_videocam_black_24dp)
                                .apply(RequestOptions.skipMemoryCacheOf(true))
                                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                                .into(typeView);

                        break;


                }
            } catch (Exception ex) {
            }

            try {
                // For a rating string such as "3.5", the layout's star count is restored and 3.5
                // stars are filled. A null or non-numeric rating throws, and the catch hides the
                // stars by setting their count to zero.
                float rating = Float.parseFloat(this.post.getPostRating());
                ratingBar.setNumStars(defaultNumStars);
                ratingBar.setRating(rating);
            } catch (Exception ex) {
                ratingBar.setNumStars(0);
            }


        }


        /**
         * Sends the last bound post and the holder's current adapter position, which can be
         * RecyclerView.NO_POSITION while the list is being updated.
         */
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClick(post, getBindingAdapterPosition());
            }
        }

    }

    /**
     * Callback for taps on any part of a card, supplied by whoever builds this adapter.
     */
    public interface OnItemClickListener {

        void onItemClick(PostData post, int position);
    }
}
