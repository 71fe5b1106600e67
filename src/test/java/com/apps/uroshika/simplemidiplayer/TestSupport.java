package com.apps.uroshika.simplemidiplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Songs, storage and screen helpers shared by the tests. */
final class TestSupport {

    // Buttons of the main screen in layout order; the cue buttons A..E follow CUE_A.
    static final int OPEN = 0, FLAT = 1, SHARP = 2, CUE_A = 3, REW = 8, STOP = 9, PLAY = 10, FF = 11;
    // Seek bars of the main screen; one track volume bar per track follows TRACK_VOL.
    static final int SPEED = 0, POSITION = 1, TRACK_VOL = 2;

    /** A track chunk holding the given event bytes and End of Track. */
    static byte[] track(int... events) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{'M', 'T', 'r', 'k', 0, 0, 0, 0});
        for (int b : events) {
            out.write(b);
        }
        out.writeBytes(new byte[]{0, (byte) 0xFF, 0x2F, 0});
        byte[] chunk = out.toByteArray();
        chunk[6] = (byte) ((chunk.length - 8) >> 8);
        chunk[7] = (byte) (chunk.length - 8);
        return chunk;
    }

    /** A Standard MIDI File of the given format with 96 ticks per quarter note. */
    static byte[] midi(int format, byte[]... tracks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, (byte) format, 0, (byte) tracks.length, 0, 96});
        for (byte[] track : tracks) {
            out.writeBytes(track);
        }
        return out.toByteArray();
    }

    /**
     * Track 0: tempo 500000, program 5 and note 60 (velocity 100) on channel 1. Track 1: note 64
     * (velocity 80) on channel 2 with no program.
     */
    static byte[] twoTrackSong() {
        return midi(1,
                track(0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0, 0xC0, 5, 0, 0x90, 60, 100, 0x60, 0x80, 60, 0),
                track(0, 0x91, 64, 80, 0x60, 0x81, 64, 0));
    }

    /** Lists events as "tick:status[type] data" in hex, one per event, joined by commas. */
    static String dump(SMFData.Track track) {
        StringBuilder text = new StringBuilder();
        for (SMFData.Event event : track.events) {
            text.append(text.length() > 0 ? "," : "").append(event.tick).append(':')
                    .append(Integer.toHexString(event.status));
            if (event.status == 0xFF) {
                text.append(Integer.toHexString(event.type));
            }
            for (byte b : event.data) {
                text.append(' ').append(b & 0xFF);
            }
        }
        return text.toString();
    }

    /** Points external storage at a fresh, empty folder, the same one in every test. */
    static File storage() throws IOException {
        File root = new File("target/storage").getAbsoluteFile();
        delete(root);
        root.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        return root;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    static File write(File dir, String name, byte[] data) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        return file;
    }

    /** Starts MainActivity with the given intent on a simulated player whose songs last 60 s. */
    static ActivityController<MainActivity> start(Intent intent) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Opens a song as another app would: a VIEW intent, read when the window gets focus. */
    static ActivityController<MainActivity> open(File song) {
        return start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(song))).windowFocusChanged(true);
    }

    /** Presses Open and returns the chosen file as the file list does. */
    static void choose(MainActivity activity, File file) {
        button(activity, OPEN).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        Intent result = new Intent().putExtra("file", file).putExtra("mode", FileSelectionFragment.FILE_BROWSING);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        idle();
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    static <T extends View> List<T> views(Activity activity, Class<T> type) {
        return views(activity.getWindow().getDecorView(), type);
    }

    static Button button(Activity activity, int index) {
        return views(activity, Button.class).get(index);
    }

    static SeekBar seekBar(Activity activity, int index) {
        return views(activity, SeekBar.class).get(index);
    }

    static MediaPlayerView player(Activity activity) {
        return views(activity, MediaPlayerView.class).get(0);
    }

    /** The cue points A..E as saved with a setting; -1 for an unset one. */
    static List<Integer> cues(Activity activity) {
        MainActivity.SmpSettingParams params = new MainActivity.SmpSettingParams();
        player(activity).getRepeatSettings(params);
        return params.repeat_points;
    }

    /** The simulated player's position in ms. */
    static int position(Activity activity) throws ReflectiveOperationException {
        return ((android.media.MediaPlayer) field(player(activity), "mediaPlayer")).getCurrentPosition();
    }

    static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the app's clock. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits, without moving the app's clock, for the player's 500 ms position poll to run. */
    static void waitForPoll() throws InterruptedException {
        Thread.sleep(1100);
        idle();
    }

    /** Waits until the file list shows a list other than the given one. */
    static ListView waitForList(ListView list, ListAdapter old) throws InterruptedException {
        for (int i = 0; i < 500 && list.getAdapter() == old; i++) {
            Thread.sleep(10);
            idle();
        }
        return list;
    }

    static List<String> items(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(list.getAdapter().getItem(i).toString());
        }
        return names;
    }

    static void click(ListView list, String name) throws InterruptedException {
        ListAdapter old = list.getAdapter();
        list.performItemClick(null, items(list).indexOf(name), 0);
        waitForList(list, old);
    }

    static void touch(View view, int action, long downTime) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 5, 5, 0));
        idle();
    }

    static void tap(View view) {
        tap(view, 500);
    }

    static void doubleTap(View view) {
        tap(view, 100);
        tap(view, 500);
    }

    private static void tap(View view, long after) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down);
        touch(view, MotionEvent.ACTION_UP, down);
        idleFor(after);
    }

    static void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down);
        idleFor(1000);
        touch(view, MotionEvent.ACTION_UP, down);
        idle();
    }
}
