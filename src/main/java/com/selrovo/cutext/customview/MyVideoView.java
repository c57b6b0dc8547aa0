/*
 * A VideoView that notifies one optional listener each time start is called, after the superclass
 * has been asked to begin playback.
 */
package com.selrovo.cutext.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class MyVideoView extends VideoView {

    private OnPlayPauseListener playPauseListener;

    public MyVideoView(Context context) {
        super(context);
    }

    public MyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnPlayPauseListener(OnPlayPauseListener listener) {
        playPauseListener = listener;
    }

    @Override
    public void start() {
        super.start();

        // The listener runs after super.start(); pause is not overridden, so pausing does not
        // notify it.
        if (playPauseListener != null)
            playPauseListener.onPlayPause();
    }

    public interface OnPlayPauseListener {
        void onPlayPause();
    }
}
