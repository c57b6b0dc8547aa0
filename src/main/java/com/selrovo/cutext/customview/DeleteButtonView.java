/*
 * Image view that can show a small delete icon in its top-right corner and turns a tap on that
 * icon into a confirmation dialog. Touch handling records whether a press began on the icon or
 * elsewhere, and onDraw paints a red or dark overlay from those flags until release or cancel.
 * Confirming calls the registered listener with this view; without a listener, a tap on the icon
 * only clears the overlay.
 */
package com.selrovo.cutext.customview;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.view.MotionEvent;
import android.view.View;

import com.selrovo.cutext.R;
import com.selrovo.cutext.util.AnimationExporter;
import com.selrovo.cutext.util.BitmapUtils;

public class DeleteButtonView extends AppCompatImageView {
    
    public DeleteButtonView(Context context) {
        super(context);
        this.context = context;
        // showDelete's initializer has already set it true here, so the first view built decodes
        // the 20dp icon into the static field even when a subclass clears showDelete afterwards.
        // Later views reuse that icon.
        if(showDelete && sharedDeleteIcon == null) {
            int size = AnimationExporter.dpToPx(20, context);
            sharedDeleteIcon = BitmapUtils.scaleBitmap(
                BitmapFactory.decodeResource(
                    context.getResources(),
                    android.R.drawable.ic_delete
                ),
                size,
                size
            );
        }
    }
    private Context context;
    public static Bitmap sharedDeleteIcon;
    /**
     * Press state written by onTouchEvent and read by onDraw; at most one of the two is true at a
     * time.
     */
    private boolean pressedOutsideIcon = false, pressedDelete = false;
    public boolean showDelete = true;
    private OnDeleteConfirmedListener deleteListener;
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(showDelete) {
            // The icon sits flush with the top-right corner, the same box the touch tests use.
            canvas.drawBitmap(
                sharedDeleteIcon,
                canvas.getWidth() - sharedDeleteIcon.getWidth(),
                0,
                BitmapUtils.bitmapPaint
            );
        }
        /** Touched outside the delete icon and finger has not left - dark overlay */
        if(pressedOutsideIcon)
            canvas.drawColor(0x99000000);
            /** Touched the delete icon and finger has not left - red overlay */
        else if(pressedDelete)
            canvas.drawColor(0x99FF0000);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(showDelete) {
            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Selected delete area
                    if(event.getX() >= getWidth() - sharedDeleteIcon.getWidth() && event.getX() < getWidth() && event.getY() > 0 && event.getY() <= sharedDeleteIcon.getHeight()) {
                        pressedDelete = true;
                        pressedOutsideIcon = false;
                        invalidate();
                        // Returning here keeps the down event from the base class.
                        return true;
                    } else {
                        pressedDelete = false;
                        pressedOutsideIcon = true;
                        // A press elsewhere shows the dark overlay and still reaches the base
                        // class's handling below.
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    pressedOutsideIcon = false;
                    // The dialog appears only if both the down and the up landed inside the icon.
                    if(pressedDelete) {
                        // Selected delete area
                        if(event.getX() >= getWidth() - sharedDeleteIcon.getWidth() && event.getX() < getWidth() && event.getY() > 0 && event.getY() <= sharedDeleteIcon.getHeight()) {
                            pressedDelete = false;
                            invalidate();
                            if(deleteListener != null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(context.getString(R.string.wouldYouDelete));
                                builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteListener.onDeleteConfirmed(DeleteButtonView.this);
                                    }
                                });
                                builder.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                builder.show();
                            }
                            return true;
                        }
                        // Lifted off the icon: the red overlay goes without a dialog.
                        pressedDelete = false;
                        invalidate();
                    } else
                        invalidate();
                    break;
                // Cancel clears both flags so no overlay sticks after the gesture is taken away.
                case MotionEvent.ACTION_CANCEL:
                    pressedOutsideIcon = false;
                    pressedDelete = false;
                    invalidate();
                    break;
            }
        }
        // With showDelete false, every event goes straight to the base class and no overlay flag
        // is ever set.
        return super.onTouchEvent(event);
    }
    /**
     * Setting null removes the listener, after which taps on the icon show no dialog.
     */
    public void setOnDeleteConfirmedListener(OnDeleteConfirmedListener listener) {
        deleteListener = listener;
    }
    public interface OnDeleteConfirmedListener {
        void onDeleteConfirmed(View v);
    }
    
}
