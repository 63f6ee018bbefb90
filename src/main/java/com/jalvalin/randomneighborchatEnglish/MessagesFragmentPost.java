package com.jalvalin.randomneighborchatEnglish;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.ListFragment;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.vanniktech.emoji.EmojiTextView;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import unnamed.AppUtils;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.content.Loader;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;

/**
 * The fragment is its own LoaderManager callback, so loader results go straight into
 * messageAdapter through swapCursor. The host activity must implement
 * OnFragmentInteractionListener, or onAttach throws before any of this runs.
 */
public class MessagesFragmentPost extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Holds a loaded ad that has not been shown yet, or null. It is null while a request is
     * pending, after a failed load and once an ad has been shown. startChatActivity reads this
     * field to decide whether to show an ad before opening a chat.
     */
    public InterstitialAd interstitialAd;
    /**
     * Created in onCreate with no cursor. The rows appear only after onLoadFinished swaps in the
     * loader's cursor, and they vanish again when onLoaderReset swaps in null.
     */
    public CursorAdapter messageAdapter;
    /**
     * The moment the fragment was created. It is captured once in onCreate and feeds calendar,
     * which formatTime uses as "today".
     */
    public Date now;
    /**
     * formatTime compares each message's year, month and day of month with this calendar. A
     * fragment that stays alive across midnight therefore keeps treating the earlier day as today.
     */
    public Calendar calendar;
    /**
     * A single static formatter shared by every instance. onCreate sets its time zone to UTC, so
     * stored "time" values are read as UTC instants, and that setting affects every other user of
     * this field as well.
     */
    public static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Index 0 is a date-only format and index 1 a time-only format, both in the default locale.
     * formatTime picks between them by index.
     */
    public static final DateFormat[] DISPLAY_FORMATS = { DateFormat.getDateInstance(), DateFormat.getTimeInstance() };
    /**
     * regId through deviceId hold the sender passed to the latest startChatActivity call. The ad
     * callbacks run later, after the ad closes, and build the chat intent from these fields, so
     * each call must overwrite them before any ad is shown.
     */
    public String regId;
    public String name;
    public String email;
    /**
     * Stored as a string even though startChatActivity receives an int. The intent built in the ad
     * callbacks therefore carries the same String extra type as the direct paths, which pass "" +
     * age.
     */
    public String age;
    public String gender;
    public String locLat;
    public String locLong;
    public String avatar;
    public String rank;
    public String activityLevel;
    public String deviceId;
    /**
     * Set in onActivityCreated before the first loadInterstitialAd call. It is true only when the
     * stored consent says the user is in the EEA and has turned off personalised ads.
     */
    public boolean nonPersonalizedAds = false;
    /**
     * Assigned each time startChatActivity runs, just to read the "noads" flag from the
     * "myCurrentSubscriptions" file.
     */
    public SharedPreferences subscriptionPrefs;

    /**
     * The cast host activity. It is set in onAttach and cleared in onDetach, and read once in
     * onActivityCreated to get the room id for the loader arguments.
     */
    public OnFragmentInteractionListener listener;
    /**
     * Defaults to true and is overwritten from the settings screen's preference at the end of
     * onActivityCreated. When false, bindView skips the avatar, rank and activity decoration and
     * collapses the avatar frame to zero width.
     */
    public Boolean displaySetting = true;

    /**
     * Implemented by the host activity. getRoomId supplies the single selection argument of the
     * loader query, so the list shows one room at a time.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called only from onActivityCreated, so the host must be able to answer by then. A later
         * room change needs the loader to be restarted with new arguments.
         */
        String getRoomId();
    }

    /**
     * A view-type adapter whose type ids come from the "type" column. getItemViewType, newView and
     * bindView must agree on every id, because bindView casts the tag that newView set for the
     * same id. The ListView recycles a view only into rows whose type matches, which keeps those
     * casts valid.
     */
    public class MessageCursorAdapter extends CursorAdapter {

        /**
         * Flags 0 means the adapter neither requeries nor registers its own content observer. New
         * data arrives only through the loader calling swapCursor.
         */
        public MessageCursorAdapter(Context context, Cursor c) {
            super(context, c, 0);

        }

        /**
         * CursorAdapter.getItem moves the shared cursor to the given position and returns it, so
         * this reads the "type" of that row. A side effect is that the adapter's cursor is left on
         * that row, which the tap handler in onStart relies on.
         */
        @Override
        public int getItemViewType(int position) {
            Cursor cursor = (Cursor) getItem(position);
            return getMessageType(cursor);
        }

        /**
         * Reports an empty list while no cursor is attached, that is before the first
         * onLoadFinished and after onLoaderReset.
         */
        @Override
        public int getCount() {
            return getCursor() == null ? 0 : super.getCount();
        }

        // view types go up to 11
        @Override
        public int getViewTypeCount() {
            // ListView requires every value from getItemViewType to lie between 0 and this count
            // minus one. The count therefore stays one above the largest id in use, 11.
            return 12;
        }

        /**
         * Reads the type at the cursor's current position, so callers must position the cursor
         * first. getItemViewType does this through getItem, and newView and bindView receive a
         * cursor already moved by CursorAdapter.
         */
        public final int getMessageType(Cursor cursor) {
            return cursor.getInt(cursor.getColumnIndex("type"));
        }

        /**
         * All eight holder objects are allocated on every call, but only the one matching the type
         * is filled and stored as the view's tag; the rest are dropped. A type value with no case
         * here leaves retView null.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            LeftChatHolder leftChatHolder = new LeftChatHolder();
            RightChatHolder rightChatHolder = new RightChatHolder();
            LeftImageHolder leftImageHolder = new LeftImageHolder();
            RightImageHolder rightImageHolder = new RightImageHolder();
            LeftAudioHolder leftAudioHolder = new LeftAudioHolder();
            RightAudioHolder rightAudioHolder = new RightAudioHolder();
            LeftReplyHolder leftReplyHolder = new LeftReplyHolder();
            RightReplyHolder rightReplyHolder = new RightReplyHolder();

            // The type comes from the row being inflated. It decides both the layout and which
            // holder class bindView will later cast the tag to.
            int type = getMessageType(cursor);
            View retView = null;
            switch (type) {

                // chat text message left aligned
                case 0: {
                    // attachToRoot is false so that the ListView adds the row itself; passing
                    // parent still lets the layout's own layout params apply.
                    retView = LayoutInflater.from(context).inflate(R.layout.chat_list_item_left_aligned, parent, false);

                    // The tag holds a reference to the holder, so the fields filled in after
                    // setTag are still what bindView sees.
                    retView.setTag(leftChatHolder);
                    leftChatHolder.avatar = (ImageView) retView.findViewById(R.id.avatar);
                    leftChatHolder.time = (TextView) retView.findViewById(R.id.text1);
                    leftChatHolder.message = (TextView) retView.findViewById(R.id.text2);
                    leftChatHolder.name = (TextView) retView.findViewById(R.id.textName);
                    leftChatHolder.rankIcon = (ImageView) retView.findViewById(R.id.iv_rank);
                    leftChatHolder.activityIcon = (ImageView) retView.findViewById(R.id.iv_activity);
                    leftChatHolder.avatarFrame = (FrameLayout) retView.findViewById(R.id.myAvatar);
                    leftChatHolder.badgeIcon = (ImageView) retView.findViewById(R.id.iv_crownordiamond);
                    // Keeps the layout's own colours for the name. bindView restores them before
                    // applying rank colours, so a recycled view does not keep the colours of a
                    // previous sender.
                    leftChatHolder.nameColors = leftChatHolder.name.getTextColors();
                    // The same for the message text. Both lists are reset at the start of every
                    // left text bind.
                    leftChatHolder.messageColors = leftChatHolder.message.getTextColors();
                    break;
                }

                // chat text message right aligned
                case 1: {
                    // Right-aligned rows add statusIcon for the delivery state and capture no
                    // default colours, unlike the left layouts.
                    retView = LayoutInflater.from(context).inflate(R.layout.chat_list_item_right_aligned, parent, false);

                    retView.setTag(rightChatHolder);
                    rightChatHolder.avatar = (ImageView) retView.findViewById(R.id.avatar);
                    rightChatHolder.time = (TextView) retView.findViewById(R.id.text1);
                    rightChatHolder.message = (TextView) retView.findViewById(R.id.text2);
                    rightChatHolder.name = (TextView) retView.findViewById(R.id.textName);
                    // The delivery status icon that bindView sets from the "msgstatus" column.
                    rightChatHolder.statusIcon = (ImageView) retView.findViewById(R.id.msg_status_iv);
                    rightChatHolder.rankIcon = (ImageView) retView.findViewById(R.id.iv_rank);
                    rightChatHolder.activityIcon = (ImageView) retView.findViewById(R.id.iv_activity);
                    rightChatHolder.avatarFrame = (FrameLayout) retView.findViewById(R.id.myAvatar);
                    rightChatHolder.badgeIcon = (ImageView) retView.findViewById(R.id.iv_crownordiamond);
                    break;
                }

                // chat image message left aligned
                case 2: {

                    // Image rows use avatar and time views with their own ids, avatarImageLeft and
                    // textTimeLeft, while the rank, activity, badge and frame ids are the same as
                    // in the text layouts.
                    retView = LayoutInflater.from(context).inflate(R.layout.chat_list_image_left_aligned, parent, false);

                    retView.setTag(leftImageHolder);
                    leftImageHolder.avatar = (ImageView) retView.findViewById(R.id.avatarImageLeft);
                    // The ImageView that receives the picture loaded from the file path stored in
                    // the row's "message" column.
                    leftImageHolder.image = (ImageView) retView.findViewById(R.id.imageleft);
                    leftImageHolder.time = (TextView) retView.findViewById(R.id.textTimeLeft);
                    leftImageHolder.name = (TextView) retView.findViewById(R.id.textNameImageLeft);
                    leftImageHolder.rankIcon = (ImageView) retView.findViewById(R.id.iv_rank);
                    leftImageHolder.activityIcon = (ImageView) retView.findViewById(R.id.iv_activity);
                    leftImageHolder.avatarFrame = (FrameLayout) retView.findViewById(R.id.myAvatar);
                    leftImageHolder.badgeIcon = (ImageView) retView.findViewById(R.id.iv_crownordiamond);
                    // Only the name colour is captured, because image rows have no message text to
                    // recolour.
                    leftImageHolder.nameColors = leftImageHolder.name.getTextColors();
                    break;

                }
                // chat image message right aligned
                case 3: {
                    // The right image layout takes the same fields as the left one plus
                    // statusIcon.
                    retView = LayoutInflater.from(context).inflate(R.layout.chat_list_image_right_aligned, parent, false);

                    retView.setTag(rightImageHolder);
                    rightImageHolder.avatar = (ImageView) retView.findViewById(R.id.avatarImageRight);
                    rightImageHolder.image = (ImageView) retView.findViewById(R.id.imageright);
                    rightImageHolder.time = (TextView) retView.findViewById(R.id.textTimeRight);
                    rightImageHolder.name = (TextView) retView.findViewById(R.id.textNameImageRight);
                    rightImageHolder.statusIcon = (ImageView) retView.findViewById(R.id.msg_status_iv);
                    rightImageHolder.rankIcon = (ImageView) retView.findViewById(R.id.iv_rank);
                    rightImageHolder.activityIcon = (ImageView) retView.findViewById(R.id.iv_activity);
                    rightImageHolder.avatarFrame = (FrameLayout) retView.findViewById(R.id.myAvatar);
                    rightImageHolder.badgeIcon = (ImageView) retView.findViewById(R.id.iv_crownordiamond);
                    break;
                }
                // chat audio message left aligned
                case 4: {

                    // Audio rows have a play button instead of message text. bindView attaches a
                    // click listener to it that opens the file path stored in "message".
                    retView = LayoutInflater.from(context).inflate(R.layout.chat_list_item_left_aligned_room_aud, parent, false);

                    retView.setTag(leftAudioHolder);
                    leftAudioHolder.avatar = (ImageView) retView.findViewById(R.id.avatarLeft_AudRoom);
                    leftAudioHolder.time = (TextView) retView.findViewById(R.id.textTimeLeft_AudRoom);
                    leftAudioHolder.name = (TextView) retView.findViewById(R.id.textNameImageLeft_AudRoom);
                    leftAudioHolder.playButton = (ImageView) retView.findViewById(R.id.Play_Audio_Left_btn_AudRoom);
                    leftAudioHolder.rankIcon = (ImageView) retView.findViewById(R.id.iv_rank);
                    leftAudioHolder.activityIcon = (ImageView) retView.findViewById(R.id.iv_activity);
                    leftAudioHolder.avatarFrame = (FrameLayout) retView.findViewById(R.id.myAvatar);
                    leftAudioHolder.badgeIcon = (ImageView) retView.findViewById(R.id.iv_crownordiamond);
                    leftAudioHolder.nameColors = leftAudioHolder.name.getTextColors();
                    break;
                }
                // chat audio message right aligned
                case 5: {
                    // The right audio layout takes the same fields as the left one plus
                    // statusIcon.
                    retView = LayoutInflater.from(context).inflate(R.layout.chat_list_item_right_aligned_room_aud, parent, false);

                    retView.setTag(rightAudioHolder);
                    rightAudioHolder.avatar = (ImageView) retView.findViewById(R.id.avatarRight_AudRoom);
                    rightAudioHolder.time = (TextView) retView.findViewById(R.id.textTimeRight_AudRoom);
                    rightAudioHolder.name = (TextView) retView.findViewById(R.id.textNameImageRight_AudRoom);
                    rightAudioHolder.playButton = (ImageView) retView.findViewById(R.id.Play_Audio_Right_btn_AudRoom);
                    rightAudioHolder.statusIcon = (ImageView) retView.findViewById(R.id.msg_status_iv);
                    rightAudioHolder.rankIcon = (ImageView) retView.findViewById(R.id.iv_rank);
                    rightAudioHolder.activityIcon = (ImageView) retView.findViewById(R.id.iv_activity);
                    rightAudioHolder.avatarFrame = (FrameLayout) retView.findViewById(R.id.myAvatar);
                    rightAudioHolder.badgeIcon = (ImageView) retView.findViewById(R.id.iv_crownordiamond);
                    break;
                }

                // chat sticker message left aligned
                case 6: {

                    // Sticker rows reuse LeftImageHolder and the same view ids as image rows, so
                    // bindView handles both with one holder class and only the layout resource
                    // differs.
                    retView = LayoutInflater.from(context).inflate(R.layout.chat_list_emo_left_aligned, parent, false);

                    retView.setTag(leftImageHolder);
                    leftImageHolder.avatar = (ImageView) retView.findViewById(R.id.avatarImageLeft);
                    leftImageHolder.image = (ImageView) retView.findViewById(R.id.imageleft);
                    leftImageHolder.time = (TextView) retView.findViewById(R.id.textTimeLeft);
                    leftImageHolder.name = (TextView) retView.findViewById(R.id.textNameImageLeft);
                    leftImageHolder.rankIcon = (ImageView) retView.findViewById(R.id.iv_rank);
                    leftImageHolder.activityIcon = (ImageView) retView.findViewById(R.id.iv_activity);
                    leftImageHolder.avatarFrame = (FrameLayout) retView.findViewById(R.id.myAvatar);
                    leftImageHolder.badgeIcon = (ImageView) retView.findViewById(R.id.iv_crownordiamond);
                    leftImageHolder.nameColors = leftImageHolder.name.getTextColors();
                    break;

                }
                // chat sticker message right aligned
                case 7: {
                    // The right sticker row reuses RightImageHolder and the right image view ids,
                    // including statusIcon.
                    retView = LayoutInflater.from(context).inflate(R.layout.chat_list_emo_right_aligned, parent, false);

                    retView.setTag(rightImageHolder);
                    rightImageHolder.avatar = (ImageView) retView.findViewById(R.id.avatarImageRight);
                    rightImageHolder.image = (ImageView) retView.findViewById(R.id.imageright);
                    rightImageHolder.time = (TextView) retView.findViewById(R.id.textTimeRight);
                    rightImageHolder.name = (TextView) retView.findViewById(R.id.textNameImageRight);
                    rightImageHolder.statusIcon = (ImageView) retView.findViewById(R.id.msg_status_iv);
                    rightImageHolder.rankIcon = (ImageView) retView.findViewById(R.id.iv_rank);
                    rightImageHolder.activityIcon = (ImageView) retView.findViewById(R.id.iv_activity);
                    rightImageHolder.avatarFrame = (FrameLayout) retView.findViewById(R.id.myAvatar);
                    rightImageHolder.badgeIcon = (ImageView) retView.findViewById(R.id.iv_crownordiamond);
                    break;
                }

                // chat text message left aligned with reply
                case 10: {

                    // Reply rows extend the left text row with two EmojiTextViews that show the
                    // quoted message's sender and text.
                    retView = LayoutInflater.from(context).inflate(R.layout.chat_list_item_left_aligned_reply, parent, false);

                    retView.setTag(leftReplyHolder);
                    leftReplyHolder.avatar = (ImageView) retView.findViewById(R.id.avatar);
                    leftReplyHolder.time = (TextView) retView.findViewById(R.id.text1);
                    leftReplyHolder.message = (TextView) retView.findViewById(R.id.text2);
                    leftReplyHolder.name = (TextView) retView.findViewById(R.id.textName);
                    leftReplyHolder.rankIcon = (ImageView) retView.findViewById(R.id.iv_rank);
                    leftReplyHolder.activityIcon = (ImageView) retView.findViewById(R.id.iv_activity);
                    leftReplyHolder.avatarFrame = (FrameLayout) retView.findViewById(R.id.myAvatar);
                    // Cast to EmojiTextView, so the layout must declare these ids with that class,
                    // or the cast throws while the row is inflated.
                    leftReplyHolder.replySenderName = (EmojiTextView) retView.findViewById(R.id.textSenderName);
                    leftReplyHolder.replySenderText = (EmojiTextView) retView.findViewById(R.id.textSenderText);
                    leftReplyHolder.badgeIcon = (ImageView) retView.findViewById(R.id.iv_crownordiamond);
                    leftReplyHolder.nameColors = leftReplyHolder.name.getTextColors();
                    leftReplyHolder.messageColors = leftReplyHolder.message.getTextColors();
                    break;
                }

                // chat text message right aligned with reply
                case 11: {
                    // The right reply layout takes the same fields as the left one, with
                    // statusIcon and no captured colours.
                    retView = LayoutInflater.from(context).inflate(R.layout.chat_list_item_right_aligned_reply, parent, false);

                    retView.setTag(rightReplyHolder);
                    rightReplyHolder.avatar = (ImageView) retView.findViewById(R.id.avatar);
                    rightReplyHolder.time = (TextView) retView.findViewById(R.id.text1);
                    rightReplyHolder.message = (TextView) retView.findViewById(R.id.text2);
                    rightReplyHolder.name = (TextView) retView.findViewById(R.id.textName);
                    rightReplyHolder.statusIcon = (ImageView) retView.findViewById(R.id.msg_status_iv);
                    rightReplyHolder.rankIcon = (ImageView) retView.findViewById(R.id.iv_rank);
                    rightReplyHolder.activityIcon = (ImageView) retView.findViewById(R.id.iv_activity);
                    rightReplyHolder.avatarFrame = (FrameLayout) retView.findViewById(R.id.myAvatar);
                    rightReplyHolder.replySenderName = (EmojiTextView) retView.findViewById(R.id.textSenderName);
                    rightReplyHolder.replySenderText = (EmojiTextView) retView.findViewById(R.id.textSenderText);
                    rightReplyHolder.badgeIcon = (ImageView) retView.findViewById(R.id.iv_crownordiamond);
                    break;
                }

            }

            // The view is returned with its holder tag set, ready for the bindView call that
            // CursorAdapter makes next.
            return retView;
        }


        /**
         * Binding runs in two layers. When displaySetting is on, it sets the avatar, colours and
         * icons from rank, activity level and gender; otherwise it collapses the avatar frame. The
         * row's content is set in both cases. Most steps sit in their own empty catch blocks, so a
         * bad column value only skips that step, and for the image, audio and sticker types a
         * failure in the outer try leaves the rest of the row unbound.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Uses the same column as getItemViewType, so the holder cast below matches what
            // newView stored for this view.
            int type = getMessageType(cursor);

            switch (type) {
                case 0: {
                    // The cast is valid because the ListView passes only views created for type 0
                    // here.
                    final LeftChatHolder holder = (LeftChatHolder) view.getTag();
                    if (displaySetting) {
                        // Avatar lookup order: the sender's stored profile picture found by email,
                        // then the numbered bundled avatar, then a male or female default picked
                        // by gender.
                        String myPic = "";
                        String gender = cursor.getString(cursor.getColumnIndex("gender"));
                        // Starts as "0" so that a failure reading the column still leaves a
                        // parseable number for getAvatarResource.
                        String avatar = "0";
                        try {
                            avatar =cursor.getString(cursor.getColumnIndex("avatar"));
                        } catch (Exception e) {
                        }
                        try {
                            // Looks up the sender's profile picture in DataProvider.profilePicUri
                            // by matching useremail against this row's "email" column.
                            ContentResolver cr = context.getContentResolver();
                            String mSelectionClause;
                            String[] mSelectionArgs;
                            Cursor myPicCursor;
                            mSelectionClause = "useremail = ?";
                            mSelectionArgs = new String[]{cursor.getString(cursor.getColumnIndex("email"))};
                            myPicCursor = cr.query(DataProvider.profilePicUri, null, mSelectionClause, mSelectionArgs, null);
                            // A matching row gives a local file path. Glide crops it to a circle
                            // and skips both its memory and disk caches, so a replaced file at the
                            // same path shows its new content.
                            if (myPicCursor.moveToFirst()) {
                                myPic = myPicCursor.getString(myPicCursor.getColumnIndex("picpath"));
                                File imgFile = new File(myPic);
                                Glide.with(context).load(imgFile).apply(RequestOptions.circleCropTransform()).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(holder.avatar);
                            } else {
                                try {
                                    // No stored picture: the "avatar" value is parsed as a number
                                    // and mapped to a bundled drawable. A null or non-numeric
                                    // value throws into the gender fallback below.
                                    Glide.with(context).load(AppUtils.getAvatarResource(context, Integer.parseInt(avatar))).apply(RequestOptions.circleCropTransform()).into(holder.avatar);
                                } catch (Exception e) {
                                    try {
                                        // Only "Male" and "Female" load a default picture. For any
                                        // other gender value, or a null one (caught by the inner
                                        // catch), no avatar load is issued.
                                        if (gender.equals("Male")) {
                                            Glide.with(context).load(R.drawable.avatar_male).apply(RequestOptions.circleCropTransform()).into(holder.avatar);
                                        } else if (gender.equals("Female")) {
                                            Glide.with(context).load(R.drawable.avatar_female).apply(RequestOptions.circleCropTransform()).into(holder.avatar);
                                        }
                                    } catch (Exception e2) {
                                    }
                                }

                            }
                            // Closed on the normal path once the picture is chosen. Everything
                            // inside this try is skipped silently if the query or a column lookup
                            // throws.
                            myPicCursor.close();
                        } catch (Exception e) {
                        }

                        // set rank
                        holder.name.setTextColor(holder.nameColors);
                        // Resets both text colours to the captured layout defaults and clears the
                        // three icons through Glide before applying this row's values, because the
                        // view may be recycled from a sender with a different rank.
                        holder.message.setTextColor(holder.messageColors);
                        Glide.with(context).clear(holder.rankIcon);
                        Glide.with(context).clear(holder.activityIcon);
                        Glide.with(context).clear(holder.badgeIcon);
                        // Stays true while no rank colour has been applied. Activity levels 2 and
                        // 3 recolour the texts only while it is still true, so rank colours win
                        // over activity colours.
                        Boolean setRankIcon = true;
                        try {
                            // Rank 1 gets gold colours and star, rank 2 silver. Any other number
                            // leaves the defaults, and a null or non-numeric rank throws into the
                            // empty catch with setRankIcon still true.
                            String rank = cursor.getString(cursor.getColumnIndex("rank"));
                            if (Integer.parseInt(rank) == 1) {
                                holder.name.setTextColor(getResources().getColor(R.color.rankOneName));
                                holder.message.setTextColor(getResources().getColor(R.color.rankOneRoomText));
                                setRankIcon = false;
                                try {
                                    Glide.with(context).load(R.drawable.ic_star_gold).into(holder.rankIcon);

                                } catch (Exception e) {
                                }

                            } else if (Integer.parseInt(rank) == 2) {
                                holder.name.setTextColor(getResources().getColor(R.color.rankTwoName));
                                holder.message.setTextColor(getResources().getColor(R.color.rankTwoRoomText));
                                setRankIcon = false;
                                try {
                                    Glide.with(context).load(R.drawable.ic_star_silver).into(holder.rankIcon);
                                } catch (Exception e) {
                                }
                            }
                        } catch (Exception e) {
                        }

                        // set actiity icon
                        try {
                            // Activity 1 sets only the low-activity star. Activity 2 adds medium
                            // colours and activity 3 adds high colours, each only when no rank
                            // applied. For example, rank "2" with activity "3" keeps the silver
                            // colours but still gets the high-activity star and a badge.
                            String activity = cursor.getString(cursor.getColumnIndex("activitylevel"));
                            if (Integer.parseInt(activity) == 1) {
                                Glide.with(context).load(R.drawable.ic_star_lowactive).into(holder.activityIcon);
                            } else if (Integer.parseInt(activity) == 2) {
                                if (setRankIcon) {
                                    holder.name.setTextColor(getResources().getColor(R.color.mediumActiveName));
                                    holder.message.setTextColor(getResources().getColor(R.color.mediumActiveRoomText));
                                }
                                Glide.with(context).load(R.drawable.ic_star_mediumactive).into(holder.activityIcon);
                            } else if (Integer.parseInt(activity) == 3) {
                                if (setRankIcon) {
                                    holder.name.setTextColor(getResources().getColor(R.color.highActiveName));
                                    holder.message.setTextColor(getResources().getColor(R.color.highActiveRoomText));
                                }
                                Glide.with(context).load(R.drawable.ic_star_highactive).into(holder.activityIcon);
                                // The crown or diamond badge appears only at activity level 3 and
                                // is chosen by gender. Other gender values leave the badge cleared
                                // from the reset above.
                                if (gender.equals("Male")) {
                                    Glide.with(context).load(R.drawable.ic_crown).into(holder.badgeIcon);
                                } else if (gender.equals("Female")) {
                                    Glide.with(context).load(R.drawable.ic_diamond).into(holder.badgeIcon);
                                }

                            }
                        } catch (Exception e) {
                        }


                    }else{
                        // The frame's layout params are edited in place to width 0, hiding the
                        // avatar area. The change is applied on the view's next layout pass.
                        holder.avatarFrame.getLayoutParams().width = 0;

                    }
                    // Time, name and message are set whatever displaySetting is. formatTime shows
                    // a clock time for messages from the reference day and a date for others.
                    String time = cursor.getString(cursor.getColumnIndex("time"));
                    holder.time.setText(formatTime(time));
                    holder.name.setText(cursor.getString(cursor.getColumnIndex("name")));
                    holder.message.setText(cursor.getString(cursor.getColumnIndex("message")));
                    break;
                }
                case 1: {
                    // The own-side text row. Its avatar comes from a local preference instead of a
                    // database query.
                    final RightChatHolder holder = (RightChatHolder) view.getTag();
                    if (displaySetting) {
                        String myPic = "";
                        String gender = cursor.getString(cursor.getColumnIndex("gender"));
                        // Defaults to "0" so that getAvatarResource still gets a parseable number
                        // if reading the column fails.
                        String avatar="0";
                        try {
                            avatar = cursor.getString(cursor.getColumnIndex("avatar"));
                        } catch (Exception e) {
                        }
                        try {
                            // Right-aligned rows read the picture path from the "myProfilePicture"
                            // preferences. "N/A" is the default that marks that no path has been
                            // saved, and then the numbered or gender avatar is used.
                            SharedPreferences prefs = MessagesFragmentPost.this.getActivity().getSharedPreferences("myProfilePicture", Context.MODE_PRIVATE);
                            myPic = prefs.getString("myPicPath", "N/A");
                            if (!myPic.equals("N/A")) {
                                File imgFile = new File(myPic);
                                // Loads the saved file with circle crop and no caching, so a newly
                                // saved picture at the same path is shown instead of a stale
                                // cached copy.
                                Glide.with(context).load(imgFile).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).apply(RequestOptions.circleCropTransform()).into(holder.avatar);
                            } else {
                                try {
                                    Glide.with(context).load(AppUtils.getAvatarResource(context, Integer.parseInt(avatar))).apply(RequestOptions.circleCropTransform()).into(holder.avatar);
                                } catch (Exception e) {
                                    if (gender.equals("Male")) {
                                        Glide.with(context).load(R.drawable.avatar_male).apply(RequestOptions.circleCropTransform()).into(holder.avatar);
                                    } else if (gender.equals("Female")) {
                                        Glide.with(context).load(R.drawable.avatar_female).apply(RequestOptions.circleCropTransform()).into(holder.avatar);
                                    }
                                }

                            }

                        } catch (Exception e) {
                        }

                        // set rank
                        Boolean setRankIcon = true;
                        // Same precedence as the left rows: rank 1 or 2 sets colours and clears
                        // setRankIcon, so activity levels 2 and 3 cannot override them. This
                        // holder has no stored default colours to restore first.
                        try {
                            String rank = cursor.getString(cursor.getColumnIndex("rank"));
                            if (Integer.parseInt(rank) == 1) {
                                holder.name.setTextColor(getResources().getColor(R.color.rankOneName));
                                holder.message.setTextColor(getResources().getColor(R.color.rankOneRoomText));
                                setRankIcon = false;
                                try {
                                    Glide.with(context).load(R.drawable.ic_star_gold).into(holder.rankIcon);

                                } catch (Exception e) {
                                }

                            } else if (Integer.parseInt(rank) == 2) {
                                holder.name.setTextColor(getResources().getColor(R.color.rankTwoName));
                                holder.message.setTextColor(getResources().getColor(R.color.rankTwoRoomText));
                                setRankIcon = false;
                                try {
                                    Glide.with(context).load(R.drawable.ic_star_silver).into(holder.rankIcon);
                                } catch (Exception e) {
                                }
                            }
                        } catch (Exception e) {
                        }

                        // set actiity icon
                        try {
                            // Activity 1 sets only the low-activity star; levels 2 and 3 add
                            // colours unless a rank colour was already applied, and level 3 also
                            // adds a gender badge.
                            String activity = cursor.getString(cursor.getColumnIndex("activitylevel"));
                            if (Integer.parseInt(activity) == 1) {
                                Glide.with(context).load(R.drawable.ic_star_lowactive).into(holder.activityIcon);
                            } else if (Integer.parseInt(activity) == 2) {
                                if (setRankIcon) {
                                    holder.name.setTextColor(getResources().getColor(R.color.mediumActiveName));
                                    holder.message.setTextColor(getResources().getColor(R.color.mediumActiveRoomText));
                                }
                                Glide.with(context).load(R.drawable.ic_star_mediumactive).into(holder.activityIcon);
                            } else if (Integer.parseInt(activity) == 3) {
                                if (setRankIcon) {
                                    holder.name.setTextColor(getResources().getColor(R.color.highActiveName));
                                    holder.message.setTextColor(getResources().getColor(R.color.highActiveRoomText));
                                }
                                Glide.with(context).load(R.drawable.ic_star_highactive).into(holder.activityIcon);
                                if (gender.equals("Male")) {
                                    Glide.with(context).load(R.drawable.ic_crown).into(holder.badgeIcon);
                                } else if (gender.equals("Female")) {
                                    Glide.with(context).load(R.drawable.ic_diamond).into(holder.badgeIcon);
                                }

                            }
                        } catch (Exception e) {
                        }

                    }else {
                        // Hides the avatar area the same way as the left rows, by setting the
                        // frame's layout width to zero.
                        holder.avatarFrame.getLayoutParams().width = 0;
                    }
                    String time = cursor.getString(cursor.getColumnIndex("time"));

                    holder.time.setText(formatTime(time));
                    holder.name.setText(cursor.getString(cursor.getColumnIndex("name")));
                    holder.message.setText(cursor.getString(cursor.getColumnIndex("message")));
                    // Status 0 loads ic_waiting_v, 1 ic_sent_v, 2 ic_reach_v and 3 ic_readed_v.
                    // Any other value matches the empty default and leaves whatever icon the view
                    // already showed.
                    int msgStatus = cursor.getInt(cursor.getColumnIndex("msgstatus"));
                    switch (msgStatus) {
                        case 3: {
                            Glide.with(context).load(R.drawable.ic_readed_v).into(holder.statusIcon);
                            break;
                        }
                        case 1: {
                            Glide.with(context).load(R.drawable.ic_sent_v).into(holder.statusIcon);
                            break;
                        }
                        case 2: {
                            Glide.with(context).load(R.drawable.ic_reach_v).into(holder.statusIcon);
                            break;
                        }
                        case 0: {
                            Glide.with(context).load(R.drawable.ic_waiting_v).into(holder.statusIcon);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }

                case 2: {

                    // The whole image bind sits in one try. An exception anywhere, such as a
                    // missing column or a cast failure, skips the rest of this row without any
                    // message.
                    try {
                        final LeftImageHolder holder = (LeftImageHolder) view.getTag();
                        if (displaySetting) {

                            String myPic = "";
                            // Read outside the inner try, so a failure here ends the whole image
                            // bind through the outer catch.
                            String gender = cursor.getString(cursor.getColumnIndex("gender"));
                            String avatar="0";
                            try {
                                avatar = cursor.getString(cursor.getColumnIndex("avatar"));
                            } catch (Exception e) {
                            }
                            try {
                                // Same profile-picture query by sender email as the text rows,
                                // giving a circle-cropped file image when a row exists.
                                ContentResolver cr = context.getContentResolver();
                                String mSelectionClause;
                                String[] mSelectionArgs;
                                Cursor myPicCursor;
                                mSelectionClause = "useremail = ?";
                                mSelectionArgs = new String[]{cursor.getString(cursor.getColumnIndex("email"))};
                                myPicCursor = cr.query(DataProvider.profilePicUri, null, mSelectionClause, mSelectionArgs, null);
                                if (myPicCursor.moveToFirst()) {
                                    myPic = myPicCursor.getString(myPicCursor.getColumnIndex("picpath"));
                                    File imgFile = new File(myPic);
                                    Glide.with(context).load(imgFile).apply(RequestOptions.circleCropTransform()).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(holder.avatar);
                                } else {
                                    try {
                                        // Falls back to the numbered bundled avatar, then to the
                                        // gender default when parsing fails.
                                        Glide.with(context).load(AppUtils.getAvatarResource(context, Integer.parseInt(avatar))).apply(RequestOptions.circleCropTransform()).into(holder.avatar);
                                    } catch (Exception e) {
                                        try {
                                            if (gender.equals("Male")) {
                                                Glide.with(context).load(R.drawable.avatar_male).apply(RequestOptions.circleCropTransform()).into(holder.avatar);
                                            } else if (gender.equals("Female")) {
                                                Glide.with(context).load(R.drawable.avatar_female).apply(RequestOptions.circleCropTransform()).into(holder.avatar);
                                            }
                                        } catch (Exception e2) {
                                        }
                                    }

                                }
                                // Closes the picture query on the normal path before rank handling
                                // starts.
                                myPicCursor.close();
                            } catch (Exception e) {
                            }

                            // set rank
                            holder.name.setTextColor(holder.nameColors);
                            // Only the name colour is restored from the layout default, since
                            // image rows have no message text. The three icons are cleared so a
                            // recycled row does not show the previous sender's icons.
                            Glide.with(context).clear(holder.rankIcon);
                            Glide.with(context).clear(holder.activityIcon);
                            Glide.with(context).clear(holder.badgeIcon);
                            Boolean setRankIcon = true;
                            try {
                                // Rank 1 or 2 recolours the name and sets the gold or silver star;
                                // any other or unreadable value keeps the restored default colour.
                                String rank = cursor.getString(cursor.getColumnIndex("rank"));
                                if (Integer.parseInt(rank) == 1) {
                                    holder.name.setTextColor(getResources().getColor(R.color.rankOneName));
                                    setRankIcon = false;
                                    try {
                                        Glide.with(context).load(R.drawable.ic_star_gold).into(holder.rankIcon);

                                    } catch (Exception e) {
                                    }

                                } else if (Integer.parseInt(rank) == 2) {
                                    holder.name.setTextColor(getResources().getColor(R.color.rankTwoName));
                                    setRankIcon = false;
                                    try {
                                        Glide.with(context).load(R.drawable.ic_star_silver).into(holder.rankIcon);
                                    } catch (Exception e) {
                                    }
                                }
                            } catch (Exception e) {
                            }

                            // set actiity icon
                            try {
                                // Activity 2 and 3 recolour only the name here, and only when no
                                // rank colour was set. Level 3 also adds the gender badge.
                                String activity = cursor.getString(cursor.getColumnIndex("activitylevel"));
                                if (Integer.parseInt(activity) == 1) {
                                    Glide.with(context).load(R.drawable.ic_star_lowactive).into(holder.activityIcon);
                                } else if (Integer.parseInt(activity) == 2) {
                                    if (setRankIcon) {
                                        holder.name.setTextColor(getResources().getColor(R.color.mediumActiveName));
                                    }
                                    Glide.with(context).load(R.drawable.ic_star_mediumactive).into(holder.activityIcon);
                                } else if (Integer.parseInt(activity) == 3) {
                                    if (setRankIcon) {
                                        holder.name.setTextColor(getResources().getColor(R.color.highActiveName));
                                    }
                                    Glide.with(context).load(R.drawable.ic_star_highactive).into(holder.activityIcon);
                                    if (gender.equals("Male")) {
                                        Glide.with(context).load(R.drawable.ic_crown).into(holder.badgeIcon);
                                    } else if (gender.equals("Female")) {
                                        Glide.with(context).load(R.drawable.ic_diamond).into(holder.badgeIcon);
                                    }

                                }
                            } catch (Exception e) {
                            }


                        }else {
                            // Collapses the avatar frame when avatars are turned off in settings.
                            holder.avatarFrame.getLayoutParams().width = 0;
                        }

                        holder.name.setText(cursor.getString(cursor.getColumnIndex("name")));
                        // For image messages the "message" column holds a local file path, not
                        // text. Glide loads it without memory or disk caching.
                        String path = cursor.getString(cursor.getColumnIndex("message"));
                        File imgFile = new File(path);
                        Glide.with(context).load(imgFile).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(holder.image);
                        // Set last, so an exception while loading the image leaves the time from a
                        // recycled row in place.
                        String time = cursor.getString(cursor.getColumnIndex("time"));
                        holder.time.setText(formatTime(time));

                    } catch (Exception e) {
                    }
                    break;
                }

                case 3: {

                    try {

                        // The own-side image row uses the saved own-picture path for its avatar,
                        // like the right text row.
                        final RightImageHolder holder = (RightImageHolder) view.getTag();
                        if (displaySetting) {
                            String myPic = "";
                            String gender = cursor.getString(cursor.getColumnIndex("gender"));
                            // Here the avatar column is read inside the same try as the preference
                            // lookup, so a failure reading it skips the avatar entirely, with no
                            // "0" default.
                            try {
                                String avatar = cursor.getString(cursor.getColumnIndex("avatar"));
                                SharedPreferences prefs = MessagesFragmentPost.this.getActivity().getSharedPreferences("myProfilePicture", Context.MODE_PRIVATE);
                                myPic = prefs.getString("myPicPath", "N/A");
                                if (!myPic.equals("N/A")) {
                                    File imgFile = new File(myPic);
                                    Glide.with(context).load(imgFile).apply(RequestOptions.circleCropTransform()).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(holder.avatar);
                                } else {
                                    try {
                                        Glide.with(context).load(AppUtils.getAvatarResource(context, Integer.parseInt(avatar))).apply(RequestOptions.circleCropTransform()).into(holder.avatar);
                                    } catch (Exception e) {
                                        if (gender.equals("Male")) {
                                            Glide.with(context).load(R.drawable.avatar_male).apply(RequestOptions.circleCropTransform()).into(holder.avatar);
                                        } else if (gender.equals("Female")) {
                                            Glide.with(context).load(R.drawable.avatar_female).apply(RequestOptions.circleCropTransform()).into(holder.avatar);
                                        }
                                    }

                                }

                            } catch (Exception e) {
                            }

                            // set rank
                            Boolean setRankIcon = true;
                            // Rank 1 or 2 sets the name colour and star and blocks activity
                            // colours. This holder keeps no default colour to restore first.
                            try {
                                String rank = cursor.getString(cursor.getColumnIndex("rank"));
                                if (Integer.parseInt(rank) == 1) {
                                    holder.name.setTextColor(getResources().getColor(R.color.rankOneName));
                                    setRankIcon = false;
                                    try {
                                        Glide.with(context).load(R.drawable.ic_star_gold).into(holder.rankIcon);

                                    } catch (Exception e) {
                                    }

                                } else if (Integer.parseInt(rank) == 2) {
                                    holder.name.setTextColor(getResources().getColor(R.color.rankTwoName));
                                    setRankIcon = false;
                                    try {
                                        Glide.with(context).load(R.drawable.ic_star_silver).into(holder.rankIcon);
                                    } catch (Exception e) {
                                    }
                                }
                            } catch (Exception e) {
                            }

                            // set actiity icon
                            try {
                                // Activity levels follow the same rules as the other rows: a star
                                // for every level, a name colour for 2 and 3 when no rank applied,
                                // and a gender badge at 3.
                                String activity = cursor.getString(cursor.getColumnIndex("activitylevel"));
                                if (Integer.parseInt(activity) == 1) {
                                    Glide.with(context).load(R.drawable.ic_star_lowactive).into(holder.activityIcon);
                                } else if (Integer.parseInt(activity) == 2) {
                                    if (setRankIcon) {
                                        holder.name.setTextColor(getResources().getColor(R.color.mediumActiveName));
                                    }
                                    Glide.with(context).load(R.drawable.ic_star_mediumactive).into(holder.activityIcon);
                                } else if (Integer.parseInt(activity) == 3) {
                                    if (setRankIcon) {
                                        holder.name.setTextColor(getResources().getColor(R.color.highActiveName));
                                    }
                                    Glide.with(context).load(R.drawable.ic_star_highactive).into(holder.activityIcon);
                                    if (gender.equals("Male")) {
                                        Glide.with(context).load(R.drawable.ic_crown).into(holder.badgeIcon);
                                    } else if (gender.equals("Female")) {
                                        Glide.with(context).load(R.drawable.ic_diamond).into(holder.badgeIcon);
                                    }

                                }
                            } catch (Exception e) {
                            }


                        }else{
                            // Collapses the avatar frame when avatar display is off.
                            holder.avatarFrame.getLayoutParams().width = 0;
                        }


                        holder.name.setText(cursor.getString(cursor.getColumnIndex("name")));
                        // The image path comes from "message"; the picture is loaded uncached like
                        // the left image rows.
                        String path = cursor.getString(cursor.getColumnIndex("message"));
                        File imgFile = new File(path);
                        Glide.with(context).load(imgFile).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(holder.image);
                        String time = cursor.getString(cursor.getColumnIndex("time"));
                        holder.time.setText(formatTime(time));
                        // Maps the delivery status to the same four icons as the right text rows;
                        // unknown values change nothing.
                        int msgStatus = cursor.getInt(cursor.getColumnIndex("msgstatus"));
                        switch (msgStatus) {
                            case 3: {
                                Glide.with(context).load(R.drawable.ic_readed_v).into(holder.statusIcon);
                                break;
                            }
                            case 1: {
                                Glide.with(context).load(R.drawable.ic_sent_v).into(holder.statusIcon);
                                break;
                            }
                            case 2: {
                                Glide.with(context).load(R.drawable.ic_reach_v).into(holder.statusIcon);
                                break;
                            }
                            case 0: {
                                Glide.with(context).load(R.drawable.ic_waiting_v).into(holder.statusIcon);
                                break;
                            }
                            default:
                                break;
                        }


                    } catch (Exception e) {
                    }
                    break;
                }

                // chat audio message left aligned
                case 4: {
                    try {
                        // Audio rows follow the same decoration steps as image rows, then wire the
                        // play button.
                        final LeftAudioHolder holder = (LeftAudioHolder) view.getTag();
                        if (displaySetting) {

                            String myPic = "";
                            String gender = cursor.getString(cursor.getColumnIndex("gender"));
                            String avatar = "0";
                            try {
                                avatar = cursor.getString(cursor.getColumnIndex("avatar"));
                            } catch (Exception e) {
                            }
                            try {
                                // Looks up the sender's stored picture by email; a match is shown
                                // circle-cropped and uncached.
                                ContentResolver cr = context.getContentResolver();
                                String mSelectionClause;
                                String[] mSelectionArgs;
                                Cursor myPicCursor;
                                mSelectionClause = "useremail = ?";
                                mSelectionArgs = new String[]{cursor.getString(cursor.getColumnIndex("email"))};
                                myPicCursor = cr.query(DataProvider.profilePicUri, null, mSelectionClause, mSelectionArgs, null);
                                if (myPicCursor.moveToFirst()) {
                                    myPic = myPicCursor.getString(myPicCursor.getColumnIndex("picpath"));
                                    File imgFile = new File(myPic);
                                    Glide.with(context).load(imgFile).apply(RequestOptions.circleCropTransform()).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(holder.avatar);
                                } else {
                                    try {
                                        // No stored picture: the numbered avatar is used, and the
                                        // gender default when the number does not parse.
                                        Glide.with(context).load(AppUtils.getAvatarResource(context, Integer.parseInt(avatar))).apply(RequestOptions.circleCropTransform()).into(holder.avatar);
                                    } catch (Exception e) {
                                        try {
                                            if (gender.equals("Male")) {
                                                Glide.with(context).load(R.drawable.avatar_male).apply(RequestOptions.circleCropTransform()).into(holder.avatar);
                                            } else if (gender.equals("Female")) {
                                                Glide.with(context).load(R.drawable.avatar_female).apply(RequestOptions.circleCropTransform()).into(holder.avatar);
                                            }
                                        } catch (Exception e2) {
                                        }
                                    }

                                }
                                // Closes the picture query before rank and activity handling.
                                myPicCursor.close();
                            } catch (Exception e) {
                            }

                            // set rank
                            holder.name.setTextColor(holder.nameColors);
                            // Restores the default name colour and clears the rank, activity and
                            // badge icons before this row's values are applied.
                            Glide.with(context).clear(holder.rankIcon);
                            Glide.with(context).clear(holder.activityIcon);
                            Glide.with(context).clear(holder.badgeIcon);
                            Boolean setRankIcon = true;
                            try {
                                // Rank colours apply to the name only, since audio rows show no
                                // message text.
                                String rank = cursor.getString(cursor.getColumnIndex("rank"));
                                if (Integer.parseInt(rank) == 1) {
                                    holder.name.setTextColor(getResources().getColor(R.color.rankOneName));
                                    setRankIcon = false;
                                    try {
                                        Glide.with(context).load(R.drawable.ic_star_gold).into(holder.rankIcon);

                                    } catch (Exception e) {
                                    }

                                } else if (Integer.parseInt(rank) == 2) {
                                    holder.name.setTextColor(getResources().getColor(R.color.rankTwoName));
                                    setRankIcon = false;
                                    try {
                                        Glide.with(context).load(R.drawable.ic_star_silver).into(holder.rankIcon);
                                    } catch (Exception e) {
                                    }
                                }
                            } catch (Exception e) {
                            }

                            // set actiity icon
                            try {
                                // Activity icon, name colour and badge follow the same levels as
                                // the other left rows.
                                String activity = cursor.getString(cursor.getColumnIndex("activitylevel"));
                                if (Integer.parseInt(activity) == 1) {
                                    Glide.with(context).load(R.drawable.ic_star_lowactive).into(holder.activityIcon);
                                } else if (Integer.parseInt(activity) == 2) {
                                    if (setRankIcon) {
                                        holder.name.setTextColor(getResources().getColor(R.color.mediumActiveName));
                                    }
                                    Glide.with(context).load(R.drawable.ic_star_mediumactive).into(holder.activityIcon);
                                } else if (Integer.parseInt(activity) == 3) {
                                    if (setRankIcon) {
                                        holder.name.setTextColor(getResources().getColor(R.color.highActiveName));
                                    }
                                    Glide.with(context).load(R.drawable.ic_star_highactive).into(holder.activityIcon);
                                    if (gender.equals("Male")) {
                                        Glide.with(context).load(R.drawable.ic_crown).into(holder.badgeIcon);
                                    } else if (gender.equals("Female")) {
                                        Glide.with(context).load(R.drawable.ic_diamond).into(holder.badgeIcon);
                                    }

                                }
                            } catch (Exception e) {
                            }


                        }else {
                            // Collapses the avatar frame when avatars are turned off.
                            holder.avatarFrame.getLayoutParams().width = 0;
                        }

                        holder.name.setText(cursor.getString(cursor.getColumnIndex("name")));
                        String time = cursor.getString(cursor.getColumnIndex("time"));
                        holder.time.setText(formatTime(time));
                        setImageOpenListener(holder.playButton, cursor.getString(cursor.getColumnIndex("message")));

                    } catch (Exception e) {
                    }
                    break;
                }

                // chat audio message right aligned
                case 5: {
                    try {

                        // Own-side audio row. The avatar column and preference are read directly
                        // inside the outer try.
                        final RightAudioHolder holder = (RightAudioHolder) view.getTag();
                        if (displaySetting) {
                            String myPic = "";
                            String gender = cursor.getString(cursor.getColumnIndex("gender"));
                            // Unlike other rows there is no inner try around this read, so a
                            // failure here ends the bind through the outer catch and leaves name,
                            // time, button and status unset.
                            String avatar = cursor.getString(cursor.getColumnIndex("avatar"));
                            SharedPreferences prefs = MessagesFragmentPost.this.getActivity().getSharedPreferences("myProfilePicture", Context.MODE_PRIVATE);
                            myPic = prefs.getString("myPicPath", "N/A");
                            try {
                                // Uses the saved own picture when one is recorded, else the
                                // numbered or gender avatar.
                                if (!myPic.equals("N/A")) {
                                    File imgFile = new File(myPic);
                                    Glide.with(context).load(imgFile).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).apply(RequestOptions.circleCropTransform()).into(holder.avatar);
                                } else {
                                    try {
                                        Glide.with(context).load(AppUtils.getAvatarResource(context, Integer.parseInt(avatar))).apply(RequestOptions.circleCropTransform()).into(holder.avatar);
                                    } catch (Exception e) {
                                        if (gender.equals("Male")) {
                                            Glide.with(context).load(R.drawable.avatar_male).apply(RequestOptions.circleCropTransform()).into(holder.avatar);
                                        } else if (gender.equals("Female")) {
                                            Glide.with(context).load(R.drawable.avatar_female).apply(RequestOptions.circleCropTransform()).into(holder.avatar);
                                        }
                                    }

                                }

                            } catch (Exception e) {
                            }

                            // set rank
                            Boolean setRankIcon = true;
                            // Rank 1 or 2 sets the name colour and star and blocks activity
                            // colours for this row.
                            try {
                                String rank = cursor.getString(cursor.getColumnIndex("rank"));
                                if (Integer.parseInt(rank) == 1) {
                                    holder.name.setTextColor(getResources().getColor(R.color.rankOneName));
                                    setRankIcon = false;
                                    try {
                                        Glide.with(context).load(R.drawable.ic_star_gold).into(holder.rankIcon);

                                    } catch (Exception e) {
                                    }

                                } else if (Integer.parseInt(rank) == 2) {
                                    holder.name.setTextColor(getResources().getColor(R.color.rankTwoName));
                                    setRankIcon = false;
                                    try {
                                        Glide.with(context).load(R.drawable.ic_star_silver).into(holder.rankIcon);
                                    } catch (Exception e) {
                                    }
                                }
                            } catch (Exception e) {
                            }

                            // set actiity icon
                            try {
                                // Applies the activity star, name colour and level-3 gender badge
                                // using the shared rules.
                                String activity = cursor.getString(cursor.getColumnIndex("activitylevel"));
                                if (Integer.parseInt(activity) == 1) {
                                    Glide.with(context).load(R.drawable.ic_star_lowactive).into(holder.activityIcon);
                                } else if (Integer.parseInt(activity) == 2) {
                                    if (setRankIcon) {
                                        holder.name.setTextColor(getResources().getColor(R.color.mediumActiveName));
                                    }
                                    Glide.with(context).load(R.drawable.ic_star_mediumactive).into(holder.activityIcon);
                                } else if (Integer.parseInt(activity) == 3) {
                                    if (setRankIcon) {
                                        holder.name.setTextColor(getResources().getColor(R.color.highActiveName));
                                    }
                                    Glide.with(context).load(R.drawable.ic_star_highactive).into(holder.activityIcon);
                                    if (gender.equals("Male")) {
                                        Glide.with(context).load(R.drawable.ic_crown).into(holder.badgeIcon);
                                    } else if (gender.equals("Female")) {
                                        Glide.with(context).load(R.drawable.ic_diamond).into(holder.badgeIcon);
                                    }

                                }
                            } catch (Exception e) {
                            }


                        }else{
                            // Collapses the avatar frame when avatars are turned off.
                            holder.avatarFrame.getLayoutParams().width = 0;
                        }
                        holder.name.setText(cursor.getString(cursor.getColumnIndex("name")));
                        String time = cursor.getString(cursor.getColumnIndex("time"));
                        holder.time.setText(formatTime(time));
                        // Wires the play button to the audio file path stored in "message".
                        setImageOpenListener(holder.playButton, cursor.getString(cursor.getColumnIndex("message")));
                        // Sets the delivery status icon for values 0 to 3; other values leave it
                        // unchanged.
                        int msgStatus = cursor.getInt(cursor.getColumnIndex("msgstatus"));
                        switch (msgStatus) {
                            case 3: {
                                Glide.with(context).load(R.drawable.ic_readed_v).into(holder.statusIcon);
                                break;
                            }
                            case 1: {
                                Glide.with(context).load(R.drawable.ic_sent_v).into(holder.statusIcon);
                                break;
                            }
                            case 2: {
                                Glide.with(context).load(R.drawable.ic_reach_v).into(holder.statusIcon);
                                break;
                            }
                            case 0: {
                                Glide.with(context).load(R.drawable.ic_waiting_v).into(holder.statusIcon);
                                break;
                            }
                            default:
                                break;
                        }
                    } catch (Exception e) {
                    }

                    break;
                }

                // chat sticker message left aligned
                case 6: {

                    try {
                        // Sticker rows bind avatar, rank and activity exactly like image rows;
                        // only the content image differs.
                        final LeftImageHolder holder = (LeftImageHolder) view.getTag();
                        if (displaySetting) {

                            String myPic = "";
                            String gender = cursor.getString(cursor.getColumnIndex("gender"));
                            String avatar = "0";
                            try {
                                avatar = cursor.getString(cursor.getColumnIndex("avatar"));
                            } catch (Exception e) {
                            }
                            try {
                                // Queries the sender's stored picture by email for the avatar.
                                ContentResolver cr = context.getContentResolver();
                                String mSelectionClause;
                                String[] mSelectionArgs;
                                Cursor myPicCursor;
                                mSelectionClause = "useremail = ?";
                                mSelectionArgs = new String[]{cursor.getString(cursor.getColumnIndex("email"))};
                                myPicCursor = cr.query(DataProvider.profilePicUri, null, mSelectionClause, mSelectionArgs, null);
                                if (myPicCursor.moveToFirst()) {
                                    myPic = myPicCursor.getString(myPicCursor.getColumnIndex("picpath"));
                                    File imgFile = new File(myPic);
                                    Glide.with(context).load(imgFile).apply(RequestOptions.circleCropTransform()).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(holder.avatar);
                                } else {
                                    try {
                                        // Falls back to the numbered bundled avatar, then to the
                                        // gender default.
                                        Glide.with(context).load(AppUtils.getAvatarResource(context, Integer.parseInt(avatar))).apply(RequestOptions.circleCropTransform()).into(holder.avatar);
                                    } catch (Exception e) {
                                        try {
                                            if (gender.equals("Male")) {
                                                Glide.with(context).load(R.drawable.avatar_male).apply(RequestOptions.circleCropTransform()).into(holder.avatar);
                                            } else if (gender.equals("Female")) {
                                                Glide.with(context).load(R.drawable.avatar_female).apply(RequestOptions.circleCropTransform()).into(holder.avatar);
                                            }
                                        } catch (Exception e2) {
                                        }
                                    }

                                }
                                // Closes the picture query before the decoration steps.
                                myPicCursor.close();
                            } catch (Exception e) {
                            }

                            // set rank
                            holder.name.setTextColor(holder.nameColors);
                            // Restores the name colour and clears the rank, activity and badge
                            // icons for recycled rows.
                            Glide.with(context).clear(holder.rankIcon);
                            Glide.with(context).clear(holder.activityIcon);
                            Glide.with(context).clear(holder.badgeIcon);
                            Boolean setRankIcon = true;
                            try {
                                // Rank 1 or 2 recolours the name, sets the star and blocks
                                // activity colours.
                                String rank = cursor.getString(cursor.getColumnIndex("rank"));
                                if (Integer.parseInt(rank) == 1) {
                                    holder.name.setTextColor(getResources().getColor(R.color.rankOneName));
                                    setRankIcon = false;
                                    try {
                                        Glide.with(context).load(R.drawable.ic_star_gold).into(holder.rankIcon);

                                    } catch (Exception e) {
                                    }

                                } else if (Integer.parseInt(rank) == 2) {
                                    holder.name.setTextColor(getResources().getColor(R.color.rankTwoName));
                                    setRankIcon = false;
                                    try {
                                        Glide.with(context).load(R.drawable.ic_star_silver).into(holder.rankIcon);
                                    } catch (Exception e) {
                                    }
                                }
                            } catch (Exception e) {
                            }

                            // set actiity icon
                            try {
                                // Activity levels give the star, a conditional name colour and a
                                // level-3 gender badge.
                                String activity = cursor.getString(cursor.getColumnIndex("activitylevel"));
                                if (Integer.parseInt(activity) == 1) {
                                    Glide.with(context).load(R.drawable.ic_star_lowactive).into(holder.activityIcon);
                                } else if (Integer.parseInt(activity) == 2) {
                                    if (setRankIcon) {
                                        holder.name.setTextColor(getResources().getColor(R.color.mediumActiveName));
                                    }
                                    Glide.with(context).load(R.drawable.ic_star_mediumactive).into(holder.activityIcon);
                                } else if (Integer.parseInt(activity) == 3) {
                                    if (setRankIcon) {
                                        holder.name.setTextColor(getResources().getColor(R.color.highActiveName));
                                    }
                                    Glide.with(context).load(R.drawable.ic_star_highactive).into(holder.activityIcon);
                                    if (gender.equals("Male")) {
                                        Glide.with(context).load(R.drawable.ic_crown).into(holder.badgeIcon);
                                    } else if (gender.equals("Female")) {
                                        Glide.with(context).load(R.drawable.ic_diamond).into(holder.badgeIcon);
                                    }

                                }
                            } catch (Exception e) {
                            }


                        }else {
                            // Collapses the avatar frame when avatars are turned off.
                            holder.avatarFrame.getLayoutParams().width = 0;
                        }

                        holder.name.setText(cursor.getString(cursor.getColumnIndex("name")));
                        // For stickers "message" holds a numeric id that AppUtils.getEmoticonResId
                        // turns into a bundled drawable. A non-numeric id throws, and the outer
                        // catch leaves the time unset.
                        String emoId = cursor.getString(cursor.getColumnIndex("message"));

                        Glide.with(context).load(AppUtils.getEmoticonResId(context, Integer.parseInt(emoId))).into(holder.image);

                        String time = cursor.getString(cursor.getColumnIndex("time"));
                        holder.time.setText(formatTime(time));

                    } catch (Exception e) {
                    }
                    break;
                }

                // chat sticker message right aligned
                case 7: {

                    try {

                        // Own-side sticker row using RightImageHolder and the saved own-picture
                        // avatar.
                        final RightImageHolder holder = (RightImageHolder) view.getTag();
                        if (displaySetting) {
                            String myPic = "";
                            String gender = cursor.getString(cursor.getColumnIndex("gender"));
                            // Read outside any inner try, so a failure here ends the whole sticker
                            // bind through the outer catch.
                            String avatar = cursor.getString(cursor.getColumnIndex("avatar"));
                            SharedPreferences prefs = MessagesFragmentPost.this.getActivity().getSharedPreferences("myProfilePicture", Context.MODE_PRIVATE);
                            myPic = prefs.getString("myPicPath", "N/A");
                            try {
                                // Shows the saved own picture when one is recorded, else the
                                // numbered or gender avatar.
                                if (!myPic.equals("N/A")) {
                                    File imgFile = new File(myPic);
                                    Glide.with(context).load(imgFile).apply(RequestOptions.circleCropTransform()).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(holder.avatar);
                                } else {
                                    try {
                                        Glide.with(context).load(AppUtils.getAvatarResource(context, Integer.parseInt(avatar))).apply(RequestOptions.circleCropTransform()).into(holder.avatar);
                                    } catch (Exception e) {
                                        if (gender.equals("Male")) {
                                            Glide.with(context).load(R.drawable.avatar_male).apply(RequestOptions.circleCropTransform()).into(holder.avatar);
                                        } else if (gender.equals("Female")) {
                                            Glide.with(context).load(R.drawable.avatar_female).apply(RequestOptions.circleCropTransform()).into(holder.avatar);
                                        }
                                    }

                                }

                            } catch (Exception e) {
                            }

                            // set rank
                            Boolean setRankIcon = true;
                            // Rank 1 or 2 recolours the name, sets the star and blocks activity
                            // colours.
                            try {
                                String rank = cursor.getString(cursor.getColumnIndex("rank"));
                                if (Integer.parseInt(rank) == 1) {
                                    holder.name.setTextColor(getResources().getColor(R.color.rankOneName));
                                    setRankIcon = false;
                                    try {
                                        Glide.with(context).load(R.drawable.ic_star_gold).into(holder.rankIcon);

                                    } catch (Exception e) {
                                    }

                                } else if (Integer.parseInt(rank) == 2) {
                                    holder.name.setTextColor(getResources().getColor(R.color.rankTwoName));
                                    setRankIcon = false;
                                    try {
                                        Glide.with(context).load(R.drawable.ic_star_silver).into(holder.rankIcon);
                                    } catch (Exception e) {
                                    }
                                }
                            } catch (Exception e) {
                            }

                            // set actiity icon
                            try {
                                // Applies the activity star, the conditional name colour and the
                                // level-3 gender badge.
                                String activity = cursor.getString(cursor.getColumnIndex("activitylevel"));
                                if (Integer.parseInt(activity) == 1) {
                                    Glide.with(context).load(R.drawable.ic_star_lowactive).into(holder.activityIcon);
                                } else if (Integer.parseInt(activity) == 2) {
                                    if (setRankIcon) {
                                        holder.name.setTextColor(getResources().getColor(R.color.mediumActiveName));
                                    }
                                    Glide.with(context).load(R.drawable.ic_star_mediumactive).into(holder.activityIcon);
                                } else if (Integer.parseInt(activity) == 3) {
                                    if (setRankIcon) {
                                        holder.name.setTextColor(getResources().getColor(R.color.highActiveName));
                                    }
                                    Glide.with(context).load(R.drawable.ic_star_highactive).into(holder.activityIcon);
                                    if (gender.equals("Male")) {
                                        Glide.with(context).load(R.drawable.ic_crown).into(holder.badgeIcon);
                                    } else if (gender.equals("Female")) {
                                        Glide.with(context).load(R.drawable.ic_diamond).into(holder.badgeIcon);
                                    }

                                }
                            } catch (Exception e) {
                            }


                        }else {
                            // Collapses the avatar frame when avatars are turned off.
                            holder.avatarFrame.getLayoutParams().width = 0;
                        }

                        holder.name.setText(cursor.getString(cursor.getColumnIndex("name")));
                        // Resolves the numeric sticker id from "message" to a bundled drawable, as
                        // in the left sticker row.
                        String emoId = cursor.getString(cursor.getColumnIndex("message"));

                        Glide.with(context).load(AppUtils.getEmoticonResId(context, Integer.parseInt(emoId))).into(holder.image);

                        String time = cursor.getString(cursor.getColumnIndex("time"));
                        holder.time.setText(formatTime(time));
                        // Sets the delivery icon for status 0 to 3; other values change nothing.
                        int msgStatus = cursor.getInt(cursor.getColumnIndex("msgstatus"));
                        switch (msgStatus) {
                            case 3: {
                                Glide.with(context).load(R.drawable.ic_readed_v).into(holder.statusIcon);
                                break;
                            }
                            case 1: {
                                Glide.with(context).load(R.drawable.ic_sent_v).into(holder.statusIcon);
                                break;
                            }
                            case 2: {
                                Glide.with(context).load(R.drawable.ic_reach_v).into(holder.statusIcon);
                                break;
                            }
                            case 0: {
                                Glide.with(context).load(R.drawable.ic_waiting_v).into(holder.statusIcon);
                                break;
                            }
                            default:
                                break;
                        }
                    } catch (Exception e) {
                    }
                    break;
                }
                // chat text message left aligned with reply
                case 10: {
                    // Left reply rows bind like left text rows, with both colours restored, then
                    // also fill the quoted sender name and text.
                    final LeftReplyHolder holder = (LeftReplyHolder) view.getTag();
                    if (displaySetting) {
                        String myPic = "";
                        String gender = cursor.getString(cursor.getColumnIndex("gender"));
                        String avatar = "0";
                        try {
                            avatar = cursor.getString(cursor.getColumnIndex("avatar"));
                        } catch (Exception e) {
                        }
                        try {
                            // Queries the sender's stored picture by email, as for the other left
                            // rows.
                            ContentResolver cr = context.getContentResolver();
                            String mSelectionClause;
                            String[] mSelectionArgs;
                            Cursor myPicCursor;
                            mSelectionClause = "useremail = ?";
                            mSelectionArgs = new String[]{cursor.getString(cursor.getColumnIndex("email"))};
                            myPicCursor = cr.query(DataProvider.profilePicUri, null, mSelectionClause, mSelectionArgs, null);
                            if (myPicCursor.moveToFirst()) {
                                myPic = myPicCursor.getString(myPicCursor.getColumnIndex("picpath"));
                                File imgFile = new File(myPic);
                                Glide.with(context).load(imgFile).apply(RequestOptions.circleCropTransform()).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(holder.avatar);
                            } else {
                                try {
                                    // Falls back to the numbered avatar, then to the gender
                                    // default.
                                    Glide.with(context).load(AppUtils.getAvatarResource(context, Integer.parseInt(avatar))).apply(RequestOptions.circleCropTransform()).into(holder.avatar);
                                } catch (Exception e) {
                                    try {
                                        if (gender.equals("Male")) {
                                            Glide.with(context).load(R.drawable.avatar_male).apply(RequestOptions.circleCropTransform()).into(holder.avatar);
                                        } else if (gender.equals("Female")) {
                                            Glide.with(context).load(R.drawable.avatar_female).apply(RequestOptions.circleCropTransform()).into(holder.avatar);
                                        }
                                    } catch (Exception e2) {
                                    }
                                }

                            }
                            // Closes the picture query on the normal path.
                            myPicCursor.close();
                        } catch (Exception e) {
                        }

                        // set rank
                        holder.name.setTextColor(holder.nameColors);
                        // Restores the default message colour and clears the icons after the name
                        // colour reset, so a recycled reply row starts from the layout defaults.
                        holder.message.setTextColor(holder.messageColors);
                        Glide.with(context).clear(holder.rankIcon);
                        Glide.with(context).clear(holder.activityIcon);
                        Glide.with(context).clear(holder.badgeIcon);
                        Boolean setRankIcon = true;
                        try {
                            // Rank 1 or 2 recolours both name and message and blocks activity
                            // colours.
                            String rank = cursor.getString(cursor.getColumnIndex("rank"));
                            if (Integer.parseInt(rank) == 1) {
                                holder.name.setTextColor(getResources().getColor(R.color.rankOneName));
                                holder.message.setTextColor(getResources().getColor(R.color.rankOneRoomText));
                                setRankIcon = false;
                                try {
                                    Glide.with(context).load(R.drawable.ic_star_gold).into(holder.rankIcon);

                                } catch (Exception e) {
                                }

                            } else if (Integer.parseInt(rank) == 2) {
                                holder.name.setTextColor(getResources().getColor(R.color.rankTwoName));
                                holder.message.setTextColor(getResources().getColor(R.color.rankTwoRoomText));
                                setRankIcon = false;
                                try {
                                    Glide.with(context).load(R.drawable.ic_star_silver).into(holder.rankIcon);
                                } catch (Exception e) {
                                }
                            }
                        } catch (Exception e) {
                        }

                        // set actiity icon
                        try {
                            // Activity levels 2 and 3 recolour both texts when no rank applied;
                            // level 3 adds the gender badge.
                            String activity = cursor.getString(cursor.getColumnIndex("activitylevel"));
                            if (Integer.parseInt(activity) == 1) {
                                Glide.with(context).load(R.drawable.ic_star_lowactive).into(holder.activityIcon);
                            } else if (Integer.parseInt(activity) == 2) {
                                if (setRankIcon) {
                                    holder.name.setTextColor(getResources().getColor(R.color.mediumActiveName));
                                    holder.message.setTextColor(getResources().getColor(R.color.mediumActiveRoomText));
                                }
                                Glide.with(context).load(R.drawable.ic_star_mediumactive).into(holder.activityIcon);
                            } else if (Integer.parseInt(activity) == 3) {
                                if (setRankIcon) {
                                    holder.name.setTextColor(getResources().getColor(R.color.highActiveName));
                                    holder.message.setTextColor(getResources().getColor(R.color.highActiveRoomText));
                                }
                                Glide.with(context).load(R.drawable.ic_star_highactive).into(holder.activityIcon);
                                if (gender.equals("Male")) {
                                    Glide.with(context).load(R.drawable.ic_crown).into(holder.badgeIcon);
                                } else if (gender.equals("Female")) {
                                    Glide.with(context).load(R.drawable.ic_diamond).into(holder.badgeIcon);
                                }

                            }
                        } catch (Exception e) {
                        }

                    }else{
                        // Collapses the avatar frame when avatars are turned off.
                        holder.avatarFrame.getLayoutParams().width = 0;
                    }
                    String time = cursor.getString(cursor.getColumnIndex("time"));
                    holder.time.setText(formatTime(time));
                    holder.name.setText(cursor.getString(cursor.getColumnIndex("name")));
                    holder.message.setText(cursor.getString(cursor.getColumnIndex("message")));
                    // The quoted message comes from the "replySenderName" and "replySenderText"
                    // columns. These sit outside any try, so a missing column throws out of
                    // bindView.
                    holder.replySenderName.setText(cursor.getString(cursor.getColumnIndex("replySenderName")));
                    holder.replySenderText.setText(cursor.getString(cursor.getColumnIndex("replySenderText")));
                    break;
                }

                // chat text message right aligned with reply
                case 11: {
                    // Right reply rows bind like right text rows plus the quoted sender name and
                    // text.
                    final RightReplyHolder holder = (RightReplyHolder) view.getTag();
                    if (displaySetting) {
                        String myPic = "";
                        String gender = cursor.getString(cursor.getColumnIndex("gender"));
                        String avatar = "0";
                        try {
                            avatar = cursor.getString(cursor.getColumnIndex("avatar"));
                        } catch (Exception e) {
                        }
                        try {
                            // Uses the saved own-picture path, with "N/A" marking that none is
                            // saved.
                            SharedPreferences prefs = MessagesFragmentPost.this.getActivity().getSharedPreferences("myProfilePicture", Context.MODE_PRIVATE);
                            myPic = prefs.getString("myPicPath", "N/A");
                            if (!myPic.equals("N/A")) {
                                File imgFile = new File(myPic);
                                Glide.with(context).load(imgFile).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).apply(RequestOptions.circleCropTransform()).into(holder.avatar);
                            } else {
                                try {
                                    Glide.with(context).load(AppUtils.getAvatarResource(context, Integer.parseInt(avatar))).apply(RequestOptions.circleCropTransform()).into(holder.avatar);
                                } catch (Exception e) {
                                    if (gender.equals("Male")) {
                                        Glide.with(context).load(R.drawable.avatar_male).apply(RequestOptions.circleCropTransform()).into(holder.avatar);
                                    } else if (gender.equals("Female")) {
                                        Glide.with(context).load(R.drawable.avatar_female).apply(RequestOptions.circleCropTransform()).into(holder.avatar);
                                    }
                                }

                            }

                        } catch (Exception e) {
                        }

                        // set rank
                        Boolean setRankIcon = true;
                        // Rank 1 or 2 recolours both name and message, with no default colours
                        // restored first.
                        try {
                            String rank = cursor.getString(cursor.getColumnIndex("rank"));
                            if (Integer.parseInt(rank) == 1) {
                                holder.name.setTextColor(getResources().getColor(R.color.rankOneName));
                                holder.message.setTextColor(getResources().getColor(R.color.rankOneRoomText));
                                setRankIcon = false;
                                try {
                                    Glide.with(context).load(R.drawable.ic_star_gold).into(holder.rankIcon);

                                } catch (Exception e) {
                                }

                            } else if (Integer.parseInt(rank) == 2) {
                                holder.name.setTextColor(getResources().getColor(R.color.rankTwoName));
                                holder.message.setTextColor(getResources().getColor(R.color.rankTwoRoomText));
                                setRankIcon = false;
                                try {
                                    Glide.with(context).load(R.drawable.ic_star_silver).into(holder.rankIcon);
                                } catch (Exception e) {
                                }
                            }
                        } catch (Exception e) {
                        }

                        // set actiity icon
                        try {
                            // Activity colours apply to both texts when no rank applied; level 3
                            // adds the gender badge.
                            String activity = cursor.getString(cursor.getColumnIndex("activitylevel"));
                            if (Integer.parseInt(activity) == 1) {
                                Glide.with(context).load(R.drawable.ic_star_lowactive).into(holder.activityIcon);
                            } else if (Integer.parseInt(activity) == 2) {
                                if (setRankIcon) {
                                    holder.name.setTextColor(getResources().getColor(R.color.mediumActiveName));
                                    holder.message.setTextColor(getResources().getColor(R.color.mediumActiveRoomText));
                                }
                                Glide.with(context).load(R.drawable.ic_star_mediumactive).into(holder.activityIcon);
                            } else if (Integer.parseInt(activity) == 3) {
                                if (setRankIcon) {
                                    holder.name.setTextColor(getResources().getColor(R.color.highActiveName));
                                    holder.message.setTextColor(getResources().getColor(R.color.highActiveRoomText));
                                }
                                Glide.with(context).load(R.drawable.ic_star_highactive).into(holder.activityIcon);
                                if (gender.equals("Male")) {
                                    Glide.with(context).load(R.drawable.ic_crown).into(holder.badgeIcon);
                                } else if (gender.equals("Female")) {
                                    Glide.with(context).load(R.drawable.ic_diamond).into(holder.badgeIcon);
                                }

                            }
                        } catch (Exception e) {
                        }

                    }else  {
                        // Collapses the avatar frame when avatars are turned off.
                        holder.avatarFrame.getLayoutParams().width = 0;
                    }
                    String time = cursor.getString(cursor.getColumnIndex("time"));

                    holder.time.setText(formatTime(time));
                    holder.name.setText(cursor.getString(cursor.getColumnIndex("name")));
                    holder.message.setText(cursor.getString(cursor.getColumnIndex("message")));
                    // Fills the quoted sender and text from the reply columns of the same row.
                    holder.replySenderName.setText(cursor.getString(cursor.getColumnIndex("replySenderName")));
                    holder.replySenderText.setText(cursor.getString(cursor.getColumnIndex("replySenderText")));
                    // Sets the delivery status icon for values 0 to 3; other values leave it
                    // unchanged.
                    int msgStatus = cursor.getInt(cursor.getColumnIndex("msgstatus"));
                    switch (msgStatus) {
                        case 3: {
                            Glide.with(context).load(R.drawable.ic_readed_v).into(holder.statusIcon);
                            break;
                        }
                        case 1: {
                            Glide.with(context).load(R.drawable.ic_sent_v).into(holder.statusIcon);
                            break;
                        }
                        case 2: {
                            Glide.with(context).load(R.drawable.ic_reach_v).into(holder.statusIcon);
                            break;
                        }
                        case 0: {
                            Glide.with(context).load(R.drawable.ic_waiting_v).into(holder.statusIcon);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }


            }
        }
    }

    /**
     * Parses the stored text as a UTC timestamp, then shows a time-only string when it falls on
     * the same day as calendar and a date-only string otherwise. For example, a message from
     * earlier on the reference day shows just its clock time, while one from the day before shows
     * just its date. Text that does not match yyyy-MM-dd HH:mm:ss is returned unchanged.
     */
    public final String formatTime(String timestamp) {
        try {
            final Date date = TIMESTAMP_FORMAT.parse(timestamp);
            // A fresh calendar in the default time zone, so the UTC instant is compared as a local
            // date. A message sent late in the UTC evening can therefore count as the next local
            // day.
            Calendar calendar2 = Calendar.getInstance();
            calendar2.setTime(date);
            // All three fields must match. Comparing the day of month alone would confuse the same
            // day in different months.
            if (calendar.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
                    calendar.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH) &&
                    calendar.get(Calendar.DATE) == calendar2.get(Calendar.DATE)) {
                timestamp = DISPLAY_FORMATS[1].format(date);

            } else {
                timestamp = DISPLAY_FORMATS[0].format(date);

            }
        } catch (ParseException ignore) {
        }
        return timestamp;
    }

    /**
     * Passing true makes the list scroll to new rows as they arrive; false stops that automatic
     * scrolling. Both keep the content stacked from the bottom.
     */
    public void setScrollToBottom(boolean status) {
        if (status) {

            getListView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
            getListView().setStackFromBottom(true);
        } else {
            getListView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
            getListView().setStackFromBottom(true);
        }
    }

    /**
     * Installs a listener whose onScroll checks whether the last row is fully visible and, if so,
     * asks PostActivity to hide its new-messages prompt.
     */
    public final void setScrollListener() {
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                try {
                    // True when the last adapter row is the last visible one and its bottom edge
                    // is within the list's height. For example, with 20 rows, last visible
                    // position 19 and a child bottom of 800 in an 800-pixel list, the prompt is
                    // hidden.
                    if (getListView().getLastVisiblePosition() == getListView().getAdapter().getCount() - 1
                            && getListView().getChildAt(getListView().getChildCount() - 1).getBottom() <= getListView().getHeight()) {
                        ((PostActivity) getActivity()).hideNewMsgsPrompt();
                    }
                } catch (Exception e) {

                }

            }
        });
    }

    /**
     * Runs once the view exists. It styles the list, starts loading, settles ad consent, preloads
     * an ad, installs the scroll listener and reads the avatar setting.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setDivider(null);
        // Auto-scrolls to new rows from the start and stacks them from the bottom, so a short room
        // sits at the bottom like a chat.
        getListView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        getListView().setStackFromBottom(true);
        // Replaces the list's layout params with match-parent FrameLayout params, so the list
        // fills its container.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getListView().setLayoutParams(params);

        Bundle args = new Bundle();
        // listener must already be set by onAttach. The room id becomes the loader's only
        // selection argument.
        args.putString("roomid", listener.getRoomId());
        // Loader id 0. If a loader with this id already exists, LoaderManager reuses it and its
        // arguments instead of creating a new one.
        LoaderManager.getInstance(this).initLoader(0, args, this);
        SharedPreferences AdPref = getActivity().getSharedPreferences("sharedprefads", Context.MODE_PRIVATE);
        // Defaults to true, so missing consent data leaves nonPersonalizedAds false. Only an
        // explicit false here together with personalizedAds false turns on non-personalised
        // requests.
        Boolean notInEEA = AdPref.getBoolean("notInEEA", true);
        if (notInEEA) {
            nonPersonalizedAds = false;
        } else {
            SharedPreferences EEAPref = getActivity().getSharedPreferences("sharedprefads", Context.MODE_PRIVATE);
            Boolean personalizedAds = EEAPref.getBoolean("personalizedAds", true);
            if (personalizedAds) {
                nonPersonalizedAds = false;

            } else {
                nonPersonalizedAds = true;
            }


        }
        // Called after nonPersonalizedAds is settled, so the first ad request already follows the
        // stored consent.
        loadInterstitialAd();

        setScrollListener();

        SharedPreferences sharedPref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to showing avatars when the preference has never been stored.
        displaySetting = sharedPref.getBoolean(SettingsActivity.showAvatarKey, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fixes the reference day for formatTime at creation time.
        now = new Date();
        calendar = Calendar.getInstance();
        calendar.setTime(now);

        // Parses every stored timestamp as UTC. The formatter is static, so this setting is shared
        // by all instances.
        TIMESTAMP_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Attaches an adapter with no cursor straight away, so the list reports zero rows until
        // the loader delivers one.
        messageAdapter = new MessageCursorAdapter(getActivity(), null);
        setListAdapter(messageAdapter);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Replaces the list's item click listener each time the fragment starts. Tap handling for
        // every row type goes through this listener.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Labels for the two-choice dialog on left image rows. Index 0 opens the image and
                // index 1 opens the sender's chat, matching the 'which' switch below.
                CharSequence imageAction_Array[];
                imageAction_Array = new CharSequence[2];
                imageAction_Array[0] = getActivity().getResources().getString(R.string.open_image);
                imageAction_Array[1] = getActivity().getResources().getString(R.string.open_chat);

                // The same two-choice layout for left audio rows, with index 0 opening the audio
                // file.
                CharSequence audioAction_Array[];
                audioAction_Array = new CharSequence[2];
                audioAction_Array[0] = getActivity().getResources().getString(R.string.open_audio);
                audioAction_Array[1] = getActivity().getResources().getString(R.string.open_chat);


                // The adapter's live cursor. It is used directly only while this handler is still
                // running.
                final Cursor itemCursor = messageAdapter.getCursor();
                // The adapter's own cursor is moved to the tapped row. The dialog handlers read
                // a copy of that row taken here, so a later cursor change does not affect them.
                itemCursor.moveToPosition(position);
                final Cursor rowCursor = AppUtils.copyCurrentRow(itemCursor);
                // Reads the type through getItemViewType, which also moves the adapter cursor to
                // the tapped row. Types 0 and 6 open the chat directly; 2 and 4 show a dialog; 3
                // and 5 open the file. Types 1, 7, 10 and 11 do nothing.
                int type = messageAdapter.getItemViewType(position);
                switch (type) {

                    // text message left aligned
                    case 0: {
                        try {
                            // Passes the sender's columns from the tapped row. The age string is
                            // parsed as an int, so a null or non-numeric age lands in the catch
                            // and shows the generic error toast.
                            startChatActivity(
                                    itemCursor.getString(itemCursor.getColumnIndex("gcm_regid")),
                                    itemCursor.getString(itemCursor.getColumnIndex("name")),
                                    itemCursor.getString(itemCursor.getColumnIndex("email")),
                                    Integer.parseInt(itemCursor.getString(itemCursor.getColumnIndex("age"))),
                                    itemCursor.getString(itemCursor.getColumnIndex("gender")),
                                    itemCursor.getString(itemCursor.getColumnIndex("loclat")),
                                    itemCursor.getString(itemCursor.getColumnIndex("loclong")),
                                    itemCursor.getString(itemCursor.getColumnIndex("avatar")),
                                    itemCursor.getString(itemCursor.getColumnIndex("rank")),
                                    itemCursor.getString(itemCursor.getColumnIndex("activitylevel")),
                                    itemCursor.getString(itemCursor.getColumnIndex("device_id")));
                        } catch (Exception e) {
                            Toast.makeText(getActivity(),R.string.erroroccurs,Toast.LENGTH_SHORT).show();

                        }
                        break;
                    }

                    // text message right aligned
                    case 1: {
                        break;
                    }


                    // chat image message left aligned
                    case 2: {
                        // The dialog callback runs after this handler returns, so it reads
                        // rowCursor, the copy of the tapped row, instead of the shared cursor.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
                        builder.setTitle(R.string.Choose_action)
                                .setItems(imageAction_Array, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Cursor itemCursor = rowCursor;
                                        // The 'which' argument contains the index position
                                        // of the selected item
                                        switch (which) {
                                            case 0: {
                                                try {

                                                    String path = itemCursor.getString(itemCursor.getColumnIndex("message"));

                                                    // Turns the local path into a content URI through
                                                    // the app's FileProvider authority and grants the
                                                    // viewer read access. Any failure, including a path
                                                    // outside the provider's configured roots, is caught
                                                    // with no feedback.
                                                    Uri uri = FileProvider.getUriForFile(getActivity(), "com.jalvalin.randomneighborchatEnglish.fileprovider", new File(path));
                                                    Intent intent = new Intent();
                                                    intent.setAction(android.content.Intent.ACTION_VIEW);
                                                    intent.setDataAndType(uri, "image/*");
                                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    startActivity(intent);

                                                } catch (Exception e) {
                                                }
                                                break;
                                            }
                                            case 1: {
                                                try {
                                                    // Option 1 opens the sender's chat from the copied
                                                    // row, through the same ad-aware startChatActivity
                                                    // path.
                                                    startChatActivity(
                                                            itemCursor.getString(itemCursor.getColumnIndex("gcm_regid")),
                                                            itemCursor.getString(itemCursor.getColumnIndex("name")),
                                                            itemCursor.getString(itemCursor.getColumnIndex("email")),
                                                            Integer.parseInt(itemCursor.getString(itemCursor.getColumnIndex("age"))),
                                                            itemCursor.getString(itemCursor.getColumnIndex("gender")),
                                                            itemCursor.getString(itemCursor.getColumnIndex("loclat")),
                                                            itemCursor.getString(itemCursor.getColumnIndex("loclong")),
                                                            itemCursor.getString(itemCursor.getColumnIndex("avatar")),
                                                            itemCursor.getString(itemCursor.getColumnIndex("rank")),
                                                            itemCursor.getString(itemCursor.getColumnIndex("activitylevel")),
                                                            itemCursor.getString(itemCursor.getColumnIndex("device_id")));
                                                } catch (Exception e) {
                                                    Toast.makeText(getActivity(),R.string.erroroccurs,Toast.LENGTH_SHORT).show();

                                                }
                                                break;
                                            }
                                        }
                                    }
                                });
                        builder.create().show();
                        break;
                    }
                    // chat image message right aligned
                    case 3: {
                        try {
                            // Own image rows skip the dialog and open the image at once, reading
                            // the shared cursor while it still points at the tapped row.
                            String path = itemCursor.getString(itemCursor.getColumnIndex("message"));

                            Uri uri = FileProvider.getUriForFile(getActivity(), "com.jalvalin.randomneighborchatEnglish.fileprovider", new File(path));
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            intent.setDataAndType(uri, "image/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);

                        } catch (Exception e) {
                        }
                        break;
                    }

                    // chat audio message left aligned
                    case 4: {

                        // Left audio rows offer opening the audio file or opening the sender's
                        // chat.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
                        builder.setTitle(R.string.Choose_action)
                                .setItems(audioAction_Array, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Cursor itemCursor = rowCursor;
                                        // The 'which' argument contains the index position
                                        // of the selected item
                                        switch (which) {
                                            case 0: {
                                                try {

                                                    String path = itemCursor.getString(itemCursor.getColumnIndex("message"));

                                                    Uri uri = FileProvider.getUriForFile(getActivity(), "com.jalvalin.randomneighborchatEnglish.fileprovider", new File(path));
                                                    Intent intent = new Intent();
                                                    intent.setAction(android.content.Intent.ACTION_VIEW);
                                                    intent.setDataAndType(uri, "audio/*");
                                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                    startActivity(intent);

                                                } catch (Exception e) {
                                                    // Unlike the image case, failing to open audio shows
                                                    // a "cannot find the file" toast.
                                                    Toast.makeText(getActivity(),
                                                            getString(R.string.CA_CannotFindTheFile),
                                                            Toast.LENGTH_LONG).show();

                                                }
                                                break;
                                            }
                                            case 1: {
                                                try {
                                                    // Option 1 opens the sender's chat from the copied
                                                    // row.
                                                    startChatActivity(
                                                            itemCursor.getString(itemCursor.getColumnIndex("gcm_regid")),
                                                            itemCursor.getString(itemCursor.getColumnIndex("name")),
                                                            itemCursor.getString(itemCursor.getColumnIndex("email")),
                                                            Integer.parseInt(itemCursor.getString(itemCursor.getColumnIndex("age"))),
                                                            itemCursor.getString(itemCursor.getColumnIndex("gender")),
                                                            itemCursor.getString(itemCursor.getColumnIndex("loclat")),
                                                            itemCursor.getString(itemCursor.getColumnIndex("loclong")),
                                                            itemCursor.getString(itemCursor.getColumnIndex("avatar")),
                                                            itemCursor.getString(itemCursor.getColumnIndex("rank")),
                                                            itemCursor.getString(itemCursor.getColumnIndex("activitylevel")),
                                                            itemCursor.getString(itemCursor.getColumnIndex("device_id")));
                                                } catch (Exception e) {
                                                    Toast.makeText(getActivity(),R.string.erroroccurs,Toast.LENGTH_SHORT).show();

                                                }
                                                break;
                                            }
                                        }
                                    }
                                });
                        builder.create().show();
                        break;
                    }

                    // chat audio message right aligned
                    case 5: {
                        try {

                            // Own audio rows open the file directly and show the same toast when
                            // it cannot be opened.
                            String path = itemCursor.getString(itemCursor.getColumnIndex("message"));

                            Uri uri = FileProvider.getUriForFile(getActivity(), "com.jalvalin.randomneighborchatEnglish.fileprovider", new File(path));
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            intent.setDataAndType(uri, "audio/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);

                        } catch (Exception e) {
                            Toast.makeText(getActivity(),
                                    getString(R.string.CA_CannotFindTheFile),
                                    Toast.LENGTH_LONG).show();
                        }
                        break;
                    }

                    // sticker message left aligned
                    case 6: {
                        try {
                            // Left sticker rows open the sender's chat directly, like left text
                            // rows.
                            startChatActivity(
                                    itemCursor.getString(itemCursor.getColumnIndex("gcm_regid")),
                                    itemCursor.getString(itemCursor.getColumnIndex("name")),
                                    itemCursor.getString(itemCursor.getColumnIndex("email")),
                                    Integer.parseInt(itemCursor.getString(itemCursor.getColumnIndex("age"))),
                                    itemCursor.getString(itemCursor.getColumnIndex("gender")),
                                    itemCursor.getString(itemCursor.getColumnIndex("loclat")),
                                    itemCursor.getString(itemCursor.getColumnIndex("loclong")),
                                    itemCursor.getString(itemCursor.getColumnIndex("avatar")),
                                    itemCursor.getString(itemCursor.getColumnIndex("rank")),
                                    itemCursor.getString(itemCursor.getColumnIndex("activitylevel")),
                                    itemCursor.getString(itemCursor.getColumnIndex("device_id")));
                        } catch (Exception e) {
                            Toast.makeText(getActivity(),R.string.erroroccurs,Toast.LENGTH_SHORT).show();

                        }
                        break;
                    }

                    // sticker message right aligned
                    case 7: {
                        break;
                    }

                    // text message left aligned with reply
                    case 10: {
                        break;
                    }
                    // text message right aligned with reply
                    case 11: {
                    break;
                    }
                }
            }


        });

    }

    /**
     * Delegates to the base class without adding anything; tap handling lives in the listener that
     * onStart installs.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Fails fast with a descriptive ClassCastException when the host activity does not implement
     * OnFragmentInteractionListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so the detached fragment does not keep it.
        listener = null;
    }

    /**
     * Stores the sender in fields first, so the ad callbacks can start the chat later. For users
     * without the "noads" flag, a counter in the "interstitialAd" preferences is incremented on
     * each call. At or above GCMIntentService.mainRoomCodeDefault, a ready ad is shown and the
     * counter reset; with no ad ready, the chat opens at once and the counter stays high, so the
     * next call tries again.
     */
    public final void startChatActivity(String regId, String name, String email, int age,
                                   String gender, String locLat, String locLong, String avatar, String rank, String activityLevel, String deviceId) {
        this.regId = regId;
        this.name = name;
        this.email = email;
        // age is kept as a string so that all intent paths put the same String extra.
        this.age = "" + age;
        this.gender = gender;
        this.locLat = locLat;
        this.locLong = locLong;
        this.avatar = avatar;
        this.rank = rank;
        this.activityLevel = activityLevel;
        this.deviceId = deviceId;

        subscriptionPrefs = getActivity().getSharedPreferences("myCurrentSubscriptions", Context.MODE_PRIVATE);
        // Defaults to false, so an unset flag counts as showing ads.
        Boolean noads = subscriptionPrefs.getBoolean("noads", false);
        if (!noads) {

            SharedPreferences prefs = getActivity().getSharedPreferences("interstitialAd", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            // Increments the stored count. For example, from 0 this call writes 1, and each later
            // call adds one until the threshold comparison succeeds.
            long exitFromChatActivityCount = prefs.getLong("exitFromChatActivityCount", 0) + 1;
            prefsEditor.putLong("exitFromChatActivityCount", exitFromChatActivityCount);
            if (exitFromChatActivityCount >= GCMIntentService.mainRoomCodeDefault) {
                if (interstitialAd != null) {
                    // Written after the incremented value in the same editor, so this reset is
                    // what apply saves.
                    prefsEditor.putLong("exitFromChatActivityCount", 0);
                    // The chat is not started here. onAdDismissedFullScreenContent or
                    // onAdFailedToShowFullScreenContent starts it from the stored fields.
                    interstitialAd.show(getActivity());


                } else {
                    // No ad ready at the threshold: a new request starts and the chat opens
                    // without waiting. The counter is left above the threshold.
                    loadInterstitialAd();
                    Intent intent = new Intent(getActivity(), ChatActivityFragment.class);
                    intent.putExtra("regid", regId);
                    intent.putExtra("name", name);
                    intent.putExtra("email", email);
                    intent.putExtra("age", "" + age);
                    intent.putExtra("gender", gender);
                    intent.putExtra("loclat", locLat);
                    intent.putExtra("loclong", locLong);
                    intent.putExtra("avatar", avatar);
                    intent.putExtra("rank", rank);
                    intent.putExtra("activitylevel", activityLevel);
                    intent.putExtra("deviceid", deviceId);
                    startActivity(intent);

                }
            } else {
                // Below the threshold, a new ad is requested only when none is held, so a ready ad
                // tends to be waiting when the count reaches the threshold.
                if (interstitialAd != null) {
                } else {
                    loadInterstitialAd();
                }
                Intent intent = new Intent(getActivity(), ChatActivityFragment.class);
                intent.putExtra("regid", regId);
                intent.putExtra("name", name);
                intent.putExtra("email", email);
                intent.putExtra("age", "" + age);
                intent.putExtra("gender", gender);
                intent.putExtra("loclat", locLat);
                intent.putExtra("loclong", locLong);
                intent.putExtra("avatar", avatar);
                intent.putExtra("rank", rank);
                intent.putExtra("activitylevel", activityLevel);
                intent.putExtra("deviceid", deviceId);
                startActivity(intent);
            }
            // One apply covers every path of the non-subscriber branch. It writes the counter
            // asynchronously.
            prefsEditor.apply();
        } else {
            // Subscribers skip the counter and ads entirely and go straight to the chat.
            Intent intent = new Intent(getActivity(), ChatActivityFragment.class);
            intent.putExtra("regid", regId);
            intent.putExtra("name", name);
            intent.putExtra("email", email);
            intent.putExtra("age", "" + age);
            intent.putExtra("gender", gender);
            intent.putExtra("loclat", locLat);
            intent.putExtra("loclong", locLong);
            intent.putExtra("avatar", avatar);
            intent.putExtra("rank", rank);
            intent.putExtra("activitylevel", activityLevel);
            intent.putExtra("deviceid", deviceId);
            startActivity(intent);

        }


    }

    /**
     * Clears the held ad first, so startChatActivity treats ads as unavailable until onAdLoaded
     * stores a new one. Each call issues a fresh request, and the result is delivered later
     * through the callbacks.
     */
    public final void loadInterstitialAd() {

        interstitialAd = null;
        AdRequest adRequest;
        if (nonPersonalizedAds) {
            Bundle extras = new Bundle();
            // The "npa" extra set to "1" is the AdMob adapter's flag that asks for
            // non-personalised ads.
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }
// The ad unit id comes from a string resource. The activity is passed as context, so this must run
// while the fragment is attached.
InterstitialAd.load(getActivity(), getString(R.string.interstitial_randomchat_adID), adRequest,
        new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // A failed load leaves no ad. The next startChatActivity call that finds null
                // requests another one.
                interstitialAd = null;

            }

            @Override
            public void onAdLoaded(InterstitialAd interstitialAd2) {
                // The full-screen callback is attached before the ad can be shown, so every
                // outcome of show is handled.
                interstitialAd = interstitialAd2;
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // After the user closes the ad, the next ad is requested and the chat
                        // opens for the sender stored by startChatActivity.
                        interstitialAd = null;
                        loadInterstitialAd();
                        Intent intent = new Intent(MessagesFragmentPost.this.getActivity(), ChatActivityFragment.class);
                        intent.putExtra("regid", regId);
                        intent.putExtra("name", name);
                        intent.putExtra("email", email);
                        intent.putExtra("age", age);
                        intent.putExtra("gender", gender);
                        intent.putExtra("loclat", locLat);
                        intent.putExtra("loclong", locLong);
                        intent.putExtra("avatar", avatar);
                        intent.putExtra("rank", rank);
                        intent.putExtra("activitylevel", activityLevel);
                        intent.putExtra("deviceid", deviceId);
                        startActivity(intent);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // If the ad cannot be shown, the chat still opens and a replacement ad is
                        // requested, so the user is not left on the list.
                        interstitialAd = null;
                        loadInterstitialAd();
                        Intent intent = new Intent(MessagesFragmentPost.this.getActivity(), ChatActivityFragment.class);
                        intent.putExtra("regid", regId);
                        intent.putExtra("name", name);
                        intent.putExtra("email", email);
                        intent.putExtra("age", age);
                        intent.putExtra("gender", gender);
                        intent.putExtra("loclat", locLat);
                        intent.putExtra("loclong", locLong);
                        intent.putExtra("avatar", avatar);
                        intent.putExtra("rank", rank);
                        intent.putExtra("activitylevel", activityLevel);
                        intent.putExtra("deviceid", deviceId);
                        startActivity(intent);
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Drops the reference as soon as the ad is on screen, so it cannot be
                        // shown twice; the reload happens on dismissal.
                        interstitialAd = null;
                    }
                });

            }
        });


    }

    /**
     * View cache for left text rows. It keeps the layout's default name and message colours so
     * that recycled rows can be reset before rank colours apply.
     */
    public static class LeftChatHolder {
        public ImageView avatar;
        public TextView message;
        public TextView time;
        public TextView name;
        public ImageView rankIcon;
        public ImageView activityIcon;
        public FrameLayout avatarFrame;
        public ImageView badgeIcon;
        /**
         * Captured in newView from the inflated name view and restored at the start of each bind.
         */
        public ColorStateList nameColors;
        /**
         * Captured in newView from the message view and restored alongside the name colours.
         */
        public ColorStateList messageColors;
    }

    /**
     * View cache for right text rows, with a delivery status icon and no stored default colours.
     */
    public static class RightChatHolder {
        public ImageView avatar;
        public TextView message;
        public TextView time;
        public TextView name;
        /**
         * Set by bindView from the "msgstatus" column.
         */
        public ImageView statusIcon;
        public ImageView rankIcon;
        public FrameLayout avatarFrame;
        public ImageView activityIcon;
        public ImageView badgeIcon;
    }

    /**
     * Shared by left image and left sticker rows, which use the same view ids. It keeps only the
     * default name colour.
     */
    public static class LeftImageHolder {
        public ImageView avatar;
        public TextView time;
        public TextView name;
        /**
         * Receives either the uncached file image or the bundled sticker drawable, depending on
         * the row type.
         */
        public ImageView image;
        public ImageView rankIcon;
        public FrameLayout avatarFrame;
        public ImageView activityIcon;
        public ImageView badgeIcon;
        public ColorStateList nameColors;
    }

    /**
     * Shared by right image and right sticker rows, with a delivery status icon.
     */
    public static class RightImageHolder {
        public ImageView avatar;
        public TextView time;
        public TextView name;
        public ImageView image;
        public ImageView statusIcon;
        public ImageView rankIcon;
        public FrameLayout avatarFrame;
        public ImageView activityIcon;
        public ImageView badgeIcon;
    }

    /**
     * View cache for left audio rows. The play button opens the recorded file.
     */
    public static class LeftAudioHolder {
        public ImageView avatar;
        public TextView time;
        public TextView name;
        /**
         * Gets a click listener in bindView that opens the row's file path as audio.
         */
        public ImageView playButton;
        public ImageView rankIcon;
        public FrameLayout avatarFrame;
        public ImageView activityIcon;
        public ImageView badgeIcon;
        public ColorStateList nameColors;
    }

    /**
     * View cache for right audio rows, with a play button and a delivery status icon.
     */
    public static class RightAudioHolder {
        public ImageView avatar;
        public TextView time;
        public TextView name;
        public ImageView playButton;
        public ImageView statusIcon;
        public ImageView rankIcon;
        public FrameLayout avatarFrame;
        public ImageView activityIcon;
        public ImageView badgeIcon;
    }

    /**
     * View cache for left reply rows: the text row fields plus the quoted sender name and text,
     * and both default colours.
     */
    public static class LeftReplyHolder {
        public ImageView avatar;
        public TextView message;
        public TextView time;
        public TextView name;
        public ImageView rankIcon;
        public FrameLayout avatarFrame;
        public ImageView activityIcon;
        /**
         * Filled from "replySenderName"; declared as EmojiTextView, so the layout must use that
         * class for this id.
         */
        public EmojiTextView replySenderName;
        public EmojiTextView replySenderText;
        public ImageView badgeIcon;
        public ColorStateList nameColors;
        public ColorStateList messageColors;
    }

    /**
     * View cache for right reply rows: the right text fields plus the quoted message views.
     */
    public static class RightReplyHolder {
        public ImageView avatar;
        public TextView message;
        public TextView time;
        public TextView name;
        public ImageView statusIcon;
        public ImageView rankIcon;
        public FrameLayout avatarFrame;
        public ImageView activityIcon;
        public EmojiTextView replySenderName;
        public EmojiTextView replySenderText;
        public ImageView badgeIcon;

    }

    /**
     * Hands the new cursor to the adapter. swapCursor does not close the previous one, which the
     * loader still owns and manages.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        messageAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader releases its cursor, so the list stops
        // reading from it.
        messageAdapter.swapCursor(null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The room id placed in the arguments by onActivityCreated.
        String roomId = args.getString("roomid");
        // Selects the room's posts oldest first. Combined with stack-from-bottom, the newest
        // message sits at the bottom of the list.
        return new CursorLoader(getActivity(), DataProvider.postMessagesUri, null,
                "roomid = ? ", new String[]{roomId}, "time ASC");
    }


    /**
     * The framework recreates fragments through a public no-argument constructor, so this must
     * stay.
     */
    public MessagesFragmentPost() {
    }

    public final void setImageOpenListener(ImageView img, final String id) {
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                File file = new File(id);
                // Converts the path through the app's FileProvider authority, and the added flag
                // lets the receiving app read it.
                Uri photoURI = FileProvider.getUriForFile(getActivity(), "com.jalvalin.randomneighborchatEnglish.fileprovider", file);
                intent.setDataAndType(photoURI, "audio/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }
        });

    }


}
