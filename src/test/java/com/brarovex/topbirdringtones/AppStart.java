/*
 * Drives one screen under Robolectric and dumps it. start picks the activity from the entry system
 * property. printTexts then walks the window's view tree, and the decor view is drawn into a
 * bitmap and written as a PNG. Native graphics mode makes the canvas render actual pixels.
 */
package com.brarovex.topbirdringtones;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here (README): the launcher from the manifest's
 * MAIN/LAUNCHER entry, or with -Dentry=N the launcher's entry N opened as a tap does. Prints the
 * texts on the screen and draws it to target/screen.png. Not a test: run it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // An empty or absent entry launches the package's launch intent; any other value must
        // parse as an int, or parseInt throws.
        String entry = System.getProperty("entry", "");
        Activity activity;
        if (entry.isEmpty()) {
            Context context = RuntimeEnvironment.getApplication();
            activity = launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        } else {
            // The tapped screen binds the real AudioService, whose shadow player knows the
            // bundled tracks' lengths.
            ScreenDriver screen = new ScreenDriver(Integer.parseInt(entry));
            screen.controller.visible();
            screen.pump();
            activity = screen.activity;
        }
        System.out.println("== " + activity.getClass().getName() + ": " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The decor view must already be laid out, which the visible() calls above arrange; a zero
        // width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== drawn to " + png.getAbsolutePath());
    }

    private static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume, and visible attaches its
        // window so its views get measured.
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    private static void printTexts(View view) {
        // Invisible and gone views are skipped along with their whole subtree, so only texts the
        // user could see are printed, in depth-first tree order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
