/*
 * Forwards main-thread messages to a StampActivity: instance creates one shared handler on the
 * context's main looper, setActivity stores the receiving activity, and handleMessage calls its
 * onPushMessage for each message.
 */
package com.sytadex.stampcard.wallet.utill;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sytadex.stampcard.wallet.activity.StampActivity;

public class ActiveMessageHandler extends Handler {
	private static ActiveMessageHandler _instance = null;
	private Activity _activity = null;
	public ActiveMessageHandler(Looper looper) {
		super(looper);
	}

	/**
	 * Message contents are ignored. setActivity must already have stored a StampActivity, because
	 * the cast and call use _activity directly.
	 */
	@Override
	public void handleMessage(Message msg) {
		StampActivity stampActivity = (StampActivity)_activity;
		stampActivity.onPushMessage();
		super.handleMessage(msg);
	}
	
	/**
	 * The first caller's context fixes the looper. Later calls return the same handler whatever
	 * context they pass.
	 */
	public static ActiveMessageHandler instance(Context context) {
		if(_instance == null) {
			_instance = new ActiveMessageHandler(context.getMainLooper());
		}
		return _instance;
	}
	
	public void setActivity(Activity activity) {
		_activity = activity;
	}
	
	public Activity getActivity() {
		return _activity;
	}
	
}
