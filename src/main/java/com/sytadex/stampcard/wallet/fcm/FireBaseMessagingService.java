/*
 * Receives Firebase Cloud Messaging callbacks. A new registration token is kept through
 * AppDataManager under "pushId", and each data message becomes an alert. sendNotification reads
 * the payload's "data" and "custom" fields, URL-decodes them, and pulls out the alert title, body
 * and link, which it also stores in AppDataManager's in-memory map. If the app's process is in the
 * foreground, the ActiveMessageHandler has an activity and the screen is not locked, the alert
 * goes to that handler as a Message. Otherwise it is posted as a system notification that opens
 * PushActivity with the same three fields as JSON.
 */
package com.sytadex.stampcard.wallet.fcm;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.sytadex.stampcard.wallet.R;
import com.sytadex.stampcard.wallet.activity.PushActivity;
import com.sytadex.stampcard.wallet.manager.AppDataManager;
import com.sytadex.stampcard.wallet.utill.ActiveMessageHandler;
import com.sytadex.stampcard.wallet.web.ESLog;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FireBaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";
    public FireBaseMessagingService() { }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.d("NEW_TOKEN", s);

        // The token is written to SharedPreferences, so the manager gets the application context
        // first: a token may come while no screen has run.
        AppDataManager.getInstance().setContext(getApplicationContext());
        AppDataManager.getInstance().saveData("pushId",s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // Only messages that carry a data map produce an alert; a message with an empty data map
        // is logged and dropped.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // The data map's string form is what sendNotification parses with JSONObject, so the
            // payload is expected to hold "data" and "custom" entries.
            sendNotification( remoteMessage.getData().toString() );
        }
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }


    /**
     * A JSONException from a missing key or malformed text ends the method quietly, so neither a
     * handler message nor a notification is produced.
     */
    private void sendNotification( String messageBody ) {

        String data;
        String custom;

        ESLog.d("Received Message : " + messageBody);

        try{
            JSONObject obj = new JSONObject(messageBody);
            // getString throws JSONException when the key is absent, and the catch below turns
            // that into a silent return.
            data = obj.getString("data");
            custom = obj.getString("custom");
            if(data == null || data == "" || custom == null || custom == "") return ;

            try {
                // Both fields arrive percent-encoded and are decoded before parsing, e.g. "%7B"
                // becomes "{" and "+" becomes a space.
                data = URLDecoder.decode(data, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                data = null;
            }

            try {
                custom = URLDecoder.decode(custom, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                custom = null;
            }
        }catch(JSONException e){
            e.printStackTrace();
            return ;
        }


        String alertTitle;
        String alertBody;
        String customLink;

        try{
            // data must decode to an object with an "alert" object holding string "title" and
            // "body"; custom must decode to an object holding "link".
            JSONObject dataObj = new JSONObject(data);
            JSONObject alertObj = dataObj.getJSONObject("alert");
            alertTitle = alertObj.getString("title");
            alertBody = alertObj.getString("body");

            // The values go into the in-memory map only, so other screens can read the latest
            // alert while the process lives; nothing here writes them to preferences.
            AppDataManager.getInstance().putData("alertTitle", alertTitle);
            AppDataManager.getInstance().putData("alertBody", alertBody);

            ESLog.d("Received Decoded Message(alertTitle) : " + alertTitle);
            ESLog.d("Received Decoded Message(alertBody) : " + alertBody);


            JSONObject customObj = new JSONObject(custom);
            customLink = customObj.getString("link");
            AppDataManager.getInstance().putData("customLink", customLink);
            ESLog.d("Received Decoded Message(customStr1) : " + customLink);

            ActiveMessageHandler msgHandler = ActiveMessageHandler.instance(this);

            KeyguardManager myKM = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);

            // All three checks must pass for in-app delivery: isTopRunning, a handler with an
            // attached activity, and a keyguard that does not restrict input. If any one fails,
            // the notification branch runs.
            if(isTopRunning(this) && msgHandler.getActivity() != null && !myKM.inKeyguardRestrictedInputMode()){

                // Message.obtain(handler) sets the handler as the target, so sendMessage queues it
                // on that handler's looper; obj carries the JSONObject itself, not its text.
                Message m = Message.obtain(msgHandler);

                JSONObject obj = new JSONObject();

                obj.put("alertTitle", alertTitle);
                obj.put("alertBody", alertBody);
                obj.put("customLink", customLink);

                m.obj = obj;

                msgHandler.sendMessage(m);

            }else{

                JSONObject obj = new JSONObject();
                obj.put("alertTitle", alertTitle);
                obj.put("alertBody", alertBody);
                obj.put("customLink", customLink);

                NotificationManager notif = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                Intent intent = new Intent( this , PushActivity.class );

                // The alert is passed as the string extra "PUSH_DATA", so PushActivity has to
                // parse it back into JSON.
                intent.putExtra("PUSH_DATA",obj.toString());

                // With CLEAR_TOP, if PushActivity is already in the task, the activities above it
                // are closed and it is reused rather than stacked again.
                intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );

                // Request code 0 with FLAG_UPDATE_CURRENT makes every alert share one
                // PendingIntent whose extras are replaced by the newest alert's data.
                PendingIntent pendingIntent = PendingIntent.getActivity( this , 0 , intent , PendingIntent.FLAG_UPDATE_CURRENT );

                String channelId = getString(R.string.default_notification_channel_id);
                Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                        .setContentTitle(alertTitle)
                        .setContentText(alertBody)
                        .setTicker(alertBody)
                        .setSmallIcon(R.drawable.push_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                        .setWhen(System.currentTimeMillis())
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);


                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){

                    // Since android Oreo notification channel is needed.
                    String channelName = getString(R.string.default_notification_channel_name);
                    NotificationChannel channel = new NotificationChannel(channelId,
                            channelName,
                            NotificationManager.IMPORTANCE_HIGH);
                    // Creating a channel whose id already exists leaves that channel as it is, so
                    // calling this on every alert is harmless.
                    notif.createNotificationChannel(channel);
                }

                // The notification id is always 0, so each new alert replaces the one already
                // shown instead of adding another.
                notif.notify(0 , notificationBuilder.build() );
            }
        }catch(JSONException e){ return ;}

    }

    /**
     * Looks only at the first entry returned by getRunningAppProcesses, and returns true when that
     * entry has foreground importance and lists this package. For example, a first entry at
     * IMPORTANCE_FOREGROUND with pkgList containing this package name gives true.
     */
    private boolean isTopRunning(Context context) {
        boolean result = false;

        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        final ActivityManager.RunningAppProcessInfo appProcessInfo = procInfos.get(0);

        if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            for (String pkg : appProcessInfo.pkgList) {
                if (pkg.equals(context.getPackageName())) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

}
