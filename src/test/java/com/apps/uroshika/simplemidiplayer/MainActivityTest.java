/*
 * Checks MainActivity's own screen under Robolectric: which controls are enabled before a file
 * opens, the share menu item, the notification posted when the user leaves during playback, and
 * when an interstitial ad is shown. Buttons and seek bars are addressed by their index in view
 * order through the shared OPEN, PLAY, STOP and SPEED constants.
 */
package com.apps.uroshika.simplemidiplayer;

import static com.apps.uroshika.simplemidiplayer.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // The controls are on screen, and everything but Open is disabled until a file is open.
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void startEnablesOnlyOpen() {
        MainActivity activity = start(null).get();
        List<Button> buttons = views(activity, Button.class);
        assertEquals(12, buttons.size());
        assertTrue(buttons.get(OPEN).getGlobalVisibleRect(new Rect()));
        assertTrue(buttons.get(PLAY).getGlobalVisibleRect(new Rect()));
        assertTrue(buttons.get(OPEN).isEnabled());
        // Every button after Open in view order starts disabled.
        for (View view : buttons.subList(OPEN + 1, buttons.size())) {
            assertFalse(view.isEnabled());
        }
        for (View view : views(activity, SeekBar.class)) {
            assertFalse(view.isEnabled());
        }
        assertFalse(views(activity, Spinner.class).get(0).isEnabled());
    }

    // Tell your friend shares the store link.
    @Test
    public void tellYourFriendSharesTheStoreLink() {
        MainActivity activity = start(null).get();
        shadowOf(activity).clickMenuItem(R.id.action_tell_your_friend);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // Only the start of the store address is fixed; the app id after it is not checked.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://play.google.com/store/apps/details?id="));
    }

    // Leaving while playing posts a notification that reopens the app.
    @Test
    public void leavingWhilePlayingPostsNotification() throws Exception {
        ActivityController<MainActivity> controller = open(write(storage(), "song.mid", twoTrackSong()));
        MainActivity activity = controller.get();
        ShadowNotificationManager notifications = shadowOf(
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));

        // Leaving without playing posts nothing; only the second userLeaving, during playback,
        // does.
        controller.userLeaving();
        assertEquals(0, notifications.size());

        button(activity, PLAY).performClick();
        controller.userLeaving();
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("now playing ...", shadowOf(notification).getContentText().toString());
        // The ticker quotes the open file's name.
        assertEquals("SMP is playing \"song.mid\"", notification.tickerText.toString());
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
    }

    /**
     * Both the down and the up event are sent, as a real key press delivers.
     */
    private static void pressBack(MainActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    // Back shows a ready interstitial once, then goes on.
    @Test
    public void backShowsInterstitialOnceThenLeaves() throws Exception {
        MainActivity activity = start(null).get();
        // Reads the activity's mInterstitialAd field to watch its loaded state.
        InterstitialAd ad = (InterstitialAd) field(activity, "mInterstitialAd");
        // In this test setup the ad reports loaded right after start.
        assertTrue(ad.isLoaded());

        pressBack(activity);
        // The first Back shows the ad, which no longer counts as loaded, and the activity stays.
        assertFalse(ad.isLoaded());
        assertFalse(activity.isFinishing());

        pressBack(activity);
        // With no ad loaded, the second Back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    // Pauses and stops share one count, and the fifth shows an interstitial.
    @Test
    public void fifthPauseOrStopShowsInterstitial() throws Exception {
        MainActivity activity = open(write(storage(), "song.mid", twoTrackSong())).get();
        InterstitialAd ad = (InterstitialAd) field(activity, "mInterstitialAd");
        for (int i = 0; i < 4; i++) {
            button(activity, STOP).performClick();
        }
        // Four stops leave the ad unshown.
        assertTrue(ad.isLoaded());

        button(activity, PLAY).performClick();
        // The second Play click pauses; as the fifth count it shows the ad.
        button(activity, PLAY).performClick();
        assertFalse(ad.isLoaded());
    }
}
