/*
 * Base activity, extended by IntroActivity and PushActivity, that hosts a StampView whose web view
 * shows the pages. onCreate builds the view, reads the loadUrl, params and animationType extras,
 * sets the screen and keyguard flags and maps JavaScript alert and confirm to native dialogs.
 * onStart loads the page once. Each pause sets needRefresh, so the next resume refreshes the page
 * and reattaches ActiveMessageHandler. Location permission is requested for the page and the
 * answer goes back through callbackRequestLocationPermission; destroy clears the cache directory.
 */
package com.sytadex.stampcard.wallet.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.sytadex.stampcard.wallet.R;
import com.sytadex.stampcard.wallet.manager.AppDataManager;
import com.sytadex.stampcard.wallet.manager.CustomLocationManager;
import com.sytadex.stampcard.wallet.ui.StampView;
import com.sytadex.stampcard.wallet.utill.ActiveMessageHandler;
import com.sytadex.stampcard.wallet.utill.BadgeUtils;
import com.sytadex.stampcard.wallet.utill.CommonUtil;
import com.sytadex.stampcard.wallet.web.ESLog;

import java.io.File;

public class StampActivity extends Activity {
	public final static String STAMP_RETURN_URL = "stampReturnUrl";
	public final static String STAMP_RETURN_PARAM = "stampReturnParam";
	public final static String STAMP_RETURN_TYPE = "stampReturnType";
	public final static String STAMP_RETURN_ANIMATION = "stampReturnAnimation";

	public static final int DISMISS_STAMP_ACTIVITY = 2000;

	/**
	 * Set in onPause and cleared in onResume, so a refresh happens only on a resume that follows a
	 * pause, never on the first resume after create.
	 */
	protected boolean	needRefresh = false;
	/**
	 * Guards onStart so pageUrl loads once, not on every restart.
	 */
	private boolean		onCreated = false;
	protected String pageUrl = null;

	protected StampView	stampView = null;
	protected String	animationType = null;
	/**
	 * Cleared by the first pageLoadWithAnimation call, so only that call can slide the page.
	 */
	private boolean 	isFirstLoad = true;

	/**
	 * Stays true for 2000 ms after a first terminateApplication call; a second call inside that
	 * window exits the app.
	 */
	boolean doubleBackToExitPressedOnce = false;

	@SuppressLint("JavascriptInterface")
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		// Show Status Bar
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("finish_application");

		// The field starts null, so each activity instance builds its own StampView here.
		if (stampView == null) {
			stampView = new StampView(this);
		}

		stampView.setActivityClass(StampActivity.class);
		stampView.setActivity(this);
		stampView.setClickable(true);
		stampView.setFocusable(true);


		Intent intent = getIntent();
		// pageUrl is null when the intent has no loadUrl extra; onStart then loads nothing.
		pageUrl = intent.getStringExtra("loadUrl");
		String params = intent.getStringExtra("params");
		animationType = intent.getStringExtra("animationType");
		stampView.setParams(params);
		stampView.setAnimation(animationType);

		// The intro image covers the intro page for its first 1000 ms.
		if (pageUrl != null && pageUrl.contains("intro.html"))
		CommonUtil.showIntroViewAndAutoDismiss(this, stampView, 1000);

		ESLog.d("StampActivity onCreate(); " + pageUrl + " / " + (savedInstanceState == null ? "null" : "not null"));


		// A page activity recreated from saved state closes itself instead of rebuilding its page;
		// an activity without loadUrl carries on.
		if (savedInstanceState != null && pageUrl != null) {
			finish();
			return;
		}

		/*======================================================*/
		/*						Screen ON						*/
		/*======================================================*/
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING);

		// Comes after the early finish, so a recreated page activity never shows its view.
		setContentView(stampView);

		stampView.requestFocus(View.FOCUS_DOWN);
		stampView._webView.requestFocus(View.FOCUS_DOWN);

		final KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
		// When the screen is locked, the window asks to dismiss the keyguard so the page is shown.
		if(km.inKeyguardRestrictedInputMode()){
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}


		/*=============== Web Background Color ================*/
		stampView.setBackgroundColor(Color.TRANSPARENT);
		stampView._webView.setBackgroundColor(Color.TRANSPARENT);
		stampView._webView.setWebChromeClient(new WebChromeClient(){
			// Returning true tells the WebView that this handler shows the dialog; the JsResult is
			// confirmed by the button or cancelled by back, and only then does the page's script
			// continue.
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
			{
				AlertDialog alertDialog=new AlertDialog.Builder(StampActivity.this).create();
				alertDialog.setTitle(getString(R.string.txt_wrd_alarm));
				alertDialog.setMessage(message);
				alertDialog.setCancelable(true);
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.txt_wrd_confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
								dialog.dismiss();
							}
						});
				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog){
						result.cancel();
					}
				});
				alertDialog.setIcon(android.R.drawable.ic_dialog_info);
				alertDialog.show();				return true;
			}

			// Works like onJsAlert, but the negative button and a cancel both answer false to the
			// page's confirm call.
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
			{
				AlertDialog alertDialog=new AlertDialog.Builder(StampActivity.this).create();
				alertDialog.setTitle(getString(R.string.txt_wrd_alarm));
				alertDialog.setMessage(message);
				alertDialog.setCancelable(true);

				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.txt_wrd_confirm),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
								dialog.dismiss();
							}
						});
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.txt_wrd_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								result.cancel();
								dialog.dismiss();
							}
						});
				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog){
						result.cancel();
					}
				});
				alertDialog.setIcon(android.R.drawable.ic_dialog_info);
				alertDialog.show();
				return true;
			}
		});

		CustomLocationManager.getInstance(this);

	}

	@Override
	protected void onDestroy() {

		try {
			// A failed cache cleanup is printed and does not stop the view teardown below.
			trimCache(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (stampView != null) {
			stampView.onFinish();
		}
		super.onDestroy();
	}

	/**
	 * Deletes the whole cache directory, the directory itself included; any exception is
	 * swallowed.
	 */
	public static void trimCache(Context context) {
		try {
			File dir = context.getCacheDir();

			if (dir != null && dir.isDirectory()) {
				deleteDir(dir);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Depth-first: children are deleted before their parent, and the first failure stops the walk
	 * and returns false, leaving the remaining entries. A plain file is simply deleted.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		// 디렉토리가 비어있으면 삭제한다.
		return dir.delete();
	}

	public void pageLoadWithAnimation() {
		// animationType comes from the intent and may be null. The slide plays only on the first
		// load.
		if ("fromRight".equals(animationType) && isFirstLoad) {
			Display display = getWindowManager().getDefaultDisplay();
			Point point = new Point();
			display.getSize(point);
			float screenWidth = point.x;

			ObjectAnimator anim;
			// Slides the web view in from the right: translationX runs from the screen width in
			// pixels down to 0 over 600 ms.
			anim = ObjectAnimator.ofFloat(stampView._webView, "translationX", screenWidth, 0f);
			anim.setDuration(600);
			anim.start();
		}
		isFirstLoad = false;
	}

	public void requestLocationPermission() {

		System.out.print("vv " + AppDataManager.getInstance().loadData("PermissionNotDetermined"));

		// Below Android 6.0 the permission is granted at install time, so the page is told true
		// straight away.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// The location is set only when location services are on, but the page gets true
				// either way because the permission itself is granted.
				if (CommonUtil.isLocationEnabled(this))
					CustomLocationManager.getInstance(this).setLocation();

				stampView._webView.loadUrl("javascript:callbackRequestLocationPermission(true);");
			} else {
				// "false" is saved after any answer to the system prompt, so once the user has
				// answered, a missing grant is reported as false without asking again.
				if (AppDataManager.getInstance().loadData("PermissionNotDetermined").equals("false")) {
					stampView._webView.loadUrl("javascript:callbackRequestLocationPermission(false);");
				} else {
					// The answer arrives in onRequestPermissionsResult under request code 100.
					ActivityCompat.requestPermissions(this, new String[]{
							Manifest.permission.ACCESS_FINE_LOCATION}, 100);
				}
			}
		} else {
			if (CommonUtil.isLocationEnabled(this))
				CustomLocationManager.getInstance(this).setLocation();

			stampView._webView.loadUrl("javascript:callbackRequestLocationPermission(true);");
		}

	}

	public void terminateApplication() {

		if (doubleBackToExitPressedOnce) {
			// Second call within 2000 ms: every activity of this task closes and the process is
			// killed.
			moveTaskToBack(true);
			finishAffinity();
			android.os.Process.killProcess(android.os.Process.myPid());
			return;
		}

		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

		// Resets the flag after 2000 ms, so a later single press shows the toast again.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				doubleBackToExitPressedOnce=false;
			}
		}, 2000);

	}



	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 100: {
				// Sends one callback per result entry, which is one call for the single permission
				// requested here. An empty array, as when the request is interrupted, sends no
				// callback and saves nothing.
				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						// Both branches save "false", which makes requestLocationPermission skip
						// the system prompt from then on.
						AppDataManager.getInstance().saveData("PermissionNotDetermined", "false");
						stampView._webView.loadUrl("javascript:callbackRequestLocationPermission(true);");
						if (CommonUtil.isLocationEnabled(this))
							CustomLocationManager.getInstance(this).setLocation();
					} else {
						AppDataManager.getInstance().saveData("PermissionNotDetermined", "false");
						stampView._webView.loadUrl("javascript:callbackRequestLocationPermission(false);");
					}
				}
				return;
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		ESLog.d("onStart() : " + (pageUrl != null ? pageUrl : "none"));

		if (pageUrl != null && onCreated == false) {
			stampView.loadUrl(pageUrl);
			onCreated = true;
		}
	}

	@Override
	protected void onPause() {
		ESLog.d("onPause()");

		needRefresh = true;

		super.onPause();


		// Detached while paused and reattached at the end of onResume.
		ActiveMessageHandler.instance(this).setActivity(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Badge Clear
		BadgeUtils.clearBadge(this);
		stampView._webView.requestFocus(View.FOCUS_DOWN);

		if (needRefresh) {
			ESLog.d("refresh()");
			stampView.refresh();
		}
		needRefresh = false;
		ActiveMessageHandler.instance(this).setActivity(this);
	}

	public void onPushMessage() {
		stampView.onPush();
	}

	@Override
	public void onBackPressed() {
		// Back goes to stampView.onPrev instead of the default handling, which would finish the
		// activity.
		stampView.onPrev();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
}
