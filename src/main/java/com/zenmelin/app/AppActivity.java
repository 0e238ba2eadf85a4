/*
 * Shows one full-screen WebView with JavaScript turned on; the plain WebViewClient makes tapped
 * links load inside this view rather than in an outside browser.
 */
package com.zenmelin.app;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// 游戏界面: 用 WebView 打开 MainActivity 传来的 "url" (带账号和服务器的游戏页)
public class AppActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView wv = new WebView(this);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient());
		setContentView(wv);

		wv.loadUrl(getIntent().getStringExtra("url"));
	}
}
