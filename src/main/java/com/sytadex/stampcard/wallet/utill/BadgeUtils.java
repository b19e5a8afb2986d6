/*
 * Clears the app icon's badge by broadcasting a badge-count update of zero that names the app's
 * launcher activity.
 */
package com.sytadex.stampcard.wallet.utill;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * 앱 아이콘의 뱃지(읽지 않은 개수) 처리
 */
public class BadgeUtils {

    public static void clearBadge(Context context) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launch activity there is no component to name in the broadcast, so nothing is
        // sent.
        if (launchIntent == null || launchIntent.getComponent() == null) {
            return;
        }
        ComponentName launcher = launchIntent.getComponent();

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        // The package and class extras tell a receiving launcher which icon the count applies to.
        intent.putExtra("badge_count", 0);
        intent.putExtra("badge_count_package_name", launcher.getPackageName());
        intent.putExtra("badge_count_class_name", launcher.getClassName());
        context.sendBroadcast(intent);
    }
}
