/*
 * Drives a playlist screen through Robolectric as a user would, for the screen tests. The
 * constructor binds one real AudioService and opens the screen from the launcher. Every action
 * helper (click, tapRow, drag, menu, contextItem, the dialog buttons, advance) ends with pump,
 * which runs posted work and delivers started service intents until neither is left. Query helpers
 * read views, menus, toasts, dialogs and the service without pumping, so a test acts through the
 * helpers before it asserts. The assert methods bundle checks the four screens share: the mode
 * indicators, state kept across leaving, and the permission flow for setting a sound.
 */
package com.brarovex.topbirdringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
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
    /**
     * Counts onStartCommand calls, so each AudioService intent delivered gets a new, increasing
     * start id, as the system would give.
     */
    private int startId;

    /** Opens the launcher's entry 0..3. */
    ScreenDriver(int entry) throws Exception {
        // Set before anything else, so AsyncTasks started while the screen is being created
        // already run inline.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TrackDurations.register();
        // This one created instance serves both the bind and every start, so state that playback
        // commands change can be read through service.
        service = Robolectric.buildService(AudioService.class).create().get();
        ComponentName audio = new ComponentName(app, AudioService.class);
        // From here on, any bindService to AudioService's component receives this instance's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                audio, service.onBind(new Intent().setComponent(audio)));
        MainActivity launcher = LauncherTest.startLauncher();
        // Clicking the launcher row only records the intent. The screen is then built from it with
        // setup, which takes the activity through create, start and resume.
        shadowOf((ListView) launcher.findViewById(R.id.list)).performItemClick(entry);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup();
        activity = controller.get();
        // The first pump runs what the screen posted while opening and delivers any services it
        // started.
        pump();
    }

    /** Opens the launcher's entry for the screen class. */
    ScreenDriver(Class<? extends Activity> screen) throws Exception {
        // The entry is the position of the screen's class name in dashboard_classes; a class that
        // is not listed gives -1.
        this(Arrays.asList(RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.dashboard_classes)).indexOf(screen.getName()));
    }

    /** Runs the posted work and delivers the started services' intents until none is left. */
    void pump() {
        Intent intent;
        // Idling first lets posted work start services. Delivering an intent may post work or
        // start more services, so the loop idles again and stops only after a pass finds no
        // started service.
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
        // AudioService intents go to the bound instance, so started and bound state stay in one
        // object. Any other service is built as an IntentService and run to completion on a fresh
        // instance.
        if (name.equals(AudioService.class.getName())) {
            service.onStartCommand(intent, 0, ++startId);
        } else {
            try {
                Robolectric.buildIntentService(
                        Class.forName(name).asSubclass(IntentService.class), intent)
                        .create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                // An unknown class name fails the test instead of being skipped.
                throw new AssertionError(e);
            }
        }
    }

    /** Lets time pass (playback, the seek bar's updates), pumping as it goes. */
    void advance(long millis) {
        // idleFor moves the clock forward and runs tasks that fall due within the span, so
        // playback progress and delayed seek-bar updates happen before the pump.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    void click(int viewId) {
        activity.findViewById(viewId).performClick();
        pump();
    }

    /** Taps the list's row. */
    void tapRow(int row) {
        row(row).performClick();
        pump();
    }

    /** Drags the seek bar's thumb to the fraction (0..1) of its track. */
    void drag(int seekBarId, float fraction) {
        SeekBar bar = (SeekBar) activity.findViewById(seekBarId);
        // x maps the fraction onto the track between the paddings. With width 200 and paddings of
        // 10, fraction 0.5 lands at 10 + 0.5 * 180 = 100.
        float x = bar.getPaddingLeft()
                + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point and time make a tap there, which moves the thumb to
        // that spot.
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
        // The menu is prepared here so its checked items reflect the current modes, as they would
        // when the menu is opened.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The context menu that a long press on the list's row opens. */
    ContextMenu contextMenu(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Building the menu on the row runs its context-menu listeners as a long press would,
        // without showing a menu.
        row(row).createContextMenu(menu);
        return menu;
    }

    /** The item of the row's context menu titled with the string, or null. */
    private MenuItem contextMenuItem(int row, int titleId) {
        ContextMenu menu = contextMenu(row);
        String title = activity.getString(titleId);
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by their title text and not by id, and the first match wins.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Whether the row's context menu has the item titled with the string. */
    boolean offered(int row, int titleId) {
        return contextMenuItem(row, titleId) != null;
    }

    /** Opens the row's context menu and chooses the item titled with the string. */
    boolean contextItem(int row, int titleId) {
        MenuItem item = contextMenuItem(row, titleId);
        if (item == null) {
            throw new AssertionError("no context item " + activity.getString(titleId));
        }
        // The item goes straight to the activity, as choosing it in a shown menu would.
        boolean handled = activity.onContextItemSelected(item);
        pump();
        return handled;
    }

    /** Leaves the screen for another and comes back to it. */
    void leaveAndReturn() {
        // Stopping without destroying keeps the same activity instance, so the return exercises
        // the restart path and not a fresh create.
        controller.pause().stop();
        pump();
        controller.restart().resume(); // restart runs onRestart and onStart
        pump();
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    Intent startedActivity() {
        // Each started activity is taken off the shadow's queue, so it is returned only once; a
        // missing one fails the test.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The message of the latest dialog, which must be showing. */
    String message() {
        assertTrue(dialog().isShowing());
        // Fails rather than reading the message of a dismissed dialog.
        return shadowOf((AlertDialog) dialog()).getMessage().toString();
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE ...) of the latest dialog. */
    void clickDialogButton(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        pump();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static boolean checked(Menu menu, int itemId) {
        return menu.findItem(itemId).isChecked();
    }

    View root() {
        return activity.getWindow().getDecorView();
    }

    RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** The list's row view. */
    View row(int row) {
        // Only rows that are laid out have a holder; for any other row the lookup gives null and
        // this call throws.
        return list().findViewHolderForAdapterPosition(row).itemView;
    }

    String rowTitle(int row) {
        return text(row(row), R.id.row_title);
    }

    AudioItem item(int row) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(row);
    }

    int firstRowShown() {
        // Gives -1 when no row is fully in view.
        return ((LinearLayoutManager) list().getLayoutManager())
                .findFirstCompletelyVisibleItemPosition();
    }

    /** An indicator is active when it has the play button's (active) tint. */
    boolean active(int indicatorId) {
        ImageView indicator = (ImageView) activity.findViewById(indicatorId);
        ImageView play = (ImageView) activity.findViewById(R.id.play);
        // Active means the indicator's color filter equals the play button's.
        return indicator.getColorFilter().equals(play.getColorFilter());
    }

    int icon(int indicatorId) {
        ImageView indicator = (ImageView) activity.findViewById(indicatorId);
        // Gives the resource id the drawable was created from, so icons are compared by id.
        return shadowOf(indicator.getDrawable()).getCreatedFromResId();
    }

    void assertPlaying(String title, boolean playing) {
        assertEquals(title, text(root(), R.id.track_title));
        assertEquals(playing, service.isPlaying());
        // Play and pause swap: while playing, play is hidden and pause shown, and while paused it
        // is the reverse.
        assertEquals(playing ? View.GONE : View.VISIBLE,
                activity.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE,
                activity.findViewById(R.id.pause).getVisibility());
    }

    /** The share the screen started: an ACTION_SEND with the text. */
    Intent assertSharing(String text) {
        Intent share = startedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
        return share;
    }

    /**
     * Turns shuffle on and off with its indicator, then cycles the repeat indicator through
     * ONE_TRACK, ALL_TRACKS and OFF: each step toasts, shows on the indicators and checks its
     * options-menu item. Only OFF looks inactive.
     */
    void assertIndicatorsCycleTheModes() {
        // Expects a fresh screen with shuffle off and repeat OFF, so two shuffle clicks return to
        // off and the repeat clicks step ONE_TRACK, ALL_TRACKS, OFF.
        assertFalse(active(R.id.indicator_shuffle));
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), toast());
        assertTrue(active(R.id.indicator_shuffle));
        assertTrue(checked(optionsMenu(), R.id.shuffle_mode_on));
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), toast());
        assertFalse(active(R.id.indicator_shuffle));
        assertTrue(checked(optionsMenu(), R.id.shuffle_mode_off));

        // The three arrays are indexed together by click: click i gives toasts[i], icons[i] and
        // items[i]. ALL_TRACKS and OFF share an icon and differ only in tint, which is why active
        // is expected only while i < 2.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs,
                R.string.repeat_is_off};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
                R.drawable.ic_repeat_black_24dp};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < toasts.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(activity.getString(toasts[i]), toast());
            assertEquals(icons[i], icon(R.id.indicator_repeat));
            assertEquals(i < 2, active(R.id.indicator_repeat));
            assertTrue(checked(optionsMenu(), items[i]));
        }
    }

    /**
     * Job 7 of the screen: after one click on each indicator and a scroll, leaving and coming back,
     * and closing and opening it again from the launcher, keep shuffle on, repeat one (with their
     * menu items checked) and row 1 first.
     */
    static void assertLeavingAndComingBackKeepsTheModesAndListPosition(
            Class<? extends Activity> screenClass) throws Exception {
        ScreenDriver screen = new ScreenDriver(screenClass);
        // From a fresh screen, one click on each indicator gives shuffle on and repeat ONE_TRACK.
        screen.click(R.id.indicator_shuffle);
        screen.click(R.id.indicator_repeat);
        screen.list().scrollBy(0, 1000);
        // The scroll must bring row 1 fully to the top, which every later check then expects to
        // find again.
        assertEquals(1, screen.firstRowShown());
        screen.leaveAndReturn();
        screen.assertKeptTheModesAndListPosition();

        // Closed and opened again from the launcher.
        screen.controller.pause().stop().destroy();
        // The new driver opens a new activity from the launcher, so whatever it keeps must come
        // from state outside the destroyed instance.
        screen = new ScreenDriver(screenClass);
        screen.assertKeptTheModesAndListPosition();
    }

    private void assertKeptTheModesAndListPosition() {
        assertEquals(1, firstRowShown());
        assertTrue(active(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        Menu menu = optionsMenu();
        assertTrue(checked(menu, R.id.shuffle_mode_on));
        assertTrue(checked(menu, R.id.repeat_mode_single));
    }

    void allowWriteSettings(boolean allow) {
        // Write-settings is an app-op rather than a runtime permission, so it is switched through
        // AppOpsManager for this uid and package, with MODE_ERRORED meaning refused.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Chooses the row's "set as" context item holding neither write-settings nor storage, grants
     * each when the screen asks for it and lets SetRingtoneService run; returns the intent that
     * opened the write-settings page.
     */
    Intent setSoundGrantingThePermissions(int row, int titleId) {
        // Starts refused, so the screen shows its write-settings dialog first.
        allowWriteSettings(false);
        // With a rationale wanted, the screen explains storage in a dialog before requesting it.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        assertTrue(contextItem(row, titleId));
        assertEquals(activity.getString(R.string.write_settings_permission_request), message());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent settings = startedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Granted before the result arrives, as if the user switched it on in the settings page.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        pump();

        assertEquals(activity.getString(R.string.file_save_permission_request), message());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The storage request is answered by hand: the permission is granted to the shadow and the
        // result is handed to the activity under the recorded request code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // This pump delivers the SetRingtoneService intent that the grant led to.
        pump();
        return settings;
    }

    /**
     * The media table's row (at the index, so with id index + 1) holds the track titled so, and
     * is the default sound of the RingtoneManager type.
     */
    void assertSoundSet(SetRingtoneServiceTest.MediaTable media, int index, String title,
            int type) {
        assertEquals(title, media.rows.get(index).getAsString(MediaStore.MediaColumns.TITLE));
        // MediaTable gives ids from 1 in insertion order, so index 0 is id 1.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                index + 1), RingtoneManager.getActualDefaultRingtoneUri(app, type));
    }

    /**
     * The row's alarm-sound request stops when write-settings is refused or storage denied, and
     * without mounted storage; without a phone radio no ringtone is offered.
     */
    void assertSoundRequestsStopWhenRefusedOrWithoutStorageOrPhone(int row) {
        // First case: the write-settings dialog is declined, so no settings page opens.
        allowWriteSettings(false);
        contextItem(row, R.string.audio_context_menu_alarm_sound);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());

        allowWriteSettings(true);
        contextItem(row, R.string.audio_context_menu_alarm_sound);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Second case: with write-settings allowed, the storage request is denied, and no service
        // is started.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        pump();
        assertNull(shadowOf(app).getNextStartedService());

        // Storage is not mounted here: the request ends in a toast that names its type.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(row, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.alarm_sound)), toast());

        // Last case: a phone type of NONE means there is no radio, and then the ringtone item is
        // left out of the menu.
        shadowOf(app.getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(offered(row, R.string.audio_context_menu_ringtone));
    }
}
