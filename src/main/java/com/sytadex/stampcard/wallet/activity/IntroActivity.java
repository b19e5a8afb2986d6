/*
 * Launch screen that sets up app state, checks for an app update and syncs web content before
 * opening the first web page. onCreate records device details, shows the loading dialog and the
 * intro image, then calls requestAppInfo. A successful reply goes through compareVersion either to
 * checkUpdate or straight to initContentData. initContentData copies bundled assets once per app
 * version. requestContentList then asks for content newer than the stored cntsVer, and
 * downloadContentList fetches each file into files/webApp. The content steps end in initPage
 * whether the content request succeeds or fails; initPage picks the first page and hides the
 * loading dialog.
 */
package com.sytadex.stampcard.wallet.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sytadex.stampcard.wallet.R;
import com.sytadex.stampcard.wallet.fcm.FireBaseMessagingService;
import com.sytadex.stampcard.wallet.manager.AppDataManager;
import com.sytadex.stampcard.wallet.manager.NetworkManager;
import com.sytadex.stampcard.wallet.ui.ProgressDlg;
import com.sytadex.stampcard.wallet.utill.CommonUtil;
import com.sytadex.stampcard.wallet.web.AppConst;
import com.sytadex.stampcard.wallet.web.ESLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntroActivity extends StampActivity {

    /**
     * Request code; onActivityResult finishes this activity when a result with this code comes
     * back.
     */
    public static final int CALLBACK_FROM_MAIN_ACTIVITY = 1000;
    /**
     * Passed to getErrorDialog, so a Play services resolution result is reported with this code;
     * onActivityResult does not act on it.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    ImageView     _introView = null;

    /**
     * Created lazily by getLoadingDlg and then reused, so the show in onCreate, the dismiss in
     * onPause and the hide in initPage all act on the same dialog.
     */
    Dialog loadingDlg = null;

    protected void onCreate(Bundle savedInstanceState) {
        ESLog.d("IntroActivity onCreate(); " + (savedInstanceState == null ? "null" : "not null"));
        super.onCreate(savedInstanceState);

        // Only logs a Base64 SHA digest of each signing certificate; nothing reads the result.
        getHashKey();


        // The shared AppDataManager gets its context and prefix before any later step in this
        // method reads or writes data through it.
        AppDataManager.getInstance().setContext(getApplicationContext());
        AppDataManager.getInstance().setPrefix(AppConst.PREFIX);

        // The messaging service starts only when Play services report success; otherwise
        // checkPlayServices has already shown a resolution dialog or finished the activity.
        if(checkPlayServices()){
            Intent fcmService = new Intent(this, FireBaseMessagingService.class);
            startService(fcmService);
        }


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING);

        // The dialog stays up while app info and content are fetched; initPage hides it at the end
        // of that chain.
        getLoadingDlg().show();

        // Device data is saved before requestAppInfo runs, and cntsVer is seeded here so
        // requestContentList always has a version to send.
        initDeviceInfo();

        requestAppInfo();

        showIntroView();
    }

    public void showIntroView(){
        // Add Intro Page
        _introView = new ImageView(this);
        _introView.setImageResource(R.drawable.intro);
        _introView.setScaleType(ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams tParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // When stampView is null the image is created but never shown.
        if (stampView != null) {
            stampView.addView(_introView, tParam);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the activity started with this code also closes the intro; every other
        // result only gets the default handling.
        if (requestCode == CALLBACK_FROM_MAIN_ACTIVITY) {
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //
    //=============================================================
    //

    private void initDeviceInfo() {
        // Stores device and app details under fixed keys; equipTyp is always "A" here, and appVer
        // is saved again once the version check succeeds.
        AppDataManager adm = AppDataManager.getInstance();

        String cntMdlVer = Build.VERSION.RELEASE;       // 디바이스 소프트웨어 버전;;
        String eqNm = Build.MODEL;                      // 디바이스 모델명
        String equipType = "A";                         // 디바이스 구분 A : Android
        String appVer = adm.getAppVersion(this);        // 현재 App Version
        String mobNetCd = adm.getMnc(this);             // Service Provider
        String mobConId = adm.getMcc(this);             // Country Code
        String uuid = adm.getDeviceId(getApplicationContext());

        adm.saveData("osver", cntMdlVer);
        adm.saveData("eqMdlNm", eqNm);
        adm.saveData("equipTyp", equipType);
        adm.saveData("appVer", appVer);
        adm.saveData("mnc", mobNetCd);
        adm.saveData("mcc", mobConId);
        adm.saveData("eqNo", uuid);

        String cntsVer = adm.loadData("cntsVer");
        // On first run cntsVer is empty and becomes "0", so the first content request asks for
        // everything newer than version 0.
        if(cntsVer.equals(""))
            adm.saveData("cntsVer", "0");
    }

    public void onStart() {
        super.onStart();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replaces the stored intent so later getIntent calls see the newest intent instead of the
        // one that launched the activity.
        this.setIntent(intent);

        super.onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        // Dismissed on every pause, even while the requests are still running.
        getLoadingDlg().dismiss();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Overrides StampActivity's handler with an empty body, so permission results that reach this
     * activity send no location callback to the page.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
    }

    private Dialog getLoadingDlg() {
        if (loadingDlg == null) {
            loadingDlg = ProgressDlg.progressDlgImage(IntroActivity.this);
        }
        return loadingDlg;
    }

    private void requestAppInfo() {
        final AppDataManager adm = AppDataManager.getInstance();
        // The installed version is read once and captured by the callback, which compares it with
        // the server's latest version.
        final String cntAppVer = adm.getAppVersion(this);

        Map<String, String> params = new HashMap();
        params.put("appid", "com.sytadex.stampcard.wallet");
        params.put("os", "A");
        // On success the server's version and store URL are saved, then the update dialog or
        // content setup follows; on error the user sees the message and the app exits.
        NetworkManager.getInstance().requestData(this,"https://api.example/cmm/app/version",params,new NetworkManager.OnDataListener(){

            @Override
            public void onSuccess(JSONObject jsonObject) throws Exception {
                ESLog.d("App Info success : " + jsonObject.toString());

                // getString throws JSONException when a key is missing, and the exception leaves
                // onSuccess before anything is saved.
                String lstAppVer = jsonObject.getString("version");
                String appStoreUrl = jsonObject.getString("appStoreUrl");
                String forceUpdateYn = "";
                boolean bForceUpdate = false;       // 강제

                adm.saveData("appVer", cntAppVer);
                adm.saveData("lstAppVer", lstAppVer);
                adm.saveData("appStoreUrl", appStoreUrl);


                // Example: server "1.10" against installed "1.9" gives 1, so the update dialog
                // opens; an equal or older server version goes straight to initContentData.
                // forceUpdateYn is read only in the newer case, and only "Y" forces the update.
                if (compareVersion(lstAppVer, cntAppVer) > 0) {
                    forceUpdateYn = jsonObject.getString("forceUpdateYn");
                    bForceUpdate = forceUpdateYn.equals("Y");
                    checkUpdate(bForceUpdate, appStoreUrl);
                } else {
                    initContentData();
                }
            }

            @Override
            public void onError(String s, String s1) {
                // 데이터 요청시 오류 발생 처리
                // AlertMessage ==> s1
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(IntroActivity.this);
                // Confirming closes every activity of this task and kills the process, so a failed
                // version check ends the app.
                alertDialog.setPositiveButton(getString(R.string.txt_wrd_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        moveTaskToBack(true);
                        finishAffinity();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
                // s1 becomes the dialog message; s is only logged.
                alertDialog.setMessage(s1);
                alertDialog.show();

                ESLog.d("onError() : " + s + " " + s1);
            }
        });

    }

    /**
     * Compares dotted versions part by part as numbers, so "1.10" is newer than "1.9" and "1.2.3"
     * newer than "1.2"; a missing part counts as 0.
     */
    private static int compareVersion(String a, String b) {
        // Integer.parseInt throws NumberFormatException for a part that is not a plain number,
        // e.g. the "0-beta" in "1.0-beta", and the exception reaches the caller.
        String[] pa = a.split("\\."), pb = b.split("\\.");
        // Example: "1.2" against "1.2.3": parts 1 and 2 match, then 0 against 3 gives a negative
        // result.
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int na = i < pa.length ? Integer.parseInt(pa[i].trim()) : 0;
            int nb = i < pb.length ? Integer.parseInt(pb[i].trim()) : 0;
            // Returns at the first part that differs, so later parts never matter.
            if (na != nb) return Integer.compare(na, nb);
        }
        return 0;
    }

    /**
     * The update dialog. A forced update offers only the store button, and the activity then
     * finishes. An optional update also lets "NO", or back, continue into initContentData.
     */
    private void checkUpdate(boolean force, String appUpdateUrl) {

        if (force == true) {
            // 강제
            AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
            alt_bld.setTitle(getString(R.string.title_force_update));// Title
            alt_bld.setMessage(getResources().getString(R.string.msg_go_to_appstore));// Msg
            // A null listener here only creates the button; the real listener is attached after
            // show, because getButton returns null until the dialog is shown.
            alt_bld.setPositiveButton(getString(R.string.txt_wrd_confirm), null);
            final AlertDialog alert = alt_bld.create();

            alert.show(); // 얼럿 대화상자 띄우기

            Button btnPos = alert.getButton(DialogInterface.BUTTON_POSITIVE);  // positive 버튼 색상
            btnPos.setTextColor(getResources().getColor(R.color.colorEfs));

            // A listener set directly on the button replaces the dialog's own click handling, so
            // the dialog does not close by itself; only the alert.dismiss below closes it.
            btnPos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 앱 스토어로 이동
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(appUpdateUrl));
                    try {
                        // startActivity throws when no app handles the URL; the finally block
                        // still dismisses the dialog and finishes the activity, so the intro
                        // closes whether or not the store opened.
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        alert.dismiss();
                        finish();
                    }
                }
            });
        } else {
            // 선택
            AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
            alt_bld.setMessage(getResources().getString(R.string.msg_query_going_to_appstore));// Msg
            alt_bld.setPositiveButton("YES", null);
            alt_bld.setNegativeButton("NO", null);
            alt_bld.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    initContentData();
                }
            });
            final AlertDialog alert = alt_bld.create();

            alert.show(); // 얼럿 대화상자 띄우기

            // Same pattern as the forced branch: the real listeners go on the buttons after show.
            Button btnPos = alert.getButton(DialogInterface.BUTTON_POSITIVE);  // positive 버튼 색상
            btnPos.setTextColor(getResources().getColor(R.color.colorEfs));
            btnPos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 앱 스토어로 이동
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(appUpdateUrl));
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        alert.dismiss();
                        // Choosing YES ends the intro here, so initContentData never runs on this
                        // path.
                        finish();
                    }
                }
            });

            Button btnNeg = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
            btnNeg.setTextColor(getResources().getColor(R.color.colorEfs));
            btnNeg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // close
                    alert.dismiss();
                    // dismiss does not fire the cancel listener, so initContentData runs once on
                    // this path, not twice.
                    initContentData();
                }
            });
        }

    }

    private void initContentData() {
        final AppDataManager adm = AppDataManager.getInstance();
        // The key contains the app version, so assets are copied once per installed version, and
        // an app update copies them again.
        final String cntVerKey = "copyCntVer_" + adm.getAppVersion(this);
        String copyVer = adm.loadData(cntVerKey);

        if (copyVer.equals("")) {
            CommonUtil.timer_once(new Runnable() {
                @Override
                public void run() {
                    // The marker is saved only when the copy succeeds, so a failed copy is tried
                    // again on the next launch; the content request goes ahead either way.
                    if (adm.copyAllAssetFiles(IntroActivity.this) == true)
                        adm.saveData(cntVerKey, "Y");

                    // main thread 로 전환.
                    CommonUtil.timer_once_uithread(IntroActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            requestContentList();
                        }
                    }, 0);
                }
            }, 0);
        } else {
            requestContentList();
        }
    }

    /**
     * 콘텐츠 목록을 JSON 형식으로 가져온다.
     *
     */
    private void requestContentList(){

        ESLog.d("requestContentList()");
        final AppDataManager adm = AppDataManager.getInstance();

        Map<String, String> params = new HashMap();
        params.put("appid", "com.sytadex.stampcard.wallet");
        params.put("os", "A");
        // currver is the last fully downloaded content version, or "0" until a complete download
        // has been recorded.
        params.put("currver", adm.loadData("cntsVer"));
        params.put("mode", "R");

        NetworkManager.getInstance().requestData(this,"https://api.example/cmm/contents",params,new NetworkManager.OnDataListener(){

            @Override
            public void onSuccess(JSONObject jsonObject) throws Exception {
                ESLog.d("contents success : " + jsonObject.toString());
                ESLog.d("contents success : " + jsonObject.toString());

                // getJSONArray and getInt throw JSONException when list or lastver is missing, and
                // then nothing is downloaded.
                JSONArray jsonArray = jsonObject.getJSONArray("list");
                int iver = jsonObject.getInt("lastver");

                downloadContentList(jsonArray, iver);
            }

            @Override
            public void onError(String s, String s1) {
                // 데이터 요청시 오류 발생 처리
                ESLog.d("onError() : " + s + " " + s1);
                // A failed content request skips downloading and opens the page with whatever
                // content is already stored.
                initPage();
            }
        });


    }

    private void downloadContentList(final JSONArray contentList, final int lastVer) {
        CommonUtil.timer_once(new Runnable() {
            @Override
            public void run() {
                int cntSuccess = 0;
                int i=0;
                // Each entry is handled on its own; an exception in one entry is printed and the
                // loop moves on to the next.
                for (i=0; i<contentList.length(); i++) {
                    try {
                        JSONObject jsonObj = contentList.getJSONObject(i);
                        // The name is appended right after "webApp", so it has to start with a
                        // separator: "/js/a.js" gives files/webApp/js/a.js, while "a.js" gives
                        // files/webAppa.js.
                        String cntsFileName = getFilesDir() + "/webApp" + jsonObj.getString("name");
                        String cntsUrl = jsonObj.getString("url");

                        // Entries whose path does not resolve inside files/webApp, such as the
                        // "a.js" case above or a name that climbs out with "..", are skipped and
                        // not counted as successes.
                        if (!isInsideDir(new File(getFilesDir(), "webApp"), cntsFileName)) {
                            ESLog.i("Downlad File : " + cntsUrl + " => " + cntsFileName + " : FAILED");
                            continue;
                        }

                        boolean bSuccess = CommonUtil.downloadFromUrl(IntroActivity.this, cntsUrl, cntsFileName);

                        if (bSuccess == true) {
                            cntSuccess++;
                        }

                        ESLog.i("Downlad File : " + cntsUrl + " => " + cntsFileName + " : " + (bSuccess == true ? "SUCCESS":"FAILED"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                // cntsVer advances to lastver only when every entry succeeded; a skipped or failed
                // entry keeps the old version, so the next launch requests from it again. An empty
                // list saves lastver, since 0 >= 0.
                if (cntSuccess >= contentList.length()) {
                    AppDataManager.getInstance().saveData("cntsVer", String.valueOf(lastVer));
                }

                // main thread 로 전환.
                CommonUtil.timer_once_uithread(IntroActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        initPage();
                    }
                }, 0);
            }
        }, 0);

    }

    /**
     * Canonical paths resolve ".." and symbolic links; the separator appended to the base keeps a
     * sibling such as files/webAppX from matching files/webApp.
     */
    private static boolean isInsideDir(File baseDir, String path) throws IOException {
        String basePath = baseDir.getCanonicalPath() + File.separator;
        return new File(path).getCanonicalPath().startsWith(basePath);
    }

    private void initPage() {

        final AppDataManager adm = AppDataManager.getInstance();
        adm.putData("updateLogin", "Y");
        String url = "STAMP/main.html";
        // With no custId stored, whether null or empty, the user goes to intro.html; any stored
        // value opens main.html.
        if(adm.loadData("custId") == null || "".equals(adm.loadData("custId")))
            url = "STAMP/intro.html";
        ESLog.d("Load Url : " + url);
        if (stampView != null) {
            stampView.showPage(url, "none", "none");
        }
        // hide keeps the same dialog instance for reuse; onPause dismisses it.
        getLoadingDlg().hide();
    }

    private boolean checkPlayServices(){
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS returns false: a problem the user can fix shows Google's
        // resolution dialog, and any other problem finishes the activity.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                ESLog.i("This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    private void getHashKey(){
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                // The digest uses the "SHA" algorithm name over each signature's bytes; a missing
                // package or algorithm is only printed.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("ContentValues", "key_hash=" + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }


}
