/*
 * Exercises the Audio226288 screen end to end through ScreenDriver, each test on a fresh screen.
 * The tests cover listing and playing the three bundled tracks, the transport buttons and seek
 * bar, and the shuffle and repeat modes. They also cover the options and context menus, the
 * track-info dialogs, setting a track as a system sound, and keeping state across leaving and
 * returning. Expected times follow from the 1.5 s Nightingale track and TimeFormatter. Set sounds
 * are checked in SetRingtoneServiceTest.MediaTable, registered under MediaStore's authority.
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
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio226288Test {

    @Test
    public void opensListingItsTracksByTitle() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226288.class);
        // The rows must appear in this order, which is the playlist order.
        String[] titles = {"Robin", "Nightingale", "Blackbird"};
        assertEquals(titles.length, screen.list().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], screen.rowTitle(i));
        }
    }

    @Test
    public void tappingARowPlaysItWithTitleTimesAndSeekBar() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226288.class);
        screen.tapRow(1);
        screen.assertPlaying("Nightingale", true);
        View root = screen.root();
        SeekBar seekBar = (SeekBar) root.findViewById(R.id.seekbar);
        // The seek bar's range is the track length in milliseconds; 1500 ms shows as 0:01 because
        // seconds are truncated.
        assertEquals(1500, seekBar.getMax());
        assertEquals("0:01", text(root, R.id.time_total));
        assertEquals("0:00", text(root, R.id.time_current));
        screen.advance(1000);
        // The progress must be at least the 1000 ms advanced and under 1100; 1000 ms still shows
        // as 0:01.
        assertTrue(seekBar.getProgress() >= 1000 && seekBar.getProgress() < 1100);
        assertEquals("0:01", text(root, R.id.time_current));
    }

    @Test
    public void playPausePreviousNextAndSeekBarDrag() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226288.class);
        screen.tapRow(0);
        screen.click(R.id.pause);
        screen.assertPlaying("Robin", false);
        screen.click(R.id.play);
        screen.assertPlaying("Robin", true);
        // next and prev step through the list order: Robin, Nightingale, Blackbird, then back to
        // Nightingale.
        screen.click(R.id.next);
        screen.assertPlaying("Nightingale", true);
        screen.click(R.id.next);
        screen.assertPlaying("Blackbird", true);
        screen.click(R.id.prev);
        screen.assertPlaying("Nightingale", true);

        // Half way along the 1.5 s track, give or take the thumb's width.
        screen.drag(R.id.seekbar, 0.5f);
        SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
        // Half of 1500 is 750; the window from 650 to 850 allows 100 ms either side.
        assertTrue(seekBar.getProgress() > 650 && seekBar.getProgress() < 850);
        int position = screen.service.getCurrentPosition();
        // The service's position must have followed the drag, lying from the bar's progress up to
        // 100 ms past it.
        assertTrue(position >= seekBar.getProgress() && position < seekBar.getProgress() + 100);
    }

    @Test
    public void shuffleAndRepeatIndicatorsAndMenuModes() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226288.class);
        screen.assertIndicatorsCycleTheModes();

        screen.menu(R.id.shuffle_mode_on);
        assertTrue(screen.active(R.id.indicator_shuffle));
        assertTrue(checked(screen.optionsMenu(), R.id.shuffle_mode_on));
        // menu returns whether the item was handled. Repeat single must also switch the indicator
        // to the repeat-one icon and move the menu check off repeat off.
        assertTrue(screen.menu(R.id.repeat_mode_single));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, screen.icon(R.id.indicator_repeat));
        Menu menu = screen.optionsMenu();
        assertTrue(checked(menu, R.id.repeat_mode_single));
        assertFalse(checked(menu, R.id.repeat_mode_off));
    }

    @Test
    public void optionsMenuSharesStopsAndGoesToCurrentTrack() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226288.class);
        // With no track played, going to the current track only shows the no_current_track toast.
        assertTrue(screen.menu(R.id.goto_current_track));
        assertEquals(screen.activity.getString(R.string.no_current_track), screen.toast());
        // With nothing played yet, the share names the default station.
        assertTrue(screen.menu(R.id.share));
        String station = StationNames.getName(screen.activity,
                StationNames.getDefaultIndex(screen.activity));
        assertEquals(screen.activity.getString(R.string.listening_to, station),
                screen.startedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Once Robin has played, share names the track instead of the station.
        screen.tapRow(0);
        assertTrue(screen.menu(R.id.share));
        Intent share = screen.assertSharing(
                screen.activity.getString(R.string.listening_to, "Robin"));
        assertEquals("text/plain", share.getType());

        assertTrue(screen.menu(R.id.stop));
        assertTrue(screen.service.isStopped());
        // After stop the shown title is empty and nothing plays.
        screen.assertPlaying("", false);
    }

    @Test
    public void contextMenuTrackInfoAndShare() throws Exception {
        ScreenDriver screen = new ScreenDriver(Audio226288.class);
        // Sharing from a row's context menu uses that row's title, here Nightingale, even though
        // no track has been played.
        assertTrue(screen.contextItem(1, R.string.audio_context_menu_share));
        screen.assertSharing(screen.activity.getString(R.string.listening_to, "Nightingale"));

        assertTrue(screen.contextItem(0, R.string.audio_context_menu_track_info));
        // The first dialog shown is a ProgressDialog; screen.dialog() then gives the track-info
        // dialog that follows it.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        Dialog info = screen.dialog();
        assertTrue(info.isShowing());
        View view = info.findViewById(R.id.scrollview);
        assertEquals("Robin", text(view, R.id.title_text));
        assertEquals("A robin's bright morning song.", text(view, R.id.description_text));
        // The artist row is hidden for this track, while the title and description match the
        // list's values.
        assertEquals(View.GONE, view.findViewById(R.id.artist_text).getVisibility());
        screen.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(info.isShowing());

        // A bundled track that can't be opened shows what the list knows of it.
        screen.item(2).uri = "missing.wav";
        assertTrue(screen.contextItem(2, R.string.audio_context_menu_track_info));
        info = screen.dialog();
        assertTrue(info.isShowing());
        view = info.findViewById(R.id.scrollview);
        assertEquals("Blackbird", text(view, R.id.title_text));
        assertEquals("A blackbird's fluting call.", text(view, R.id.description_text));
    }

    @Test
    public void contextMenuSetsTheSoundAfterAskingForThePermissions() throws Exception {
        // Registers MediaTable as the provider for MediaStore's authority, so the service's delete
        // and insert go to media.rows.
        SetRingtoneServiceTest.MediaTable media = Robolectric.setupContentProvider(
                SetRingtoneServiceTest.MediaTable.class, MediaStore.AUTHORITY);
        // External storage is reported as mounted for this test; the test below covers the case
        // without it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ScreenDriver screen = new ScreenDriver(Audio226288.class);

        // The ringtone item must be offered for row 1 before the notification sound is set.
        assertTrue(screen.offered(1, R.string.audio_context_menu_ringtone));
        screen.setSoundGrantingThePermissions(1, R.string.audio_context_menu_notification_sound);
        // Each sound set adds one row: the notification lands at index 0 and the alarm below at
        // index 1.
        assertEquals(1, media.rows.size());
        screen.assertSoundSet(media, 0, "Nightingale", RingtoneManager.TYPE_NOTIFICATION);

        // With both permissions held, the alarm sound is set at once.
        assertTrue(screen.contextItem(2, R.string.audio_context_menu_alarm_sound));
        screen.assertSoundSet(media, 1, "Blackbird", RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void soundRequestsStopWhenRefusedOrWithoutStorageOrPhone() throws Exception {
        // Row 0 is used for the refused and unavailable cases.
        new ScreenDriver(Audio226288.class)
                .assertSoundRequestsStopWhenRefusedOrWithoutStorageOrPhone(0);
    }

    @Test
    public void leavingAndComingBackKeepsTheModesAndListPosition() throws Exception {
        // The static helper builds its own screens of the given class.
        ScreenDriver.assertLeavingAndComingBackKeepsTheModesAndListPosition(Audio226288.class);
    }
}
