/*
 * Builds a modal loading dialog: a translucent, untitled dialog whose full-screen layout is dimmed
 * with half-transparent black and shows a loading image spinning in the centre. The caller gets it
 * unshown, must call show, and later dismiss it; because it is not cancelable, the back key cannot
 * close it.
 */
package com.sytadex.stampcard.wallet.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.sytadex.stampcard.wallet.R;
import com.sytadex.stampcard.wallet.utill.CommonUtil;
import com.sytadex.stampcard.wallet.utill.SupportDepractedUtil;

public class ProgressDlg {

    public static Dialog progressDlgImage(Context context) {

        Dialog dlg = new Dialog(context);
        Window wnd = dlg.getWindow();
        wnd.getContext().setTheme(android.R.style.Theme_Translucent_NoTitleBar);

        RelativeLayout mainLayout = new RelativeLayout(context);
        dlg.setContentView(mainLayout);

        // Layout params exist only after setContentView attaches the layout, so these lines must
        // follow it.
        mainLayout.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
        mainLayout.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
        // Alpha 128 of 255 gives roughly 50% black over the screen.
        mainLayout.setBackgroundColor(Color.argb(128, 0, 0, 0));

        ImageView imageView = new ImageView(context);
        imageView.setImageDrawable(SupportDepractedUtil.getDrawable(context, R.drawable.loading));
        mainLayout.addView(imageView);

        // After addView the image carries RelativeLayout params, so this cast holds; 70 dp is
        // converted to pixels for the current screen density.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        lp.width = CommonUtil.PixelFromDP(context, 70);
        lp.height = CommonUtil.PixelFromDP(context, 70);

        // The pivot sits at the image centre (0.5 of its own width and height). With a linear
        // interpolator, one 360-degree turn takes 800 ms and repeats without end.
        RotateAnimation rotate = new RotateAnimation(0, 360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(800);
        rotate.setRepeatCount(RotateAnimation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());

        imageView.startAnimation(rotate);

        dlg.setCancelable(false);

        return dlg;
    }
}
