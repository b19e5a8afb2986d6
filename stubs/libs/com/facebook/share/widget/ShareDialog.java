// Stand-in for the Facebook SDK's ShareDialog (its Maven Central build needs androidx from an
// unreachable registry): hands the link to the Facebook app with a plain share intent.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    public enum Mode { NATIVE }

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class;
    }

    /**
     * The mode is ignored here, unlike the SDK, which picks the share path by it.
     */
    public void show(ShareLinkContent content, Mode mode) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, String.valueOf(content.getContentUrl()));
        intent.setPackage("com.facebook.katana");
        activity.startActivity(intent);
    }
}
