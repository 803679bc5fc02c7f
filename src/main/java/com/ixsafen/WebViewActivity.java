package com.ixsafen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the extra "url" full screen. "disableTitle" drops the title bar; "disableBackButton"
 * makes back do nothing, otherwise back goes back in the page history and then closes.
 */
public class WebViewActivity extends Activity
{
	private WebView _webView;
	private boolean _disableBackButton;


	@SuppressLint( "SetJavaScriptEnabled" )
	public static WebView createWebView( Activity activity )
	{
		WebView webView = new WebView( activity );
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled( true );
		settings.setDomStorageEnabled( true );

		// with a client set, tapped links load in this view instead of the browser
		webView.setWebViewClient( new WebViewClient() );

		return webView;
	}


	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		if( getIntent().getBooleanExtra( "disableTitle", false ) )
			requestWindowFeature( Window.FEATURE_NO_TITLE );

		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
		_disableBackButton = getIntent().getBooleanExtra( "disableBackButton", false );

		_webView = createWebView( this );
		setContentView( _webView, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
		_webView.loadUrl( getIntent().getStringExtra( "url" ) );
	}


	@Override
	public void onBackPressed()
	{
		if( _disableBackButton )
			return;

		if( _webView.canGoBack() )
			_webView.goBack();
		else
			super.onBackPressed();
	}

}
