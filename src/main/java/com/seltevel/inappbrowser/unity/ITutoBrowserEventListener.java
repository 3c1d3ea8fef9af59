package com.seltevel.inappbrowser.unity;

/**
 * The browser's events. Unity hands in its implementation through UnityBridge.setDelegate.
 */
public interface ITutoBrowserEventListener
{
	void onBrowserClosed();
	void onBrowserStartedLoading(String url);
	void onBrowserFinishedLoading(String url);
	void onBrowserFinishedLoadingWithError(String url, String description);
	void onBrowserHttpResponse(String url, String status);
	void onBrowserJSCallback(String result);
}
