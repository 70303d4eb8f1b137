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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio226288Test {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String rowTitle(ScreenDriver screen, int row) {
        RecyclerView list = (RecyclerView) screen.activity.findViewById(R.id.recycler);
        return text(list.findViewHolderForAdapterPosition(row).itemView, R.id.row_title);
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

    private static String message(ScreenDriver screen) {
        assertTrue(screen.dialog().isShowing());
        return shadowOf((AlertDialog) screen.dialog()).getMessage().toString();
    }

    private static boolean checked(Menu menu, int itemId) {
        return menu.findItem(itemId).isChecked();
    }

    @Test
    public void opensListingItsTracksByTitle() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226288.class);
        RecyclerView list = (RecyclerView) screen.activity.findViewById(R.id.recycler);
        String[] titles = {"Robin", "Nightingale", "Blackbird"};
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rowTitle(screen, i));
        }
    }

    private static int visibility(ScreenDriver screen, int id) {
        return screen.activity.findViewById(id).getVisibility();
    }

    private static void assertPlaying(ScreenDriver screen, String title, boolean playing) {
        assertEquals(title, text(screen.activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals(playing, screen.service.isPlaying());
        assertEquals(playing ? View.GONE : View.VISIBLE, visibility(screen, R.id.play));
        assertEquals(playing ? View.VISIBLE : View.GONE, visibility(screen, R.id.pause));
    }

    @Test
    public void tappingARowPlaysItWithTitleTimesAndSeekBar() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226288.class);
        screen.tapRow(1);
        assertPlaying(screen, "Nightingale", true);
        View root = screen.activity.getWindow().getDecorView();
        SeekBar seekBar = (SeekBar) root.findViewById(R.id.seekbar);
        assertEquals(1500, seekBar.getMax());
        assertEquals("0:01", text(root, R.id.time_total));
        assertEquals("0:00", text(root, R.id.time_current));
        screen.advance(1000);
        assertTrue(seekBar.getProgress() >= 1000 && seekBar.getProgress() < 1100);
        assertEquals("0:01", text(root, R.id.time_current));
    }

    @Test
    public void playPausePreviousNextAndSeekBarDrag() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226288.class);
        screen.tapRow(0);
        screen.click(R.id.pause);
        assertPlaying(screen, "Robin", false);
        screen.click(R.id.play);
        assertPlaying(screen, "Robin", true);
        screen.click(R.id.next);
        assertPlaying(screen, "Nightingale", true);
        screen.click(R.id.next);
        assertPlaying(screen, "Blackbird", true);
        screen.click(R.id.prev);
        assertPlaying(screen, "Nightingale", true);

        // Half way along the 1.5 s track, give or take the thumb's width.
        screen.drag(R.id.seekbar, 0.5f);
        SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() > 650 && seekBar.getProgress() < 850);
        int position = screen.service.getCurrentPosition();
        assertTrue(position >= seekBar.getProgress() && position < seekBar.getProgress() + 100);
    }

    @Test
    public void shuffleAndRepeatIndicatorsAndMenuModes() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226288.class);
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
        assertTrue(checked(screen.optionsMenu(), R.id.shuffle_mode_on));
        assertTrue(screen.menu(R.id.repeat_mode_single));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(screen, R.id.indicator_repeat));
        Menu menu = screen.optionsMenu();
        assertTrue(checked(menu, R.id.repeat_mode_single));
        assertFalse(checked(menu, R.id.repeat_mode_off));
    }

    @Test
    public void optionsMenuSharesStopsAndGoesToCurrentTrack() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226288.class);
        assertTrue(screen.menu(R.id.goto_current_track));
        assertEquals(screen.activity.getString(R.string.no_current_track), screen.toast());
        // With nothing played yet, the share names the default station.
        assertTrue(screen.menu(R.id.share));
        String station = StationNames.getName(screen.activity,
                StationNames.getDefaultIndex(screen.activity));
        assertEquals(screen.activity.getString(R.string.listening_to, station),
                screen.startedActivity().getStringExtra(Intent.EXTRA_TEXT));

        screen.tapRow(0);
        assertTrue(screen.menu(R.id.share));
        Intent share = screen.startedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(screen.activity.getString(R.string.listening_to, "Robin"),
                share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(screen.menu(R.id.stop));
        assertTrue(screen.service.isStopped());
        assertPlaying(screen, "", false);
    }

    @Test
    public void contextMenuTrackInfoAndShare() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226288.class);
        assertTrue(screen.contextItem(1, R.string.audio_context_menu_share));
        Intent share = screen.startedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.activity.getString(R.string.listening_to, "Nightingale"),
                share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(screen.contextItem(0, R.string.audio_context_menu_track_info));
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        Dialog info = screen.dialog();
        assertTrue(info.isShowing());
        View view = info.findViewById(R.id.scrollview);
        assertEquals("Robin", text(view, R.id.title_text));
        assertEquals("A robin's bright morning song.", text(view, R.id.description_text));
        assertEquals(View.GONE, view.findViewById(R.id.artist_text).getVisibility());
        screen.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(info.isShowing());

        // A bundled track that can't be opened shows what the list knows of it.
        RecyclerView list = (RecyclerView) screen.activity.findViewById(R.id.recycler);
        ((PlaylistAdapter) list.getAdapter()).getItem(2).uri = "missing.wav";
        assertTrue(screen.contextItem(2, R.string.audio_context_menu_track_info));
        info = screen.dialog();
        assertTrue(info.isShowing());
        view = info.findViewById(R.id.scrollview);
        assertEquals("Blackbird", text(view, R.id.title_text));
        assertEquals("A blackbird's fluting call.", text(view, R.id.description_text));
    }

    private static void allowWriteSettings(ScreenDriver screen, boolean allow) {
        shadowOf(screen.app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.app.getPackageName(),
                allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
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
        ScreenDriver screen = new ScreenDriver(Audio226288.class);
        allowWriteSettings(screen, false);
        shadowOf(screen.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        assertTrue(offered(screen, 1, R.string.audio_context_menu_ringtone));
        assertTrue(screen.contextItem(1, R.string.audio_context_menu_notification_sound));
        assertEquals(screen.activity.getString(R.string.write_settings_permission_request),
                message(screen));
        screen.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent settings = screen.startedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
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
        assertEquals(1, media.rows.size());
        assertEquals("Nightingale", media.rows.get(0).getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(screen.app,
                        RingtoneManager.TYPE_NOTIFICATION));

        // With both permissions held, the alarm sound is set at once.
        assertTrue(screen.contextItem(2, R.string.audio_context_menu_alarm_sound));
        assertEquals("Blackbird", media.rows.get(1).getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 2),
                RingtoneManager.getActualDefaultRingtoneUri(screen.app,
                        RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void soundRequestsStopWhenRefusedOrWithoutStorageOrPhone() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226288.class);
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

        // Storage is not mounted here: the alarm request ends in a toast that names its type.
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.contextItem(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.activity.getString(R.string.unable_to_set_no_external_storage,
                screen.activity.getString(R.string.alarm_sound)), screen.toast());

        shadowOf(screen.app.getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(offered(screen, 0, R.string.audio_context_menu_ringtone));
    }

    private static int firstRowShown(ScreenDriver screen) {
        RecyclerView list = (RecyclerView) screen.activity.findViewById(R.id.recycler);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        return layout.findFirstCompletelyVisibleItemPosition();
    }

    @Test
    public void leavingAndComingBackKeepsTheModesAndListPosition() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226288.class);
        screen.click(R.id.indicator_shuffle);
        screen.click(R.id.indicator_repeat);
        screen.activity.findViewById(R.id.recycler).scrollBy(0, 1000);
        assertEquals(1, firstRowShown(screen));
        screen.leaveAndReturn();
        assertEquals(1, firstRowShown(screen));
        assertTrue(active(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(screen, R.id.indicator_repeat));

        screen.controller.pause().stop();
        screen = new ScreenDriver(Audio226288.class);
        assertEquals(1, firstRowShown(screen));
        assertTrue(active(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(screen, R.id.indicator_repeat));
        Menu menu = screen.optionsMenu();
        assertTrue(checked(menu, R.id.shuffle_mode_on));
        assertTrue(checked(menu, R.id.repeat_mode_single));
    }
}
