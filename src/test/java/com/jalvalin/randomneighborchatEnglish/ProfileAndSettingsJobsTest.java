/*
 * Robolectric tests for the profile picture manager, the settings screen, ad consent and ad
 * display, all reached from the home screen. Each test acts on a screen and then compares the stub
 * server's answer to Jobs.post with SharedPreferences or local files. Because the server and the
 * UI update asynchronously, results are polled with Jobs.waitUntil. The helpers pick a picture by
 * feeding a fake gallery result, build small single-colour PNGs, click buttons by their label
 * text, and lay out the preference list so that a row can be tapped.
 */
package com.jalvalin.randomneighborchatEnglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.jaredrummler.android.colorpicker.ColorPreferenceCompat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** J82–J86: the profile picture, the settings, ad consent and ads, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class ProfileAndSettingsJobsTest {

    /**
     * A fresh stub server for each test, which the sign-up, post and subscription helpers use.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    // J82: the home screen's first-run prompt opens the picture manager; an oversized picture is refused,
    // then two pictures are uploaded, the second replacing the first
    @Test
    public void setAProfilePicture() throws Exception {
        MainActivity2 main = Jobs.home().get();
        // On a first run, the home screen asks about uploading a picture; the positive answer
        // starts the picture manager.
        AlertDialog prompt = Jobs.shownAlert(Jobs.text(R.string.wannaUploadPP));
        assertNotNull(prompt);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.idle();
        // The manager is built from what Jobs.started returns for main and this class, so it runs
        // as if the home screen had launched it.
        ProfilePictureManager manager = Robolectric.buildActivity(ProfilePictureManager.class,
                Jobs.started(main, ProfilePictureManager.class)).setup().get();
        // 1048577 bytes is one byte past 1024 × 1024. It must be refused with a warning and no
        // path stored.
        pickPicture(manager, PostJobsTest.file("huge.jpg", 1048577));
        assertEquals(Jobs.text(R.string.MaxImageSizeWarning), Jobs.alertMessage());
        assertNull(Jobs.prefs("myProfilePicture").getString("myPicPath", null));
        Jobs.latestAlert().dismiss();

        // A one-element array lets the lambda read the bytes of the previous upload; it starts
        // empty, so the first upload counts as a change.
        byte[][] previous = {new byte[0]};
        for (int colour : new int[]{Color.RED, Color.GREEN}) {
            pickPicture(manager, picture(colour));
            // Waits until the server picture has changed and matches the local copy byte for byte,
            // so the green upload must replace the red one.
            Jobs.waitUntil(() -> !java.util.Arrays.equals(previous[0], serverPicture())
                    && java.util.Arrays.equals(serverPicture(), localPicture()));
            previous[0] = serverPicture();
            String local = Jobs.prefs("myProfilePicture").getString("myPicPath", null);
            // The local file name is derived from the user's email hashCode, so both uploads reuse
            // one file name.
            assertEquals("ProfilePic" + Jobs.myEmail().hashCode() + ".jpg", new File(local).getName());
            Jobs.toastShown(Jobs.text(R.string.UploadProfilePicSuccess));
        }
    }

    // J83: the home button's choice opens the picture manager; "No" keeps the picture, "Yes" removes it
    @Test
    public void removeTheProfilePicture() throws Exception {
        MainActivity2 main = Jobs.home().get();
        // The home button shows a choice, and its positive button opens the picture manager.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        ActivityController<ProfilePictureManager> controller = Robolectric.buildActivity(ProfilePictureManager.class,
                Jobs.started(main, ProfilePictureManager.class)).setup();
        ProfilePictureManager manager = controller.get();
        pickPicture(manager, picture(Color.RED));
        // Removal is tested only once a picture is stored.
        Jobs.waitUntil(() -> Jobs.prefs("myProfilePicture").getString("myPicPath", null) != null);

        // "No" comes first and must leave the server picture and the local path untouched; "Yes"
        // follows.
        for (int answer : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            clickXmlButton(manager, "RemovePic");
            assertEquals(Jobs.text(R.string.DialogdeleteYourProfilePic), Jobs.alertMessage());
            Jobs.tapAlertButton(answer);
            if (answer == AlertDialog.BUTTON_NEGATIVE) {
                assertTrue(serverPicture().length > 0);
                assertFalse("N/A".equals(Jobs.prefs("myProfilePicture").getString("myPicPath", null)));
            }
        }
        // After removal the path becomes "N/A" and the server returns an empty picture.
        Jobs.waitUntil(() -> "N/A".equals(Jobs.prefs("myProfilePicture").getString("myPicPath", null)));
        assertEquals(0, serverPicture().length);
        Jobs.toastShown(Jobs.text(R.string.YourProfilePicIsSuccessfullyDeleted));
    }

    // J84: the settings screen from the home menu: defaults stored at start, two checkboxes, messages to keep,
    // the status text (twice; it reaches the server) and the chat text colour
    @Test
    public void changeTheSettings() throws Exception {
        MainActivity2 main = Jobs.home().get();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Jobs.app());
        // Both defaults must already be stored when the home screen starts, before the settings
        // screen is ever opened.
        assertEquals(ContextCompat.getColor(Jobs.app(), R.color.defaultChatTextColor), settings.getInt("chattextcolor", 0));
        assertEquals("200", settings.getString("no_roommessagestokeep_preference", null));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class,
                Jobs.started(main, SettingsActivity.class)).setup().get();
        SettingsFragment fragment = (SettingsFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);

        for (String key : new String[]{"checkbox_ReceiveImages_preference", "checkbox_location_preference"}) {
            boolean before = ((CheckBoxPreference) fragment.findPreference(key)).isChecked();
            tapRow(fragment, key);
            // The default passed to getBoolean is the old value, so the check passes only if the
            // tap really stored the flipped value.
            assertEquals(!before, settings.getBoolean(key, before));
        }

        tapRow(fragment, "no_roommessagestokeep_preference");
        androidx.appcompat.app.AlertDialog keep = preferenceDialog(fragment);
        ListPreference toKeep = fragment.findPreference("no_roommessagestokeep_preference");
        // Every entry value must parse as an integer, or parseInt throws and the test fails.
        for (CharSequence value : toKeep.getEntryValues()) Integer.parseInt(value.toString());
        int hundred = toKeep.findIndexOfValue("100");
        // Clicks the list item at the index of "100" in the preference dialog's list.
        keep.getListView().performItemClick(keep.getListView().getChildAt(hundred), hundred, hundred);
        Jobs.idle();
        assertEquals("100", settings.getString("no_roommessagestokeep_preference", null));

        // The status is set twice, and each time the test waits for the server to report the new
        // text.
        for (String status : new String[]{"Out for a walk", "Back home"}) {
            tapRow(fragment, "sub_status");
            androidx.appcompat.app.AlertDialog edit = preferenceDialog(fragment);
            ((EditText) edit.findViewById(android.R.id.edit)).setText(status);
            edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Jobs.waitUntil(() -> status.equals(serverStatus()));
        }
        Jobs.toastShown(Jobs.text(R.string.updatedPrmpt));

        ColorPreferenceCompat colour = fragment.findPreference("chattextcolor");
        tapRow(fragment, "chattextcolor");
        // Tapping the colour row must show the picker fragment under the preference's tag.
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag(colour.getFragmentTag()));
        // Calls the picker's listener directly and expects the chosen colour to be stored as the
        // chat text colour.
        colour.onColorSelected(0, Color.BLUE); // the picker's "Select" with blue chosen
        assertEquals(Color.BLUE, settings.getInt("chattextcolor", 0));
    }

    // J85: the consent service cannot answer; the earlier answer still counts, the app goes on and the consent screen still offers the choice
    @Test
    public void adConsentFailsAndTheAppGoesOn() throws Exception {
        // an earlier answer from inside the EEA, non-personalized
        Jobs.prefs("sharedprefads").edit().putBoolean("notInEEA", false).putBoolean("personalizedAds", false).commit();
        MainActivity2 main = Jobs.home().get();
        // The consent check fails against the stub, but the earlier in-EEA answer must survive the
        // home screen's start.
        assertFalse(Jobs.prefs("sharedprefads").getBoolean("notInEEA", true));
        assertFalse(main.isFinishing());
        // The media tab is reachable, which shows that the app went on past the failed check.
        assertNotNull(PostJobsTest.mediaTab(main));

        ActivityController<ConsentForEEA> consent = Robolectric.buildActivity(ConsentForEEA.class).setup();
        Jobs.idle();
        assertFalse(Jobs.prefs("sharedprefads").getBoolean("notInEEA", true));
        assertFalse(consent.get().isFinishing());
        // The consent screen stays open with its provider list populated, so the user can still
        // choose.
        assertNotNull(consent.get().adProviderList.getAdapter());
        consent.pause().stop().destroy();
    }

    // J86: no ad fills: the banner stays empty and each post still opens; the noads subscription skips the ads
    @Test
    public void adsFailToFillAndNoadsSkipsThem() throws Exception {
        Jobs.Peer lena = Jobs.Peer.signUp("Lena", "Female", "27");
        PostJobsTest.createPost(stub.server, lena, "Sea", "The sea at noon", "0");
        PostJobsTest.createPost(stub.server, lena, "Hill", "A green hill", "0");
        MainActivity2 main = Jobs.home().get();
        PostJobsTest.mediaTab(main);
        FrameLayout banner = main.findViewById(R.id.ad_view_container_mediashare);
        // The banner container gets exactly one AdView child even when no ad fills.
        Jobs.waitUntil(() -> banner.getChildCount() == 1);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        for (String name : new String[]{"Sea", "Hill", "Sea"}) {
            PostJobsTest.openFromMediaTab(main, name).pause().stop().destroy();
        }
        // All three exits from a post are counted, and with no fill no interstitial ad is held.
        assertEquals(3, Jobs.prefs("interstitialAdPOST").getLong("exitFromPostActivityCount", 0));
        assertNull(MainActivity2.interstitialAd);

        // Buys the noads subscription and waits until its flag is stored.
        PostJobsTest.subscribe(stub.server, main, "noads_weekly_en");
        Jobs.waitUntil(() -> Jobs.prefs("myCurrentSubscriptions").getBoolean("noads", false));
        for (String name : new String[]{"Hill", "Sea"}) {
            PostJobsTest.openFromMediaTab(main, name).pause().stop().destroy();
        }
        // With noads set, two more exits leave the count at 3, so the ad path is skipped.
        assertEquals(3, Jobs.prefs("interstitialAdPOST").getLong("exitFromPostActivityCount", 0));
    }

    // ---- helpers

    private static void pickPicture(ProfilePictureManager manager, Uri picture) {
        clickXmlButton(manager, "UploadPic");
        // The manager must launch the picker for a result with request code 6967.
        ShadowActivity.IntentForResult picker = shadowOf(manager).getNextStartedActivityForResult();
        assertEquals(6967, picker.requestCode);
        // Hands back RESULT_OK with the picture's Uri as the data, as a gallery would.
        shadowOf(manager).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picture));
    }

    /** A small picture of one colour, as a gallery hands it back. */
    private static Uri picture(int colour) throws Exception {
        // A 40 × 30 bitmap filled with one colour; PNG is lossless, so the quality value does not
        // change the bytes.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        // The colour's hex in the file name gives red and green separate files.
        File f = new File(Jobs.app().getCacheDir(), "picture" + Integer.toHexString(colour) + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    /** Clicks the layout's button whose android:onClick names the handler. */
    private static void clickXmlButton(Activity activity, String handler) {
        // Only two handlers are known: any name other than "UploadPic" maps to the remove button's
        // label.
        String text = Jobs.text(handler.equals("UploadPic") ? R.string.uploadProfilePic : R.string.DialogdeleteYourProfilePicTitle);
        Button button = PostJobsTest.button(activity.getWindow().getDecorView(), text);
        assertNotNull(handler, button);
        button.performClick();
        Jobs.idle();
    }

    private static byte[] serverPicture() {
        try {
            JSONArray pic = new JSONArray(Jobs.post("get_profile_pic_man", "destemail", Jobs.myEmail()));
            // Decodes the first entry's base64 image; an empty string decodes to zero bytes, which
            // marks a removed picture.
            return Base64.decode(pic.getJSONObject(0).getString("image_base64"), Base64.DEFAULT);
        } catch (org.json.JSONException e) {
            // JSON errors become AssertionError, so the method has no checked exception and can
            // run inside waitUntil lambdas.
            throw new AssertionError(e);
        }
    }

    /** The local copy of the profile picture, or nothing. */
    private static byte[] localPicture() {
        // With no stored path, "N/A" names no existing file, so an empty array is returned.
        String path = Jobs.prefs("myProfilePicture").getString("myPicPath", "N/A");
        try {
            return new File(path).exists() ? Files.readAllBytes(new File(path).toPath()) : new byte[0];
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static String serverStatus() {
        try {
            // Any failure in the request or the parse is turned into an AssertionError for the
            // same lambda use.
            return new JSONObject(Jobs.post("getSubStatus_vol", "sub_email", Jobs.myEmail())).getString("SUB_STATUS");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the preference's row in the settings list. */
    private static void tapRow(SettingsFragment fragment, String key) {
        RecyclerView list = fragment.getListView();
        // The adapter maps a preference key to its row position.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        // The list must be measured and laid out first, otherwise no view holder is bound for the
        // position and the next line gets null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Jobs.idle();
    }

    /** The dialog that the settings screen shows for a list or text preference. */
    private static androidx.appcompat.app.AlertDialog preferenceDialog(SettingsFragment fragment) {
        // The preference fragment shows its list and text dialogs under this fixed tag, and the
        // test fails if none is showing.
        DialogFragment dialog = (DialogFragment) fragment.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        assertNotNull(dialog);
        return (androidx.appcompat.app.AlertDialog) dialog.getDialog();
    }
}
