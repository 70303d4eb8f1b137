package com.brarovex.topbirdringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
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

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio226290Test {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View row(ScreenDriver screen, int row) {
        RecyclerView list = (RecyclerView) screen.activity.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    private static boolean shown(ScreenDriver screen, int id) {
        return screen.activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** An indicator is active when it has the play button's (active) tint. */
    private static boolean active(ScreenDriver screen, int indicatorId) {
        ImageView indicator = (ImageView) screen.activity.findViewById(indicatorId);
        ImageView play = (ImageView) screen.activity.findViewById(R.id.play);
        return indicator.getColorFilter().equals(play.getColorFilter());
    }

    private static int icon(ScreenDriver screen, int indicatorId) {
        ImageView indicator = (ImageView) screen.activity.findViewById(indicatorId);
        return shadowOf(indicator.getDrawable()).getCreatedFromResId();
    }

    private static boolean checked(ScreenDriver screen, int itemId) {
        return screen.optionsMenu().findItem(itemId).isChecked();
    }

    private static String message(ScreenDriver screen) {
        assertTrue(screen.dialog().isShowing());
        return shadowOf((AlertDialog) screen.dialog()).getMessage().toString();
    }

    @Test
    public void opensListingItsTracksByTitle() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226290.class);
        RecyclerView list = (RecyclerView) screen.activity.findViewById(R.id.recycler);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Eagle", text(row(screen, 0), R.id.row_title));
        assertEquals("Hawk", text(row(screen, 1), R.id.row_title));
    }

    @Test
    public void tappingARowPlaysItAndTheSeekBarFollows() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226290.class);
        screen.tapRow(0);
        assertTrue(screen.service.isPlaying());
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        assertEquals("Eagle", text(screen.activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:01", text(screen.activity.getWindow().getDecorView(), R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
        assertEquals(1400, seekBar.getMax());
        screen.advance(1100);
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(screen.activity.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void playPausePreviousNextAndSeeking() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226290.class);
        View root = screen.activity.getWindow().getDecorView();
        screen.click(R.id.play);
        assertTrue(screen.service.isPlaying());
        assertEquals("Eagle", text(root, R.id.track_title));
        assertTrue(shown(screen, R.id.pause));

        screen.click(R.id.pause);
        assertTrue(screen.service.isPaused());
        assertTrue(shown(screen, R.id.play));
        assertFalse(shown(screen, R.id.pause));
        screen.click(R.id.play);
        assertTrue(screen.service.isPlaying());
        assertTrue(shown(screen, R.id.pause));

        screen.click(R.id.next);
        assertEquals("Hawk", text(root, R.id.track_title));
        assertEquals(1100, ((SeekBar) screen.activity.findViewById(R.id.seekbar)).getMax());
        screen.click(R.id.prev);
        assertEquals("Eagle", text(root, R.id.track_title));

        screen.drag(R.id.seekbar, 0.9f);
        assertTrue(screen.service.getCurrentPosition() >= 1200);
        assertEquals("0:01", text(root, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatIndicatorsAndMenuModes() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226290.class);
        assertFalse(active(screen, R.id.indicator_shuffle));
        screen.click(R.id.indicator_shuffle);
        assertEquals(screen.activity.getString(R.string.audio_shuffle_is_on), screen.toast());
        assertTrue(active(screen, R.id.indicator_shuffle));
        assertTrue(checked(screen, R.id.shuffle_mode_on));
        screen.click(R.id.indicator_shuffle);
        assertEquals(screen.activity.getString(R.string.audio_shuffle_is_off), screen.toast());
        assertFalse(active(screen, R.id.indicator_shuffle));
        assertTrue(checked(screen, R.id.shuffle_mode_off));

        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < toasts.length; i++) {
            screen.click(R.id.indicator_repeat);
            assertEquals(screen.activity.getString(toasts[i]), screen.toast());
            assertEquals(icons[i], icon(screen, R.id.indicator_repeat));
            assertEquals(i < 2, active(screen, R.id.indicator_repeat));
            assertTrue(checked(screen, items[i]));
        }

        screen.menu(R.id.shuffle_mode_on);
        assertTrue(active(screen, R.id.indicator_shuffle));
        assertTrue(checked(screen, R.id.shuffle_mode_on));
        screen.menu(R.id.repeat_mode_all);
        assertTrue(active(screen, R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.service.getRepeatMode());
        assertTrue(checked(screen, R.id.repeat_mode_all));
        assertFalse(checked(screen, R.id.repeat_mode_off));
    }

    @Test
    public void optionsMenuSharesStopsAndGoesToCurrentTrack() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226290.class);
        assertTrue(screen.menu(R.id.share));
        Intent share = screen.startedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Birds of Prey", share.getStringExtra(Intent.EXTRA_TEXT));

        screen.tapRow(1);
        assertTrue(screen.menu(R.id.share));
        assertEquals("Listening to Hawk", screen.startedActivity().getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(screen.menu(R.id.stop));
        assertTrue(screen.service.isStopped());
        assertTrue(shown(screen, R.id.play));

        assertTrue(screen.menu(R.id.goto_current_track));
        assertEquals(screen.activity.getString(R.string.no_current_track), screen.toast());
    }

    @Test
    public void contextMenuTrackInfoAndShare() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226290.class);
        assertTrue(screen.contextItem(1, R.string.audio_context_menu_share));
        Intent share = screen.startedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Hawk", share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(screen.contextItem(0, R.string.audio_context_menu_track_info));
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        Dialog info = screen.dialog();
        assertTrue(info.isShowing());
        assertEquals("Eagle", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("An eagle's high, thin cry.", text(info.getWindow().getDecorView(), R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        screen.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(info.isShowing());
    }

    private static String text(Dialog dialog, int id) {
        assertTrue(dialog.isShowing());
        return text(dialog.getWindow().getDecorView(), id);
    }

    /**
     * Asks for the track info of the first row made a live stream whose server answers its status
     * page (7.html) on loopback with the status and body; returns the dialog that opens.
     */
    private static Dialog streamInfo(ScreenDriver screen, int status, String body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        try {
            RecyclerView list = (RecyclerView) screen.activity.findViewById(R.id.recycler);
            AudioItem item = ((PlaylistAdapter) list.getAdapter()).getItem(0);
            item.type = AudioItem.TrackType.LIVE_STREAM;
            item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            assertTrue(screen.contextItem(0, R.string.audio_context_menu_track_info));
            return screen.dialog();
        } finally {
            server.stop(0);
        }
    }

    // (Robolectric prepares a managed dialog only when it creates it, unlike Android, which
    // prepares it on every showDialog: each case below asks on a fresh screen.)
    @Test
    public void trackInfoOfAStreamAndTheFailurePaths() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226290.class);
        Dialog info = streamInfo(screen, 200, "<html><body>12,1,40,100,30,128,Kestrel live</body></html>");
        String newLine = System.getProperty("line.separator");
        assertEquals("Eagle" + newLine + newLine + "Kestrel live", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(
                screen.activity.getString(R.string.metadata_status_online)));

        // A failed fetch keeps the error page and shows what the list knows of the track.
        screen = new ScreenDriver(Audio226290.class);
        info = streamInfo(screen, 404, "<html>gone</html>");
        assertEquals("Eagle", text(info, R.id.title_text));
        assertEquals("An eagle's high, thin cry.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        Bundle state = new Bundle();
        screen.controller.saveInstanceState(state);
        assertEquals("<html>gone</html>", state.getString("LastBad7Html"));

        // So does a bundled track that can't be opened.
        screen = new ScreenDriver(Audio226290.class);
        RecyclerView list = (RecyclerView) screen.activity.findViewById(R.id.recycler);
        ((PlaylistAdapter) list.getAdapter()).getItem(1).uri = "missing.wav";
        assertTrue(screen.contextItem(1, R.string.audio_context_menu_track_info));
        assertEquals("Hawk", text(screen.dialog(), R.id.title_text));
        assertEquals("A hawk's screech over open fields.", text(screen.dialog(), R.id.description_text));
    }

    @Test
    public void contextMenuSetsTheSoundAfterAskingForThePermissions() throws Exception {
        SetRingtoneServiceTest.MediaTable media =
                Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaTable.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ScreenDriver screen = new ScreenDriver(Audio226290.class);
        AppOpsManager appOps = screen.app.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                screen.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(screen.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        assertTrue(screen.contextItem(0, R.string.audio_context_menu_ringtone));
        assertEquals(screen.activity.getString(R.string.write_settings_permission_request), message(screen));
        screen.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent settings = screen.startedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                screen.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen.activity).receiveResult(settings, Activity.RESULT_OK, null);
        screen.pump();

        assertEquals(screen.activity.getString(R.string.file_save_permission_request), message(screen));
        screen.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(screen.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        screen.pump();
        assertEquals("Eagle", media.rows.get(0).getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen.app, RingtoneManager.TYPE_RINGTONE)
                .toString().endsWith("/1"));

        // With the permissions held, the next sound is set at once.
        assertTrue(screen.contextItem(1, R.string.audio_context_menu_alarm_sound));
        assertEquals("Hawk", media.rows.get(1).getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen.app, RingtoneManager.TYPE_ALARM)
                .toString().endsWith("/2"));

        // Without a phone radio no ringtone is offered.
        shadowOf(screen.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenu menu = screen.contextMenu(0);
        for (int i = 0; i < menu.size(); i++) {
            assertNotEquals(screen.activity.getString(R.string.audio_context_menu_ringtone), menu.getItem(i).getTitle());
        }
    }

    private static int firstRowShown(ScreenDriver screen) {
        RecyclerView list = (RecyclerView) screen.activity.findViewById(R.id.recycler);
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    /** On a screen this short the list shows one row at a time. */
    @Test
    @Config(qualifiers = "w320dp-h360dp")
    public void leavingAndComingBackKeepsTheListPositionAndModes() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226290.class);
        screen.click(R.id.indicator_shuffle);
        screen.click(R.id.indicator_repeat);
        screen.activity.findViewById(R.id.recycler).scrollBy(0, 1000);
        assertEquals(1, firstRowShown(screen));
        screen.leaveAndReturn();
        assertEquals(1, firstRowShown(screen));
        assertTrue(active(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(screen, R.id.indicator_repeat));

        // Closed and opened again from the launcher.
        screen.controller.pause().stop().destroy();
        screen = new ScreenDriver(Audio226290.class);
        assertEquals(1, firstRowShown(screen));
        assertTrue(active(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(screen, R.id.indicator_repeat));
        Menu menu = screen.optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }
}
