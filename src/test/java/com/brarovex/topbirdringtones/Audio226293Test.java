/*
 * Drives the Woodpecker, Cuckoo and Owl screen, whose list is expanded from a playlist entry in
 * the resources and saved as JSON in a private file. The tests cover loading, refreshing, saving
 * on stop and re-expanding a stale list, along with playback, the blinking paused time, the menus,
 * track info and setting sounds. The tests share state through that file: a stop saves the list
 * and the next ScreenDriver reads it, so the order of steps within a test matters. ageSavedList
 * rewrites the saved timestamp to force the stale path.
 */
package com.brarovex.topbirdringtones;

import static com.brarovex.topbirdringtones.ScreenDriver.checked;
import static com.brarovex.topbirdringtones.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio226293Test {

    /**
     * The screen saves its list to this private file; ageSavedList reads it and rewrites it
     * directly.
     */
    private static final String PLAYLIST_FILE = "Audio226293_playlist.json";

    @Test
    public void opensListingItsTracksByTitleWithThePlaylistEntryExpanded() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226293.class);
        // Three rows show the playlist entry was expanded into its tracks rather than shown as a
        // single row.
        String[] titles = {"Woodpecker", "Cuckoo", "Owl"};
        assertEquals(titles.length, screen.list().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], screen.rowTitle(i));
        }
    }

    /** Sets the saved list's save time two days back. */
    private static void ageSavedList(ScreenDriver screen) throws Exception {
        // Reads the whole JSON, changes only the timestamp and writes it back in place, so the
        // saved tracks stay as they were.
        JSONObject json;
        try (InputStream in = screen.app.openFileInput(PLAYLIST_FILE)) {
            json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // 86400000 ms is one day, so the time moves 172800000 ms back, past the one-day limit the
        // caller tests.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (OutputStream out = screen.app.openFileOutput(PLAYLIST_FILE, Activity.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void loadsTheSavedListExpandsAMissingOrStaleOneAndSavesItOnStop() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226293.class);
        assertEquals("Owl", screen.rowTitle(2));

        // Refresh shows the spinner until the list is expanded again from the resources.
        screen.item(0).title = "Drumming";
        shadowOf(screen.activity).clickMenuItem(R.id.refresh);
        MenuItem refresh = screen.optionsMenu().findItem(R.id.refresh);
        // The refresh item's action view stays expanded as a spinner until the pump lets the
        // reload finish.
        assertTrue(refresh.isActionViewExpanded());
        screen.pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Woodpecker", screen.rowTitle(0));

        // Stopping saves the screen's list; the next opening shows the saved one.
        screen.item(0).title = "Drumming";
        // Pausing then stopping triggers the save, and the pump lets it complete before the next
        // screen reads the file.
        screen.controller.pause().stop();
        screen.pump();
        screen = new ScreenDriver(Audio226293.class);
        // Drumming proves the new screen loaded the saved list rather than expanding the
        // resources.
        assertEquals("Drumming", screen.rowTitle(0));
        assertEquals("Owl", screen.rowTitle(2));

        // A saved list older than a day is expanded again.
        screen.controller.pause().stop();
        screen.pump();
        ageSavedList(screen);
        screen = new ScreenDriver(Audio226293.class);
        assertEquals("Woodpecker", screen.rowTitle(0));
        // Re-expanding gives the full three tracks again.
        assertEquals(3, screen.list().getAdapter().getItemCount());
    }

    @Test
    public void tappingARowPlaysItWithTitleTimesAndSeekBar() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226293.class);
        screen.tapRow(2);
        screen.assertPlaying("Owl", true);
        View root = screen.root();
        SeekBar seekBar = (SeekBar) root.findViewById(R.id.seekbar);
        // Owl runs 1700 ms, which reads 0:01 as a total.
        assertEquals(1700, seekBar.getMax());
        assertEquals("0:01", text(root, R.id.time_total));
        assertEquals("0:00", text(root, R.id.time_current));
        screen.advance(1000);
        assertTrue(seekBar.getProgress() >= 1000 && seekBar.getProgress() < 1100);
        assertEquals("0:01", text(root, R.id.time_current));
    }

    @Test
    public void playPausePreviousNextAndSeekBarDrag() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226293.class);
        screen.tapRow(0);
        screen.click(R.id.pause);
        screen.assertPlaying("Woodpecker", false);
        // Paused, the time blinks only while the screen shows.
        View time = screen.activity.findViewById(R.id.time_current);
        // Stopped, the screen lets 500 ms pass with no change in the time label's visibility.
        screen.controller.pause().stop();
        int shown = time.getVisibility();
        screen.advance(500);
        assertEquals(shown, time.getVisibility());
        screen.controller.restart().resume();
        // The pump runs whatever the resume posted, so the blinking restarts before the next
        // reading.
        screen.pump();
        shown = time.getVisibility();
        screen.advance(500);
        // Back on screen, 500 ms is enough for the visibility to flip.
        assertNotEquals(shown, time.getVisibility());
        screen.click(R.id.play);
        screen.assertPlaying("Woodpecker", true);
        screen.click(R.id.next);
        screen.assertPlaying("Cuckoo", true);
        screen.click(R.id.next);
        screen.assertPlaying("Owl", true);
        screen.click(R.id.prev);
        screen.assertPlaying("Cuckoo", true);

        // Half way along the 1.3 s track, give or take the thumb's width.
        screen.drag(R.id.seekbar, 0.5f);
        SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
        // Cuckoo runs 1300 ms, so the half-way point is 650; the 550 to 750 window absorbs the
        // thumb, and the service may lead the bar by up to 100 ms.
        assertTrue(seekBar.getProgress() > 550 && seekBar.getProgress() < 750);
        int position = screen.service.getCurrentPosition();
        assertTrue(position >= seekBar.getProgress() && position < seekBar.getProgress() + 100);
    }

    @Test
    public void shuffleAndRepeatIndicatorsAndMenuModes() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226293.class);
        screen.assertIndicatorsCycleTheModes();

        screen.menu(R.id.shuffle_mode_on);
        assertTrue(screen.active(R.id.indicator_shuffle));
        assertTrue(checked(screen.optionsMenu(), R.id.shuffle_mode_on));
        assertTrue(screen.menu(R.id.repeat_mode_all));
        assertTrue(screen.active(R.id.indicator_repeat));
        Menu menu = screen.optionsMenu();
        assertTrue(checked(menu, R.id.repeat_mode_all));
        assertFalse(checked(menu, R.id.repeat_mode_off));
    }

    @Test
    public void optionsMenuSharesStopsAndGoesToCurrentTrack() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226293.class);
        assertTrue(screen.menu(R.id.goto_current_track));
        assertEquals(screen.activity.getString(R.string.no_current_track), screen.toast());
        // With nothing played yet, the share names the default station.
        assertTrue(screen.menu(R.id.share));
        // With nothing played, share names StationNames' default station rather than a track.
        String station = StationNames.getName(screen.activity,
                StationNames.getDefaultIndex(screen.activity));
        assertEquals(screen.activity.getString(R.string.listening_to, station),
                screen.startedActivity().getStringExtra(Intent.EXTRA_TEXT));

        screen.tapRow(1);
        assertTrue(screen.menu(R.id.share));
        Intent share = screen.assertSharing(
                screen.activity.getString(R.string.listening_to, "Cuckoo"));
        assertEquals("text/plain", share.getType());

        assertTrue(screen.menu(R.id.stop));
        assertTrue(screen.service.isStopped());
        screen.assertPlaying("", false);
    }

    @Test
    public void contextMenuTrackInfoAndShare() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226293.class);
        assertTrue(screen.contextItem(2, R.string.audio_context_menu_share));
        screen.assertSharing(screen.activity.getString(R.string.listening_to, "Owl"));

        // The expanded tracks sit in the playlist's asset folder.
        assertTrue(screen.contextItem(1, R.string.audio_context_menu_track_info));
        // The first dialog shown is the progress one.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        Dialog info = screen.dialog();
        assertTrue(info.isShowing());
        View view = info.findViewById(R.id.scrollview);
        assertEquals("Cuckoo", text(view, R.id.title_text));
        assertEquals("Night calls of the forest.", text(view, R.id.description_text));
        // Cuckoo is a bundled track, not a stream, so the shoutcast text stays hidden.
        assertEquals(View.GONE, view.findViewById(R.id.shoutcast_text).getVisibility());
        screen.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(info.isShowing());

        // A bundled track that can't be opened shows what the list knows of it. (Robolectric
        // prepares a managed dialog only when it creates it, so a fresh screen shows this one.)
        screen.controller.pause().stop();
        screen = new ScreenDriver(Audio226293.class);
        // Row 0's uri is replaced by a name that no bundled file has.
        screen.item(0).uri = "missing.wav";
        assertTrue(screen.contextItem(0, R.string.audio_context_menu_track_info));
        info = screen.dialog();
        assertTrue(info.isShowing());
        view = info.findViewById(R.id.scrollview);
        assertEquals("Woodpecker", text(view, R.id.title_text));
        assertEquals("A woodpecker drumming on a trunk.", text(view, R.id.description_text));
    }

    @Test
    public void contextMenuSetsTheSoundAfterAskingForThePermissions() throws Exception {
        SetRingtoneServiceTest.MediaTable media = Robolectric.setupContentProvider(
                SetRingtoneServiceTest.MediaTable.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ScreenDriver screen = new ScreenDriver(Audio226293.class);
        screen.setSoundGrantingThePermissions(2, R.string.audio_context_menu_ringtone);
        // The expanded Owl is copied from the playlist's asset folder.
        assertEquals(1, media.rows.size());
        screen.assertSoundSet(media, 0, "Owl", RingtoneManager.TYPE_RINGTONE);
        // The stored path ends in /owl.wav, the name the file is copied under.
        assertTrue(media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA).endsWith("/owl.wav"));

        // With both permissions held, the notification sound is set at once.
        assertTrue(screen.contextItem(0, R.string.audio_context_menu_notification_sound));
        screen.assertSoundSet(media, 1, "Woodpecker", RingtoneManager.TYPE_NOTIFICATION);
    }

    @Test
    public void soundRequestsStopWhenRefusedOrWithoutStorageOrPhone() throws Exception {
        // Row 1, Cuckoo, is the track the shared check uses for each refused or unavailable case.
        new ScreenDriver(Audio226293.class)
                .assertSoundRequestsStopWhenRefusedOrWithoutStorageOrPhone(1);
    }

    @Test
    public void leavingAndComingBackKeepsTheModesAndListPosition() throws Exception {
        // Runs at the default screen size, unlike the other screens' short qualifiers.
        ScreenDriver.assertLeavingAndComingBackKeepsTheModesAndListPosition(Audio226293.class);
    }
}
