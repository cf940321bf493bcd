/*
 * Shows the page named by the "url" extra in a full-screen WebView with JavaScript enabled, and
 * loads links clicked inside the page in that same WebView.
 */
package com.ValviVia.pdfreader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

public class WebviewActivity extends Activity{
	private WebView webView;
	private Button backButton;
	@Override
	protected void onCreate(Bundle b){
		super.onCreate(b);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		Intent i = getIntent();
		webView = new WebView(this);
		webView.loadUrl(i.getStringExtra("url"));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		layout.addView(webView, layoutParams);
		// requestWindowFeature has to be called before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layout);
	}
	private class WebViewClient extends android.webkit.WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			view.loadUrl(url);
			return true;
		}
	}
}
