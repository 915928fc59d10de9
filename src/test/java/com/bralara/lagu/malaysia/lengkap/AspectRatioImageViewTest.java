/*
 * Measures AspectRatioImageView holding a 200 by 100 drawable under a given aspectRatioMode and
 * checks that the free side follows the 2:1 ratio.
 */
package com.bralara.lagu.malaysia.lengkap;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private AspectRatioImageView view(String mode) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, mode).build());
        // The fixed intrinsic size gives every case below a width-to-height ratio of 2:1.
        Drawable drawable = new ColorDrawable() {
            @Override public int getIntrinsicWidth() { return 200; }
            @Override public int getIntrinsicHeight() { return 100; }
        };
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void widthDrivesHeight() {
        AspectRatioImageView view = view("width");
        view.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(600, view.getMeasuredWidth());
        // 600 wide at 2:1 gives 600 * 100 / 200 = 300, which fits the 1000 height limit.
        assertEquals(300, view.getMeasuredHeight());
    }

    @Test
    public void bothFlagsFitInsideTheBox() {
        AspectRatioImageView view = view("width|height");
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
        assertEquals(400, view.getMeasuredWidth());
        // With both flags the 2:1 shape must fit a 400 by 400 box: width 400 gives height 200,
        // which fits, while height 400 would need width 800.
        assertEquals(200, view.getMeasuredHeight());
    }
}
