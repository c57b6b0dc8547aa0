package com.selrovo.cutext.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.selrovo.cutext.BackgroundPrinter;
import com.selrovo.cutext.R;
import com.selrovo.cutext.util.BitmapUtils;

public class BgFxButton extends AppCompatImageView {

    public boolean showOverlay = false;
    private BackgroundPrinter effect;
    private boolean needsRender = true;

    public BgFxButton(Context context) {
        super(context);
        initEffect(context);
    }

    public BgFxButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initEffect(context);
    }

    private void initEffect(Context context) {
        effect = new BackgroundPrinter(context, false);

        // the tag has the form "<name>:<mode>"; a button made in code has none yet and takes mode 0
        String tag = getTag() == null ? "0" : getTag().toString();
        // Text after the first colon is the mode; with no colon the whole tag is parsed.
        int mode = Integer.parseInt(tag.substring(tag.indexOf(":") + 1));

        effect.color = getResources().getColor(R.color.bgKakao);
        effect.setFx(mode);

        if (mode == 9) {
            effect.margin = 15;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // render the effect preview once into a bitmap
        if (needsRender) {
            // Cleared first so the preview is built once, on the first draw, at that canvas size.
            needsRender = false;
            Bitmap bm = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bm);
            effect.draw(c);

            c.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), BitmapUtils.strokePaint);

            this.setImageBitmap(bm);

            // Later draws show only the stored bitmap, so the effect is dropped.
            effect.renderer = null;
            effect = null;
        }

        super.onDraw(canvas);

        if (showOverlay)
            canvas.drawColor(0x44FF4081);

    }

}
