/*
 * Runs the app up to its first screen and records what that screen shows, asserting nothing. It
 * starts the host side, sets up the launcher, answers the account picker if the account system
 * property is given, and delivers pushes addressed to this install's messaging token. Whatever is
 * on top, a showing dialog or else the activity, has its visible texts printed. The screen is then
 * drawn into a PNG, with the dialog centred over the activity. Native graphics mode and the fixed
 * qualifiers give real pixels at a known screen size.
 */
package com.jalvalin.randomneighborchatEnglish;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * Starts the app the way its host does: the stand-in server up, the Application first, then MainActivity, the
 * launcher; the host answers the account picker and delivers the pushes that the server keeps for this install.
 * It prints the texts that the screen shows and writes a PNG of it to target/screenshots/start.png.
 * Run: mvn test -Dtest=StartApp [-Daccount=name@example.com] (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.shared();
        AppHost.start(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles the main looper so the launcher's startup work has run before the picker is
        // answered.
        shadowOf(Looper.getMainLooper()).idle();
        String account = System.getProperty("account");
        if (account != null) {
            AppHost.answerAccountPicker(activity, account);
        }
        // getResult is read without waiting, so the token task must already be complete at this
        // point.
        AppHost.deliverPushes(server, FirebaseMessaging.getInstance().getToken().getResult());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog sits on top of the activity, so it is the view drawn last. A dismissed
        // or absent dialog falls back to the activity.
        View screen = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        // The activity's texts always come first. A dialog's texts are appended after them, so the
        // printout also lists what lies under the dialog.
        collectTexts(activity.getWindow().getDecorView(), texts);
        if (screen != activity.getWindow().getDecorView()) {
            collectTexts(screen, texts);
        }
        System.out.println("The screen shows:" + texts);
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the screen qualifiers fix.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (screen != root) {
            // Centres the dialog. For example, a 600-pixel-wide dialog on a 720-pixel root moves
            // the canvas (720 - 600) / 2 = 60 pixels right before the dialog draws.
            canvas.translate((root.getWidth() - screen.getWidth()) / 2f, (root.getHeight() - screen.getHeight()) / 2f);
            screen.draw(canvas);
        }
        // mkdirs creates any missing folders and does nothing when they exist, so repeated runs
        // overwrite start.png.
        new File("target/screenshots").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screenshots/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks the tree depth first. isShown is false for any view under a hidden parent, so a hidden
     * view's whole subtree is skipped. Empty texts are left out, and each text goes on its own
     * indented line.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
