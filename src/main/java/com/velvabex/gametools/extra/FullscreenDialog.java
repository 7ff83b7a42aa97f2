/*
 * Dialog that, when given a layout resource, removes the title bar, makes the window background
 * transparent and stretches the window to fill the screen. Only the layout-resource overload is
 * overridden, so setContentView with a View gets none of this.
 */
package com.velvabex.gametools.extra;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;

public class FullscreenDialog extends Dialog {


    public FullscreenDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Must come before super.setContentView, because Android rejects window feature requests
        // made after content has been added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(layoutResID);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }


}
