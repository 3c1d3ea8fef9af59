/*
 * Static entry points called from the Unity player that control the in-app browser. Every action
 * except setDelegate, setDisplayOptions and isInAppBrowserOpened starts the browser activity with
 * an intent carrying a "request" extra, which the activity dispatches in onCreate or onNewIntent.
 * Display options and the event listener are handed over through static fields, so they take
 * effect before the activity reads them.
 */
package com.seltevel.inappbrowser.unity;

import android.content.Intent;

import com.seltevel.inappbrowser.TutoWebViewActivity;
import com.seltevel.inappbrowser.data.DisplayOptions;
import com.unity3d.player.UnityPlayer;

public final class UnityBridge 
{
	/**
	 * Every browser callback checks this static field, so events are dropped until a listener is
	 * set.
	 */
	public static void setDelegate(ITutoBrowserEventListener event_listener)
	{
		EventDispatcher.event_listener = event_listener;
	}
	
	public static void openURL(final String url, final DisplayOptions options)
	{
		// Null or empty input returns without starting the activity; executeJS and loadHTML apply
		// the same check.
		if (url == null || url.equals(""))
			return;
		
        // Set before the intent is sent, so the WebViewClient already sees these options for the
        // first load.
        TutoWebViewActivity.setDisplayOptions(options);

        final Intent intent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), TutoWebViewActivity.class)
        		.putExtra("request", "openURL")
        		.putExtra("url", url);
        
        UnityPlayer.currentActivity.startActivity(intent);
	}
	
	public static void setDisplayOptions(DisplayOptions options)
	{
		TutoWebViewActivity.setDisplayOptions(options);
	}
	
	public static void loadHTML(final String html, final DisplayOptions options)
	{
		if (html == null || html.equals(""))
			return;
		
		TutoWebViewActivity.setDisplayOptions(options);
		
		Intent intent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), TutoWebViewActivity.class)
        		.putExtra("request", "loadHTML")
        		.putExtra("html", html);
        
        UnityPlayer.currentActivity.startActivity(intent);
	}
	
	public static void executeJS(final String js_command)
	{
		if (js_command == null || js_command.equals(""))
			return;
		
        final Intent intent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), TutoWebViewActivity.class)
        		.putExtra("request", "executeJS")
        		.putExtra("js_command", js_command);
        
        UnityPlayer.currentActivity.startActivity(intent);
	}
	
	public static boolean isInAppBrowserOpened()
	{
		// Reflects only whether a page was shown and the activity has not been destroyed; it is
		// not tied to the panel's visibility.
		return TutoWebViewActivity.is_browser_displayed;
	}
	
	public static void clearCache()
	{		
        final Intent intent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), TutoWebViewActivity.class)
        		.putExtra("request", "clearCache");
        
        UnityPlayer.currentActivity.startActivity(intent);
	}
	
	public static void closeBrowser()
	{
		// If no browser activity is running, this creates one that immediately closes and still
		// reports onBrowserClosed.
		final Intent intent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), TutoWebViewActivity.class)
				.putExtra("request", "closeBrowser");
		UnityPlayer.currentActivity.startActivity(intent);
	}
}
