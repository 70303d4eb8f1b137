/*
 * Checks that AspectRatioImageView keeps an exact measure unchanged when the ancestor named by its
 * ratioParent is absent.
 */
package com.brarovex.topbirdringtones;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void aCappingAncestorThatIsNotThereLeavesTheSizeAsGiven() throws Exception {
        Activity activity = LauncherTest.startLauncher();
        AspectRatioImageView view = new AspectRatioImageView(activity,
                Robolectric.buildAttributeSet()
                        .addAttribute(R.attr.ratioParent, "@id/toolbar")
                        .addAttribute(R.attr.ratioWidth, "0.5")
                        .build());
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        view.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        // Both exact specs come back unchanged, with no reshaping by the 0.5 width ratio.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
