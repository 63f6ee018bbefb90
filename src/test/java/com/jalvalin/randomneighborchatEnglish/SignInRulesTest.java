/*
 * Drives MainActivity, the sign-in screen, under Robolectric against the in-JVM server that
 * StubServerRule hands over, and checks what the screen decides at each step. Tests share state
 * only through that server and the "myPref" shared preferences, which the asserts read back to see
 * what the app stored. launch fills in the nickname and gender before any Register. register
 * clicks and then idles the main looper, so the dialogs or activities a click produces are in
 * place for the next assert. Later steps in a test depend on what earlier steps left on the
 * server, so their order matters.
 */
package com.jalvalin.randomneighborchatEnglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The rules that sign-in and the home screen's subscriptions rest on. */
@RunWith(RobolectricTestRunner.class)
public class SignInRulesTest {

    /**
     * JUnit applies a rule only when it is a public field. This one gives each test the shared
     * server and settles outstanding replies after the test.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Builds and sets up a fresh launcher and fills in the fields that Register needs, so a test
     * only has to click. Idling lets any work posted to the main looper by creation or by the text
     * change run before the test goes on.
     */
    private MainActivity launch() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        launcher.nameInput.setText(Jobs.NICKNAME);
        launcher.maleButton.setChecked(true);
        Jobs.idle();
        return launcher;
    }

    /**
     * Drains the main looper after the click, so whatever the click shows or starts can be checked
     * at once.
     */
    private static void register(MainActivity launcher) {
        launcher.registerButton.performClick();
        Jobs.idle();
    }

    // J1, J3: the Play Store check refuses an install from elsewhere: a final alert, no registration, no home screen;
    // behind it, a device that the server has seen pass its check registers at once (J2)
    @Test
    public void playStoreCheckRefusesAndTheDeviceCheckTrustsTheServer() {
        // signUpToThePlayStoreCheck leaves the launcher at the refusal alert. The alert must not
        // be cancelable, so back cannot get past it.
        MainActivity launcher = HomeJobsTest.signUpToThePlayStoreCheck();
        AlertDialog refused = Jobs.latestAlert();
        assertEquals(Jobs.text(R.string.plzUsePlayStoreVersion), Jobs.alertMessage());
        assertFalse(shadowOf(refused).isCancelable());
        // The default here is true, so the assert passes whether true was stored or nothing was.
        // The later assert expects false, and only a stored false can give that.
        assertTrue(Jobs.prefs("myPref").getBoolean("firstLaunchRegistrationRefreshed", true));
        assertFalse(HomeJobsTest.startedHome(launcher));

        // The refusal is dismissed by hand so the device check can run on the same activity. The
        // verification log is posted first, so the server already holds a passing record for this
        // email when the check asks.
        refused.dismiss();
        Jobs.post("devicesverificationlog", "sub_email", Jobs.myEmail(), "sub_deviceid", "5d1c0a9e3b7f2468",
                "sub_validverify", "VALID", "sub_ctsProfile", "true", "sub_basicIntegrity", "true");
        launcher.chooseDeviceCheckMode();
        // Registration answers asynchronously, so the test waits for the launcher to finish before
        // checking that home was started.
        Jobs.waitUntil(launcher::isFinishing);
        assertTrue(HomeJobsTest.startedHome(launcher));
        assertFalse(Jobs.prefs("myPref").getBoolean("firstLaunchRegistrationRefreshed", true));

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get(); // the next launch is refused again
        // Tapping the positive button of the renewed refusal must finish the new launcher rather
        // than leave it usable.
        HomeJobsTest.waitForAlert(Jobs.text(R.string.plzUsePlayStoreVersion)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Jobs.idle();
        assertTrue(again.isFinishing());
    }

    /**
     * Answers the storage permission request as Android 13 and later do (issue 15 item 1): granted only where the
     * manifest declares it for this SDK and the app targets SDK 32 or lower.
     */
    private static void answerStorageRequest(MainActivity launcher) throws Exception {
        ShadowActivity.PermissionsRequest asked = shadowOf(launcher).getLastRequestedPermission();
        // The app must ask for exactly one permission, write storage. Any other request fails here
        // before it is answered.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
        PackageInfo app = Jobs.app().getPackageManager().getPackageInfo(Jobs.app().getPackageName(), PackageManager.GET_PERMISSIONS);
        // The permission is granted only when both conditions hold. For example, a manifest that
        // declares it but targets SDK 33 gets PERMISSION_DENIED.
        boolean granted = Arrays.asList(app.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && app.applicationInfo.targetSdkVersion <= 32;
        // The grant is recorded in the shadow application before the callback, so a permission
        // check made while handling the result agrees with the result array.
        if (granted) shadowOf(Jobs.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launcher.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        Jobs.idle();
    }

    // J1: the data-consent dialog: shown at the first Register; Cancel stops and asks again; once accepted, the storage
    // permission is asked (and can be granted), and a later Register goes on at once (issue 16 item 1)
    @Test
    public void dataConsentIsAskedUntilAcceptedThenRegisterGoesOnAtOnce() throws Exception {
        // The host side is started before the first activity is built, because this test goes
        // through the account picker.
        AppHost.start(Jobs.app());
        MainActivity first = launch();
        String consent = Jobs.text(R.string.consentHeader);
        register(first);
        // The consent dialog is recognised by its title, so a different first alert fails here.
        assertEquals(consent, String.valueOf(shadowOf(Jobs.latestAlert()).getTitle()));
        Jobs.tapAlertButton(AlertDialog.BUTTON_NEGATIVE);
        Jobs.settle();
        // Request code 130 is the one the account picker is later started with. After Cancel,
        // nothing may have been started with it.
        assertNull(HomeJobsTest.startedFor(first, 130));

        // A second Register shows the consent dialog again, so a Cancel is not remembered as an
        // answer.
        register(first);
        assertTrue(Jobs.latestAlert().isShowing());
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        answerStorageRequest(first);
        // A lambda cannot assign a local variable, so this one-element array carries the intent
        // found inside the wait out of it.
        ShadowActivity.IntentForResult[] picker = {null};
        Jobs.waitUntil(() -> (picker[0] = HomeJobsTest.startedFor(first, 130)) != null);
        // Cancelling the picker ends sign-in: the app says an account is required, and tapping OK
        // finishes the launcher.
        shadowOf(first).receiveResult(picker[0].intent, Activity.RESULT_CANCELED, null);
        Jobs.idle();
        assertEquals(Jobs.text(R.string.youmustSelectAccount), Jobs.alertMessage());
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(first.isFinishing());

        // Consent was accepted on the first launcher, so Register on a new one goes straight to
        // the picker. The chosen account is stored as origEmail before the Play Store check
        // refuses.
        MainActivity second = launch();
        register(second);
        Jobs.waitUntil(() -> AppHost.answerAccountPicker(second, Jobs.ACCOUNT));
        HomeJobsTest.waitForAlert(Jobs.text(R.string.plzUsePlayStoreVersion));
        assertEquals(Jobs.ACCOUNT, Jobs.prefs("myPref").getString("origEmail", null));
    }

    // J12, J13, J15: subscription state: a purchase that Google Play did not confirm changes nothing; confirmed ones
    // show as subscribed; cancelling one (cancelSubs answers success) shows only that one as not subscribed
    @Test
    public void subscriptionStateFollowsVerifyAndCancel() {
        // The token "unpaid" was never marked paid on the server. Verification fails, the app
        // shows the billing-setup-failed toast, and noAdsActive stays false.
        MainActivity2 home = HomeJobsTest.quietHome();
        home.handlePurchase(Jobs.purchase("noads_monthly_en", "unpaid"));
        Jobs.waitUntil(() -> ShadowToast.showedToast(Jobs.text(R.string.Alrt_IabBilling_Setup_Failed)));
        assertFalse(home.noAdsActive);
        assertEquals(Jobs.text(R.string.notSubscripedPrmpt), HomeJobsTest.cardStatus(home, R.id.noadssubscription_tv));

        // subscribe marks each token paid and then hands the purchase in, so both cards turn to
        // subscribed.
        HomeJobsTest.subscribe(home, stub, "noads_monthly_en", "noads-3");
        HomeJobsTest.subscribe(home, stub, "search_in_all_lists_monthly_en", "search-3");
        String subscribed = Jobs.text(R.string.subscribedPrmpt);
        assertEquals(subscribed, HomeJobsTest.cardStatus(home, R.id.noadssubscription_tv));
        assertEquals(subscribed, HomeJobsTest.cardStatus(home, R.id.searchallsubscription_tv));

        // Cancelling asks for confirmation first. Only the positive button sends the cancel.
        home.confirmCancelSubscription("noads-3", "noads_monthly_en");
        Jobs.tapAlertButton(AlertDialog.BUTTON_POSITIVE);
        Jobs.waitUntil(() -> ShadowToast.showedToast(Jobs.text(R.string.subIsCancelled)));
        assertEquals(Jobs.text(R.string.notSubscripedPrmpt), HomeJobsTest.cardStatus(home, R.id.noadssubscription_tv));
        assertEquals(subscribed, HomeJobsTest.cardStatus(home, R.id.searchallsubscription_tv));
        // The server's state is read back directly. "0" for the cancelled noads and "1" for the
        // untouched search product shows that the cancel reached only one subscription.
        String server = Jobs.post("get_all_subscriptions", "sub_email", Jobs.myEmail());
        assertEquals("0", HomeJobsTest.field(server, "noads"));
        assertEquals("1", HomeJobsTest.field(server, "searchinalllist"));
    }
}
