package com.selrovo.cutext.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.selrovo.cutext.FontManager;
import com.selrovo.cutext.R;

public class HelpActivity extends AppCompatActivity {
	private WebView helpWebView;
	
	@Override 
	public void onBackPressed() {
		// Back steps through the WebView history until the index page is showing, then leaves. Before
		// the first page has loaded there is no URL, and back leaves.
		if(this.helpWebView.getUrl() == null || this.helpWebView.getUrl().contains("index"))
			super.onBackPressed();
		else
			this.helpWebView.goBack();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_help);
		helpWebView = (WebView) findViewById(R.id.webView);
		
		// Index 1 loads the Korean help. Any other index loads English.
		if(FontManager.localeIndex == 1) {
			helpWebView.loadUrl("file:///android_asset/help/ko/index.html");
		}
		else {
			helpWebView.loadUrl("file:///android_asset/help/en/index.html");
		}
	}
}
