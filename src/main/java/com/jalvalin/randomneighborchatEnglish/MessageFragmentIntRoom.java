/*
 * Shows the messages of one chat room as a list anchored to the bottom, and lets the user open a
 * sender's chat or an image from a row. The host activity supplies the room id through
 * OnRoomInteractionListener, which onAttach stores. onActivityCreated passes that id to a loader
 * whose query returns the room's rows oldest first, and onLoadFinished hands the cursor to
 * MessageAdapter. The adapter reads each row's type column to pick a layout and holder in newView,
 * and to fill in text, photo or emoticon plus an avatar in bindView. A click handler installed in
 * onStart uses the same type to choose between starting ChatActivityFragment, showing a chooser
 * dialog, or opening an image viewer.
 */
package com.jalvalin.randomneighborchatEnglish;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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

import androidx.core.content.FileProvider;
import androidx.fragment.app.ListFragment;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import unnamed.AppUtils;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.loader.content.CursorLoader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import androidx.loader.content.Loader;
import androidx.loader.app.LoaderManager;
import com.bumptech.glide.request.RequestOptions;

public class MessageFragmentIntRoom
  extends ListFragment
  implements LoaderManager.LoaderCallbacks<Cursor>
{
  /**
   * Parses the stored time column. onCreate sets its zone to UTC, so stored times are read as UTC
   * while the display formats below use the device's default zone. It is static, so every instance
   * of the fragment shares it.
   */
  public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  /**
   * Index 0 formats a date only and index 1 a time only, both in the default locale;
   * formatTimestamp picks one of the two.
   */
  public static final DateFormat[] DISPLAY_FORMATS = { DateFormat.getDateInstance(), DateFormat.getTimeInstance() };
  /**
   * Created in onCreate with no cursor; it gets rows only through the loader callbacks.
   */
  public MessageAdapter adapter;
  /**
   * Set in onAttach and cleared in onDetach, so getRoomId can only be asked between those two
   * calls.
   */
  public OnRoomInteractionListener listener;
  /**
   * Used only to seed today in onCreate.
   */
  public Date now;
  /**
   * Captured once in onCreate. formatTimestamp compares every message with this fixed day rather
   * than with the clock at bind time.
   */
  public Calendar today;
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    // No divider is drawn between rows.
    getListView().setDivider(null);
    // Transcript mode together with stacking from the bottom keeps the newest messages in view and
    // scrolls down when the data grows; the loader sorts the newest messages last.
    getListView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    getListView().setStackFromBottom(true);
    // Stretches the list to fill its container in both directions.
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    getListView().setLayoutParams(layoutParams);
    // Asking the listener here works because the fragment lifecycle always runs onAttach before
    // onActivityCreated.
    Bundle args = new Bundle();
    args.putString("roomid", this.listener.getRoomId());
    // Loader id 0 is the only loader. After a configuration change, initLoader reuses the existing
    // loader with that id instead of calling onCreateLoader again, so these args are only read the
    // first time.
    LoaderManager.getInstance(this).initLoader(0, args, this);
  }
  
  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);
    try
    {
      // The host must implement OnRoomInteractionListener; otherwise the cast fails and is
      // rethrown with the host's description in the message.
      this.listener = ((OnRoomInteractionListener)context);
      return;
    }
    catch (ClassCastException e)
    {
      throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
    }
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.now = new Date();
    this.today = Calendar.getInstance();
    this.today.setTime(this.now);
    // Stored times are treated as UTC. Parsing turns them into instants, which the display formats
    // then show in local time.
    DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    // Starts with a null cursor; the null check in getCount lets the list render empty until
    // onLoadFinished.
    this.adapter = new MessageAdapter(getActivity(), null);
    setListAdapter(this.adapter);
  }
  
  @Override
  public void onDetach()
  {
    super.onDetach();
    this.listener = null;
  }
  
  @Override
  public void onListItemClick(ListView listView, View view, int position, long id)
  {
    super.onListItemClick(listView, view, position, id);
  }
  
  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
  {
    // swapCursor replaces the adapter's cursor without closing the previous one; the loader owns
    // and closes its cursors.
    this.adapter.swapCursor(cursor);
  }
  
  @Override
  public void onLoaderReset(Loader<Cursor> loader)
  {
    // Drops the adapter's reference before the loader closes the old cursor, so the list never
    // reads from a closed cursor.
    this.adapter.swapCursor(null);
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
    // Replacing the list's item click listener sends every row click here, where the row's type
    // decides the action.
    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // Index 0 opens the image and index 1 opens a chat, matching the which values the dialog
        // callback tests.
        CharSequence[] actions = { MessageFragmentIntRoom.this.getActivity().getResources().getString(R.string.open_image), MessageFragmentIntRoom.this.getActivity().getResources().getString(R.string.open_chat) };
        // The dialog callback below reads a copy of the clicked row, taken when the row is
        // clicked, not this cursor when the user picks an action.
        final Cursor cursor = MessageFragmentIntRoom.this.adapter.getCursor();
        // Moves the adapter's own cursor to the clicked row, so the column reads below refer to
        // the clicked message.
        cursor.moveToPosition(position);
        int viewType = MessageFragmentIntRoom.this.adapter.getItemViewType(position);
        // Type 0 (text) and type 6 (emoticon) from another user open a private chat with that
        // sender directly, with the sender's profile columns copied from this row into extras.
        if ((viewType == 0) || (viewType == 6))
        {
          Intent intent = new Intent(MessageFragmentIntRoom.this.getActivity(), ChatActivityFragment.class);
          intent.putExtra("regid", cursor.getString(cursor.getColumnIndex("gcm_regid")));
          intent.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
          intent.putExtra("email", cursor.getString(cursor.getColumnIndex("email")));
          // Prefixing an empty string makes a null age column arrive as the text "null" rather
          // than as a null extra.
          intent.putExtra("age", "" + cursor.getString(cursor.getColumnIndex("age")));
          intent.putExtra("gender", cursor.getString(cursor.getColumnIndex("gender")));
          intent.putExtra("loclat", cursor.getString(cursor.getColumnIndex("loclat")));
          intent.putExtra("loclong", cursor.getString(cursor.getColumnIndex("loclong")));
          intent.putExtra("avatar", cursor.getString(cursor.getColumnIndex("avatar")));
          MessageFragmentIntRoom.this.startActivity(intent);
        }
        else if (viewType == 2)
        {
          // The copy is taken before the dialog appears because scrolling rebinds rows, which
          // moves the adapter's cursor, and a loader reload can swap that cursor out entirely.
          final Cursor rowCursor = AppUtils.copyCurrentRow(cursor);
          AlertDialog.Builder builder = new AlertDialog.Builder(MessageFragmentIntRoom.this.getActivity(), R.style.MyDialogTheme);
          builder.setTitle(R.string.Choose_action).setItems(actions, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              Cursor cursor = rowCursor;
              if (which == 0)
              {
                // getUriForFile throws when the path is not covered by the provider's configured
                // paths, and startActivity throws when no app can view the image. Both exceptions
                // are swallowed, so the tap then does nothing.
                try
                {
                  String path = cursor.getString(cursor.getColumnIndex("message"));
                  Intent intent = new Intent();
                  intent.setAction("android.intent.action.VIEW");
                  intent.setDataAndType(FileProvider.getUriForFile(MessageFragmentIntRoom.this.getActivity(), "com.jalvalin.randomneighborchatEnglish.fileprovider", new File(path)), "image/*");
                  // Lets the receiving viewer read the content URI without needing file
                  // permissions of its own.
                  intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                  MessageFragmentIntRoom.this.startActivity(intent);
                }
                catch (Exception e) {}
              }
              else if (which == 1)
              {
                // Uses the same extras as the direct chat path above, but reads them from the
                // copied row.
                Intent intent = new Intent(MessageFragmentIntRoom.this.getActivity(), ChatActivityFragment.class);
                intent.putExtra("regid", cursor.getString(cursor.getColumnIndex("gcm_regid")));
                intent.putExtra("name", cursor.getString(cursor.getColumnIndex("name")));
                intent.putExtra("email", cursor.getString(cursor.getColumnIndex("email")));
                intent.putExtra("age", "" + cursor.getString(cursor.getColumnIndex("age")));
                intent.putExtra("gender", cursor.getString(cursor.getColumnIndex("gender")));
                intent.putExtra("loclat", cursor.getString(cursor.getColumnIndex("loclat")));
                intent.putExtra("loclong", cursor.getString(cursor.getColumnIndex("loclong")));
                intent.putExtra("avatar", cursor.getString(cursor.getColumnIndex("avatar")));
                MessageFragmentIntRoom.this.startActivity(intent);
              }
            }
          });
          builder.create().show();
        }
        else if (viewType == 3)
        {
          // The user's own photo (type 3) opens straight in the viewer with no chat choice. Types
          // 1 and 7 match no branch, so clicking them does nothing.
          try
          {
            String path = cursor.getString(cursor.getColumnIndex("message"));
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.setDataAndType(FileProvider.getUriForFile(MessageFragmentIntRoom.this.getActivity(), "com.jalvalin.randomneighborchatEnglish.fileprovider", new File(path)), "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            MessageFragmentIntRoom.this.startActivity(intent);
          }
          catch (Exception e) {}
        }
      }
    });
  }
  
  /**
   * Holds the views of a photo or emoticon row so bindView can skip findViewById; newView fills
   * these fields from either the left or the right layout's ids.
   */
  public static class ImageViewHolder
  {
    public ImageView avatar;
    public TextView time;
    public TextView name;
    public ImageView image;
  }
  
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args)
  {
    // Reads the id that onActivityCreated stored under the same key.
    String roomId = args.getString("roomid");
    // Selects the rows whose roomid equals that id, passed as a bound argument, with all columns,
    // oldest first, so the bottom-stacked list ends at the newest message.
    return new CursorLoader(getActivity(), DataProvider.roomMessagesUri, null, "roomid = ? ", new String[] { roomId }, "time ASC");
  }
  
  // Shows only the time for messages from today, otherwise only the date
  public final String formatTimestamp(String timestamp)
  {
    try
    {
      Date date = DATE_FORMAT.parse(timestamp);
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(date);
      // Fields 1, 2 and 5 are Calendar.YEAR, MONTH and DAY_OF_MONTH, so this tests for the same
      // calendar day in the default zone, not for a 24-hour window. A message parsed to this
      // morning shows only its time; one from yesterday evening shows only its date.
      if ((this.today.get(1) == calendar.get(1)) && (this.today.get(2) == calendar.get(2)) && (this.today.get(5) == calendar.get(5))) {
        return DISPLAY_FORMATS[1].format(date);
      }
      timestamp = DISPLAY_FORMATS[0].format(date);
    }
    catch (ParseException e) {}
    // On a ParseException the raw string reaches this return unchanged, so a malformed time column
    // is shown exactly as stored.
    return timestamp;
  }
  
  /**
   * Implemented by the host activity to tell the fragment which room's messages to list.
   */
  public static abstract interface OnRoomInteractionListener
  {
    public abstract String getRoomId();
  }
  
  /**
   * Holds the views of a text row, type 0 or type 1.
   */
  public static class TextViewHolder
  {
    public ImageView avatar;
    public TextView message;
    public TextView time;
    public TextView name;
  }
  
  public class MessageAdapter
    extends CursorAdapter
  {
    /**
     * Flags 0 turn off auto-requery and content observer registration; updates arrive only when
     * the loader swaps in a new cursor.
     */
    public MessageAdapter(Context context, Cursor cursor)
    {
      super(context, cursor, 0);
    }
    
    public final int getViewType(Cursor cursor)
    {
      // Every layout, binding and click decision in this file depends on this integer column.
      return cursor.getInt(cursor.getColumnIndex("type"));
    }
    
    // Even types are messages of other users, odd types are the user's own messages
    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
      int viewType = getViewType(cursor);
      // Default used when the avatar column cannot be read; it parses as avatar number 0.
      String avatar = "0";
      if ((viewType == 0) || (viewType == 1))
      {
        String gender = cursor.getString(cursor.getColumnIndex("gender"));
        try
        {
          avatar = cursor.getString(cursor.getColumnIndex("avatar"));
        }
        catch (Exception e) {}
        // The cast holds because ListView only recycles a view into a row of the same type, and
        // newView tags type 0 and type 1 views with a TextViewHolder.
        MessageFragmentIntRoom.TextViewHolder holder = (MessageFragmentIntRoom.TextViewHolder)view.getTag();
        try
        {
          if (getViewType(cursor) == 0)
          {
            // Another user's photo is looked up by the sender's email in the profile picture
            // table. String.valueOf turns a null email into the text "null" rather than a null
            // selection argument.
            Cursor picCursor = context.getContentResolver().query(DataProvider.profilePicUri, null, "useremail=?", new String[] { String.valueOf(cursor.getString(cursor.getColumnIndex("email"))) }, null);
            if (picCursor.moveToFirst())
            {
              File file = new File(picCursor.getString(picCursor.getColumnIndex("picpath")));
              // Memory and disk caching are skipped so that a picture replaced at the same path is
              // read afresh on every bind.
              Glide.with(context).load(file).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(holder.avatar);
            }
            else
            {
              try
              {
                // Falls back to a numbered built-in avatar. If parsing or the lookup throws, the
                // gender drawable is used instead, and a gender other than Male or Female leaves
                // the view's current image in place.
                holder.avatar.setImageResource(AppUtils.getAvatarResource(context, Integer.parseInt(avatar)));
              }
              catch (Exception e)
              {
                try
                {
                  if (gender.equals("Male")) {
                    holder.avatar.setImageResource(R.drawable.avatar_male);
                  } else if (gender.equals("Female")) {
                    holder.avatar.setImageResource(R.drawable.avatar_female);
                  }
                }
                catch (Exception e2) {}
              }
            }
            // The lookup cursor is closed on both the found and the fallback paths.
            picCursor.close();
          }
          else
          {
            // The user's own picture path is kept in the "myProfilePicture" preferences, where
            // "N/A" is the default meaning no picture has been saved.
            String picPath = MessageFragmentIntRoom.this.getActivity().getSharedPreferences("myProfilePicture", 0).getString("myPicPath", "N/A");
            if (!picPath.equals("N/A"))
            {
              File file = new File(picPath);
              Glide.with(context).load(file).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(holder.avatar);
            }
            else
            {
              try
              {
                holder.avatar.setImageResource(AppUtils.getAvatarResource(context, Integer.parseInt(avatar)));
              }
              catch (Exception e)
              {
                if (gender.equals("Male")) {
                  holder.avatar.setImageResource(R.drawable.avatar_male);
                } else if (gender.equals("Female")) {
                  holder.avatar.setImageResource(R.drawable.avatar_female);
                }
              }
            }
          }
        }
        catch (Exception e) {}
        // Time, name and text are set outside the avatar try block, so a failed avatar lookup
        // still leaves the row's text filled in.
        holder.time.setText(MessageFragmentIntRoom.this.formatTimestamp(cursor.getString(cursor.getColumnIndex("time"))));
        holder.name.setText(cursor.getString(cursor.getColumnIndex("name")));
        holder.message.setText(cursor.getString(cursor.getColumnIndex("message")));
      }
      else if ((viewType == 2) || (viewType == 3))
      {
        // For photo rows the whole bind sits inside one try block, so any exception silently stops
        // the rest of this row's binding.
        try
        {
          String gender = cursor.getString(cursor.getColumnIndex("gender"));
          MessageFragmentIntRoom.ImageViewHolder holder = (MessageFragmentIntRoom.ImageViewHolder)view.getTag();
          try
          {
            avatar = cursor.getString(cursor.getColumnIndex("avatar"));
          }
          catch (Exception e) {}
          try
          {
            // Type 2 is another user's photo and type 3 the user's own; the avatar lookup follows
            // the same rules as for text rows.
            if (getViewType(cursor) == 2)
            {
              Cursor picCursor = context.getContentResolver().query(DataProvider.profilePicUri, null, "useremail=?", new String[] { String.valueOf(cursor.getString(cursor.getColumnIndex("email"))) }, null);
              if (picCursor.moveToFirst())
              {
                File file = new File(picCursor.getString(picCursor.getColumnIndex("picpath")));
                Glide.with(context).load(file).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(holder.avatar);
              }
              else
              {
                try
                {
                  holder.avatar.setImageResource(AppUtils.getAvatarResource(context, Integer.parseInt(avatar)));
                }
                catch (Exception e)
                {
                  try
                  {
                    if (gender.equals("Male")) {
                      holder.avatar.setImageResource(R.drawable.avatar_male);
                    } else if (gender.equals("Female")) {
                      holder.avatar.setImageResource(R.drawable.avatar_female);
                    }
                  }
                  catch (Exception e2) {}
                }
              }
              picCursor.close();
            }
            else
            {
              String picPath = MessageFragmentIntRoom.this.getActivity().getSharedPreferences("myProfilePicture", 0).getString("myPicPath", "N/A");
              if (!picPath.equals("N/A"))
              {
                File file = new File(picPath);
                Glide.with(context).load(file).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(holder.avatar);
              }
              else
              {
                try
                {
                  holder.avatar.setImageResource(AppUtils.getAvatarResource(context, Integer.parseInt(avatar)));
                }
                catch (Exception e)
                {
                  if (gender.equals("Male")) {
                    holder.avatar.setImageResource(R.drawable.avatar_male);
                  } else if (gender.equals("Female")) {
                    holder.avatar.setImageResource(R.drawable.avatar_female);
                  }
                }
              }
            }
          }
          catch (Exception e) {}
          holder.name.setText(cursor.getString(cursor.getColumnIndex("name")));
          // The message column holds the path of the image file
          File imageFile = new File(cursor.getString(cursor.getColumnIndex("message")));
          // The photo itself is also loaded without caches, like the avatars.
          Glide.with(context).load(imageFile).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(holder.image);
          holder.time.setText(MessageFragmentIntRoom.this.formatTimestamp(cursor.getString(cursor.getColumnIndex("time"))));
        }
        catch (Exception e) {}
      }
      else if ((viewType == 6) || (viewType == 7))
      {
        try
        {
          // Types 6 and 7 are emoticon messages, from another user and from the user respectively,
          // and bind the same way as photo rows apart from the image source.
          String gender = cursor.getString(cursor.getColumnIndex("gender"));
          MessageFragmentIntRoom.ImageViewHolder holder = (MessageFragmentIntRoom.ImageViewHolder)view.getTag();
          try
          {
            avatar = cursor.getString(cursor.getColumnIndex("avatar"));
          }
          catch (Exception e) {}
          try
          {
            if (getViewType(cursor) == 6)
            {
              Cursor picCursor = context.getContentResolver().query(DataProvider.profilePicUri, null, "useremail=?", new String[] { String.valueOf(cursor.getString(cursor.getColumnIndex("email"))) }, null);
              if (picCursor.moveToFirst())
              {
                File file = new File(picCursor.getString(picCursor.getColumnIndex("picpath")));
                Glide.with(context).load(file).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(holder.avatar);
              }
              else
              {
                try
                {
                  holder.avatar.setImageResource(AppUtils.getAvatarResource(context, Integer.parseInt(avatar)));
                }
                catch (Exception e)
                {
                  try
                  {
                    if (gender.equals("Male")) {
                      holder.avatar.setImageResource(R.drawable.avatar_male);
                    } else if (gender.equals("Female")) {
                      holder.avatar.setImageResource(R.drawable.avatar_female);
                    }
                  }
                  catch (Exception e2) {}
                }
              }
              picCursor.close();
            }
            else
            {
              String picPath = MessageFragmentIntRoom.this.getActivity().getSharedPreferences("myProfilePicture", 0).getString("myPicPath", "N/A");
              if (!picPath.equals("N/A"))
              {
                File file = new File(picPath);
                Glide.with(context).load(file).apply(RequestOptions.skipMemoryCacheOf(true)).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)).into(holder.avatar);
              }
              else
              {
                try
                {
                  holder.avatar.setImageResource(AppUtils.getAvatarResource(context, Integer.parseInt(avatar)));
                }
                catch (Exception e)
                {
                  if (gender.equals("Male")) {
                    holder.avatar.setImageResource(R.drawable.avatar_male);
                  } else if (gender.equals("Female")) {
                    holder.avatar.setImageResource(R.drawable.avatar_female);
                  }
                }
              }
            }
          }
          catch (Exception e) {}
          holder.name.setText(cursor.getString(cursor.getColumnIndex("name")));
          // The message column holds the number of a bundled drawable
          Glide.with(context).load(AppUtils.getEmoticonResId(context, Integer.parseInt(cursor.getString(cursor.getColumnIndex("message"))))).into(holder.image);
          // Sets the image to a square 100 dp on a side, converted to pixels by AppUtils.dpToPx,
          // on every bind for these types.
          holder.image.getLayoutParams().height = AppUtils.dpToPx(100, context);
          holder.image.getLayoutParams().width = AppUtils.dpToPx(100, context);
          holder.time.setText(MessageFragmentIntRoom.this.formatTimestamp(cursor.getString(cursor.getColumnIndex("time"))));
        }
        catch (Exception e) {}
      }
    }
    
    @Override
    public int getCount()
    {
      // Reports an empty list before the first load and after onLoaderReset, when the cursor is
      // null.
      if (getCursor() == null) {
        return 0;
      }
      return super.getCount();
    }
    
    @Override
    public int getItemViewType(int position)
    {
      // getItem moves the adapter's cursor to the position and returns it, so the type is read
      // from that row.
      return getViewType((Cursor)getItem(position));
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
      // Both holders are created, but only the one matching the row type is tagged on the view.
      MessageFragmentIntRoom.TextViewHolder textHolder = new MessageFragmentIntRoom.TextViewHolder();
      MessageFragmentIntRoom.ImageViewHolder imageHolder = new MessageFragmentIntRoom.ImageViewHolder();
      View view;
      // Types 2 and 6 share the left image layout, and types 3 and 7 the right one. They remain
      // distinct view types, so recycling never mixes photo rows with emoticon rows.
      switch (getViewType(cursor))
      {
      default: 
        return null;
      case 0: 
        view = LayoutInflater.from(context).inflate(R.layout.chat_list_item_left_aligned, parent, false);
        view.setTag(textHolder);
        textHolder.avatar = ((ImageView)view.findViewById(R.id.avatar));
        textHolder.time = ((TextView)view.findViewById(R.id.text1));
        textHolder.message = ((TextView)view.findViewById(R.id.text2));
        textHolder.name = ((TextView)view.findViewById(R.id.textName));
        return view;
      case 1: 
        view = LayoutInflater.from(context).inflate(R.layout.chat_list_item_right_aligned, parent, false);
        view.setTag(textHolder);
        textHolder.avatar = ((ImageView)view.findViewById(R.id.avatar));
        textHolder.time = ((TextView)view.findViewById(R.id.text1));
        textHolder.message = ((TextView)view.findViewById(R.id.text2));
        textHolder.name = ((TextView)view.findViewById(R.id.textName));
        return view;
      case 2: 
        view = LayoutInflater.from(context).inflate(R.layout.chat_list_image_left_aligned, parent, false);
        view.setTag(imageHolder);
        imageHolder.avatar = ((ImageView)view.findViewById(R.id.avatarImageLeft));
        imageHolder.image = ((ImageView)view.findViewById(R.id.imageleft));
        imageHolder.time = ((TextView)view.findViewById(R.id.textTimeLeft));
        imageHolder.name = ((TextView)view.findViewById(R.id.textNameImageLeft));
        return view;
      case 6: 
        view = LayoutInflater.from(context).inflate(R.layout.chat_list_image_left_aligned, parent, false);
        view.setTag(imageHolder);
        imageHolder.avatar = ((ImageView)view.findViewById(R.id.avatarImageLeft));
        imageHolder.image = ((ImageView)view.findViewById(R.id.imageleft));
        imageHolder.time = ((TextView)view.findViewById(R.id.textTimeLeft));
        imageHolder.name = ((TextView)view.findViewById(R.id.textNameImageLeft));
        return view;
      case 3: 
        view = LayoutInflater.from(context).inflate(R.layout.chat_list_image_right_aligned, parent, false);
        view.setTag(imageHolder);
        imageHolder.avatar = ((ImageView)view.findViewById(R.id.avatarImageRight));
        imageHolder.image = ((ImageView)view.findViewById(R.id.imageright));
        imageHolder.time = ((TextView)view.findViewById(R.id.textTimeRight));
        imageHolder.name = ((TextView)view.findViewById(R.id.textNameImageRight));
        return view;
      case 4: 
      case 5: 
        return null;
      case 7: 
        view = LayoutInflater.from(context).inflate(R.layout.chat_list_image_right_aligned, parent, false);
        view.setTag(imageHolder);
        imageHolder.avatar = ((ImageView)view.findViewById(R.id.avatarImageRight));
        imageHolder.image = ((ImageView)view.findViewById(R.id.imageright));
        imageHolder.time = ((TextView)view.findViewById(R.id.textTimeRight));
        imageHolder.name = ((TextView)view.findViewById(R.id.textNameImageRight));
        return view;
      }
    }
    
    @Override
    public int getViewTypeCount()
    {
      // Types 0 to 7 are all below this count, which ListView requires of every value
      // getItemViewType returns.
      return 8;
    }
  }
}
