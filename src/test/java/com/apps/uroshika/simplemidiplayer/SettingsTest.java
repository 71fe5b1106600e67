/*
 * Exercises saving, loading and deleting named settings through the options menu and its dialogs,
 * reading SMP_SQLiteHelper directly to check what the database holds. The save and pick helpers
 * each drive one dialog and then idle the main looper, so the app's posted work finishes before
 * the checks. The tests cover a full save-and-load round trip, a failed load after the song file
 * disappears, the upgrade of a version-1 database, and saves that must store nothing.
 */
package com.apps.uroshika.simplemidiplayer;

import static com.apps.uroshika.simplemidiplayer.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static void save(MainActivity activity, String name) {
        shadowOf(activity).clickMenuItem(R.id.action_save_setting);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Picks a name in the Load or Delete dialog and presses OK. */
    private static void pick(MainActivity activity, int menuItem, int index) {
        shadowOf(activity).clickMenuItem(menuItem);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The index follows the order in which the dialog lists names; the delete test shows that
        // this order matches the order of saving.
        shadowOf(dialog).clickOnItem(index);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Buttons are TextViews too, so their labels are gathered along with the plain labels.
     */
    private static List<String> texts(MainActivity activity) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views(activity, TextView.class)) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    // A saved setting brings back its file and every value.
    @Test
    public void loadRestoresASavedSetting() throws Exception {
        File root = storage();
        File saved = write(root, "saved.mid", twoTrackSong());
        MainActivity activity = open(saved).get();
        seekBar(activity, SPEED).setProgress(100);
        button(activity, FLAT).performClick();
        Spinner instruments = views(activity, Spinner.class).get(0);
        instruments.setSelection(3);
        idle();
        seekBar(activity, TRACK_VOL + 1).setProgress(30);
        // FF moves the unstarted song from 0 to 3000 ms, so the cue A tap records 3000, the value
        // checked after loading.
        touch(button(activity, FF), MotionEvent.ACTION_DOWN, 0);
        tap(button(activity, CUE_A));
        save(activity, "mine");
        assertEquals(Collections.singletonList("mine"), new SMP_SQLiteHelper(activity).getAllSettingName());

        choose(activity, write(root, "other.mid", twoTrackSong()));
        // The second song shows x1.0 and ±0, so the later load visibly restores the saved values.
        assertTrue(texts(activity).containsAll(Arrays.asList("other.mid", "x1.0", "±0")));
        pick(activity, R.id.action_load_setting, 0);

        // Speed progress 100 shows as x1.5 and one flat as -1, and the saved file's name returns
        // along with them.
        assertTrue(texts(activity).containsAll(Arrays.asList("saved.mid", "x1.5", "-1")));
        assertEquals("Drawbar Organ", instruments.getSelectedItem());
        assertEquals(30, seekBar(activity, TRACK_VOL + 1).getProgress());
        assertEquals(Arrays.asList(3000, -1, -1, -1, -1), cues(activity));
        // Play is never pressed here, yet the song prepared for playing already carries program 16
        // in track 0.
        SMFData playing = new SMFReader().readSMF(Files.readAllBytes(activity.getFileStreamPath("playing.mid").toPath()));
        assertEquals(16, playing.getTrack(0).getInstrument());

        // With the saved song's file gone, loading the setting reports the missing file by name
        // instead of restoring it.
        saved.delete();
        pick(activity, R.id.action_load_setting, 0);
        assertEquals("Error: Unable to open song: saved.mid",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    // Settings kept by the first version of the database load after its upgrade.
    @Test
    public void firstVersionDatabaseIsUpgraded() {
        // The table is built by hand with only the five older columns and marked version 1, so
        // opening it through SMP_SQLiteHelper runs the upgrade.
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = context.openOrCreateDatabase(SMP_SQLiteHelper.DB_NAME, Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE smp_settings (name TEXT PRIMARY KEY, file_path TEXT, speed INTEGER,"
                + " num_tracks INTEGER, track_vols TEXT)");
        db.execSQL("INSERT INTO smp_settings VALUES (?, ?, ?, ?, ?)", new Object[]{"old", "/old.mid", 120, 2, "100,80"});
        db.setVersion(1);
        db.close();

        MainActivity.SmpSettingParams params = new SMP_SQLiteHelper(context).loadSettings("old");
        assertEquals(120, params.speed);
        // Columns absent from version 1 load as defaults: transposition 0 and all five cues -1.
        // The stored text "100,80" becomes the list 100, 80.
        assertEquals(0, params.transpose);
        assertEquals(Arrays.asList(100, 80), params.track_vols);
        assertEquals(Arrays.asList(-1, -1, -1, -1, -1), params.repeat_points);
    }

    // An empty name, or no open song, saves nothing. With nothing saved, Load says so.
    @Test
    public void emptyNameSavesNothing() throws Exception {
        File song = write(storage(), "song.mid", twoTrackSong());
        MainActivity activity = start(null).get();
        save(activity, "no song");
        choose(activity, song);
        save(activity, "");
        shadowOf(activity).clickMenuItem(R.id.action_load_setting);
        assertEquals("There is no setting.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    // Delete removes the chosen setting.
    @Test
    public void deleteRemovesTheChosenSetting() throws Exception {
        MainActivity activity = open(write(storage(), "song.mid", twoTrackSong())).get();
        save(activity, "first");
        save(activity, "second");
        // Index 1 is "second", the later of the two saves, so only "first" remains.
        pick(activity, R.id.action_delete_setting, 1);
        assertEquals(Collections.singletonList("first"), new SMP_SQLiteHelper(activity).getAllSettingName());
    }
}
