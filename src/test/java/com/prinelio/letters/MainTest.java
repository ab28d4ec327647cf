/*
 * Robolectric tests drive Main through its web view's "Android" JavaScript bridge and its media
 * player, checking full-screen setup, clips played in turn, stopping sound, and back handling.
 * Every test starts from launch, which makes each asset clip last one second, so idling the main
 * looper a second ends it; play calls the bridge by reflection, and assertPlaying links the
 * player's source to an asset by its file offset.
 */
package com.prinelio.letters;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import java.time.Duration;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Tests mask with these bits so that other visibility flags don't matter.
     */
    static final int FULL = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    ActivityController<Main> controller; Main main; ShadowWebView web;

    @Before public void launch() {
        // The decoder: a clip, known by its offset, lasts a second.
        DataSource.setFileDescriptorTransform((fd, offset) -> "" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // setup runs the activity through create, start and resume, so each test begins with the
        // page loaded.
        controller = Robolectric.buildActivity(Main.class, RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.prinelio.letters")).setup();
        main = controller.get(); web = shadowOf(main.w);
    }

    void play(String list) throws Exception { Object page = web.getJavascriptInterface("Android"); page.getClass().getMethod("play", String.class).invoke(page, list); }
    void assertPlaying(String letter) throws Exception {
        // The data source is the clip's start offset as a string, from the transform in launch, so
        // an asset is known by where it starts.
        assertEquals(DataSource.toDataSource("" + main.getAssets().openFd("audio/" + letter + ".mp3").getStartOffset()), shadowOf(main.mp).getDataSource());
        assertTrue(main.mp.isPlaying());
    }
    /**
     * One second matches the 1000 ms duration, so the completion listener fires.
     */
    void finishClip() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); }

    @Test public void launchShowsThePageFullScreen() throws Exception {
        assertNotNull(main.getIntent().getCategories());
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        main.getAssets().open("index.html").close();
        assertTrue(main.w.getSettings().getJavaScriptEnabled());
        assertNotEquals(0, main.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        View decor = main.getWindow().getDecorView();
        assertEquals(FULL, decor.getSystemUiVisibility() & FULL);
        decor.setSystemUiVisibility(0);
        main.onWindowFocusChanged(true);
        assertEquals(FULL, decor.getSystemUiVisibility() & FULL);
    }

    @Test public void playPlaysTheClipsInTurnSkippingThoseThatFail() throws Exception {
        // "nothing" has no asset, so after "a" finishes the player goes straight to "b".
        play("a,nothing,b,c");
        assertPlaying("a");
        finishClip();
        assertPlaying("b");
        shadowOf(main.mp).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertPlaying("c");
        finishClip();
        // Once the last clip ends, the player is released and the field cleared.
        assertNull(main.mp);
    }

    @Test public void emptyListNewListAndPauseStopSound() throws Exception {
        play("a");
        play("");
        assertNull(main.mp);
        play("a,b");
        MediaPlayer cutOff = main.mp;
        play("c");
        // A late completion from the replaced player must not move the new list on.
        shadowOf(cutOff).invokeCompletionListener();
        assertPlaying("c");
        controller.pause();
        assertNull(main.mp);
    }

    @Test public void backAsksThePageFirst() {
        main.onBackPressed();
        assertEquals("window.onBack&&window.onBack()", web.getLastEvaluatedJavascript());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(main.isFinishing());
        // Any answer but "true" lets the back press finish the activity.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(main.isFinishing());
    }
}
