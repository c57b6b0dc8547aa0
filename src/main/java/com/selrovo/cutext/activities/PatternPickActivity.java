/*
 * Lets the user pick a pattern image from the assets folder pattern and returns its asset path to
 * the caller. onCreate lists the folder, adds a 100 dp square ImageView for each file to
 * layoutPattern, and restores the horizontal scroll position saved in AppConfig.patternScrollX.
 * Tapping an image sets RESULT_OK with an extra "pattern", stores the current scroll position for
 * the next visit, and finishes.
 */
package com.selrovo.cutext.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selrovo.cutext.AppConfig;
import com.selrovo.cutext.R;
import com.selrovo.cutext.util.AnimationExporter;

import java.io.IOException;
import java.io.InputStream;

public class PatternPickActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_patternpick);
        LinearLayout layoutPattern =
                (LinearLayout)findViewById(R.id.layoutPattern);

        try {
            String[] files = this.getAssets().list("pattern");

            ImageView[] imageViews = new ImageView[files.length];
            // One params object, sized through AnimationExporter.dpToPx, is shared by every image,
            // and a 20 dp right margin spaces the images apart.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    AnimationExporter.dpToPx(100,this),
                    AnimationExporter.dpToPx(100, this));
            params.setMargins(0, 0, AnimationExporter.
                    dpToPx(20, this),
                    0);

            final HorizontalScrollView scrollView
                    = (HorizontalScrollView) findViewById(R.id.scrollView);
            // Posted so the scroll is applied after layout. AppConfig.patternScrollX holds the
            // scroll X saved on the last pick.
            scrollView.post(new Runnable() {
                @Override
                public final void run() {
                    scrollView.setScrollX(AppConfig.patternScrollX);
                }
            });

            // If any file fails to open, the IOException ends the loop at that file; images added
            // before it stay in the row.
            for(int i = 0; i < files.length; i++)
            {
                imageViews[i] = new ImageView(this);
                imageViews[i].setLayoutParams(params);

                // Each asset is decoded into a Drawable, and its stream is closed before the next
                // file is opened.
                InputStream patternStream = this.getAssets().open("pattern" + "/" + files[i]);
                Drawable patternImage =
                        Drawable.createFromStream(patternStream, null);
                patternStream.close();

                imageViews[i].setImageDrawable(patternImage);
                imageViews[i].setScaleType(ImageView.ScaleType.FIT_CENTER);

                // The tag keeps the bare file name, for example dots.png, which the click turns
                // into pattern/dots.png.
                imageViews[i].setTag(files[i]);
                imageViews[i].setOnClickListener(new View.OnClickListener() {
                   @Override
                    public final void onClick(View view) {
                       Intent intent = new Intent();
                       intent.putExtra("pattern", "pattern" + "/" + view.getTag().toString());

                       PatternPickActivity.this.setResult(Activity.RESULT_OK, intent);
                       // Saved before finish, so the posted Runnable in the next instance scrolls
                       // back to this position.
                       AppConfig.patternScrollX = scrollView.getScrollX();
                       PatternPickActivity.this.finish();
                    }
                });
                layoutPattern.addView(imageViews[i]);
            }
        }
        catch(IOException error)
        {

        }
    }
}
