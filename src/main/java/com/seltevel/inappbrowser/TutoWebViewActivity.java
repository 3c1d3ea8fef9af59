/*
 * Hosts a WebView-based in-app browser that is driven entirely by intents whose "request" extra
 * names an action. onCreate and onNewIntent both pass the intent to handleRequest, which
 * dispatches to openURL, loadHTML, executeJS, clearCache or closeBrowser. Page events from the
 * WebViewClient and script results are forwarded to the listener held in EventDispatcher, and each
 * forward is skipped when no listener is set. The layout starts hidden and is shown only when a
 * page is loaded. Closing runs a slide-out animation whose end calls closeBrowser, which notifies
 * the listener and finishes the activity.
 */
package com.seltevel.inappbrowser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltevel.inappbrowser.data.DisplayOptions;
import com.seltevel.inappbrowser.unity.EventDispatcher;

import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

public class TutoWebViewActivity extends Activity 
{
	/**
	 * Static so the bridge can set it before the activity exists; the WebViewClient reads it on
	 * every event, so later changes also affect an open browser.
	 */
	private static DisplayOptions display_options = DisplayOptions.default_options; 
	/**
	 * Shared with UnityBridge.isInAppBrowserOpened; set true once a page is shown and reset on
	 * create and destroy.
	 */
	public static boolean is_browser_displayed = false;
	
	private String current_url;
	private RelativeLayout root_layout;
	private WebView web_view;
	private LinearLayout click_block_overlay;
	private TextView back_text_button;
	/**
	 * Set by onReceivedError and cleared at the end of each onPageFinished, so it spans exactly
	 * one load.
	 */
	private boolean received_error;
	
	private Animation open_browser_anim;
	private Animation close_browser_anim;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        is_browser_displayed = false;
        
        // Must run first, because the following setters use web_view, back_text_button and
        // click_block_overlay, which are only assigned here.
        setLayout();
        setClickListener();
        setWebClient();
        setAnimations();
        
        handleRequest(getIntent());
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
    	super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onNewIntent(Intent intent) 
    {     
    	// Lets an already running instance take further requests, such as executeJS or
    	// closeBrowser, without being recreated.
    	handleRequest(intent);
        super.onNewIntent(intent);
    }
    
    @Override
    protected void onDestroy()
    {
    	is_browser_displayed = false;
    	super.onDestroy();
    }
	// AUXILIAR METHODS

    private void handleRequest(Intent intent)
    {
    	String intent_request = intent.getStringExtra("request");
    	
    	// Intents without a request extra, and unknown request names in the switch below, are
    	// ignored.
    	if (intent_request == null)
    		return;
    	
    	switch(intent_request)
        {
        	case "openURL": openURL(intent.getStringExtra("url")); break;
        	case "closeBrowser": closeBrowser(); break;
            case "loadHTML": loadHTML(intent.getStringExtra("html")); break;
            case "executeJS": executeJS(intent.getStringExtra("js_command")); break;
            case "clearCache": clearCache(); break;
        }
    }
   
    
    private boolean isPackageWebBrowser(String package_name)
    {
    	// Packages of known web browser apps
    	switch(package_name)
    	{
	    	case "com.android.chrome":
	    	case "org.mozilla.firefox":
	    	case "com.sec.android.app.sbrowser":
	    	case "com.opera.browser":
	    	case "com.opera.mini.native":
	    	case "com.seraphic.openinet.pre":
	    	case "com.UCMobile.intl":
	    	case "com.ucturbo":
	    	case "com.microsoft.emmx":
	    	case "com.cloudmosa.puffinTV":
	    	case "privacy.explorer.fast.safe.browser":
	    	case "com.brave.browser":
	    	case "com.cliqz.browser":
	    	case "com.vivaldi.browser":
	    	case "com.duckduckgo.mobile.android":
	    	case "com.hisense.odinbrowser":
	    	case "com.mx.browser":
	    	case "com.naver.whale":
	    	case "com.tvwebbrowser.v22":
	    	case "org.torproject.android":
	    	case "org.torproject.torbrowser":
	    	case "org.mozilla.focus":
	    	case "jp.co.lunascape.android.ilunascape":
	    	case "jp.co.fenrir.android.sleipnir":
	    	case "cm.browser.privatewindow.download":      		    		
	    		{
	    		return true;
	    		}
    	}
    	
    	return false;
    }
		
    /**
     * Estimates the physical diagonal in inches; for example, 1080x1920 px at 420 dpi gives 2.57
     * by 4.57 inches, a diagonal of about 5.24, so the phone layout is used.
     */
    private boolean isTablet()
    {
    	DisplayMetrics metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	
    	float height = metrics.heightPixels / metrics.ydpi;
    	float width = metrics.widthPixels / metrics.xdpi;

    	double diagonal = Math.sqrt(width * width + height * height);
    	
    	return diagonal >= 6.5;
    }
    
	// SETTERS
    
    private void setAnimations()
    {
        open_browser_anim = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.slide_in_anim);
        open_browser_anim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
            	// The overlay stays visible while the panel slides, so taps cannot reach the page
            	// mid-animation.
            	click_block_overlay.setVisibility(View.VISIBLE);
            }
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) 
            {
            	click_block_overlay.setVisibility(View.GONE);
            }
        });
        
        close_browser_anim = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.slide_out_anim);
        close_browser_anim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
            	click_block_overlay.setVisibility(View.VISIBLE);
            }
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) 
            {
            	// The overlay is left visible here, because closeBrowser finishes the activity
            	// anyway.
            	closeBrowser();
            }
        });
    }
	
    public static void setDisplayOptions(DisplayOptions options) 
    {
    	display_options = options;
    }
    
    private void setClickListener()
    {
    	back_text_button.setOnClickListener(new View.OnClickListener ()
    	{
			@Override
			public void onClick(View v) 
			{
				// Closing always goes through the animation, and its end listener calls
				// closeBrowser.
				root_layout.startAnimation(close_browser_anim);
			}
        });
    }
    
    private void setLayout()
    {
        LayoutInflater inflater = getLayoutInflater(); 
        
        root_layout = (RelativeLayout)inflater.inflate(isTablet() ? R.layout.browser_layout_tablet : R.layout.browser_layout_phone, null, true);
        web_view = root_layout.findViewById(R.id.BrowserWebView);
        click_block_overlay = root_layout.findViewById(R.id.ClickBlockOverlay);
        back_text_button = root_layout.findViewById(R.id.BrowserHeaderBack);
        
        
        // Stays hidden until openURL or loadHTML reveals it, so requests such as executeJS or
        // clearCache do not show an empty panel.
        root_layout.setVisibility(View.GONE);
        addContentView(root_layout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
    }
    
    private void setWebClient()
    {
    	if (web_view == null)
    		return;
    	
    	WebView.setWebContentsDebuggingEnabled(true);
    	
        WebSettings settings = web_view.getSettings();
        
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowContentAccess(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setDefaultTextEncodingName("utf-8");
        
        web_view.setWebChromeClient(new WebChromeClient());
        web_view.setWebViewClient(new WebViewClient()
        {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				// Returning true cancels the navigation, so with navigation disabled, link clicks
				// inside the page go nowhere.
				if (!display_options.navigation_enabled)
					return true;
				
				// True means an external app took the URL and the WebView skips it; false lets the
				// WebView load it.
				return tryHandleUrlLoad(url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) 
			{
				super.onPageStarted(view, url, favicon);
				if (EventDispatcher.event_listener != null)
					EventDispatcher.event_listener.onBrowserStartedLoading(url);
			}

			@Override
			public void onPageFinished(WebView view, String url) 
			{
				super.onPageFinished(view, url);
				
				// Runs after each load, so inputs created later by page scripts are not affected.
				if (!display_options.input_html_tags_enabled)
	        		web_view.evaluateJavascript("document.querySelectorAll(\"input\").forEach(x => x.disabled = true)", null);
				
				// Skip the finished callback for a page that failed to load
	        	if ((EventDispatcher.event_listener != null) && !received_error)
					EventDispatcher.event_listener.onBrowserFinishedLoading(url);
	        	
	        	// Reset here so a failure on one page does not suppress the finished event of the
	        	// next.
	        	received_error = false;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
			{
				super.onReceivedError(view, errorCode, description, failingUrl);
				if (EventDispatcher.event_listener != null)
					EventDispatcher.event_listener.onBrowserFinishedLoadingWithError(failingUrl, description);
				
				// Marks the page as failed so onPageFinished does not report success
				received_error = true;
			}

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) 
			{
				super.onReceivedHttpError(view, request, errorResponse);
				
				// The status code is sent as text, for example "404".
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && EventDispatcher.event_listener != null)
					EventDispatcher.event_listener.onBrowserHttpResponse(request.getUrl().toString(), String.valueOf(errorResponse.getStatusCode()));
			}
        });
    }
    
    /**
     * Returns true only when another activity was started for the URL. Returns false when the
     * caller should load the URL itself: an unparsable intent URI, no matching activity, any
     * exception, or a URL that resolves to a known web browser.
     */
    private boolean tryHandleUrlLoad(String url)
    {
		Context context = web_view.getContext();
		PackageManager pm = context.getPackageManager();
		
		// Handle intent:// URIs
		if (url.startsWith("intent://"))
		{
			Intent intent;
			try {
				intent = Intent.parseUri(url,Intent.URI_INTENT_SCHEME);
			} 
			catch (URISyntaxException e) {
				return false;
			}
            if (intent != null) {
                // Adding BROWSABLE and clearing the component and selector makes the system
                // resolve the target by action, data and category rather than by an explicit
                // component named in the URI.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    return false;
                }
                return true;
            }
            return false;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			ActivityInfo info = intent.resolveActivityInfo(pm, 0);
			
			// For example, an https link whose default handler is a listed browser stays in the
			// WebView, while a mailto link that resolves to a mail app is launched externally.
			if (info != null && isPackageWebBrowser(info.packageName))
				return false;
			
			// If nothing resolves, startActivity throws ActivityNotFoundException, and the catch
			// below turns that into false.
			context.startActivity(intent);
			
		} catch (Exception ex) {
			return false;
		}
    	
    	return true;
    }
    
	// CONTROLS
    public void openURL(String url)
    {	
    	// Open the URL in an external app if one handles it, otherwise show it in the in-app browser
    	if (!tryHandleUrlLoad(url))
    	{   		
            // The slide-in runs only on the first display; loading a new URL into a visible panel
            // just replaces the page.
            if (root_layout.getVisibility() != View.VISIBLE)
            {
            	root_layout.setVisibility(View.VISIBLE);
            	root_layout.startAnimation(open_browser_anim);
            }
    		web_view.loadUrl(url);
    		is_browser_displayed = true;
    	}
    	else
    		finish();
    }
    
    public void loadHTML(String html)
    {
    	// Shown without the slide-in animation, unlike openURL.
    	root_layout.setVisibility(View.VISIBLE);
    	// The HTML is Base64-encoded so that characters such as '#' or '%' in the markup are not
    	// read as URL syntax by loadData.
    	web_view.loadData(Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
    	is_browser_displayed = true;
    }

    public void executeJS(String js)
    {
    	web_view.evaluateJavascript(js, new ValueCallback<String>() 
            {
                @Override
                public void onReceiveValue(String s) 
                {
                	if (EventDispatcher.event_listener != null)
						EventDispatcher.event_listener.onBrowserJSCallback(s);
                }
            });
    }
    
    public void clearCache()
    {
    	web_view.clearCache(true);
    }
    
    @Override
    public void onBackPressed()
    {
    	// Back does not finish the activity directly; the close animation's end listener does so
    	// through closeBrowser.
    	root_layout.startAnimation(close_browser_anim);
    }
    
    public void closeBrowser()
    {
    	current_url = null;
    	// Clear the page contents
        web_view.loadUrl("javascript:document.open();document.close();");
        
        root_layout.setVisibility(View.GONE);
        
        if (EventDispatcher.event_listener != null)
			EventDispatcher.event_listener.onBrowserClosed();
        
        finish();
    }
}
