/*
 * Handles a tapped push message that arrives as JSON in the PUSH_DATA extra. alertTitle, alertBody
 * and customLink are stored in AppDataManager. The activity then either starts IntroActivity or
 * tells the previous page's web view to run getPushMessages(), and stampView.dismissPushActivity
 * follows in both cases. Malformed JSON or a missing key finishes the activity.
 */
package com.sytadex.stampcard.wallet.activity;

import android.content.Intent;
import android.os.Bundle;

import com.sytadex.stampcard.wallet.manager.AppDataManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PushActivity extends StampActivity{
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent intent = getIntent();
            String pushData = intent.getStringExtra("PUSH_DATA");
            System.out.println("aa :"+pushData);

            try{
                int pageCount = AppDataManager.getInstance().getPageLength();
                JSONObject jsonObject = new JSONObject(pushData);
                AppDataManager.getInstance().putData("alertTitle", jsonObject.getString("alertTitle"));
                AppDataManager.getInstance().putData("alertBody", jsonObject.getString("alertBody"));
                AppDataManager.getInstance().putData("customLink", jsonObject.getString("customLink"));
                // With a page count of 0 the intro is started instead of calling into a previous
                // page's web view.
                if(pageCount ==0){
                    startActivity(new Intent(this, IntroActivity.class));
                    stampView.dismissPushActivity();
                    return;
                }
                AppDataManager.getInstance().getPrevView()._webView.loadUrl("javascript:getPushMessages();");
                stampView.dismissPushActivity();
            }catch(JSONException e){
                finish();
            }

        }

        @Override
        protected void onDestroy() {
            stampView.onFinish();
            super.onDestroy();
        }
    }
