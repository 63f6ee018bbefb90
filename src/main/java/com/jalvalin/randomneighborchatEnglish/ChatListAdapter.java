/*
 * Drives a RecyclerView list that mixes native ads, chat users, favourite users, new-message
 * entries and chat rooms held in one shared list. getItemViewType maps each object's class to a
 * numeric type; onCreateViewHolder inflates the matching layout and builds a holder for that type;
 * onBindViewHolder then fills the holder with the object at that position. Every chat holder reads
 * the adapter's context field, which onCreateViewHolder replaces with the parent's context, so
 * binding relies on that field being set. Clicks and context-menu requests pass the bound object
 * and its adapter position to the two optional listeners.
 */
package com.jalvalin.randomneighborchatEnglish;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import unnamed.AdViewHolder;
import unnamed.AppUtils;
import unnamed.ChatUser;
import unnamed.NewMessageItem;
import unnamed.RoomItem;
import unnamed.UserInfo;

// implementation of recyclerview
public class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Lets the host fill the long-press context menu for a row; it receives the object last bound
     * to that row.
     */
    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, Object item, int position);
    }

    /**
     * Receives taps on non-ad rows together with the bound object and its current adapter
     * position.
     */
    public interface ItemClickListener {
        void onItemClick(Object item, int position);
    }

    /**
     * Used by every bind for strings, resources, the content resolver and Glide;
     * onCreateViewHolder overwrites it with the parent's context whenever it builds a chat holder.
     */
    public Context context;
    /**
     * Backing list that getItemCount and all position lookups read; it is shared by reference with
     * the caller, who owns changes to it and the matching notify calls.
     */
    public CopyOnWriteArrayList<Object> items;

    /**
     * Either listener may be null; the holder checks before each call, so a null listener just
     * ignores taps or menu requests.
     */
    public ItemClickListener clickListener;
    public ContextMenuListener contextMenuListener;

    /**
     * The viewType argument is not stored; each row's type comes from getItemViewType instead.
     */
    public ChatListAdapter(Context context, CopyOnWriteArrayList<Object> items, int viewType,
                           ItemClickListener clickListener,
                           ContextMenuListener contextMenuListener) {
        this.items = items;
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
    }

    /**
     * Fills a NativeAdView's asset views from a loaded NativeAd. Headline, body and call-to-action
     * are set without a check. Each optional asset is shown only when present. The ad is handed to
     * the view only after all views are populated.
     */
    public final void bindNativeAd(NativeAd nativeAd, NativeAdView adView) {
        // Set other ad assets.
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
        // check before trying to display them.
        NativeAd.Image icon = nativeAd.getIcon();

        // INVISIBLE rather than GONE keeps the asset's space in the layout, so ad rows keep the
        // same shape whether or not an asset is present.
        if (icon == null) {
            adView.getIconView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Row count follows the shared list directly.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Types are chosen by runtime class in this order; for example a RoomItem yields 5, and
        // any class not listed falls back to 0, the ad type.
        Object object = items.get(position);
        if (object instanceof NativeAd) return 0;
        if (object instanceof ChatUser) return 1;
        if (object instanceof UserInfo) return 2;
        if (object instanceof NewMessageItem) return 4;
        if (object instanceof RoomItem) return 5;
        return 0;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Recomputing the type from the item, rather than trusting the holder, keeps the bind
        // branch matched to the class of the object at this position.
        int viewType = getItemViewType(position);
        switch (viewType) {
            case 0:
            default:
                // Types 0 and any unmatched value take the ad path, which casts the item to
                // NativeAd and the holder to AdViewHolder.
                bindNativeAd((NativeAd) items.get(position), ((AdViewHolder) holder).getAdView());
                break;
            case 1:
                ((ChatViewHolder) holder).bind(items.get(position), 1);
                break;
            case 2:
                ((ChatViewHolder) holder).bind(items.get(position), 2);
                break;
            // Type 3 binds exactly as type 2, with the favourite-user layout and UserInfo data.
            case 3:
                ((ChatViewHolder) holder).bind(items.get(position), 2);
                break;
            case 4:
                ((ChatViewHolder) holder).bind(items.get(position), 4);
                break;
            case 5:
                ((ChatViewHolder) holder).bind(items.get(position), 5);
                break;



        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each case inflates without attaching to the parent, as RecyclerView requires, and passes
        // the type to ChatViewHolder so it looks up the views that exist in that layout.
        View v;
        switch (viewType) {
            case 0:
            default:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.unified_ad, parent, false);
                return new AdViewHolder(v);

            case 1:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_list_item, parent, false);
                // Refreshes the shared context before any chat row is bound; ad holders do not
                // touch it.
                context = parent.getContext();
                return new ChatViewHolder(v, 1);

            case 2:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fav_list_item, parent, false);
                context = parent.getContext();
                return new ChatViewHolder(v, 2);

            // Type 3 reuses the favourite layout and is built as a type 2 holder.
            case 3:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fav_list_item, parent, false);
                context = parent.getContext();
                return new ChatViewHolder(v, 2);

            case 4:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_msg_item, parent, false);
                context = parent.getContext();
                return new ChatViewHolder(v, 4);

            case 5:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_list_item_room, parent, false);
                context = parent.getContext();
                return new ChatViewHolder(v, 5);


        }
    }

    /**
     * Returns " (d) " plus the km-away string, where d is the great-circle distance in km between
     * two coordinate pairs given as strings, or the no-GPS string when either point is missing or
     * unparsable.
     */
    public static String getDistanceText(Context context,String lat1, String lon1, String lat2, String lon2) {
        try{
            // A pair at exactly 0,0 is treated as no location; for example lat1 "0" and lon1 "0"
            // gives the no-GPS text even when the other point is valid.
            if (( Double.parseDouble(lat1)==0 && Double.parseDouble(lon1)==0) || (Double.parseDouble(lat2)==0 && Double.parseDouble(lon2)==0) ) return context.getString(R.string.noGPS);

            double theta = Double.parseDouble(lon1) - Double.parseDouble(lon2);
            // Spherical law of cosines: the central angle between the two points, in radians, from
            // their latitudes and the longitude difference theta.
            double dist = Math.acos(Math.sin(deg2rad(Double.parseDouble(lat1)))
                    * Math.sin(deg2rad(Double.parseDouble(lat2)))
                    + Math.cos(deg2rad(Double.parseDouble(lat1)))
                    * Math.cos(deg2rad(Double.parseDouble(lat2))) * Math.cos(deg2rad(theta)));
            // Converts the angle to degrees; one degree of arc is taken as 60 nautical miles,
            // times 1.1515 gives statute miles, times 1.609344 gives km. Example: two points on
            // the equator 1 degree of longitude apart give 1 degree, then 69.09 miles, then about
            // 111.19 km.
            dist = rad2deg(dist);
            dist = dist * 60 * 1.1515;
            dist = dist * 1.609344;



            // US symbols force a '.' decimal separator, so the formatted text can be parsed back
            // by Double.valueOf; with a ',' separator that parse would throw and the catch would
            // return the no-GPS text.
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
            // The pattern keeps at most two decimals and drops trailing zeros, so 111.1890 becomes
            // "111.19" and 5.0 becomes "5".
            DecimalFormat df = new DecimalFormat("#.##", otherSymbols);



            // Re-parsing to Double before concatenating prints the value in Double's own form,
            // e.g. 5 prints as "5.0".
            return " ("+Double.valueOf(df.format(dist))+") "+ context.getString(R.string.kmaway);
        }catch (Exception e){
            // Any failure, such as a null or non-numeric coordinate string, ends up as the no-GPS
            // text instead of an exception in the caller.
            return context.getString(R.string.noGPS);
        }

    }

    /* Start helper methods */

    public static double deg2rad(double deg) {
        // Degrees to radians for the trigonometric calls above; e.g. 180 becomes PI.
        return (deg * Math.PI / 180.0);
    }

    public static double rad2deg(double rad) {
        // Radians back to degrees; e.g. PI becomes 180.
        return (rad * 180.0 / Math.PI);
    }






    /**
     * One holder class serves four layouts; viewType decides which view fields are looked up, and
     * any field not found for that layout stays null, so bind must only use the fields of the
     * branch that matches the holder's layout.
     */
    public class ChatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        public int viewType = 0;
        public TextView newMessage;
        public TextView name;
        public TextView age;
        public ImageView avatar;
        public TextView distance;
        public ImageView rankIcon;
        public ImageView activityIcon;
        public ImageView crownIcon;
        public ImageView crownIconMain;
        public TextView latestMessage;
        public ImageView roomAvatar;
        public TextView roomName;
        public TextView roomMembers;
        public TextView messageTime;
        /**
         * Text colours captured from the freshly inflated layout, so a recycled row can be reset
         * before rank or activity colours are applied again.
         */
        private ColorStateList defaultNameColors;
        private ColorStateList defaultMessageColors;

        /**
         * The object last passed to bind; clicks and context menus report this object, not a fresh
         * lookup in the list.
         */
        public Object item;

        public ChatViewHolder(View itemView, int viewType) {
            super(itemView);
            this.viewType = viewType;

            // Registering on the whole row makes every part of the row clickable and
            // long-pressable.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);

            // Type 1 holds the main-list views including the latest message and crownIconMain;
            // types 2 to 4 share the favourite ids and use crownIcon; type 5 holds only the room
            // views.
            switch (this.viewType) {
                case 1:
                    this.latestMessage = itemView.findViewById(R.id.textNewMessage);
                    this.name = itemView.findViewById(R.id.textName);
                    this.age = itemView.findViewById(R.id.textAge);
                    this.distance = itemView.findViewById(R.id.textDistance);
                    this.avatar = itemView.findViewById(R.id.avatar);
                    this.rankIcon = itemView.findViewById(R.id.iv_rank);
                    this.activityIcon = itemView.findViewById(R.id.iv_activity);
                    this.crownIconMain = itemView.findViewById(R.id.iv_crownordiamond);
                    // Reading the colours here requires name and latestMessage to exist in the
                    // layout; a missing id would fail at construction.
                    this.defaultNameColors = this.name.getTextColors();
                    this.defaultMessageColors = this.latestMessage.getTextColors();
                    break;
                case 5:
                    this.roomName = itemView.findViewById(R.id.textRoomName);
                    this.roomMembers = itemView.findViewById(R.id.textRoomNumberOfMembers);
                    this.roomAvatar = itemView.findViewById(R.id.avatarRoom);
                    break;

                case 2:
                case 3:
                    this.newMessage = itemView.findViewById(R.id.textNewMessagefav);
                    this.name = itemView.findViewById(R.id.textNamefav);
                    this.age = itemView.findViewById(R.id.textAgefav);
                    this.avatar = itemView.findViewById(R.id.avatarfav);
                    this.rankIcon = itemView.findViewById(R.id.iv_rank);
                    this.activityIcon = itemView.findViewById(R.id.iv_activity);
                    this.crownIcon = itemView.findViewById(R.id.iv_crownordiamond);
                    this.distance = itemView.findViewById(R.id.textDistancefav);
                    this.defaultNameColors = this.name.getTextColors();
                    break;


                // Type 4 uses the same ids as the favourite layout plus messageTime.
                case 4:
                    this.newMessage = itemView.findViewById(R.id.textNewMessagefav);
                    this.name = itemView.findViewById(R.id.textNamefav);
                    this.age = itemView.findViewById(R.id.textAgefav);
                    this.avatar = itemView.findViewById(R.id.avatarfav);
                    this.distance = itemView.findViewById(R.id.textDistancefav);
                    this.messageTime = itemView.findViewById(R.id.messageTime);
                    this.rankIcon = itemView.findViewById(R.id.iv_rank);
                    this.activityIcon = itemView.findViewById(R.id.iv_activity);
                    this.crownIcon = itemView.findViewById(R.id.iv_crownordiamond);
                    this.defaultNameColors = this.name.getTextColors();

                    break;
            }
        }

        /**
         * Fills the holder from obj, with type selecting how obj is cast. Each step sits in its
         * own try block, so a bad field only skips that step and leaves the row partly filled.
         */
        public void bind(Object obj, int type) {
            item = obj;
            switch (type) {
                case 1:
                    try {
                        this.name.setText(((ChatUser) obj).getName());
                        // A repeat limit of -1 scrolls the marquee without end; the single-line
                        // and horizontal-scroll settings are what let the text run past the view's
                        // edge.
                        this.name.setMarqueeRepeatLimit(-1);
                        this.name.setSingleLine(true);
                        this.name.setHorizontallyScrolling(true);
                        this.name.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        // A marquee only runs while the view is selected, so this call starts the
                        // scrolling.
                        this.name.setSelected(true);
                        // Age is shown as "(n) " followed by the years string, e.g. "(25) yrs"
                        // style text.
                        this.age.setText("(" + ((ChatUser) obj).getAge() + ") "+ context.getString(R.string.yrs));
                        // Distance is measured from the coordinates held statically by
                        // MainChatListFragment to this user's stored location.
                        this.distance.setText(getDistanceText(context, MainChatListFragment.userLatitude, MainChatListFragment.userLongitude, ((ChatUser) obj).getLocLat(), ((ChatUser) obj).getLocLong()));
                        this.latestMessage.setText(((ChatUser) obj).getSubStatus());
                        this.latestMessage.setMarqueeRepeatLimit(-1);
                        this.latestMessage.setSingleLine(true);
                        this.latestMessage.setHorizontallyScrolling(true);
                        this.latestMessage.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                        this.latestMessage.setSelected(true);

                    } catch (Exception e) {
                    }

                    try {
                        /* Fetch From Content Provider */
                        Cursor cursor = context.getContentResolver().query(DataProvider.profilePicUri, null, "useremail=?", new String[]{String.valueOf(((ChatUser) obj).getEmail())}, null);
                        if (cursor.moveToFirst()) {

                            // Uses the first matching row only.
                            String path = cursor.getString(cursor.getColumnIndex("picpath"));
                            File imgFile = new File(path);
                            if (imgFile.exists()) {
                                // Memory and disk caches are skipped so a picture rewritten at the
                                // same path is read fresh instead of showing an earlier cached
                                // image.
                                Glide.with(context).load(imgFile).apply(RequestOptions.circleCropTransform()).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(avatar);
                            } else {
                                // With no file on disk, the user's numeric avatar choice is
                                // resolved to a bundled resource; a non-numeric value throws to
                                // the outer catch and the avatar is left unchanged.
                                Glide.with(context).load(AppUtils.getAvatarResource(context, Integer.parseInt(((ChatUser) obj).getAvatar()))).apply(RequestOptions.circleCropTransform()).into(avatar);
                            }
                        } else {
                            try {
                                // Without a saved row the preset avatar is tried first; only if it
                                // throws are the gender drawables used.
                                Glide.with(context).load(AppUtils.getAvatarResource(context, Integer.parseInt(((ChatUser) obj).getAvatar()))).apply(RequestOptions.circleCropTransform()).into(avatar);


                            } catch (Exception imageLoadException) {
                                try {
                                    if (((ChatUser) obj).getGender().equals("Male")) {
                                        Glide.with(context).load(R.drawable.avatar_male).apply(RequestOptions.circleCropTransform()).into(avatar);
                                        itemView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                    } else if (((ChatUser) obj).getGender().equals("Female")) {
                                        Glide.with(context).load(R.drawable.avatar_female).apply(RequestOptions.circleCropTransform()).into(avatar);
                                        itemView.setBackgroundColor(Color.parseColor("#FFB6C1"));
                                    } else {
                                        itemView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                    }
                                } catch (Exception fallbackException) {
                                }

                            } finally {
                                // This finally runs whether the preset or the gender fallback was
                                // used, so the background always follows gender on this path.
                                try {
                                    if (((ChatUser) obj).getGender().equals("Male")) {
                                        itemView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                    } else if (((ChatUser) obj).getGender().equals("Female")) {
                                        itemView.setBackgroundColor(Color.parseColor("#FFB6C1"));
                                    } else {
                                        itemView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                    }
                                } catch (Exception backgroundException) {
                                }


                            }

                        }
                        cursor.close();


                    } catch (Exception e) {
                    } finally {
                        // The outer finally sets the gender background even when the query or
                        // cursor access throws, e.g. for a null cursor.
                        try {
                            if (((ChatUser) obj).getGender().equals("Male")) {
                                itemView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            } else if (((ChatUser) obj).getGender().equals("Female")) {
                                itemView.setBackgroundColor(Color.parseColor("#FFB6C1"));
                            } else {
                                itemView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            }
                        } catch (Exception anotherException) {
                        }

                    }

                    // Reset first, because a recycled holder may still carry colours and icons
                    // from a ranked user bound earlier.
                    name.setTextColor(defaultNameColors);
                    latestMessage.setTextColor(defaultMessageColors);
                    Glide.with(context).clear(rankIcon);
                    Glide.with(context).clear(crownIconMain);

                    // rank colours take precedence over activity colours
                    boolean coloured = true;
                    // A rank of 1 or 2 keeps coloured true, which blocks the activity colours
                    // below; any other value, or a rank that is not a number, clears it.
                    try {
                        if (Integer.parseInt(((ChatUser) obj).getRank()) == 1) {
                            name.setTextColor(context.getResources().getColor(R.color.rankOneName));
                            latestMessage.setTextColor(context.getResources().getColor(R.color.rankOneRoomText));
                            try {
                                Glide.with(context).load(R.drawable.ic_star_gold).into(rankIcon);
                            } catch (Exception loadException) {
                            }
                        } else if (Integer.parseInt(((ChatUser) obj).getRank()) == 2) {
                            name.setTextColor(context.getResources().getColor(R.color.rankTwoName));
                            latestMessage.setTextColor(context.getResources().getColor(R.color.rankTwoRoomText));
                            try {
                                Glide.with(context).load(R.drawable.ic_star_silver).into(rankIcon);
                            } catch (Exception loadException) {
                            }
                        } else {
                            coloured = false;
                        }
                    } catch (Exception all) {
                        coloured = false;
                    }


                    try {
                        // Level 1 only sets an icon; levels 2 and 3 also recolour the text unless
                        // a rank already did. Example: rank "2", level "3" keeps the rank-two
                        // colours but still shows the high-activity star and, for "Male", the
                        // crown.
                        if (Integer.parseInt(((ChatUser) obj).getActivityLevel()) == 1) {
                            Glide.with(context).load(R.drawable.ic_star_lowactive).into(activityIcon);
                        } else if (Integer.parseInt(((ChatUser) obj).getActivityLevel()) == 2) {
                            if (!coloured) {
                                name.setTextColor(context.getResources().getColor(R.color.mediumActiveName));
                                latestMessage.setTextColor(context.getResources().getColor(R.color.mediumActiveRoomText));
                            }
                            Glide.with(context).load(R.drawable.ic_star_mediumactive).into(activityIcon);
                        } else if (Integer.parseInt(((ChatUser) obj).getActivityLevel()) == 3) {
                            if (!coloured) {
                                name.setTextColor(context.getResources().getColor(R.color.highActiveName));
                                latestMessage.setTextColor(context.getResources().getColor(R.color.highActiveRoomText));
                            }
                            Glide.with(context).load(R.drawable.ic_star_highactive).into(activityIcon);
                            // Only level 3 gets the crown or diamond; other genders get no badge,
                            // and the icon cleared earlier stays empty.
                            if (((ChatUser) obj).getGender().equals("Male")) {
                                Glide.with(context).load(R.drawable.ic_crown).into(crownIconMain);
                            } else if (((ChatUser) obj).getGender().equals("Female")) {
                                Glide.with(context).load(R.drawable.ic_diamond).into(crownIconMain);
                            }

                        }
                    } catch (Exception ee) {
                    }

                    break;


                case 2:
                case 3:
                    // Favourite rows read the same kinds of data from UserInfo; the flag text
                    // holds the message shown in newMessage.
                    UserInfo us = ((UserInfo) obj);

                    // The literal text "null" counts as no message. The newMessage text is cleared
                    // in that case.
                    if(!us.getFlag().equals("null")) {
                        // A null flag would throw here, and since this step has no try block the
                        // exception leaves bind.
                        this.newMessage.setText(us.getFlag());
                    } else {
                        this.newMessage.setText("");
                    }

                    this.name.setText(us.getName());
                    // getAge returns a number here, so it is converted explicitly before joining.
                    this.age.setText("(" + Integer.toString(us.getAge()) + ") "+ context.getString(R.string.yrs));
                    this.distance.setText(getDistanceText(context, MainChatListFragment.userLatitude, MainChatListFragment.userLongitude, us.getLocLat(), us.getLocLong()));
                    try {
                        /* Fetch From Content Provider */
                        Cursor cursor = context.getContentResolver().query(DataProvider.profilePicUri, null, "useremail=?", new String[]{String.valueOf(((UserInfo) obj).getEmail())}, null);
                        if (cursor.moveToFirst()) {

                            String path = cursor.getString(cursor.getColumnIndex("picpath"));
                            File imgFile = new File(path);
                            if (imgFile.exists()) {
                                // The file image is sized to 100 dp in both directions before
                                // cropping, and like the main list it skips both caches.
                                Glide.with(context).load(imgFile).apply(RequestOptions.circleCropTransform()).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).override(AppUtils.dpToPx(100, context), AppUtils.dpToPx(100, context)).into(avatar);


                            } else {
                                Glide.with(context).load(AppUtils.getAvatarResource(context, Integer.parseInt(((UserInfo) obj).getAvatar()))).apply(RequestOptions.circleCropTransform()).into(avatar);

                            }
                        } else {
                            try {
                                Glide.with(context).load(AppUtils.getAvatarResource(context, Integer.parseInt(((UserInfo) obj).getAvatar()))).apply(RequestOptions.circleCropTransform()).into(avatar);

                            } catch (Exception imageLoadException) {
                                // Here the gender fallback has no inner try, so an exception in it
                                // reaches the outer catch, whose finally still sets the
                                // background.
                                if (((UserInfo) obj).getGender().equals("Male")) {
                                    Glide.with(context).load(R.drawable.avatar_male).apply(RequestOptions.circleCropTransform()).into(avatar);
                                    itemView.setBackgroundColor(Color.parseColor("#FFFFFF"));

                                } else if (((UserInfo) obj).getGender().equals("Female")) {
                                    Glide.with(context).load(R.drawable.avatar_female).apply(RequestOptions.circleCropTransform()).into(avatar);
                                    itemView.setBackgroundColor(Color.parseColor("#FFB6C1"));

                                } else {
                                    itemView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                }

                            } finally {
                                if (((UserInfo) obj).getGender().equals("Male")) {
                                    itemView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                } else if (((UserInfo) obj).getGender().equals("Female")) {
                                    itemView.setBackgroundColor(Color.parseColor("#FFB6C1"));
                                } else {
                                    itemView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                }

                            }

                        }
                        cursor.close();


                    } catch (Exception e) {
                    } finally {
                        try {
                            if (((UserInfo) obj).getGender().equals("Male")) {
                                itemView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            } else if (((UserInfo) obj).getGender().equals("Female")) {
                                itemView.setBackgroundColor(Color.parseColor("#FFB6C1"));
                            } else {
                                itemView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            }
                        } catch (Exception anotherException) {
                        }

                    }

                    // Favourite rows have no latest-message view, so only the name colour is reset
                    // and recoloured.
                    name.setTextColor(defaultNameColors);
                    Glide.with(context).clear(rankIcon);
                    Glide.with(context).clear(crownIcon);

                    // Same role as coloured in the main-list branch: true means a rank colour was
                    // applied and wins over activity colours.
                    boolean colour = true;
                    try {
                        if (Integer.parseInt(((UserInfo) obj).getRank()) == 1) {
                            name.setTextColor(context.getResources().getColor(R.color.rankOneName));
                            try {
                                Glide.with(context).load(R.drawable.ic_star_gold).into(rankIcon);
                            } catch (Exception loadException) {
                            }
                        } else if (Integer.parseInt(((UserInfo) obj).getRank()) == 2) {
                            name.setTextColor(context.getResources().getColor(R.color.rankTwoName));
                            try {
                                Glide.with(context).load(R.drawable.ic_star_silver).into(rankIcon);
                            } catch (Exception loadException) {
                            }
                        } else {
                            colour = false;
                        }
                    } catch (Exception all) {
                        colour = false;
                    }


                    // Activity levels map as in the main list: 1 gives the low-activity star, 2
                    // the medium one, 3 the high one plus a gender badge in crownIcon.
                    try {
                        if (Integer.parseInt(((UserInfo) obj).getActivityLevel()) == 1) {
                            Glide.with(context).load(R.drawable.ic_star_lowactive).into(activityIcon);
                        } else if (Integer.parseInt(((UserInfo) obj).getActivityLevel()) == 2) {
                            if (!colour)
                                name.setTextColor(context.getResources().getColor(R.color.mediumActiveName));
                            Glide.with(context).load(R.drawable.ic_star_mediumactive).into(activityIcon);
                        } else if (Integer.parseInt(((UserInfo) obj).getActivityLevel()) == 3) {
                            if (!colour)
                                name.setTextColor(context.getResources().getColor(R.color.highActiveName));
                            Glide.with(context).load(R.drawable.ic_star_highactive).into(activityIcon);
                            if (((UserInfo) obj).getGender().equals("Male")) {
                                Glide.with(context).load(R.drawable.ic_crown).into(crownIcon);
                            } else if (((UserInfo) obj).getGender().equals("Female")) {
                                Glide.with(context).load(R.drawable.ic_diamond).into(crownIcon);
                            }

                        }
                    } catch (Exception ee) {
                    }

                    break;

                case 4:
                    // New-message rows follow the favourite branch and add the message time text
                    // from getCreatedAt.
                    NewMessageItem m = ((NewMessageItem) obj);

                    if(!m.getFlag().equals("null")) {
                        this.newMessage.setText(m.getFlag());
                    } else {
                        this.newMessage.setText("");
                    }
                    this.name.setText(m.getName());
                    this.age.setText("(" + Integer.toString(m.getAge()) + ") "+ context.getString(R.string.yrs));
                    this.distance.setText(getDistanceText(context, MainChatListFragment.userLatitude, MainChatListFragment.userLongitude, m.getLocLat(), m.getLocLong()));
                    this.messageTime.setText(m.getCreatedAt());
                    try {
                        /* Fetch From Content Provider */
                        Cursor cursor = context.getContentResolver().query(DataProvider.profilePicUri, null, "useremail=?", new String[]{String.valueOf(((NewMessageItem) obj).getEmail())}, null);
                        if (cursor.moveToFirst()) {

                            String path = cursor.getString(cursor.getColumnIndex("picpath"));
                            File imgFile = new File(path);
                            if (imgFile.exists()) {
                                // Same cache skipping as the other branches; the crop is applied
                                // after the cache options, but the resulting request is the same.
                                Glide.with(context).load(imgFile).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).apply(RequestOptions.circleCropTransform()).into(avatar);
                            } else {
                                Glide.with(context).load(AppUtils.getAvatarResource(context, Integer.parseInt(((NewMessageItem) obj).getAvatar()))).apply(RequestOptions.circleCropTransform()).into(avatar);
                            }
                        } else {
                            try {
                                Glide.with(context).load(AppUtils.getAvatarResource(context, Integer.parseInt(((NewMessageItem) obj).getAvatar()))).apply(RequestOptions.circleCropTransform()).into(avatar);


                            } catch (Exception imageLoadException) {
                                if (((NewMessageItem) obj).getGender().equals("Male")) {
                                    Glide.with(context).load(R.drawable.avatar_male).apply(RequestOptions.circleCropTransform()).into(avatar);
                                    itemView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                } else if (((NewMessageItem) obj).getGender().equals("Female")) {
                                    Glide.with(context).load(R.drawable.avatar_female).apply(RequestOptions.circleCropTransform()).into(avatar);
                                    itemView.setBackgroundColor(Color.parseColor("#FFB6C1"));
                                } else {
                                    itemView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                }

                            } finally {
                                if (((NewMessageItem) obj).getGender().equals("Male")) {
                                    itemView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                } else if (((NewMessageItem) obj).getGender().equals("Female")) {
                                    itemView.setBackgroundColor(Color.parseColor("#FFB6C1"));
                                } else {
                                    itemView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                }


                            }

                        }
                        cursor.close();


                    } catch (Exception e) {
                    } finally {
                        try {
                            if (((NewMessageItem) obj).getGender().equals("Male")) {
                                itemView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            } else if (((NewMessageItem) obj).getGender().equals("Female")) {
                                itemView.setBackgroundColor(Color.parseColor("#FFB6C1"));
                            } else {
                                itemView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            }
                        } catch (Exception anotherException) {
                        }

                    }

                    // Reset before rank colours so a reused row does not keep another user's
                    // colour or badges.
                    name.setTextColor(defaultNameColors);
                    Glide.with(context).clear(rankIcon);
                    Glide.with(context).clear(crownIcon);

                    // True when a rank 1 or 2 colour was applied, so the activity colours below
                    // are skipped.
                    boolean success = true;
                    try {
                        if (Integer.parseInt(((NewMessageItem) obj).getRank()) == 1) {
                            name.setTextColor(context.getResources().getColor(R.color.rankOneName));
                            try {
                                Glide.with(context).load(R.drawable.ic_star_gold).into(rankIcon);
                            } catch (Exception loadException) {
                            }
                        } else if (Integer.parseInt(((NewMessageItem) obj).getRank()) == 2) {
                            name.setTextColor(context.getResources().getColor(R.color.rankTwoName));
                            try {
                                Glide.with(context).load(R.drawable.ic_star_silver).into(rankIcon);
                            } catch (Exception loadException) {
                            }
                        } else {
                            success = false;
                        }
                    } catch (Exception all) {
                        success = false;
                    }


                    try {
                        if (Integer.parseInt(((NewMessageItem) obj).getActivityLevel()) == 1) {
                            Glide.with(context).load(R.drawable.ic_star_lowactive).into(activityIcon);
                        } else if (Integer.parseInt(((NewMessageItem) obj).getActivityLevel()) == 2) {
                            if (!success)
                                name.setTextColor(context.getResources().getColor(R.color.mediumActiveName));
                            Glide.with(context).load(R.drawable.ic_star_mediumactive).into(activityIcon);
                        } else if (Integer.parseInt(((NewMessageItem) obj).getActivityLevel()) == 3) {
                            if (!success)
                                name.setTextColor(context.getResources().getColor(R.color.highActiveName));
                            Glide.with(context).load(R.drawable.ic_star_highactive).into(activityIcon);
                            if (((NewMessageItem) obj).getGender().equals("Male")) {
                                Glide.with(context).load(R.drawable.ic_crown).into(crownIcon);
                            } else if (((NewMessageItem) obj).getGender().equals("Female")) {
                                Glide.with(context).load(R.drawable.ic_diamond).into(crownIcon);
                            }

                        }
                    } catch (Exception ee) {
                    }

                    break;

                case 5:

                    // Room rows show the name and member count as "(n) " plus the members string.
                    try{
                        RoomItem room = ((RoomItem) obj);
                        roomName.setText(room.getRoomName());
                        roomMembers.setText("(" + room.getMembers() + ") "+ context.getString(R.string.roommember));
                    }catch (Exception e){
                    }
                    try{
                        // The room icon number is resolved to a bundled resource; a missing or
                        // non-numeric value skips the icon and leaves the previous image.
                        Glide.with(context).load(AppUtils.getRoomIconResource(context, Integer.parseInt(((RoomItem) obj).getRoomIcon()))).into(roomAvatar);
                    }catch (Exception e){
                    }

                    break;

            }

        }

        @Override
        public void onClick(View v) {
            // getBindingAdapterPosition can be RecyclerView.NO_POSITION while a change is pending,
            // so listeners may receive -1 together with the stored item.
            if (getClickListener(ChatListAdapter.this) != null)
                getClickListener(ChatListAdapter.this).onItemClick(item, getBindingAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The host fills the menu; with no listener the menu stays empty.
            if (getContextMenuListener(ChatListAdapter.this) != null)
                getContextMenuListener(ChatListAdapter.this).populateContextMenu(menu, item, getBindingAdapterPosition());
        }
    }

    /**
     * Static accessor used by the inner holder; may return null when no listener was given.
     */
    public static ItemClickListener getClickListener(ChatListAdapter adapter) {
        return adapter.clickListener;
    }

    /**
     * Static accessor for the context-menu listener; may return null, which the holder checks
     * before use.
     */
    public static ContextMenuListener getContextMenuListener(ChatListAdapter adapter) {
        return adapter.contextMenuListener;
    }
}
