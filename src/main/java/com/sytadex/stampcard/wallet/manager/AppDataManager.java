/*
 * Process-wide singleton that holds the app's shared state. It keeps an in-memory string map
 * (putData/getData) and a SharedPreferences file "SaveData2" (saveData/loadData), which needs
 * setContext to have been called first. It also caches device, phone and network identifiers and
 * the last location. Screens push and pop parallel stacks of page keys, StampActivity and
 * StampView instances and animation names as they navigate, and cleanView trims these stacks back
 * to their base entries. copyAllAssetFiles mirrors the "webApp" asset tree into the app's internal
 * files directory.
 */
package com.sytadex.stampcard.wallet.manager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.location.Location;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.sytadex.stampcard.wallet.activity.StampActivity;
import com.sytadex.stampcard.wallet.ui.StampView;
import com.sytadex.stampcard.wallet.web.ESLog;
import com.norletro.sytadex.service.sdk.StampBaseWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.UUID;

@SuppressLint("DefaultLocale")
public class AppDataManager {

    /**
     * Created lazily by either getInstance overload and shared by every caller after that.
     */
    private static AppDataManager _instance = null;
    /**
     * Used by saveData, loadData, getPhoneNumber, getMnc and getMcc. saveData and loadData log and
     * fall back to a default when it is null.
     */
    private Context _context = null;

    private String _prefix = "";

    /**
     * Holds values only while the process lives, e.g. alert fields, coordinates and the cached app
     * version.
     */
    HashMap<String, String> mapData = null;
    private String _phoneNumber = "";

    Location _location = null;


    /**
     * An empty string means not read yet, so a failed read leaves it empty and is tried again on
     * the next call.
     */
    private String mnc = "";
    private String mcc = "";


    /**
     * In each stack, index 0 is the bottom entry and the last index is the current one; cleanView
     * keeps index 0, and for views and activities also the last.
     */
    private ArrayList<String> pageInfoStacks = new ArrayList<>();
    private ArrayList<StampActivity> activityStacks = new ArrayList<>();
    private ArrayList<StampView> viewStacks = new ArrayList<>();
    private ArrayList<String> aniStacks = new ArrayList<>();

    public AppDataManager(){
        mapData = new HashMap<>();
    }

    /**
     * Creates the instance with no context; saveData and loadData only log and return defaults
     * until setContext is called.
     */
    public static AppDataManager getInstance(){
        if (_instance == null) {
            synchronized (AppDataManager.class) {
                _instance = new AppDataManager();
            }
        }
        return _instance;
    }

    /**
     * The context is applied only when this call creates the instance; if the instance already
     * exists, the argument is ignored.
     */
    public static AppDataManager getInstance(Context context){
        if (_instance == null) {
            synchronized (AppDataManager.class) {
                _instance = new AppDataManager();
                _instance.setContext(context);
            }
        }
        return _instance;
    }

    public void setContext(Context context){
        _context = context;
    }

    public void setPrefix(String prefix){
        _prefix = prefix;
    }

    public String getPrefix(){
        return _prefix;
    }

    public void putData(String key, String value){
        mapData.put(key, value);
    }

    public String getData(String key){
        return mapData.get(key);
    }
    /**
     * Falls back to str for both a missing and an empty value, e.g. a key mapped to "" with
     * default "x" returns "x".
     */
    public String getData(String key, String str){
        String  retStr= mapData.get(key);
        return (retStr == null || retStr.equals("") ? str : retStr);
    }

    /**
     * commit writes synchronously, so the value is on disk when this returns; with no context set,
     * the value is dropped.
     */
    public void saveData(String key, String value){
        if(_context == null) {
            ESLog.d("saveData() -- context is null");
            return;
        }

        SharedPreferences prefs = _context.getSharedPreferences("SaveData2", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit(); //커밋을 해야 저장이 된다.
    }

    /**
     * Returns "" both when the key is absent and when no context is set, so callers cannot tell
     * the two cases apart.
     */
    public String loadData(String key){
        if(_context == null){
            ESLog.d("loadData() -- context is null -- return empty string");
            return "";
        }

        SharedPreferences prefs = _context.getSharedPreferences("SaveData2", 0);
        return prefs.getString(key, "");
    }
    public String loadData(String key,String def){
        if(_context == null){
            ESLog.d("loadData() -- context is null -- return "+def);
            return def;
        }

        SharedPreferences prefs = _context.getSharedPreferences("SaveData2", 0);
        return prefs.getString(key, def);
    }

    /**
     * Returns a UUID string that is derived once and then read back from its own preferences file
     * "device_id.xml", so later calls give the same value. On first use it hashes ANDROID_ID,
     * unless that is null or equals the one excluded value. Failing that, it hashes the telephony
     * device id when READ_PHONE_STATE is granted, and otherwise it falls back to a random UUID.
     */
    public String getDeviceId(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE);
        final String id = sharedPrefs.getString("device_id", null);

        UUID uuid;
        if (id != null) {
            uuid = UUID.fromString(id);
        } else {
            final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            try {
                if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                    // nameUUIDFromBytes builds an MD5-based UUID, so the same input bytes always
                    // yield the same UUID.
                    uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                } else {
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        uuid = UUID.randomUUID();
                    } else {
                        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        final String deviceId = telephonyManager.getDeviceId();
                        uuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
                    }
                }
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            sharedPrefs.edit().putString("device_id", uuid.toString()).commit();
        }
        return uuid.toString();
    }

    /**
     * Caches the first non-empty, trimmed line number; if the telephony service reports none, it
     * returns "" and reads again on the next call.
     */
    public String getPhoneNumber(){
        if(_phoneNumber.equals("")){
                TelephonyManager telManager = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
                if(telManager != null && telManager.getLine1Number() != null) {
                    _phoneNumber = telManager.getLine1Number().trim();
                }
        }
        return _phoneNumber;
    }

    public Location getLocation(){
        return _location;
    }

    public void setLocation(Location location){
        _location = location;
    }

    public String getMnc(Context context){

        if(mnc.equals("")){
            TelephonyManager telManager = (TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE);
            if(telManager == null) return "";
            String networkOperator = telManager.getNetworkOperator();
            if( (networkOperator == null) || networkOperator.equals("") ){
                return "";
            }
            // getNetworkOperator gives MCC followed by MNC as digits, so "45005" splits into mcc
            // "450" and mnc "05".
            mnc = networkOperator.substring(3);
        }

        return mnc;
    }

    public String getMcc(Context context){

        if(mcc.equals("")){
            TelephonyManager telManager = (TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE);
            if(telManager == null) return "";
            String networkOperator = telManager.getNetworkOperator();
            if( (networkOperator == null) || networkOperator.equals("") ){
                return "";
            }
            mcc = networkOperator.substring(0,3);
        }

        return mcc;
    }

    /**
     * The version name is cached in the in-memory map under "appVersion"; if the lookup throws, it
     * returns "" and caches nothing, so the next call tries again.
     */
    public String getAppVersion(Context context){
        String app_Version = "";

        try{
            String appVersion = getData("appVersion","");
            if( appVersion.equals("") == false ){
                return appVersion;
            }
            app_Version = context.getPackageManager().getPackageInfo(context.getPackageName(),0).versionName.toString();

            putData("appVersion", app_Version);

        }catch (Exception e){
            e.printStackTrace();
        }
        return app_Version;
    }

    public int getPageLength() {
        return pageInfoStacks.size();
    }

    /**
     * Entries are stored as name + "_" + arg, e.g. ("card", "12") becomes "card_12", which is the
     * same join isEqualsWithLastPageInfo compares against.
     */
    public void pushPageInfo(String pageName, String pageArg) {
        pageInfoStacks.add( pageName + "_" + pageArg );

    }

    public void popPageInfo(){
        int idx = pageInfoStacks.size() - 1;
        if ( idx < 0 ) return;

        pageInfoStacks.remove(idx);
    }

    public boolean isEqualsWithLastPageInfo( String name , String arg ) {
        int idx = pageInfoStacks.size() - 1;
        if ( idx < 0 ) return false;

        String pageInfo = pageInfoStacks.get(idx);

        return pageInfo.equals( name + "_" + arg );
    }


    public String  lastPageInfo(){
        int idx = pageInfoStacks.size() - 1;
        if ( idx < 0 ) return "";
        return pageInfoStacks.get(idx);
    }


    public void pushActivity( StampActivity activity ) {
        activityStacks.add( activity );
    }

    /**
     * On an empty stack this returns null instead of throwing, as popView and popAnimation also
     * do.
     */
    public StampActivity popActivity(){
        int idx = activityStacks.size() - 1;
        if ( idx < 0 ) return null;
        StampActivity activity = activityStacks.get( idx );
        activityStacks.remove( idx );
        return activity;
    }

    public void pushView( StampView view ) {
        viewStacks.add( view );
    }

    public StampView popView(){
        int idx = viewStacks.size() - 1;
        if ( idx < 0 ) return null;
        StampView view = viewStacks.get( idx );
        viewStacks.remove( idx );
        return view;
    }

    /**
     * Trims each stack back to its first and last entries for views and activities, and to its
     * first entry for pages and animations.
     */
    public void cleanView(){

        if ( viewStacks.size() > 2 ) {
            Log.d("aaaa viewStacks",""+viewStacks.size());

            // Removing index 1 until two remain drops everything between the bottom and the top,
            // e.g. [A,B,C,D] loses B and then C and ends as [A,D].
            while( viewStacks.size() > 2 ) {
                final StampBaseWebView webView = viewStacks.get(1)._webView;
                if( null != webView) {
                    // The teardown is posted to the web view's own thread, as WebView calls
                    // require, while the list entry is removed at once and the destroy runs later.
                    webView.post(new Runnable() {
                        @Override
                            public void run() {
                            webView.clearFormData();
                            webView.clearCache(true);
                            webView.loadUrl("about:blank");
                            webView.destroy();
                        }
                    });
                }
                viewStacks.remove(1);
            }
        }

        if ( pageInfoStacks.size() > 1 ) {
            Log.d("aaaa pageInfoStacks",""+pageInfoStacks.size());
            while( pageInfoStacks.size() > 1 ) {
                pageInfoStacks.remove(1);
            }
        }

        if ( aniStacks.size() > 1 ) {
            Log.d("aaaa aniStacks",""+aniStacks.size());
            while( aniStacks.size() > 1 ) {
                aniStacks.remove(1);
            }
        }


        if ( activityStacks.size() > 2 ) {
            Log.d("aaaa activityStacks",""+activityStacks.size());
            while( activityStacks.size() > 2 ) {
                StampActivity activity = activityStacks.get( 1 );
                // Each removed middle activity is also finished, so the screen closes and the
                // stack does not merely lose its reference.
                activity.finish();
                activityStacks.remove( 1 );
            }
        }
    }

    public StampActivity getCurrentActivity(){
        int idx = activityStacks.size() - 1;
        if ( idx < 0 ) return null;
        return activityStacks.get( idx );
    }

    public StampView getCurrentView(){
        int idx = viewStacks.size() - 1;
        if ( idx < 0 ) return null;
        return viewStacks.get( idx );
    }

    /**
     * Returns the entry just below the top, or null when fewer than two views are stacked.
     */
    public  StampView getPrevView() {
        int idx = viewStacks.size() - 2;
        if ( idx < 0 ) return null;
        return viewStacks.get( idx );
    }

    public void pushAnimation( String ani ) {
        aniStacks.add(ani);
    }

    public String popAnimation(){
        int idx = aniStacks.size() - 1;
        if ( idx < 0 ) return null;
        String ani = aniStacks.get( idx );
        aniStacks.remove( idx );
        return ani;
    }

    AssetManager assetManager = null;
    public boolean copyAllAssetFiles(Context context) {

        ESLog.d("Copy All Asset Resources");

        return copyFileOrDir(context, "webApp");
    }

    /**
     * A path whose asset listing is empty is copied as a file; otherwise a matching directory is
     * made under getFilesDir() and each child is handled recursively. Child results are combined
     * with &=, so one failed child makes the result false while its siblings are still copied.
     */
    private boolean copyFileOrDir(Context context, String path) {
        String[] assets = null;
        boolean copied = true;

        ESLog.i("copyFileOrDir : " + path);

        // copyFile reads through this field, so it depends on this assignment happening first.
        assetManager = context.getAssets();

        try {
            assets = assetManager.list(path);

            if (assets.length == 0) {
                copyFile(context, path);
            } else {
                String fullPath = context.getFilesDir() + "/" + path;
                File dir = new File(fullPath);
                if (!dir.exists()) {
                    ESLog.i("make Directory : " + dir );
                    dir.mkdirs();
                }

                for (int i = 0; i < assets.length; ++i) {
                    copied &= copyFileOrDir(context, path + "/" + assets[i]);
                }

            }
        } catch (IOException ex) {

            ESLog.e("I/O Exception", ex);
            return false;
        } catch (Exception ex) {

            ESLog.e("Unknown Exception", ex);
            return false;
        }

        return copied;
    }

    /**
     * Streams the asset in 1024-byte chunks to the same relative path under getFilesDir(),
     * overwriting any file there; the parent directory must already exist, which copyFileOrDir
     * creates before it recurses.
     */
    private void copyFile(Context context, String filename) throws Exception {
        InputStream in = null;
        OutputStream out = null;

        in = assetManager.open(filename);
        String newFileName = context.getFilesDir() + "/" + filename;

        ESLog.i("copyFile : " + filename + " -> " + newFileName);

        out = new FileOutputStream(newFileName);

        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();

        out.flush();
        out.close();
    }

    public String getTimezone(){
        // Returns the default zone's ID, e.g. "Europe/London".
        TimeZone tz = TimeZone.getDefault();
        System.out.println( "Timezon id :" +tz.getID() );
        return tz.getID();
    }
}
