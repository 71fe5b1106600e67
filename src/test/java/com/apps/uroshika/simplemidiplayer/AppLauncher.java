package com.apps.uroshika.simplemidiplayer;

import static com.apps.uroshika.simplemidiplayer.TestSupport.*;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Starts the app in its host, Robolectric, and prints its main screen. With -Dmidi=PATH the file
 * is opened as another app would open it, and played. Run it with
 * mvn test -Dtest=AppLauncher [-Dmidi=PATH]; its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws InterruptedException {
        String midi = System.getProperty("midi");
        MainActivity activity = (midi == null) ? start(new Intent(Intent.ACTION_MAIN)).get()
                : open(new File(midi).getAbsoluteFile()).get();
        if (midi != null && button(activity, PLAY).isEnabled()) {
            button(activity, PLAY).performClick();
            idleFor(1000);
            waitForPoll();
            File playing = activity.getFileStreamPath("playing.mid");
            System.out.println("Playing: " + player(activity).isPlaying() + ", " + playing + " (" + playing.length() + " bytes)");
        }
        System.out.println("Title: " + activity.getTitle());
        for (TextView view : views(activity, TextView.class)) {
            if (view.getText().length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + (view.isEnabled() ? "" : " (disabled)") + ": " + view.getText());
            }
        }
    }
}
