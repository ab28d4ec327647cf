/*
 * Shows a local web page full screen and lets its script play a comma-separated list of audio
 * asset names one after another. The script calls play on the bridge object, which hops to the UI
 * thread. There, start bumps a token, stops any current player and begins the chain at index 0.
 * Each clip then releases itself and moves to the next index when it completes or fails, until the
 * list ends or the token changes.
 */
package com.prinelio.letters;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Main extends Activity {
    /**
     * token counts play requests and pauses; each playback chain carries the value it started
     * with.
     */
    WebView w; MediaPlayer mp; int token = 0;

    protected void onCreate(Bundle s) { super.onCreate(s);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        w = new WebView(this); WebSettings st = w.getSettings();
        st.setJavaScriptEnabled(true); st.setDomStorageEnabled(true);
        st.setMediaPlaybackRequiresUserGesture(false);
        w.addJavascriptInterface(new Object() {
            @JavascriptInterface public void play(final String s) { runOnUiThread(new Runnable() { public void run() { start(s); } }); }
        }, "Android");
        w.setWebViewClient(new WebViewClient());
        setContentView(w); hide(); w.loadUrl("file:///android_asset/index.html");
    }

    void stop() { if (mp != null) { try { mp.stop(); } catch (Exception e) {} try { mp.release(); } catch (Exception e) {} mp = null; } }
    void start(String l) { token++; stop(); if (l == null || l.length() == 0) return; playAt(l.split(","), 0, token); }

    void playAt(final String[] a, final int i, final int t) {
        // For example, start("a,b") sets token to 3, and every step of that chain passes t=3; a
        // later play or pause raises token to 4, so a pending callback from the old chain stops
        // here.
        if (t != token || i >= a.length) return;
        // A name maps to audio/<name>.mp3; a missing file throws, and the catch skips to the next
        // name.
        try { AssetFileDescriptor afd = getAssets().openFd("audio/" + a[i] + ".mp3");
            mp = new MediaPlayer(); try { mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()); } finally { afd.close(); }
            final MediaPlayer p = mp;
            // The mp == m check keeps a callback from clearing a player that a newer chain has
            // already stored in mp.
            p.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { public void onCompletion(MediaPlayer m) { try { m.release(); } catch (Exception e) {} if (mp == m) mp = null; playAt(a, i + 1, t); } });
            p.setOnErrorListener(new MediaPlayer.OnErrorListener() { public boolean onError(MediaPlayer m, int w, int e) { try { m.release(); } catch (Exception x) {} if (mp == m) mp = null; playAt(a, i + 1, t); return true; } });
            p.prepare(); p.start();
        } catch (Exception e) { stop(); playAt(a, i + 1, t); }
    }

    void hide() { getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE); }
    public void onWindowFocusChanged(boolean f) { super.onWindowFocusChanged(f); if (f) hide(); }
    protected void onPause() { super.onPause(); token++; stop(); }
    /**
     * If the page defines no onBack, the expression does not yield "true", so the activity
     * finishes.
     */
    public void onBackPressed() { w.evaluateJavascript("window.onBack&&window.onBack()", new ValueCallback<String>() {
        public void onReceiveValue(String v) {
            // the page returns "true" when it handled the back press itself
            if (!"true".equals(v)) finish();
        }
    }); }
}
