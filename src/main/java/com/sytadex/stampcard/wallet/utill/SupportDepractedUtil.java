/*
 * Loads a drawable by resource id, calling Context.getDrawable on API 21 and above and the
 * Resources call on older versions.
 */
package com.sytadex.stampcard.wallet.utill;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;

/**
 * deprecated 된 API 를 버전에 맞게 호출
 */
public class SupportDepractedUtil {

    @SuppressWarnings("deprecation")
    public static Drawable getDrawable(Context context, int id) {
        // Context.getDrawable was added in API 21, so the branch below runs only on earlier
        // devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getDrawable(id);
        }
        return context.getResources().getDrawable(id);
    }
}
