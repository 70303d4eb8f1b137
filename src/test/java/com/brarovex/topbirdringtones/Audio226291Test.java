/*
 * Drives the Water Birds screen through ScreenDriver under Robolectric. The tests cover the
 * listing, playback with its seek bar and time labels, the shuffle and repeat menus, sharing,
 * track info for untagged, tagged and unopenable tracks, and setting sounds after the permission
 * requests. Each test starts from a fresh ScreenDriver. trackInfo builds a new screen for each
 * look, because Robolectric prepares a managed dialog only when it is first created. Tags come
 * from ShadowMediaMetadataRetriever, keyed by the data source name the loon's file gets.
 */
package com.brarovex.topbirdringtones;

import static com.brarovex.topbirdringtones.ScreenDriver.checked;
import static com.brarovex.topbirdringtones.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The Water Birds screen (Duck 0.9 s, Loon 1.6 s) as its user runs it. */
@RunWith(RobolectricTestRunner.class)
public class Audio226291Test {

    @Test
    public void opensListingItsTracksByTitle() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226291.class);
        assertEquals(2, screen.list().getAdapter().getItemCount());
        assertEquals("Duck", screen.rowTitle(0));
        assertEquals("Loon", screen.rowTitle(1));
    }

    @Test
    public void tappingARowPlaysItWithTitleTimesAndSeekBar() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226291.class);
        // assertPlaying takes the expected title and whether the track should be playing.
        screen.tapRow(1);
        screen.assertPlaying("Loon", true);
        SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
        // Loon runs 1600 ms, so the max is 1600, the total reads 0:01 and the current time starts
        // at 0:00.
        assertTrue(seekBar.isEnabled());
        assertEquals(1600, seekBar.getMax());
        assertEquals("0:01", text(screen.root(), R.id.time_total));
        assertEquals("0:00", text(screen.root(), R.id.time_current));
        screen.advance(1000);
        // After 1000 ms the progress must fall in [1000, 1100), so it neither lags the clock nor
        // runs more than 100 ms ahead.
        assertTrue(seekBar.getProgress() >= 1000 && seekBar.getProgress() < 1100);
        assertEquals("0:01", text(screen.root(), R.id.time_current));
    }

    @Test
    public void playPausePreviousNextAndSeekBarDrag() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226291.class);
        // Pause on Duck keeps its title but stops play; play then resumes the same track.
        screen.tapRow(0);
        screen.click(R.id.pause);
        screen.assertPlaying("Duck", false);
        screen.click(R.id.play);
        screen.assertPlaying("Duck", true);
        screen.click(R.id.next);
        screen.assertPlaying("Loon", true);
        screen.click(R.id.prev);
        screen.assertPlaying("Duck", true);
        // The test ends on Loon, so the drag below is measured against its 1600 ms.
        screen.click(R.id.next);

        // Half way along the 1.6 s track, give or take the thumb's width.
        screen.drag(R.id.seekbar, 0.5f);
        SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
        // Half of 1600 is 800, and the 700 to 900 window absorbs the thumb offset; the service
        // position may run up to 100 ms past the bar but never behind it.
        assertTrue(seekBar.getProgress() > 700 && seekBar.getProgress() < 900);
        int position = screen.service.getCurrentPosition();
        assertTrue(position >= seekBar.getProgress() && position < seekBar.getProgress() + 100);
    }

    @Test
    public void shuffleAndRepeatIndicatorsAndMenuModes() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226291.class);
        // The menu choices below set each mode outright, whatever state the indicator cycle left.
        screen.assertIndicatorsCycleTheModes();

        screen.menu(R.id.shuffle_mode_on);
        assertTrue(screen.active(R.id.indicator_shuffle));
        assertTrue(screen.menu(R.id.repeat_mode_all));
        assertTrue(screen.active(R.id.indicator_repeat));
        Menu menu = screen.optionsMenu();
        assertTrue(checked(menu, R.id.shuffle_mode_on));
        assertTrue(checked(menu, R.id.repeat_mode_all));
        assertFalse(checked(menu, R.id.repeat_mode_off));
        // The player follows the repeat mode: after Loon it comes back to Duck.
        screen.tapRow(1);
        screen.advance(1700);
        screen.assertPlaying("Duck", true);
    }

    @Test
    public void optionsMenuSharesStopsAndGoesToCurrentTrack() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226291.class);
        // With nothing played there is no current track, so only the no_current_track toast shows.
        assertTrue(screen.menu(R.id.goto_current_track));
        assertEquals(screen.activity.getString(R.string.no_current_track), screen.toast());
        // With nothing played yet, the share names this screen's station.
        assertTrue(screen.menu(R.id.share));
        // listening_to is formatted with the screen's activity title while no track has played.
        assertEquals(screen.activity.getString(R.string.listening_to,
                screen.activity.getString(R.string.Audio226291_activity_title)),
                screen.startedActivity().getStringExtra(Intent.EXTRA_TEXT));

        screen.tapRow(1);
        assertTrue(screen.menu(R.id.share));
        // assertSharing returns the share intent it found, so its MIME type can be checked as
        // well.
        Intent share = screen.assertSharing(
                screen.activity.getString(R.string.listening_to, "Loon"));
        assertEquals("text/plain", share.getType());

        assertTrue(screen.menu(R.id.stop));
        assertTrue(screen.service.isStopped());
        // After stop no title is shown and nothing plays.
        screen.assertPlaying("", false);
    }

    /**
     * Opens a fresh screen's track info for the row (with the uri, when not null) and returns
     * dialog 2's view. (Robolectric prepares a managed dialog only when it creates it, so each
     * look at dialog 2 takes its own screen.)
     */
    private static View trackInfo(int row, String missingUri) throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226291.class);
        // A non-null uri replaces the row's own before track info is requested.
        if (missingUri != null) {
            screen.item(row).uri = missingUri;
        }
        assertTrue(screen.contextItem(row, R.string.audio_context_menu_track_info));
        // The progress dialog shows, then dialog 2.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The dialogs are counted from the end of the shown list, which also holds dialogs from
        // earlier screens in the same test.
        assertTrue(shown.get(shown.size() - 2) instanceof ProgressDialog);
        Dialog info = screen.dialog();
        assertTrue(info.isShowing());
        // The scroll view is kept before the dismissal, so the caller can still read its texts.
        View view = info.findViewById(R.id.scrollview);
        screen.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(info.isShowing());
        return view;
    }

    @Test
    public void contextMenuTrackInfoAndShare() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226291.class);
        assertTrue(screen.contextItem(0, R.string.audio_context_menu_share));
        screen.assertSharing(screen.activity.getString(R.string.listening_to, "Duck"));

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
        // No album tag was given, so the album row stays hidden.
        assertEquals(View.GONE, view.findViewById(R.id.album_text).getVisibility());
        assertEquals("The loon's long wail over the lake.", text(view, R.id.description_text));

        // One that can't be opened shows what the list knows of it.
        view = trackInfo(1, "missing.wav");
        assertEquals("Loon", text(view, R.id.title_text));
        assertEquals(View.GONE, view.findViewById(R.id.artist_text).getVisibility());
        assertEquals("The loon's long wail over the lake.", text(view, R.id.description_text));
    }

    @Test
    public void contextMenuSetsTheSoundAfterAskingForThePermissions() throws Exception {
        SetRingtoneServiceTest.MediaTable media = Robolectric.setupContentProvider(
                SetRingtoneServiceTest.MediaTable.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ScreenDriver screen = new ScreenDriver(Audio226291.class);

        // The helper returns the settings intent it followed, which points at this app's own
        // package.
        Intent settings =
                screen.setSoundGrantingThePermissions(1, R.string.audio_context_menu_ringtone);
        assertEquals("package:" + screen.app.getPackageName(), settings.getDataString());
        // Loon, from row 1, is the first insert, so it sits in media row 0.
        screen.assertSoundSet(media, 0, "Loon", RingtoneManager.TYPE_RINGTONE);

        // With both permissions held, the notification sound is set at once.
        assertTrue(screen.contextItem(0, R.string.audio_context_menu_notification_sound));
        screen.assertSoundSet(media, 1, "Duck", RingtoneManager.TYPE_NOTIFICATION);
    }

    @Test
    public void soundRequestsStopWhenRefusedOrWithoutStorageOrPhone() throws Exception {
        // Row 0, Duck, is the track the shared check uses for each refused or unavailable case.
        new ScreenDriver(Audio226291.class)
                .assertSoundRequestsStopWhenRefusedOrWithoutStorageOrPhone(0);
    }

    /** On a screen short enough that the second row is cut off until the list scrolls. */
    @Test
    @Config(qualifiers = "h360dp")
    public void leavingAndComingBackKeepsTheModesAndListPosition() throws Exception {
        ScreenDriver.assertLeavingAndComingBackKeepsTheModesAndListPosition(Audio226291.class);
    }
}
