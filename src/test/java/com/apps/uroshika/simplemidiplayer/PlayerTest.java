/*
 * Drives MainActivity under Robolectric against twoTrackSong and a simulated player that reports
 * 60 s for any song. It checks what the controls write into playing.mid and how the transport and
 * cue buttons move the position. Time advances only through idleFor on the main looper's clock.
 * waitForPoll instead sleeps in real time, so the player's periodic poll can refresh the labels
 * without moving that clock.
 */
package com.apps.uroshika.simplemidiplayer;

import static com.apps.uroshika.simplemidiplayer.TestSupport.*;
import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Every test starts from a fresh copy of twoTrackSong in an emptied storage folder, opened by
     * a VIEW intent.
     */
    private MainActivity openSong() throws Exception {
        return open(write(storage(), "song.mid", twoTrackSong())).get();
    }

    private TextView currentTime(MainActivity activity) {
        return views(player(activity), TextView.class).get(0);
    }

    // The controls' values are applied to the song written for playing.
    @Test
    public void playAppliesSpeedTranspositionInstrumentAndTrackVolume() throws Exception {
        MainActivity activity = openSong();
        seekBar(activity, SPEED).setProgress(100);           // 150 %
        button(activity, SHARP).performClick();
        button(activity, SHARP).performClick();              // +2
        Spinner instruments = views(activity, Spinner.class).get(0);
        instruments.setSelection(3);                         // after the song's own program 5
        idle();
        assertEquals("Drawbar Organ", instruments.getSelectedItem());
        seekBar(activity, TRACK_VOL + 1).setProgress(50);

        button(activity, PLAY).performClick();
        File playing = activity.getFileStreamPath("playing.mid");
        SMFData song = new SMFReader().readSMF(Files.readAllBytes(playing.toPath()));
        // Tempo bytes 5 22 21 make 5 × 65536 + 22 × 256 + 21 = 333333 µs, which is the song's
        // 500000 divided by 1.5. Note 60 moves up two to 62, and program 16 replaces 5.
        assertEquals("0:ff51 5 22 21,0:c0 16,0:90 62 100,96:80 62 0,96:ff2f", dump(song.getTrack(0)));
        // Track 1 had no program change, so one is added. Its velocity 80 at volume 50 becomes 80
        // × 50 / 100 = 40, and note 64 becomes 66.
        assertEquals("0:c1 16,0:91 66 40,96:81 66 0,96:ff2f", dump(song.getTrack(1)));
        assertFalse(button(activity, OPEN).isEnabled());
        assertFalse(instruments.isEnabled());
        assertFalse(seekBar(activity, SPEED).isEnabled());

        button(activity, PLAY).performClick();               // pause
        assertTrue(button(activity, OPEN).isEnabled());
        assertTrue(seekBar(activity, TRACK_VOL).isEnabled());
        // Resuming after a pause must leave playing.mid byte for byte as it was when playback
        // began.
        byte[] first = Files.readAllBytes(playing.toPath());
        button(activity, PLAY).performClick();
        assertTrue(Arrays.equals(first, Files.readAllBytes(playing.toPath())));
    }

    // Play / Pause, Stop, REW / FF, the time label and the headset key.
    @Test
    public void transportMovesThePositionAndTheTimeLabel() throws Exception {
        MainActivity activity = openSong();
        MediaPlayerView player = player(activity);
        // The length label reads 01:00 because start() makes the simulated player report 60000 ms
        // for any song.
        assertEquals("01:00", views(player, TextView.class).get(1).getText().toString());

        button(activity, PLAY).performClick();
        assertTrue(player.isPlaying());
        idleFor(10000);
        waitForPoll();
        assertEquals("00:10", currentTime(activity).getText().toString());

        touch(button(activity, FF), MotionEvent.ACTION_DOWN, 0);
        // Each FF touch-down jumps 3000 ms forward: 10000 + 3000 = 13000. The two REW presses then
        // give 13000 − 6000 = 7000.
        assertEquals(13000, position(activity), 100);
        touch(button(activity, REW), MotionEvent.ACTION_DOWN, 0);
        touch(button(activity, REW), MotionEvent.ACTION_DOWN, 0);
        assertEquals(7000, position(activity), 100);
        waitForPoll();
        assertEquals("00:07", currentTime(activity).getText().toString());

        button(activity, PLAY).performClick();
        assertFalse(player.isPlaying());
        // While paused, the position stays put as the clock runs, but an FF press still moves it,
        // so resuming starts 3000 ms later.
        int paused = position(activity);
        idleFor(5000);
        assertEquals(paused, position(activity));
        touch(button(activity, FF), MotionEvent.ACTION_DOWN, 0);
        button(activity, PLAY).performClick();
        idle();
        assertEquals(paused + 3000, position(activity), 100);
        button(activity, PLAY).performClick();
        waitForPoll();

        button(activity, STOP).performClick();
        idle();
        assertEquals(0, position(activity));
        assertEquals("00:00", currentTime(activity).getText().toString());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        assertTrue(player.isPlaying());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        assertFalse(player.isPlaying());
    }

    // A tap sets or seeks, two double-tapped cues loop, a long press clears.
    @Test
    public void cuePointsSetSeekLoopAndClear() throws Exception {
        MainActivity activity = openSong();
        DoubleTapButton cueA = (DoubleTapButton) button(activity, CUE_A);
        DoubleTapButton cueB = (DoubleTapButton) button(activity, CUE_A + 1);

        // The cue taps happen while paused, so each tap's own 500 ms of idling adds nothing: A
        // lands at 5000 and B at 5000 + 10000 = 15000.
        button(activity, PLAY).performClick();
        idleFor(5000);
        button(activity, PLAY).performClick();
        tap(cueA);
        button(activity, PLAY).performClick();
        idleFor(10000);
        button(activity, PLAY).performClick();
        tap(cueB);
        assertEquals(5000, cues(activity).get(0), 100);
        assertEquals(15000, cues(activity).get(1), 100);
        assertEquals(Arrays.asList(-1, -1, -1), cues(activity).subList(2, 5));

        tap(cueA);
        assertEquals(cues(activity).get(0).intValue(), position(activity));

        doubleTap(cueA);
        doubleTap(cueB);
        button(activity, PLAY).performClick();
        // From A at 5000, 10500 ms of play would reach 15500, past B at 15000, so the
        // double-tapped pair sends playback back to about A.
        idleFor(10500);
        waitForPoll();
        assertEquals(5000, position(activity), 100);

        // A long press clears only A; with one end of the loop gone, playback runs on past B.
        longPress(cueA);
        assertEquals(-1, cues(activity).get(0).intValue());
        assertTrue(cues(activity).get(1) > 0);
        idleFor(10500);
        waitForPoll();
        assertTrue(position(activity) > 15000);
    }

    // Another song starts at 0, without the loop of the one before.
    @Test
    public void anotherSongStartsAtZeroWithoutTheOldLoop() throws Exception {
        MainActivity activity = openSong();
        button(activity, PLAY).performClick();
        idleFor(5000);
        // This tap happens while playing, at about 5000 ms; B is then set near 15500, after the
        // tap's 500 ms and ten more seconds.
        tap(button(activity, CUE_A));
        idleFor(10000);
        button(activity, PLAY).performClick();
        tap(button(activity, CUE_A + 1));
        doubleTap(button(activity, CUE_A));
        doubleTap(button(activity, CUE_A + 1));

        // Choosing a second song through the file list must drop both the position and the A–B
        // loop of the first one.
        choose(activity, write(activity.getFilesDir(), "other.mid", twoTrackSong()));
        button(activity, PLAY).performClick();
        idle();
        assertEquals(0, position(activity), 100);
        idleFor(16000);
        waitForPoll();
        assertTrue(position(activity) >= 16000);
    }
}
