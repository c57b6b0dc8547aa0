/*
 * Extends LinearLayout so that each call to setVisibility on this view is passed on to one
 * optional listener after the superclass has applied it.
 */
package com.selrovo.cutext.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ControlLayout extends LinearLayout {

    OnVisibilityChangedListener visibilityListener;

    public ControlLayout(Context context) {
        super(context);
    }

    public ControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        visibilityListener = listener;
    }

    @Override
    public void setVisibility(int v) {
        super.setVisibility(v);

        // The listener fires even when the value is unchanged, and a parent being hidden does not
        // call this method.
        if (visibilityListener != null)
            visibilityListener.onVisibilityChanged(v);
    }

    public interface OnVisibilityChangedListener {
        void onVisibilityChanged(int visibility);
    }

}
