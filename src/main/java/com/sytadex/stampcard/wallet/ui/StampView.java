package com.sytadex.stampcard.wallet.ui;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.sytadex.stampcard.wallet.R;
import com.sytadex.stampcard.wallet.activity.StampActivity;
import com.sytadex.stampcard.wallet.manager.AppDataManager;
import com.sytadex.stampcard.wallet.utill.CommonUtil;
import com.sytadex.stampcard.wallet.web.ESLog;
import com.sytadex.stampcard.wallet.web.SytadexJSInterface;
import com.facebook.CallbackManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.norletro.sytadex.service.sdk.StampBaseWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

public class StampView extends FrameLayout {
	/**
	 * Routes each navigation request from the hosted page, turning prefixed command URLs into
	 * native actions instead of loads.
	 */
	public class StampWebClient extends WebViewClient {
		/**
		 * Both arguments are ignored; the prefix is read again from AppDataManager on every
		 * request, so a changed prefix takes effect at once.
		 */
		public StampWebClient(Context context, String prefix) {

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Starts the parent activity's load animation before the page begins to render.
			_parent.pageLoadWithAnimation();
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Together with LOAD_NO_CACHE in initView, this keeps each page fetched fresh on later
			// loads.
			view.clearCache(true);
		}

		@SuppressLint("DefaultLocale")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			ESLog.d("StampView [" + view.getUrl() + "] " + "REQUEST : " + url);
			String prefix = AppDataManager.getInstance().getPrefix();
			if (url.startsWith(prefix) || url.startsWith("intent://")) {
				if(url.startsWith("intent://")){
					try{
						// The component and selector are cleared and the browsable category is
						// added, so the parsed intent can only resolve to activities that accept
						// browsable data. A parse or launch failure is only logged, and the
						// request is still consumed by returning true.
						Intent intent = Intent.parseUri(url,Intent.URI_INTENT_SCHEME);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						_parent.startActivity(intent);
					}catch (Exception e){
						e.printStackTrace();
					}
					return true;
				}
				// The command is lowercased for matching, but arguments are re-read from the
				// original URL, so their case is kept. Matching uses startsWith, so text after the
				// command name, such as "?args", is allowed.
				String command = url.replaceFirst(prefix, "").toLowerCase();
				if (command.startsWith("initjscontext")) {
					ESLog.d("callbackInitJavaScriptContext();");
					view.loadUrl("javascript:callbackInitJavaScriptContext();");
					return true;
				} else if (command.startsWith("getparams")) {
					String[] paramsArray = getSplitStringsFrom(url);
					if (paramsArray.length < 1) {
						return true;
					}
					// For example, "<prefix>getParams?onParams" gives paramsArray ["onParams"] and
					// loads "javascript:onParams('<_params>')", passing the string set by
					// setParams as a single-quoted literal.
					String script = "javascript:" + paramsArray[0] + "('" + _params + "')";
					ESLog.i("getParams : " + script);
					view.loadUrl(script);
					return true;
				} else if (command.startsWith("callphone")) {
					String[] paramsArray = getSplitStringsFrom(url);
					// The first argument is used as the dial number. ACTION_DIAL only opens the
					// dialer and does not place the call.
					Uri uri = Uri.parse("tel:" + paramsArray[0]);
					Intent intent = new Intent(Intent.ACTION_DIAL, uri);
					_parent.startActivity(intent);
					return true;
				} else if (command.startsWith("showouterbrowser")) {
					String[] paramsArray = getSplitStringsFrom(url);
					if (paramsArray.length < 1) {
						return true;
					}
					String address = paramsArray[0];

					for (int i = 1; i < paramsArray.length; i++) {
						address += "&" + paramsArray[i];
					}
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
					_parent.startActivity(intent);
					return true;
				} else if (command.startsWith("exit")) {
					// The context must be an Activity here. The task is moved back and the
					// affinity finished before the process is killed.
					Activity activity = (Activity) _context;
					activity.moveTaskToBack(true);
					activity.finishAffinity();
					android.os.Process.killProcess(android.os.Process.myPid());
				} else if (command.startsWith("playsound")) {
					// Sound plays unless the stored "setMute" flag is exactly "Y".
					boolean flag = AppDataManager.getInstance().loadData("setMute")
							.equals("Y") == false;
					if (flag) {

						Log.d("에코스 사운드 :", AppDataManager.getInstance().loadData("setMute"));
						MediaPlayer mp = MediaPlayer.create(_parent, R.raw.stamp_sound);
						// Each tap creates its own MediaPlayer, which releases itself once
						// playback ends.
						mp.setOnCompletionListener(MediaPlayer::release);
						mp.start();
					}
					return true;
				}else if(command.startsWith("onpush")){
					AppDataManager.getInstance().saveData("pushYn", "Y");
					return true;
				}else if(command.startsWith("offpush")){
					AppDataManager.getInstance().saveData("pushYn", "N");
					return true;
				}else if(command.startsWith("requestlocationpermission")){
					_parent.requestLocationPermission();

					return true;
				}else if(command.startsWith("showlocationsetting")){
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					_parent.startActivity(intent);

					return true;
				}else if(command.startsWith("dismisspage")) {

					// Closes this page with no return address, so the opener gets no reload
					// result.
					dismissPage(null);

					return true;

				} else if (command.startsWith("showpage")) {

					// Everything after the first '?' is taken as the page URL, unsplit, so a query
					// string inside it is kept whole.
					String pageUrl = getSplitUrlsFrom(url);

					showPage(pageUrl, "none", "none");

					return true;
				} else if (command.startsWith("terminateapp")) {

					_parent.terminateApplication();

					return true;
				} else if (command.startsWith("callfacebook")) {
					Log.d("callFacebook", command);
					String[] paramsArray = getSplitStringsFrom(url);
					if (paramsArray.length < 2) {

						//인자 수가 부족함. 처리하지 않음.

						return true;
					}

					// The arguments arrive URL-encoded. Only the second one is passed on, as the
					// link to share.
					String title = URLDecoder.decode(paramsArray[0]);
					String content = URLDecoder.decode(paramsArray[1]);

					showFBShare( content);
					return true;
				} else if (command.startsWith("callline")) {
					Log.d("callLine", command);
					String[] paramsArray = getSplitStringsFrom(url);
					if (paramsArray.length < 2) {

						//인자 수가 부족함. 처리하지 않음.

						return true;
					}

					String title = URLDecoder.decode(paramsArray[0]);
					String content = URLDecoder.decode(paramsArray[1]);

					showLineShare(title, content);
					return true;
				} else if (command.startsWith("calltwitter")) {
					Log.d("callLine", command);
					String[] paramsArray = getSplitStringsFrom(url);
					if (paramsArray.length < 2) {

						//인자 수가 부족함. 처리하지 않음.

						return true;
					}

					String title = URLDecoder.decode(paramsArray[0]);
					String content = URLDecoder.decode(paramsArray[1]);

					showTwitterShare(title, content);
					return true;
				} else if (command.startsWith("callemail")) {
					Log.d("callEmail", command);
					String[] paramsArray = getSplitStringsFrom(url);
					if (paramsArray.length < 2) {

						//인자 수가 부족함. 처리하지 않음.

						return true;
					}

					String title = URLDecoder.decode(paramsArray[0]);
					String content = URLDecoder.decode(paramsArray[1]);

					showEmail(title, content);
					return true;
				}

				// Prefixed URLs that match no command are left to the default handling.
				return super.shouldOverrideUrlLoading(view, url);
			} else {
				return super.shouldOverrideUrlLoading(view, url);
			}
		}
	}

	public StampBaseWebView _webView;
	public StampWebClient _stampWebClient;
	CallbackManager callbackManager;
	ShareDialog shareDialog;

	/**
	 * Cancelled and cleared in onFinish.
	 */
	private JsResult _result = null;
	public StampActivity _parent = null;
	/**
	 * Passed to the page by the getparams command.
	 */
	private String _params = "";
	private String _animationType = "";
	/**
	 * Set once by dismissPage or dismissPushActivity. It blocks a second teardown and any later
	 * onPrev call on a view whose web view is already destroyed.
	 */
	private Boolean _isDismiss = false;

	Class<? extends Activity> _activityClass = null;
	protected Context _context;

	public StampView(Context context) {
		super(context);
		_context = context;
		// Each constructor passes null, so initView always creates and adds its own web view.
		initView(null);
	}

	public StampView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
		initView(null);
	}

	public StampView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		_context = context;
		initView(null);
	}

	public void loadUrl(String address) {
		CommonUtil.loadUrlToWebView(_context, _webView, address);
	}

	@SuppressLint({"NewApi", "SetJavaScriptEnabled", "ClickableViewAccessibility"})
	public void initView(StampBaseWebView webView) {

		if (webView != null) {
			_webView = webView;
		} else {
			// =============== WebView 초기화. ================
			_webView = new StampBaseWebView(getContext());
			FrameLayout.LayoutParams webViewLayoutParams = new FrameLayout.LayoutParams
					(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			addView(_webView, webViewLayoutParams);
		}

		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(dm);

		_webView.init(dm);
		String clientID = "YOUR_CLIENT_ID";
		String clientSecret = "YOUR_CLIENT_SECRET";
		_webView.setClientID(clientID);
		_webView.setclientSecret(clientSecret);
		_webView.setBackgroundColor(Color.WHITE);
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		// Sets the left edge to the screen width.
		_webView.setLeft(width);
		_webView.setScrollbarFadingEnabled(false);
		_webView.setHorizontalScrollBarEnabled(false);
		_webView.setVerticalScrollBarEnabled(false);
		_webView.setAlwaysDrawnWithCacheEnabled(true);
		_webView.setFocusable(true);
		_webView.setFocusableInTouchMode(true);
		_webView.setVerticalScrollbarOverlay(false);
		_webView.getSettings().setAppCacheMaxSize(1);
		WebSettings webSettings = _webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// API 19 alone gets software rendering.
		if (Build.VERSION.SDK_INT == 19) {
			_webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		if (Build.VERSION.SDK_INT >= 19) {
			// Remote web debugging is turned on only when the app is built debuggable.
			_webView.setWebContentsDebuggingEnabled((_context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		}

		if (Build.VERSION.SDK_INT >= 16) {
			webSettings.setAllowUniversalAccessFromFileURLs(false);
		}

		// Kept when it already exists, so calling initView again reuses the same client.
		if (_stampWebClient == null) {
			_stampWebClient = new StampWebClient(_context, AppDataManager.getInstance().getPrefix());
		}

		_webView.setWebViewClient(_stampWebClient);
		_webView.setDrawingCacheEnabled(true);
		_webView.setAlwaysDrawnWithCacheEnabled(true);
		_webView.setAnimationCacheEnabled(true);
		_webView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);

		_webView.addJavascriptInterface(new SytadexJSInterface(_context, _webView), "Android");
		_webView.requestFocus(View.FOCUS_DOWN);
		_webView.setAllowingTouchPointCount(2);

		// This push is undone by popView in dismissPage or dismissPushActivity.
		AppDataManager.getInstance().pushView(this);
	}

	public void setActivity(StampActivity parent) {
		_parent = parent;

		// Also records the activity on AppDataManager's activity stack, to be popped on dismissal.
		AppDataManager.getInstance().pushActivity(_parent);
	}

	public void setParams(String params) {
		ESLog.d("setParams() : " + params);
		_params = params;
	}

	public void setAnimation(String animationType) {
		_animationType = animationType;
	}

	public void onPrev() {

		if (_isDismiss)
			return;

		// Passes the back action to the page; it is ignored once the page is being dismissed.
		_webView.loadUrl("javascript:onPrev();");
	}

	public void refresh() {
		ESLog.d("webView URL " + _webView.getUrl());
		// Skipped until some URL has loaded, since the reset hook lives in the page script.
		if (_webView.getUrl() != null) {
			ESLog.d("doReset");
			_webView.loadUrl("javascript:onResetPage();");
		}
	}

	public void onPush() {
		try {
			// A failure here is swallowed, so a missing or torn-down page gives no error.
			_webView.loadUrl("javascript: getPushMessages();");
		} catch (Exception e) {

		}
	}

	public void onFinish() {
		// Cancels any held JavaScript dialog result so its dialog does not stay pending.
		if (_result != null) {
			_result.cancel();
		}

		_result = null;
	}

	public void setActivityClass(Class<? extends Activity> activityClass) {
		_activityClass = activityClass;
	}

	private String[] getSplitStringsFrom(String address) {

		// When there is no '?', indexOf gives -1, so the whole URL is split. For example, "p?a&b"
		// gives ["a", "b"].
		String tempString = address.substring(address.indexOf("?") + 1);

		String[] paramsArray = tempString.split("&");

		return paramsArray;
	}

	private String getSplitUrlsFrom(String address) {

		String tempString = address.substring(address.indexOf("?") + 1);

		return tempString;
	}

	/**
	 * The string is loaded unchanged, so the caller must include the "javascript:" scheme.
	 */
	public void sendJavascript(String address) {
		ESLog.i("callBackFunction : " + address);
		_webView.loadUrl(address);
	}

	/**
	 * Records the page and animation on AppDataManager's stacks, then opens it in a new activity,
	 * either _activityClass when set or StampActivity. Started for result, so the child's
	 * dismissal result (STAMP_RETURN_URL with type "reload") reaches the parent.
	 */
	public void showPage(String pageURL, String params, String animationType) {

		AppDataManager.getInstance().pushPageInfo(pageURL, params);
		AppDataManager.getInstance().pushAnimation(animationType);

		ESLog.d("showPage - URL : " + pageURL + "\n\t\tAnimation Type : "
				+ animationType + "\n\t\tParams : " + params);

		Intent intent = new Intent();

		if (_activityClass != null) {
			intent.setClass(_parent, _activityClass);
		} else {
			intent.setClass(_parent, StampActivity.class);
		}
		intent.putExtra("loadUrl", pageURL);
		intent.putExtra("params", params);
		intent.putExtra("animationType", animationType);

		_parent.startActivityForResult(intent, StampActivity.DISMISS_STAMP_ACTIVITY);
	}

	/**
	 * Tears down and destroys the web view, then finishes the hosting activity. The context must
	 * be an Activity. When an address is given, it is returned with type "reload" and RESULT_OK on
	 * the activity's own intent. After this, _webView is null, so no other method that touches it
	 * may run.
	 */
	public void removePage(String address) {
		_webView.clearHistory();
		_webView.clearFormData();
		_webView.clearCache(true);
		_webView.loadUrl("about:blank");
		_webView.destroy();
		_webView = null;

		Activity localActivity = (Activity) _context;

		if (address != null) {
			Intent resultIntent = localActivity.getIntent();
			resultIntent.putExtra(StampActivity.STAMP_RETURN_URL, address);
			resultIntent.putExtra(StampActivity.STAMP_RETURN_TYPE, "reload");
			localActivity.setResult(Activity.RESULT_OK, resultIntent);
		}

		localActivity.finish();
	}

	/**
	 * Pops the page info, view, activity and animation entries pushed when this page opened. The
	 * popped animation decides whether the page slides out before removal.
	 */
	public void dismissPage(final String address) {
		if (_isDismiss)
			return;

		_isDismiss = true;

		AppDataManager.getInstance().popPageInfo();
		AppDataManager.getInstance().popView();
		AppDataManager.getInstance().popActivity();

		String animationType = AppDataManager.getInstance().popAnimation();

		if (animationType != null && animationType.equals("fromRight")) {
			Display display = (_parent.getWindowManager().getDefaultDisplay());
			Point size = new Point();
			display.getSize(size);
			float width = size.x;

			// Slides the page off to the right by one screen width over 600 ms. Removal is delayed
			// to 650 ms so the web view is not destroyed mid-slide.
			ObjectAnimator animation = ObjectAnimator.ofFloat(_webView,
					"translationX", 0, width);
			animation.setDuration(600);
			animation.start();

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					removePage(address);
				}
			}, 650);
		} else {
			removePage(address);
		}

	}

	/**
	 * Unlike dismissPage, this pops only the view and activity stacks, leaves the page info and
	 * animation stacks untouched, and returns no reload address.
	 */
	public void dismissPushActivity(){
		if (_isDismiss)
			return;

		_isDismiss = true;

		AppDataManager.getInstance().popView();
		AppDataManager.getInstance().popActivity();

		removePage(null);
	}

	/**
	 * Opens the messaging app with a prefilled message when its package is installed; otherwise it
	 * opens that app's store listing.
	 */
	public void showLineShare(String title, String content) {
		Log.d("ShareLine", content);

		if(appInstalledOrNot("jp.naver.line.android")) {

			String url = "line://msg/text/" + Uri.encode("Stamp Card Walletをダウンロードして「"+title+"」で特典をもらおう！"+content);
			Intent lineintent = new Intent( Intent.ACTION_VIEW, Uri.parse(url));
			_parent.startActivity(lineintent );

		}else{

			_parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.naver.line.android")));
		}

	}

	public void showTwitterShare(String title, String content) {

		Log.d("ShareTwitter", content);
		if(appInstalledOrNot("com.twitter.android")) {
			try {
				// The text is UTF-8 URL-encoded into the tweet intent's text parameter. An
				// encoding failure is only logged, and nothing opens.
				String encoded_text = URLEncoder.encode(
						"Stamp Card Walletをダウンロードして「"+title+"」で特典をもらおう！"+content, "utf-8");

				String intent_url = String.format( "http://twitter.com/intent/tweet?text=%s", encoded_text );

				Intent twitterintent = new Intent( Intent.ACTION_VIEW, Uri.parse(intent_url));
				_parent.startActivity(twitterintent);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}else{
			_parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.twitter.android")));
		}

	}

	/**
	 * Shares the given string as a link URL through the native Facebook share dialog. Nothing is
	 * shown when the dialog reports that it cannot show link content. Without the app installed,
	 * its store listing opens instead.
	 */
	public void showFBShare(String content) {
		if(appInstalledOrNot("com.facebook.katana")) {
			callbackManager = CallbackManager.Factory.create();
			shareDialog = new ShareDialog(_parent);
			if (ShareDialog.canShow(ShareLinkContent.class)) {
				ShareLinkContent linkContent = new ShareLinkContent.Builder()
						.setContentUrl(Uri.parse(content))
						.build();
				shareDialog.show(linkContent, ShareDialog.Mode.NATIVE);
			}
		}else{
			_parent.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.facebook.katana")));
		}
	}

	public void showEmail(String title, String content) {

		Log.d(title,content);

		final String email = "Stamp Card Walletをダウンロードして「"+title+"」で特典をもらおう！"+content;

		try{
			Uri uri = Uri.parse("mailto:");
			Intent i = new Intent(Intent.ACTION_SENDTO, uri);
			i.putExtra(Intent.EXTRA_TEXT, email);
			PackageManager pm = _parent.getPackageManager();
			// Checks that at least one app can handle a mailto: send before starting it. If none
			// can, the page is asked to show its own alert.
			List<ResolveInfo> appList = pm.queryIntentActivities(i, 0);

			boolean isIntentSafe = appList.size() > 0;

			if(isIntentSafe){
				_parent.startActivity(i);
			}
			else{
				_webView.loadUrl("javascript:alertNotFoundApp();");
			}
		} catch(Exception e){
			System.out.println("email : " + e.getMessage());
		}

	}

	/**
	 * Takes a package name and reports whether the package manager knows it; NameNotFoundException
	 * means not installed.
	 */
	public boolean appInstalledOrNot(String uri) {
		PackageManager pm = _parent.getPackageManager();
		boolean app_installed;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

}
