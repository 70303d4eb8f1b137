package com.brarovex.topbirdringtones;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs a playlist screen as its user does, for the four screens' tests: opens it from its
 * launcher entry with the real AudioService to bind, and delivers every intent the app starts to
 * the real service (AudioService to that one instance, IntentServices to a fresh instance each).
 * The shadow MediaPlayer knows the bundled tracks' lengths (TrackDurations). AsyncTasks run at
 * once on the calling thread; what they post waits for the next pump.
 */
final class ScreenDriver {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService service;
    final ActivityController<? extends Activity> controller;
    final Activity activity;
    private int startId;

    /** Opens the launcher's entry 0..3. */
    ScreenDriver(int entry) throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TrackDurations.register();
        service = Robolectric.buildService(AudioService.class).create().get();
        ComponentName audio = new ComponentName(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                audio, service.onBind(new Intent().setComponent(audio)));
        MainActivity launcher = LauncherTest.startLauncher();
        shadowOf((ListView) launcher.findViewById(R.id.list)).performItemClick(entry);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup();
        activity = controller.get();
        pump();
    }

    /** Opens the launcher's entry for the screen class. */
    ScreenDriver(Class<? extends Activity> screen) throws Exception {
        this(Arrays.asList(RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.dashboard_classes)).indexOf(screen.getName()));
    }

    /** Runs the posted work and delivers the started services' intents until none is left. */
    void pump() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                deliver(intent);
            }
        } while (intent != null);
    }

    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            service.onStartCommand(intent, 0, ++startId);
        } else {
            try {
                Robolectric.buildIntentService(
                        Class.forName(name).asSubclass(IntentService.class), intent)
                        .create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets time pass (playback, the seek bar's updates), pumping as it goes. */
    void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    void click(int viewId) {
        activity.findViewById(viewId).performClick();
        pump();
    }

    /** Taps the list's row. */
    void tapRow(int row) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        pump();
    }

    /** Drags the seek bar's thumb to the fraction (0..1) of its track. */
    void drag(int seekBarId, float fraction) {
        SeekBar bar = (SeekBar) activity.findViewById(seekBarId);
        float x = bar.getPaddingLeft()
                + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0);
            bar.dispatchTouchEvent(event);
            event.recycle();
        }
        pump();
    }

    /** Chooses an options-menu item; true when it was handled. */
    boolean menu(int itemId) {
        boolean handled = shadowOf(activity).clickMenuItem(itemId);
        pump();
        return handled;
    }

    /** The options menu as it shows when opened, prepared by the screen. */
    Menu optionsMenu() {
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The context menu that a long press on the list's row opens. */
    ContextMenu contextMenu(int row) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    /** Opens the row's context menu and chooses the item titled with the string. */
    boolean contextItem(int row, int titleId) {
        ContextMenu menu = contextMenu(row);
        String title = activity.getString(titleId);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                boolean handled = activity.onContextItemSelected(item);
                pump();
                return handled;
            }
        }
        throw new AssertionError("no context item " + title);
    }

    /** Leaves the screen for another and comes back to it. */
    void leaveAndReturn() {
        controller.pause().stop();
        pump();
        controller.restart().resume(); // restart runs onRestart and onStart
        pump();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    Intent startedActivity() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE ...) of the latest dialog. */
    void clickDialogButton(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        pump();
    }
}
