/*
 * Static helpers with no shared state: dp-to-pixel conversion, starting background threads,
 * one-shot and repeating java.util.Timer wrappers, WebView loading with no-cache headers, a
 * self-removing intro image, a location-setting check and a blocking file download. Every timer
 * helper creates its own Timer, whose thread lives until cancelled. The one-shot variants cancel
 * it after their first run, while the repeating variants return it so the caller can cancel it.
 * showIntroViewAndAutoDismiss builds on timer_once_uithread to remove its overlay later.
 */
package com.sytadex.stampcard.wallet.utill;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sytadex.stampcard.wallet.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 공통 유틸 클래스 (static 메서드로 사용)
 */
public class CommonUtil {
    /**
     * Adds 0.5 before the int cast so the result rounds to nearest. For example, 3dp at density
     * 2.625 is 7.875, plus 0.5 is 8.375, which gives 8.
     */
    public static int PixelFromDP(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 백그라운드 쓰레드 이용
     */
    public static void run_thread(Runnable runnable) {
        // Starts a new thread on each call, so the runnable never runs on the UI thread.
        new Thread(runnable).start();
    }
    /**
     * Adapts a plain Runnable to TimerTask so the helpers below can schedule it on a Timer.
     */
    public static class FlickTimerTask extends TimerTask {
        public View _view;
        private Runnable _runnable;

        public FlickTimerTask(Runnable runnable) {
            _runnable = runnable;
        }

        @Override
        public void run() {
            _runnable.run();
        }
    }


    /**
     * After pauseTimeMs on the Timer's thread, posts runnable to the UI thread and cancels the
     * Timer so its thread ends. Cancel happens right after posting, not after the runnable has
     * run.
     */
    public static void timer_once_uithread(final Activity activity, final Runnable runnable, int pauseTimeMs) {
        final Timer timer = new Timer();
        timer.schedule(new FlickTimerTask(new Runnable() {
            public void run() {
                activity.runOnUiThread(runnable);
                timer.cancel();
            }
        }), pauseTimeMs);
    }

    /**
     * Same as timer_once_uithread, but runnable runs directly on the Timer thread.
     */
    public static void timer_once(final Runnable runnable, int pauseTimeMs) {
        final Timer timer = new Timer();
        timer.schedule(new FlickTimerTask(new Runnable() {
            public void run() {
                runnable.run();
                timer.cancel();
            }
        }), pauseTimeMs);
    }

    /**
     * Delay 0, so the first run comes immediately, then every periodMs. Each run is posted to the
     * UI thread without waiting for the previous one to finish. The caller must cancel the
     * returned Timer.
     */
    public static Timer timer_uithread(final Activity activity, final Runnable runnable, int periodMs) {
        Timer timer = new Timer();
        timer.schedule(new FlickTimerTask(new Runnable() {
            public void run() {
                activity.runOnUiThread(runnable);
            }
        }), 0, periodMs);

        return timer;
    }

    /**
     * runnable executes on the Timer thread rather than the UI thread, the same as timer(Runnable,
     * int).
     */
    public static Timer timer(Activity activity, final Runnable runnable, int periodMs) {
        Timer timer = new Timer();
        timer.schedule(new FlickTimerTask(runnable), 0, periodMs);

        return timer;
    }

    public static Timer timer(final Runnable runnable, int periodMs) {
        Timer timer = new Timer();
        timer.schedule(new FlickTimerTask(runnable), 0, periodMs);

        return timer;
    }

    /***
     * @return asset 의 webApp 폴더에서 로딩한 경우 true
     */
    public static boolean loadUrlToWebView(Context context, WebView webView ,String loadUrl) {

        Map<String, String> headers = new HashMap<>(2);
        headers.put("Pragma", "no-cache");
        headers.put("Cache-Control", "no-cache");


        if(loadUrl.startsWith("http")) {
            webView.loadUrl(loadUrl, headers);
        } else if(loadUrl.startsWith("/")) {
            webView.loadUrl("file://" + loadUrl);
        } else {
            webView.loadUrl("file:///android_asset/webApp/"+loadUrl, headers);
            return true;
        }
        return false;
    }



    /**
     * <pre>
     * 설명 : 인트로 이미지로 view 셋팅 후 백그라운드에서 timer 이용후 view 삭제
     * </pre>
     *
     * @param activity
     * @param view
     * @param timeMilSec
     */
    public static void showIntroViewAndAutoDismiss(Activity activity, ViewGroup view, int timeMilSec) {
        if((activity == null) || (view == null))
            return;

        ImageView imageView = new ImageView(activity);
        imageView.setImageResource(R.drawable.intro);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // The FrameLayout MATCH_PARENT params make the image fill the container, covering earlier
        // children until removed.
        view.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Removal is posted to the UI thread after timeMilSec, since views may only be changed
        // there.
        timer_once_uithread(activity, new Runnable() {
            @Override
            public void run() {
                view.removeView(imageView);
            }
        }, timeMilSec);
    }

    /**
     * @param context
     * @return LOCATION ENABLE 여부  디바이스  설정을 체크  즉 앱실행 중에 disable 될 수 있다.
     * 퍼미션 여부는 별도 체크 필요
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsProvider = false;

        // Each provider is queried in its own try, so an exception from one leaves only that flag
        // false and the other is still checked.
        try {
            isGpsProvider = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
        }
        boolean isNetworkProvider = false;
        try {
            isNetworkProvider = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
        }

        if (isGpsProvider || isNetworkProvider) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * <pre>
     * 설명 : url 의 파일을 다운로드하여 filename 경로에 저장
     * </pre>
     *
     * @param context
     * @param url
     * @param filename
     * @return 성공 여부
     */
    public static boolean downloadFromUrl(Context context, String url, String filename) {
        // Blocking network I/O on the calling thread, so it must not be called from the UI thread,
        // where Android rejects network access. The whole body is buffered in memory in 500-byte
        // reads before the output file is opened, so nothing is written unless the read completes.
        // Any exception is printed and yields false.
        try {
            URL downloadUrl = new URL(url);
            URLConnection ucon = downloadUrl.openConnection();
            ucon.connect();
            InputStream is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);

            ByteArrayOutputStream baf = new ByteArrayOutputStream();
            byte[] buffer = new byte[500];
            int current = 0;
            while ((current = bis.read(buffer, 0, buffer.length)) != -1) {
                baf.write(buffer, 0, current);
            }


            // filename is used as a full path, and an existing file there is overwritten.
            FileOutputStream fos = new FileOutputStream(filename);
            fos.write(baf.toByteArray());
            fos.close();
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
