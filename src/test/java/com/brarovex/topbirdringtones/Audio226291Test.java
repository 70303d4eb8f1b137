package com.brarovex.topbirdringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The Water Birds screen (Duck 0.9 s, Loon 1.6 s) as its user runs it. */
@RunWith(RobolectricTestRunner.class)
public class Audio226291Test {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View root(ScreenDriver screen) {
        return screen.activity.getWindow().getDecorView();
    }

    private static RecyclerView list(ScreenDriver screen) {
        return (RecyclerView) screen.activity.findViewById(R.id.recycler);
    }

    private static boolean active(ScreenDriver screen, int indicatorId) {
        ImageView indicator = (ImageView) screen.activity.findViewById(indicatorId);
        ImageView play = (ImageView) screen.activity.findViewById(R.id.play);
        return indicator.getColorFilter().equals(play.getColorFilter());
    }

    private static int icon(ScreenDriver screen, int indicatorId) {
        ImageView indicator = (ImageView) screen.activity.findViewById(indicatorId);
        return shadowOf(indicator.getDrawable()).getCreatedFromResId();
    }

    private static boolean checked(Menu menu, int itemId) {
        return menu.findItem(itemId).isChecked();
    }

    private static void assertPlaying(ScreenDriver screen, String title, boolean playing) {
        assertEquals(title, text(root(screen), R.id.track_title));
        assertEquals(playing, screen.service.isPlaying());
        assertEquals(playing ? View.GONE : View.VISIBLE,
                screen.activity.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE,
                screen.activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void opensListingItsTracksByTitle() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226291.class);
        assertEquals(2, list(screen).getAdapter().getItemCount());
        assertEquals("Duck", text(list(screen).findViewHolderForAdapterPosition(0).itemView,
                R.id.row_title));
        assertEquals("Loon", text(list(screen).findViewHolderForAdapterPosition(1).itemView,
                R.id.row_title));
    }

    @Test
    public void tappingARowPlaysItWithTitleTimesAndSeekBar() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226291.class);
        screen.tapRow(1);
        assertPlaying(screen, "Loon", true);
        SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(1600, seekBar.getMax());
        assertEquals("0:01", text(root(screen), R.id.time_total));
        assertEquals("0:00", text(root(screen), R.id.time_current));
        screen.advance(1000);
        assertTrue(seekBar.getProgress() >= 1000 && seekBar.getProgress() < 1100);
        assertEquals("0:01", text(root(screen), R.id.time_current));
    }

    @Test
    public void playPausePreviousNextAndSeekBarDrag() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226291.class);
        screen.tapRow(0);
        screen.click(R.id.pause);
        assertPlaying(screen, "Duck", false);
        screen.click(R.id.play);
        assertPlaying(screen, "Duck", true);
        screen.click(R.id.next);
        assertPlaying(screen, "Loon", true);
        screen.click(R.id.prev);
        assertPlaying(screen, "Duck", true);
        screen.click(R.id.next);

        // Half way along the 1.6 s track, give or take the thumb's width.
        screen.drag(R.id.seekbar, 0.5f);
        SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() > 700 && seekBar.getProgress() < 900);
        int position = screen.service.getCurrentPosition();
        assertTrue(position >= seekBar.getProgress() && position < seekBar.getProgress() + 100);
    }

    @Test
    public void shuffleAndRepeatIndicatorsAndMenuModes() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226291.class);
        assertFalse(active(screen, R.id.indicator_shuffle));
        screen.click(R.id.indicator_shuffle);
        assertEquals(screen.activity.getString(R.string.audio_shuffle_is_on), screen.toast());
        assertTrue(active(screen, R.id.indicator_shuffle));
        assertTrue(checked(screen.optionsMenu(), R.id.shuffle_mode_on));
        screen.click(R.id.indicator_shuffle);
        assertEquals(screen.activity.getString(R.string.audio_shuffle_is_off), screen.toast());
        assertFalse(active(screen, R.id.indicator_shuffle));
        assertTrue(checked(screen.optionsMenu(), R.id.shuffle_mode_off));

        // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS; only OFF looks inactive.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs,
                R.string.repeat_is_off};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
                R.drawable.ic_repeat_black_24dp};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < toasts.length; i++) {
            screen.click(R.id.indicator_repeat);
            assertEquals(screen.activity.getString(toasts[i]), screen.toast());
            assertEquals(icons[i], icon(screen, R.id.indicator_repeat));
            assertEquals(i < 2, active(screen, R.id.indicator_repeat));
            assertTrue(checked(screen.optionsMenu(), items[i]));
        }

        screen.menu(R.id.shuffle_mode_on);
        assertTrue(active(screen, R.id.indicator_shuffle));
        assertTrue(screen.menu(R.id.repeat_mode_all));
        assertTrue(active(screen, R.id.indicator_repeat));
        Menu menu = screen.optionsMenu();
        assertTrue(checked(menu, R.id.shuffle_mode_on));
        assertTrue(checked(menu, R.id.repeat_mode_all));
        assertFalse(checked(menu, R.id.repeat_mode_off));
        // The player follows the repeat mode: after Loon it comes back to Duck.
        screen.tapRow(1);
        screen.advance(1700);
        assertPlaying(screen, "Duck", true);
    }

    @Test
    public void optionsMenuSharesStopsAndGoesToCurrentTrack() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226291.class);
        assertTrue(screen.menu(R.id.goto_current_track));
        assertEquals(screen.activity.getString(R.string.no_current_track), screen.toast());
        // With nothing played yet, the share names this screen's station.
        assertTrue(screen.menu(R.id.share));
        assertEquals(screen.activity.getString(R.string.listening_to,
                screen.activity.getString(R.string.Audio226291_activity_title)),
                screen.startedActivity().getStringExtra(Intent.EXTRA_TEXT));

        screen.tapRow(1);
        assertTrue(screen.menu(R.id.share));
        Intent share = screen.startedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(screen.activity.getString(R.string.listening_to, "Loon"),
                share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(screen.menu(R.id.stop));
        assertTrue(screen.service.isStopped());
        assertPlaying(screen, "", false);
    }

    /**
     * Opens a fresh screen's track info for the row (with the uri, when not null) and returns
     * dialog 2's view. (Robolectric prepares a managed dialog only when it creates it, so each
     * look at dialog 2 takes its own screen.)
     */
    private static View trackInfo(int row, String missingUri) throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226291.class);
        if (missingUri != null) {
            ((PlaylistAdapter) list(screen).getAdapter()).getItem(row).uri = missingUri;
        }
        assertTrue(screen.contextItem(row, R.string.audio_context_menu_track_info));
        // The progress dialog shows, then dialog 2.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertTrue(shown.get(shown.size() - 2) instanceof ProgressDialog);
        Dialog info = screen.dialog();
        assertTrue(info.isShowing());
        View view = info.findViewById(R.id.scrollview);
        screen.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(info.isShowing());
        return view;
    }

    @Test
    public void contextMenuTrackInfoAndShare() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226291.class);
        assertTrue(screen.contextItem(0, R.string.audio_context_menu_share));
        Intent share = screen.startedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.activity.getString(R.string.listening_to, "Duck"),
                share.getStringExtra(Intent.EXTRA_TEXT));

        // An untagged track shows the list's title and description.
        View view = trackInfo(0, null);
        assertEquals("Duck", text(view, R.id.title_text));
        assertEquals(View.GONE, view.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A duck quacking on the pond.", text(view, R.id.description_text));

        // A tagged one shows its tags' title, artist and year; the description stays the list's.
        // (The shadow retriever knows the loon's file by the name TrackDurations gives it.)
        ShadowMediaMetadataRetriever.addMetadata("wav:1600",
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Common Loon");
        ShadowMediaMetadataRetriever.addMetadata("wav:1600",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lake Recordings");
        ShadowMediaMetadataRetriever.addMetadata("wav:1600",
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        view = trackInfo(1, null);
        assertEquals("Common Loon", text(view, R.id.title_text));
        assertEquals("Lake Recordings", text(view, R.id.artist_text));
        assertEquals("2019", text(view, R.id.year_text));
        assertEquals(View.GONE, view.findViewById(R.id.album_text).getVisibility());
        assertEquals("The loon's long wail over the lake.", text(view, R.id.description_text));

        // One that can't be opened shows what the list knows of it.
        view = trackInfo(1, "missing.wav");
        assertEquals("Loon", text(view, R.id.title_text));
        assertEquals(View.GONE, view.findViewById(R.id.artist_text).getVisibility());
        assertEquals("The loon's long wail over the lake.", text(view, R.id.description_text));
    }

    private static void allowWriteSettings(ScreenDriver screen, boolean allow) {
        shadowOf(screen.app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.app.getPackageName(),
                allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static String message(ScreenDriver screen) {
        assertTrue(screen.dialog().isShowing());
        return shadowOf((AlertDialog) screen.dialog()).getMessage().toString();
    }

    private static boolean offered(ScreenDriver screen, int row, int titleId) {
        ContextMenu menu = screen.contextMenu(row);
        for (int i = 0; i < menu.size(); i++) {
            if (screen.activity.getString(titleId).contentEquals(menu.getItem(i).getTitle())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void contextMenuSetsTheSoundAfterAskingForThePermissions() throws Exception {
        SetRingtoneServiceTest.MediaTable media = Robolectric.setupContentProvider(
                SetRingtoneServiceTest.MediaTable.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ScreenDriver screen = new ScreenDriver(Audio226291.class);
        allowWriteSettings(screen, false);
        shadowOf(screen.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        assertTrue(screen.contextItem(1, R.string.audio_context_menu_ringtone));
        assertEquals(screen.activity.getString(R.string.write_settings_permission_request),
                message(screen));
        screen.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent settings = screen.startedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + screen.app.getPackageName(), settings.getDataString());
        allowWriteSettings(screen, true);
        shadowOf(screen.activity).receiveResult(settings, Activity.RESULT_OK, null);

        assertEquals(screen.activity.getString(R.string.file_save_permission_request),
                message(screen));
        screen.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request =
                shadowOf(screen.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.activity.onRequestPermissionsResult(request.requestCode,
                request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        screen.pump();
        assertEquals("Loon", media.rows.get(0).getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(screen.app,
                        RingtoneManager.TYPE_RINGTONE));

        // With both permissions held, the notification sound is set at once.
        assertTrue(screen.contextItem(0, R.string.audio_context_menu_notification_sound));
        assertEquals("Duck", media.rows.get(1).getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 2),
                RingtoneManager.getActualDefaultRingtoneUri(screen.app,
                        RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void soundRequestsStopWhenRefusedOrWithoutStorageOrPhone() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226291.class);
        allowWriteSettings(screen, false);
        screen.contextItem(0, R.string.audio_context_menu_alarm_sound);
        screen.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen.activity).getNextStartedActivity());

        allowWriteSettings(screen, true);
        screen.contextItem(0, R.string.audio_context_menu_alarm_sound);
        ShadowActivity.PermissionsRequest request =
                shadowOf(screen.activity).getLastRequestedPermission();
        screen.activity.onRequestPermissionsResult(request.requestCode,
                request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        screen.pump();
        assertNull(shadowOf(screen.app).getNextStartedService());

        // Storage is not mounted here: the request ends in a toast that names its type.
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.contextItem(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.activity.getString(R.string.unable_to_set_no_external_storage,
                screen.activity.getString(R.string.alarm_sound)), screen.toast());

        shadowOf(screen.app.getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(offered(screen, 0, R.string.audio_context_menu_ringtone));
    }

    private static int firstRowShown(ScreenDriver screen) {
        return ((LinearLayoutManager) list(screen).getLayoutManager())
                .findFirstCompletelyVisibleItemPosition();
    }

    /** On a screen short enough that the second row is cut off until the list scrolls. */
    @Test
    @Config(qualifiers = "h360dp")
    public void leavingAndComingBackKeepsTheModesAndListPosition() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226291.class);
        screen.click(R.id.indicator_shuffle);
        screen.click(R.id.indicator_repeat);
        list(screen).scrollBy(0, 1000);
        assertEquals(1, firstRowShown(screen));
        screen.leaveAndReturn();
        assertEquals(1, firstRowShown(screen));
        assertTrue(active(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(screen, R.id.indicator_repeat));

        screen.controller.pause().stop();
        screen = new ScreenDriver(Audio226291.class);
        assertEquals(1, firstRowShown(screen));
        assertTrue(active(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(screen, R.id.indicator_repeat));
        Menu menu = screen.optionsMenu();
        assertTrue(checked(menu, R.id.shuffle_mode_on));
        assertTrue(checked(menu, R.id.repeat_mode_single));
    }
}
