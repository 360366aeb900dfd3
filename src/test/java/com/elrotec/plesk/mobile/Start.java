/*
 * Runs the app under Robolectric with native graphics to capture its first screen. The StandIn
 * server is prepared once before the run. The single test starts MainActivity through its full
 * lifecycle, drains the main looper and draws the window into a bitmap. If a dialog is showing, it
 * is drawn dimmed and centred over the window. The picture goes to target/screen.png, and every
 * visible text is printed on the way.
 */
package com.elrotec.plesk.mobile;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrotec.plesk.mobile.gui.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start command (README "Start"), not a test of the suite: starts the stand-in panel, then the app as a device
 * does (the application, then MainActivity), draws the screen with any dialog on top to target/screen.png and
 * prints the texts shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    @BeforeClass
    public static void standIn()
    {
        TestSupport.standIn();
    }

    @Test
    public void start() throws Exception
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted to the main looper during start-up, such as a dialog opened after a
        // reply, before the screen is drawn.
        ShadowLooper.idleMainLooper();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        System.out.println("=== Screen: " + activity.getClass().getSimpleName());
        printTexts(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
        {
            View window = dialog.getWindow().getDecorView();
            // Dims the drawn screen with translucent black before the dialog is placed over it.
            // Each offset is half the size difference, so the dialog lands centred.
            canvas.drawColor(0x99000000);
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            System.out.println("=== Dialog");
            printTexts(window);
        }
        // The target directory must already exist, since FileOutputStream does not create parent
        // folders.
        try (FileOutputStream out = new FileOutputStream("target/screen.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== Drawn to target/screen.png");
    }

    private static void printTexts(View view)
    {
        // An invisible or gone view is skipped together with all its children, matching what is
        // drawn.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView)
        {
            TextView text = (TextView) view;
            // An empty field shows its hint instead, so the hint is printed in its place.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0)
            {
                System.out.println(shown);
            }
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
