package com.norletro.sytadex.service.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.sun.net.httpserver.HttpServer;
import com.sytadex.stampcard.wallet.TestState;
import com.sytadex.stampcard.wallet.manager.AppDataManager;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Plays the page for the SDK's tests: a page screen of the app, the SDK bridge it calls, and the scripts its web view is given. */
class Page {
    final StampBaseWebView web;
    final SytadexJSInterface sdk;
    /**
     * Compared by reference in scripts(), so a new script with the same text as the last one still
     * counts.
     */
    private String lastEvaluated;
    private String lastLoaded;

    Page() throws Exception {
        TestState.reset();
        TestState.open("STAMP/main.html", "none");
        web = AppDataManager.getInstance().getCurrentView()._webView;
        // The bridge is the object the activity registered on the web view under this name.
        sdk = (SytadexJSInterface) shadowOf(web).getJavascriptInterface("sytadexPlatformContext");
        // Starts from the URL loaded on opening, so that load is not counted as a script.
        lastLoaded = shadowOf(web).getLastLoadedUrl();
    }

    /** Runs the main looper until the web view has been given n more scripts (evaluated or loaded), or 20 s pass. */
    List<String> scripts(int n) throws InterruptedException {
        List<String> seen = new ArrayList<>();
        ShadowWebView shadow = shadowOf(web);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // 400 rounds with a 50 ms sleep give the 20 s limit. The inner loop drains the looper so
        // that replies posted by network threads are handled.
        for (int i = 0; i < 400 && seen.size() < n; i++) {
            do {
                if (!looper.isIdle()) looper.runOneTask();
                // Checked after every task, because a later task can replace the last script
                // before it is seen.
                if (shadow.getLastEvaluatedJavascript() != lastEvaluated) seen.add(lastEvaluated = shadow.getLastEvaluatedJavascript());
                if (shadow.getLastLoadedUrl() != lastLoaded) seen.add(lastLoaded = shadow.getLastLoadedUrl());
            } while (!looper.isIdle());
            // Sleeps only while scripts are still missing, which gives worker threads time to
            // post.
            if (seen.size() < n) Thread.sleep(50);
        }
        return seen;
    }

    /**
     * Null when no script arrives within 20 s.
     */
    String script() throws InterruptedException {
        List<String> one = scripts(1);
        return one.isEmpty() ? null : one.get(0);
    }

    /** The device's part: n fingers of a stamp pressed on the web view together, held, then lifted. */
    void press(int n) {
        press(n, 10);
    }

    /** The same, with the given milliseconds between the fingers that land. */
    void press(int n, int gap) {
        long down = SystemClock.uptimeMillis();
        for (int k = 1; k <= n; k++) {
            // Finger k lands k*gap ms after down, with its index in the action's index bits. For
            // example, the third finger is POINTER_DOWN with index 2.
            touch(down, k * gap, k == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN | ((k - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT), k);
        }
        // Event times keep rising only while n*gap stays under 300. After the move, the fingers
        // lift highest first.
        touch(down, 300, MotionEvent.ACTION_MOVE, n);
        for (int k = n; k >= 2; k--) {
            // For n = 5, fingers 5, 4, 3 and 2 lift at 400, 410, 420 and 430 ms, and each event
            // still lists all k fingers.
            touch(down, 400 + (n - k) * 10, MotionEvent.ACTION_POINTER_UP | ((k - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT), k);
        }
        // The last finger lifts alone at 500 ms.
        touch(down, 500, MotionEvent.ACTION_UP, 1);
    }

    private void touch(long down, long offset, int action, int pointers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger i sits at (100+60i, 300+40i) in view coordinates, so finger 5 is at (340,
            // 460), as StampTest expects.
            coords[i].x = 100 + 60 * i;
            coords[i].y = 300 + 40 * i;
            coords[i].size = 0.1f;
        }
        // Precisions of 1 keep the coordinates as given.
        MotionEvent ev = MotionEvent.obtain(down, down + offset, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        web.dispatchTouchEvent(ev);
        // Recycled once dispatch returns, so the view must not keep the event.
        ev.recycle();
    }

    /** A server of the test's own on this machine that answers every request with one JSON reply and keeps the bodies. */
    static class Reply implements AutoCloseable {
        final HttpServer server;
        final List<String> bodies = new ArrayList<>();
        final String url;

        Reply(String json) throws Exception {
            // Port 0 lets the system pick a free port, which is read back to build url.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                // The body is recorded before the answer is sent, so it is present once the
                // callback script arrives.
                bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                byte[] out = json.getBytes(StandardCharsets.UTF_8);
                // The length is a byte count, since the reply may hold non-ASCII text.
                ex.sendResponseHeaders(200, out.length);
                try (OutputStream o = ex.getResponseBody()) {
                    o.write(out);
                }
            });
            server.start();
            url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }

        @Override
        public void close() {
            // Stops at once, without waiting for exchanges in progress.
            server.stop(0);
        }
    }
}
