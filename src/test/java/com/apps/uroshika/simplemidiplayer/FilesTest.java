/*
 * Drives MainActivity and FileSelectionActivity together through files written to test storage. An
 * activity started by MainActivity is only recorded, so each test builds the FileSelectionActivity
 * from the recorded intent, works it, and hands its result code and intent back with
 * receiveResult. The tests cover browsing and its sort order, canceling, the MIDI search, files
 * arriving through a VIEW intent, unreadable files, and export.
 */
package com.apps.uroshika.simplemidiplayer;

import static com.apps.uroshika.simplemidiplayer.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    /**
     * setup runs the activity through create, start and resume; the wait lets the first listing
     * fill the view before callers read it.
     */
    private static FileSelectionActivity fileList(Intent request) throws InterruptedException {
        FileSelectionActivity activity = Robolectric.buildActivity(FileSelectionActivity.class, request).setup().get();
        waitForList(activity.findViewById(R.id.list_view), null);
        return activity;
    }

    private static String fileName(MainActivity activity) {
        // The first EditText shows the open file's name, empty before any file opens.
        return views(activity, EditText.class).get(0).getText().toString();
    }

    // Open browses folders and MIDI files, and the chosen file opens.
    @Test
    public void openBrowsesAndOpensTheChosenFile() throws Exception {
        File root = storage();
        File music = new File(root, "music");
        write(music, "b.mid", twoTrackSong());
        write(music, "A.MID", twoTrackSong());
        write(music, "notes.txt", new byte[]{'x'});
        new File(music, "sub").mkdirs();
        MainActivity main = start(null).get();

        button(main, OPEN).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        FileSelectionActivity files = fileList(request);
        ListView list = files.findViewById(R.id.list_view);
        assertEquals(Arrays.asList("..", "music"), items(list));
        click(list, "music");
        // Folders come before files and notes.txt is left out; A.MID sorts before b.mid, and the
        // upper-case .MID extension is accepted too.
        assertEquals(Arrays.asList("..", "sub", "A.MID", "b.mid"), items(list));
        click(list, "..");
        assertEquals(Arrays.asList("..", "music"), items(list));
        click(list, "music");
        click(list, "b.mid");
        assertTrue(files.isFinishing());

        // Hands the chooser's result to MainActivity as the system would.
        shadowOf(main).receiveResult(request, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
        idle();
        assertEquals("b.mid", fileName(main));
        assertEquals("b.mid", main.getTitle().toString());
        assertEquals(TRACK_VOL + 2, views(main, SeekBar.class).size());
        assertTrue(button(main, PLAY).isEnabled());

        button(main, OPEN).performClick();
        // The next Open starts in the folder of the file just opened, passed as the initialdir
        // extra.
        assertEquals(music.getPath(), shadowOf(main).getNextStartedActivity().getStringExtra("initialdir"));
    }

    // Cancel leaves the file list with RESULT_CANCELED, also while a search still runs.
    @Test
    public void cancelReturnsCanceled() throws Exception {
        storage();
        MainActivity main = start(null).get();
        button(main, OPEN).performClick();
        ActivityController<FileSelectionActivity> controller =
                Robolectric.buildActivity(FileSelectionActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        FileSelectionActivity files = controller.get();
        waitForList(files.findViewById(R.id.list_view), null);
        // Menu.FIRST + 1 starts the search; the latest dialog is canceled and Cancel pressed while
        // the search may still run.
        shadowOf(files).clickMenuItem(Menu.FIRST + 1);
        ShadowDialog.getLatestDialog().cancel();
        files.findViewById(R.id.file_cancel_button).performClick();
        assertTrue(files.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(files).getResultCode());
        // Destroying the activity, waiting and idling give a still-running search time to deliver
        // late results, so an update on the gone activity would fail here.
        controller.pause().stop().destroy();
        Thread.sleep(300);
        idle();
    }

    // Search lists every MIDI file under storage; Browse goes back to the first folder.
    @Test
    public void searchListsEveryMidiFile() throws Exception {
        File root = storage();
        write(root, "top.mid", twoTrackSong());
        write(new File(root, "a/b"), "deep.midi", twoTrackSong());
        write(new File(root, "a"), "readme.txt", new byte[]{'x'});
        MainActivity main = start(null).get();
        button(main, OPEN).performClick();
        FileSelectionActivity files = fileList(shadowOf(main).getNextStartedActivity());
        ListView list = files.findViewById(R.id.list_view);

        ListAdapter browsed = list.getAdapter();
        shadowOf(files).clickMenuItem(Menu.FIRST + 1);
        // Passing the adapter in use lets the wait tell the search listing from the browse one.
        waitForList(list, browsed);
        assertEquals("All Midi files", files.getTitle().toString());
        // The search list is flat and sorted: names only, no ".." or folders, and readme.txt left
        // out; .midi counts as well as .mid.
        assertEquals(Arrays.asList("deep.midi", "top.mid"), items(list));

        ListAdapter searched = list.getAdapter();
        shadowOf(files).clickMenuItem(Menu.FIRST);
        waitForList(list, searched);
        // Menu.FIRST is the Browse item; its listing mixes the folder a with top.mid.
        assertEquals(Arrays.asList("..", "a", "top.mid"), items(list));
    }

    // A VIEW intent's file opens once the window has focus, and only once.
    @Test
    public void viewIntentOpensItsFileOnce() throws Exception {
        File root = storage();
        File viewed = write(root, "viewed.mid", twoTrackSong());
        File chosen = write(root, "chosen.mid", twoTrackSong());
        ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(viewed)));
        MainActivity main = controller.get();
        assertEquals("", fileName(main));
        // The VIEW intent's file is only opened on the first focus gain, not at create.
        controller.windowFocusChanged(true);
        assertEquals("viewed.mid", fileName(main));

        choose(main, chosen);
        // Losing and regaining focus must not reopen viewed.mid over the chosen file.
        controller.windowFocusChanged(false).windowFocusChanged(true);
        assertEquals("chosen.mid", fileName(main));
    }

    // A file that is not MIDI, or a damaged one, gives its error dialog.
    @Test
    public void badFilesGiveErrors() throws Exception {
        File root = storage();
        MainActivity main = open(write(root, "good.mid", twoTrackSong())).get();

        choose(main, write(root, "notes.txt", "not a song".getBytes()));
        // The error names the file; the earlier song name stays in the field but Play turns off.
        assertEquals("Error: Unable to open song: notes.txt",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("good.mid", fileName(main));
        assertFalse(button(main, PLAY).isEnabled());

        // This text passes hasMidiHeader, but SMFReader reads the next four bytes, " and", as a
        // chunk length far past the data and throws, which gives the unsupported message.
        choose(main, write(root, "damaged.mid", "MThd and then junk".getBytes()));
        assertEquals("This MIDI file is unsupported.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A headset key press after the failed load must not start playback.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        assertFalse(player(main).isPlaying());
    }

    // Export MIDI copies playing.mid to the chosen folder and name.
    @Test
    public void exportCopiesPlayingMidi() throws Exception {
        File root = storage();
        File target = new File(root, "exports");
        target.mkdirs();
        MainActivity main = open(write(root, "song.mid", twoTrackSong())).get();
        // The export must match playing.mid byte for byte, after a speed change and Play.
        seekBar(main, SPEED).setProgress(0);
        button(main, PLAY).performClick();

        shadowOf(main).clickMenuItem(R.id.action_export_midi);
        Intent request = shadowOf(main).getNextStartedActivity();
        FileSelectionActivity folders = Robolectric.buildActivity(FileSelectionActivity.class, request).setup().get();
        ListView list = folders.findViewById(R.id.dir_list_view);
        assertEquals(Arrays.asList("..", "exports"), items(list));
        // Position 1 is exports, after ".." at 0; the name slow is saved as slow.mid.
        list.performItemClick(null, 1, 0);
        ((EditText) folders.findViewById(R.id.file_name_edit)).setText("slow");
        folders.findViewById(R.id.dir_ok_button).performClick();

        shadowOf(main).receiveResult(request, shadowOf(folders).getResultCode(), shadowOf(folders).getResultIntent());
        assertArrayEquals(Files.readAllBytes(main.getFileStreamPath("playing.mid").toPath()),
                Files.readAllBytes(new File(target, "slow.mid").toPath()));
    }
}
