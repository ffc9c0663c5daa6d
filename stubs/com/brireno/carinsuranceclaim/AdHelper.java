// Stand-in for the ad service, which is not rebuilt here: it loads no ad and shows nothing, so the
// screen's ad slot stays empty.
package com.brireno.carinsuranceclaim;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdHelper
{
    private AdHelper()
    {
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout)
    {
        if (adLayout != null)
            adLayout.setVisibility(View.GONE);
    }

    static void refresh()
    {
    }
}
