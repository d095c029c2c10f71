package com.alralor.library.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.widget.CheckBox;

public class ViewPaddingHelper
{
    public static void setPaddingDp(Activity owner, CheckBox checkBox, float paddingDp)
    {
        // On API 17 and above this does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            // Below API 17 the checkbox padding has to be adjusted by hand
            Resources r = owner.getResources();

            // convert the dps to pixels based on density scale
            int pixels = (int) (paddingDp * r.getDisplayMetrics().density + 0.5f);

            // apply the padding but preserve the top, right, and bottom
            checkBox.setPadding(checkBox.getPaddingLeft() + pixels, checkBox.getPaddingTop(),
                    checkBox.getPaddingRight(), checkBox.getPaddingBottom());
        }
    }
}
