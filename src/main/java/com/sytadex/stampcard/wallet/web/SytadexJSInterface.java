/*
 * Exposes app functions to JavaScript in a StampBaseWebView: each @JavascriptInterface method is
 * callable from the page. Calls forward to SharedPreferences, the AppDataManager singleton,
 * CustomLocationManager, CommonUtil, or a loading dialog. The dialog field is shared by
 * showLoading and hideLoading, whose work is posted to the WebView's thread: show creates it
 * lazily, and hide dismisses and clears it so the next show builds a new one.
 */
package com.sytadex.stampcard.wallet.web;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.sytadex.stampcard.wallet.manager.AppDataManager;
import com.sytadex.stampcard.wallet.manager.CustomLocationManager;
import com.sytadex.stampcard.wallet.ui.ProgressDlg;
import com.sytadex.stampcard.wallet.utill.CommonUtil;
import com.norletro.sytadex.service.sdk.StampBaseWebView;

/**
 *  Javascript 연동 Listener
 */
public class SytadexJSInterface {

    private Context _context;
    private StampBaseWebView _webview;
    private SharedPreferences _pref;
    public SytadexJSInterface(Context context, StampBaseWebView webview) {
        this._context = context;
        this._webview = webview;

        // Opens the app-private preferences file named after the package once, reused by setCookie
        // and getCookie.
        _pref = _context.getSharedPreferences(_context.getPackageName(), Context.MODE_PRIVATE);
    }


    @JavascriptInterface
    public void setCookie(final String name, final String value) {
        ESLog.d("setCookie : " + name + "-" + value);
        SharedPreferences.Editor edit = _pref.edit();
        edit.putString(name,value);
        // commit writes synchronously, blocking the bridge thread until stored, so an immediately
        // following getCookie sees the new value.
        edit.commit();
    }

    @JavascriptInterface
    public String getCookie(final String name) {
        ESLog.d("getCookie : " + name);
        // A name never set returns an empty string, not null.
        return _pref.getString(name, "");
    }

    @JavascriptInterface
    public String sytadexLoadData(final String name) {
        ESLog.d("sytadexLoadData : " + name);
        return AppDataManager.getInstance().loadData(name);
    }

    @JavascriptInterface
    public void sytadexSaveData(final String name, final String json) {
        ESLog.d("sytadexSaveData : " + name + " -- " + json);
        AppDataManager.getInstance().saveData(name,json);
    }

    @JavascriptInterface
    public String sytadexGetData(final String name) {
        ESLog.d("sytadexGetData : " + name);
        return AppDataManager.getInstance().getData(name);
    }

    @JavascriptInterface
    public void sytadexPutData(final String name, final String json) {
        ESLog.d("sytadexPutData : " + name + " -- " + json);
        AppDataManager.getInstance().putData(name,json);
    }
    @JavascriptInterface
    public void sytadexOpenLinkExternally(final String url) {
        ESLog.d("sytadexOpenLinkExternally : " + url);
        // CATEGORY_BROWSABLE limits targets to activities that accept browsable links. If none
        // matches, the exception is printed and the call returns without telling the page.
        Uri u = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW, u);
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            _context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * <pre>
     * 위치 정보를 가져올 수 있으면 위치를 갱신하고 그 여부를 반환
     * </pre>
     * @return 위치 정보 사용 가능 여부
     */
    @JavascriptInterface
    public boolean sytadexCheckLocation() {
        // canGetLocation is asked three times: for logging, to decide whether to refresh via
        // setLocation, and again for the returned value after that refresh.
        ESLog.d("sytadexCheckLocation : " + (CustomLocationManager.getInstance(_context).canGetLocation() ? "true" : "false"));
        if(CustomLocationManager.getInstance(_context).canGetLocation()) {
            CustomLocationManager.getInstance(_context).setLocation();
        }
        return CustomLocationManager.getInstance(_context).canGetLocation();
    }

    /**
     * <pre>
     * 웹 자바스크립트 측의 요청으로 AppDataManager 에 view 정리를 요청
     * </pre>
     */
    @JavascriptInterface
    public void sytadexCleanView() {
        ESLog.d("sytadexCleanView : " + "눌림 ");
        AppDataManager.getInstance().cleanView();
    }

    @JavascriptInterface
    public String sytadexGetTimezone() {
        ESLog.d("sytadexGetTimezone()");
        return AppDataManager.getInstance().getTimezone();
    }

    /**
     * In this class, only accessed inside runnables posted to the WebView, so all reads and writes
     * happen on one thread.
     */
    Dialog loadingDlg = null;
    @JavascriptInterface
    public boolean sytadexGetLocationStatus() {
        // Unlike sytadexCheckLocation, this only reads device provider settings and neither
        // refreshes nor queries CustomLocationManager.
        return CommonUtil.isLocationEnabled(_context);
    }

    private Dialog getLoadingDlg() {
        if(loadingDlg == null) {
            loadingDlg = ProgressDlg.progressDlgImage(_context);
        }
        return loadingDlg;
    }
    @JavascriptInterface
    public void showLoading() {
        ESLog.d("showLoading()");
        // Bridge calls come on a background thread; the dialog lives on the UI thread.
        _webview.post(new Runnable() {
            @Override
            public void run() {
                // Reuses an existing dialog if hideLoading hasn't run since, so repeated calls
                // show the same dialog.
                getLoadingDlg().show();
            }
        });
    }

    @JavascriptInterface
    public void hideLoading() {
        ESLog.d("hideLoading()");
        _webview.post(new Runnable() {
            @Override
            public void run() {
                // Goes through getLoadingDlg, so hiding without a prior show creates a dialog just
                // to dismiss it. Posts queue in call order, so show-then-hide runs in that order.
                getLoadingDlg().dismiss();
                loadingDlg = null;
            }
        });
    }

}
