/*
 * A button that tints itself while held and while marked chosen: touch events set a pressed flag,
 * setChosen sets a chosen flag, and onDraw paints a translucent overlay over the normal button
 * drawing based on these flags.
 */
package com.selrovo.cutext.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomButton extends AppCompatButton {

    private boolean pressed = false, chosen = false;
    public boolean touchEnabled = true;

    public CustomButton(Context context) {
        super(context);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The dark pressed tint takes priority over the pink chosen tint, and with touch disabled
        // only the chosen tint can show.
        if (pressed && touchEnabled) {
            canvas.drawColor(0x99000000);
        } else if (chosen) {
            canvas.drawColor(0x66FF69B4);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With touch off the pressed flag keeps its last value, so an earlier press tint could
        // stay hidden rather than cleared.
        if (!touchEnabled)
            return super.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                pressed = false;
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                invalidate();
                break;
        }

        // Always defers to the superclass so click handling still runs.
        return super.onTouchEvent(event);
    }

    public void setChosen(boolean chosen) {
        this.chosen = chosen;
        invalidate();
    }

}
