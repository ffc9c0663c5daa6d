/*
 * Checks how AspectRatioImageView sizes itself around a 2:1 drawable under the aspectFit
 * attribute, and how an ancestor named by referenceView, with width and height ratios, caps that
 * size. Every case goes through measured. It builds a fresh view from an attribute set, can attach
 * it to a parent, and measures it against an exact 300 x 300 spec. size then turns the measured
 * result into a "WxH" string for comparison.
 */
package com.brireno.carinsuranceclaim;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    /**
     * One activity, driven through setup, supplies the context and resources for every view built
     * here.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * A view with the given attributes showing a 100 x 50 drawable, measured in a 300 x 300 box.
     */
    private AspectRatioImageView measured(String fit, FrameLayout parent, String... ratios)
    {
        Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFit, fit);

        // When ratios are given there must be two, width first, and the reference is always the
        // view with id recycler.
        if (ratios.length > 0)
            attributes.addAttribute(R.attr.referenceView, "@id/recycler")
                      .addAttribute(R.attr.widthRatio, ratios[0]).addAttribute(R.attr.heightRatio, ratios[1]);

        AspectRatioImageView view = new AspectRatioImageView(activity, attributes.build());

        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));

        // With no parent the view stays detached, so no ancestor can cap it.
        if (parent != null)
            parent.addView(view);

        // The spec is exact, yet the results show the view leaves it: fitting the height alone
        // gives 300 tall and, at 2:1, 600 wide.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));

        return view;
    }

    private static String size(View view)
    {
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void keepsTheGivenSideOrFitsInsideBoth()
    {
        // 300 wide at 2:1 gives 150 tall; fitting both sides of the 300 square keeps that, since
        // 150 already fits the height.
        assertEquals("300x150", size(measured("width", null)));
        assertEquals("600x300", size(measured("height", null)));
        assertEquals("300x150", size(measured("width|height", null)));
    }

    @Test
    public void theReferencedAncestorCapsTheSize()
    {
        FrameLayout ancestor = new FrameLayout(activity);
        FrameLayout parent = new FrameLayout(activity);

        ancestor.setId(R.id.recycler);
        ancestor.addView(parent);
        // The ancestor is never measured, so the cap comes from these 400 x 400 layout params.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));

        // 0.5 x 400 by 0.3 x 400 leaves 200 x 120, and the 2:1 drawable fits as 200 x 100.
        assertEquals("200x100", size(measured("width|height", parent, "0.5", "0.3")));
        // Ratios of 1 leave the ancestor out.
        assertEquals("300x150", size(measured("width|height", parent, "1", "1")));

        // In a window, with no ancestor of that id, the search ends at the root and caps nothing.
        FrameLayout content = new FrameLayout(activity);

        activity.setContentView(content);
        assertEquals("300x150", size(measured("width|height", content, "0.5", "0.3")));
    }
}
