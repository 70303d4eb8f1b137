/*
 * Drives the Birds of Prey screen (Eagle and Hawk) through ScreenDriver under Robolectric. The
 * tests cover the list, the play controls and seek bar, the shuffle and repeat modes, the options
 * and context menus, the track info dialog, and setting sounds. Each test builds a fresh
 * ScreenDriver, acts through its tap, click, menu and contextItem helpers, then reads back the
 * views and the bound playback service. streamInfo starts a loopback HTTP server that lives only
 * for one track info request. Each track info case gets a fresh screen, because Robolectric
 * prepares a managed dialog only when it creates it.
 */
package com.brarovex.topbirdringtones;

import static com.brarovex.topbirdringtones.ScreenDriver.checked;
import static com.brarovex.topbirdringtones.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Robolectric simulates the activities, dialogs, menus and loopers on the JVM, so these tests need
 * no device.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio226290Test {

    /**
     * True only for VISIBLE, so GONE and INVISIBLE both count as hidden; this tells the play and
     * pause buttons apart as they swap.
     */
    private static boolean shown(ScreenDriver screen, int id) {
        return screen.activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensListingItsTracksByTitle() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226290.class);
        // The adapter holds exactly the screen's two tracks, with Eagle first and Hawk second.
        assertEquals(2, screen.list().getAdapter().getItemCount());
        assertEquals("Eagle", screen.rowTitle(0));
        assertEquals("Hawk", screen.rowTitle(1));
    }

    @Test
    public void tappingARowPlaysItAndTheSeekBarFollows() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226290.class);
        screen.tapRow(0);
        assertTrue(screen.service.isPlaying());
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        assertEquals("Eagle", text(screen.root(), R.id.track_title));
        // Eagle runs 1400 ms, so the total reads 0:01 in whole seconds and the seek bar's max is
        // the duration in milliseconds.
        assertEquals("0:01", text(screen.root(), R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
        assertEquals(1400, seekBar.getMax());
        // After 1100 ms of clock the check is a lower bound, not an exact progress; anything from
        // 1000 to 1400 still reads 0:01.
        screen.advance(1100);
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(screen.root(), R.id.time_current));
    }

    @Test
    public void playPausePreviousNextAndSeeking() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226290.class);
        View root = screen.root();
        // Play with nothing chosen yet starts the first row, Eagle.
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

        // Next moves to Hawk, and its max of 1100 shows the bar was rescaled to the new track's
        // duration.
        screen.click(R.id.next);
        assertEquals("Hawk", text(root, R.id.track_title));
        assertEquals(1100, ((SeekBar) screen.activity.findViewById(R.id.seekbar)).getMax());
        screen.click(R.id.prev);
        assertEquals("Eagle", text(root, R.id.track_title));

        // 90% of the bar on the 1400 ms track is about 1260 ms; the 1200 floor allows for the
        // thumb's width, and the label still reads 0:01.
        screen.drag(R.id.seekbar, 0.9f);
        assertTrue(screen.service.getCurrentPosition() >= 1200);
        assertEquals("0:01", text(root, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatIndicatorsAndMenuModes() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226290.class);
        // The menu items below set each mode outright, so their checks do not depend on where the
        // indicator cycle left off.
        screen.assertIndicatorsCycleTheModes();

        screen.menu(R.id.shuffle_mode_on);
        assertTrue(screen.active(R.id.indicator_shuffle));
        assertTrue(checked(screen.optionsMenu(), R.id.shuffle_mode_on));
        screen.menu(R.id.repeat_mode_all);
        assertTrue(screen.active(R.id.indicator_repeat));
        // The repeat choice reaches the service itself, not only the indicator.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.service.getRepeatMode());
        assertTrue(checked(screen.optionsMenu(), R.id.repeat_mode_all));
        // The repeat items act as one group: checking all unchecks off.
        assertFalse(checked(screen.optionsMenu(), R.id.repeat_mode_off));
    }

    @Test
    public void optionsMenuSharesStopsAndGoesToCurrentTrack() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226290.class);
        // With nothing played yet, share names the screen itself; once a row is tapped, it names
        // that track.
        assertTrue(screen.menu(R.id.share));
        screen.assertSharing("Listening to Birds of Prey");

        screen.tapRow(1);
        assertTrue(screen.menu(R.id.share));
        assertEquals("Listening to Hawk", screen.startedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Stop leaves the service stopped and brings the play button back.
        assertTrue(screen.menu(R.id.stop));
        assertTrue(screen.service.isStopped());
        assertTrue(shown(screen, R.id.play));

        // After stop there is no current track, so the only result is the no_current_track toast.
        assertTrue(screen.menu(R.id.goto_current_track));
        assertEquals(screen.activity.getString(R.string.no_current_track), screen.toast());
    }

    @Test
    public void contextMenuTrackInfoAndShare() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226290.class);
        // Context items are chosen by row and by the item's string resource; share on row 1 names
        // Hawk.
        assertTrue(screen.contextItem(1, R.string.audio_context_menu_share));
        screen.assertSharing("Listening to Hawk");

        assertTrue(screen.contextItem(0, R.string.audio_context_menu_track_info));
        // A ProgressDialog shows first, before the info dialog itself.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        Dialog info = screen.dialog();
        assertTrue(info.isShowing());
        assertEquals("Eagle", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("An eagle's high, thin cry.", text(info.getWindow().getDecorView(), R.id.description_text));
        // Eagle has no artist, so that row is hidden rather than shown blank.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        screen.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(info.isShowing());
    }

    /**
     * Asserts the dialog is still showing before reading it, so text read after a dismissal fails
     * the test.
     */
    private static String shownText(Dialog dialog, int id) {
        assertTrue(dialog.isShowing());
        return text(dialog.getWindow().getDecorView(), id);
    }

    /**
     * Asks for the track info of the first row made a live stream whose server answers its status
     * page (7.html) on loopback with the status and body; returns the dialog that opens.
     */
    private static Dialog streamInfo(ScreenDriver screen, int status, String body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the stream's uri;
        // backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The handler sends the given body with its exact length under whatever status it is
            // given, 404 included.
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        try {
            AudioItem item = screen.item(0);
            // Making the first row a live stream makes track info ask the server for its status
            // page instead of reading a file.
            item.type = AudioItem.TrackType.LIVE_STREAM;
            // The uri points at the loopback server's port, so the status request reaches the
            // context above.
            item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            assertTrue(screen.contextItem(0, R.string.audio_context_menu_track_info));
            // The dialog is collected while the server still runs; the finally block stops it at
            // once, whether or not the asserts pass.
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
        // The last comma field of the body, Kestrel live, appears under the list's title after a
        // blank line.
        Dialog info = streamInfo(screen, 200, "<html><body>12,1,40,100,30,128,Kestrel live</body></html>");
        // The title is joined with the platform line separator, so the expected text is built with
        // the same one.
        String newLine = System.getProperty("line.separator");
        assertEquals("Eagle" + newLine + newLine + "Kestrel live", shownText(info, R.id.title_text));
        // An answered status page also fills the shoutcast text, which starts with the online
        // status string.
        assertTrue(shownText(info, R.id.shoutcast_text).startsWith(
                screen.activity.getString(R.string.metadata_status_online)));

        // A failed fetch keeps the stream's address and shows what the list knows of the track.
        screen = new ScreenDriver(Audio226290.class);
        info = streamInfo(screen, 404, "<html>gone</html>");
        assertEquals("Eagle", shownText(info, R.id.title_text));
        assertEquals("An eagle's high, thin cry.", shownText(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        Bundle state = new Bundle();
        // Saving the instance state records the failed stream's uri under LastBad7Html.
        screen.controller.saveInstanceState(state);
        assertEquals(screen.item(0).uri, state.getString("LastBad7Html"));

        // So does a bundled track that can't be opened.
        screen = new ScreenDriver(Audio226290.class);
        // A uri that names no bundled file leaves the track unopenable.
        screen.item(1).uri = "missing.wav";
        assertTrue(screen.contextItem(1, R.string.audio_context_menu_track_info));
        assertEquals("Hawk", shownText(screen.dialog(), R.id.title_text));
        assertEquals("A hawk's screech over open fields.", shownText(screen.dialog(), R.id.description_text));
    }

    @Test
    public void contextMenuSetsTheSoundAfterAskingForThePermissions() throws Exception {
        // The fake MediaStore provider records the rows the sound setting inserts, and mounted
        // external storage lets the sound be stored.
        SetRingtoneServiceTest.MediaTable media =
                Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaTable.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ScreenDriver screen = new ScreenDriver(Audio226290.class);
        // The helper asks for the permissions and grants them, then Eagle becomes the ringtone in
        // media row 0.
        screen.setSoundGrantingThePermissions(0, R.string.audio_context_menu_ringtone);
        screen.assertSoundSet(media, 0, "Eagle", RingtoneManager.TYPE_RINGTONE);

        // With the permissions held, the next sound is set at once.
        assertTrue(screen.contextItem(1, R.string.audio_context_menu_alarm_sound));
        // Hawk's alarm sound goes into media row 1, after Eagle's.
        screen.assertSoundSet(media, 1, "Hawk", RingtoneManager.TYPE_ALARM);

        // Without a phone radio no ringtone is offered.
        shadowOf(screen.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(screen.offered(0, R.string.audio_context_menu_ringtone));
    }

    /** On a screen this short the list shows one row at a time. */
    @Test
    @Config(qualifiers = "w320dp-h360dp")
    public void leavingAndComingBackKeepsTheListPositionAndModes() throws Exception {
        // The shared check leaves the screen and comes back, then compares the modes and the list
        // position.
        ScreenDriver.assertLeavingAndComingBackKeepsTheModesAndListPosition(Audio226290.class);
    }
}
