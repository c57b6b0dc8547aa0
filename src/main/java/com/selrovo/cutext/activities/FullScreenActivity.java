/*
 * Plays a PreViewer effect full screen while keeping the device awake. onCreate sets the viewer's
 * fullscreen flag for four imageRatio values and passes it BitmapUtils.settings and
 * BitmapUtils.cutextHelper. The effect id from the intent extra "animation" starts on first window
 * focus. onPause stops a running effect and onResume restarts it, and onDestroy stops it.
 */
package com.selrovo.cutext.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.selrovo.cutext.AppConfig;
import com.selrovo.cutext.PreViewer;
import com.selrovo.cutext.R;
import com.selrovo.cutext.util.BitmapUtils;

public class FullScreenActivity extends Activity {

	/**
	 * Makes the first-focus start happen once, so later focus changes do not restart the effect.
	 */
	private boolean animationStarted = false;
	private PreViewer viewer;
	/**
	 * -1 means there is no effect to restore after a pause.
	 */
	private int savedAnimation = -1; 
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fullscreen);
		viewer = (PreViewer) findViewById(R.id.fullScreenViewer);
		
		// 디바이스가 깨어있는 동작 유지
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        switch(AppConfig.imageRatio)
        {
        	case 43:
        	case 169:
        	case 1610:
        	case 11:
        		// Any other imageRatio value leaves fullscreen at its default.
        		viewer.fullscreen = true;
        		break;
        	default:
        		break;
        }
        
        this.viewer.setPrinters(BitmapUtils.settings, BitmapUtils.cutextHelper);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    super.onWindowFocusChanged(hasFocus);

	    if (hasFocus && !animationStarted) {
	        animationStarted = true;
	        viewer.updateLayout();
	        int effect = this.getIntent().getExtras().getInt("animation");
	        this.viewer.setEffect(effect, false);
	    }
	}
	
	@Override
	public void onDestroy()
	{
		this.viewer.setEffect(-1, true);
		super.onDestroy();
	}
	
	@Override
	public void onPause()
	{
		// Stops the effect only when one is running, and keeps its id so onResume can restart the
		// same effect.
		savedAnimation = this.viewer.getAniEffect();
		if(savedAnimation != -1)
			this.viewer.setEffect(-1, true);
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if(savedAnimation != -1)
			this.viewer.setEffect(savedAnimation, true);
	}
}
