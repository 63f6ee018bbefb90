/*
 * Tests of the launcher's sign-up. Each test builds MainActivity after starting AppHost and
 * granting storage permission, fills the form (nickname, age position 5, male, avatar position 1),
 * then drives the flow with looper idles and waits that poll the main looper. The first test runs
 * the chain up to the Play Store check and reads what it stored in "myPref"; the second sets the
 * launcher's fields itself and calls the registration step behind the check directly, then opens
 * the home screen it starts; the third checks the alert for a blank nickname.
 */
package com.jalvalin.randomneighborchatEnglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/** J1: sign-up from the launcher, and the check of the form. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public StubServerRule stub = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void startApp() {
        AppHost.start(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, while the app's requests reach the server. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of one idle and a 20 ms sleep before "timed out"; an interruption
        // ends the test through the declared InterruptedException.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert == null || !alert.isShowing() ? null : String.valueOf(shadowOf(alert).getMessage());
    }

    private void fillForm(String nickName) {
        activity.nameInput.setText(nickName);
        activity.ageSpinner.setSelection(5);
        activity.maleButton.setChecked(true);
        activity.avatarSpinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent startedMainActivity2() {
        // Drains the launcher's started intents and returns the first one for MainActivity2, or
        // null once the queue is empty.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(MainActivity2.class.getName())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void signUpReachesTheServerAndStopsAtThePlayStoreCheck() throws Exception {
        fillForm("Sam");
        activity.registerButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the one-time data consent dialog
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Retried until the account picker is up and answered with the test account.
        waitUntil(() -> AppHost.answerAccountPicker(activity, "sam@example.com"));
        String playStoreOnly = activity.getString(R.string.plzUsePlayStoreVersion);
        waitUntil(() -> playStoreOnly.equals(alertMessage()));

        SharedPreferences myPref = app.getSharedPreferences("myPref", Context.MODE_PRIVATE);
        assertEquals("Sam", myPref.getString("nickName", null));
        // Spinner position 5 is stored as age "23" and avatar position 1 as "1".
        assertEquals("23", myPref.getString("age", null));
        assertEquals("Male", myPref.getString("gender", null));
        assertEquals("1", myPref.getString("avatar", null));
        assertEquals("sam@example.com", myPref.getString("origEmail", null));
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), myPref.getString("regid", null));
        // the server's getMyID gives the id under which the user goes on
        String email = myPref.getString("email", null);
        assertTrue(email, email.startsWith("u") && email.endsWith(".sam@example.com"));
        // Null: the chain stops at the Play Store alert, so the home screen was never started.
        assertNull(startedMainActivity2());
    }

    @Test
    public void registrationBehindTheChecksOpensTheHomeScreenWithItsSevenTabs() throws Exception {
        fillForm("Sam");
        // Puts on the launcher the values the sign-up chain would have stored, the email in the
        // server id's form, so registerOrUpdateDevice can run on its own.
        activity.nickName = "Sam";
        activity.age = "23";
        activity.gender = "Male";
        activity.avatar = "1";
        activity.email = "u1.sam@example.com";
        activity.regId = FirebaseMessaging.getInstance().getToken().getResult();
        activity.registerOrUpdateDevice();

        // The launcher finishes itself once registration has started the home screen, so finishing
        // is what is waited for.
        waitUntil(() -> activity.isFinishing());
        Intent home = startedMainActivity2();
        assertNotNull(home);
        MainActivity2 homeScreen = Robolectric.buildActivity(MainActivity2.class, home).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, ((TabLayout) homeScreen.findViewById(R.id.tabs)).getTabCount());
    }

    @Test
    public void anEmptyNicknameIsAskedForAgain() {
        // A nickname of only spaces counts as blank, so the form asks again with the
        // fill-information alert instead of going on.
        fillForm("  ");
        activity.registerButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.Alrt_FillInformation), String.valueOf(shadowOf(alert).getMessage()));
        assertEquals(activity.getString(R.string.Alrt_FillInformation_Header), String.valueOf(shadowOf(alert).getTitle()));
    }
}
