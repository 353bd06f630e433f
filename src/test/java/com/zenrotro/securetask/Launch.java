/*
 * Starts MainActivity with a launcher intent and lets it settle, then draws its window into a
 * bitmap the size of the decor view. Any showing dialog is drawn centred over a dimmed copy of the
 * screen. The result is saved as a PNG, and the visible texts are printed. Native graphics mode
 * lets draw produce real pixels, and the qualifiers fix the screen at 360 by 720 dp, xhdpi.
 */
package com.zenrotro.securetask;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrotro.securetask.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Not a test: starts the app as the launcher does, writes a picture of what it shows (the screen
 * with any dialog on top) to target/launch.png and prints the visible texts.
 * Run: mvn -o test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class Launch {

    @Test
    public void launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(Host.PKG, MainActivity.class.getName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Each round sleeps so that other threads can post back to the main looper, then idles to
        // run what they posted; 50 rounds of 20 ms give about one second.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View screen = main.getWindow().getDecorView();
        // At xhdpi a decor view filling 360 by 720 dp is 720 by 1440 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        System.out.println("Screen:");
        print(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // Alpha 120 of 255 in black darkens the screen behind the dialog.
            canvas.drawARGB(120, 0, 0, 0);
            canvas.save();
            // Centring example: a 720 px wide screen and a 600 px wide dialog give an x offset of
            // (720 − 600) / 2 = 60. save and restore undo the translation afterwards.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
            System.out.println("Dialog:");
            print(window);
        }
        File out = new File("target/launch.png");
        // The path is relative to the working directory, and mkdirs creates target if it is
        // missing.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Picture: " + out.getAbsolutePath());
    }

    private static void print(View view) {
        // An invisible or gone group returns before its children are visited, so none of its texts
        // are printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            // Texts longer than 200 characters are cut to 200 and marked with "...".
            System.out.println("  " + (text.length() > 200 ? text.substring(0, 200) + "..." : text));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
