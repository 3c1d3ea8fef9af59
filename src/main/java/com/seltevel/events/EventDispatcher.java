/*
 * Forwards ad lifecycle events to the Unity side: every method is a static one-line relay to a
 * UnityBridge callback, and no state is kept. The four send*Event methods take an ad type constant
 * from AdLoader and pick the matching per-type relay, so callers that only know the numeric type
 * can still raise the right event. A value matching none of the five constants falls into the
 * default branch and is dropped without any log or error. Open, close and complete events have no
 * router, so callers pick those relays by name.
 */
package com.seltevel.events;

import com.seltevel.ads.adloader.AdLoader;
import com.seltevel.unity.UnityBridge;

public class EventDispatcher {

	/**
	 * Has no ad type and no router, so it is raised only by calling it directly.
	 */
	public static void conversionModelUpdate() { UnityBridge.onConversionModelUpdate(); }
	
	public static void panelClick() { UnityBridge.onPanelClick(); }
	public static void panelError(String message) { UnityBridge.onPanelError(message); }
	public static void panelLoaded() { UnityBridge.onPanelLoaded(); }
	public static void panelNofill() { UnityBridge.onPanelNoFill(); }
	public static void panelShow() { UnityBridge.onPanelShow(); }
	public static void playableCompleted() { UnityBridge.onVideoCompleted(); }
	
	public static void playableClicked() { UnityBridge.onPlayableClicked(); }
	public static void playableClosed() { UnityBridge.onPlayableClosed(); }
	public static void playableError(String message) { UnityBridge.onPlayableError(message); }
	public static void playableLoaded() { UnityBridge.onPlayableLoaded(); }
	public static void playableNoFill() { UnityBridge.onPlayableNoFill(); }
	public static void playableOpened() { UnityBridge.onVideoOpened(); }

	// Ad types: 1 static, 2 video, 3 video interstitial, 4 panel, 5 playable
	public static void sendAdClickEvent(int valueAdType) {
		// Each case breaks, so case order does not matter. Example:
		// sendAdClickEvent(AdLoader.AD_TYPE_PANEL) goes to panelClick and then
		// UnityBridge.onPanelClick; an unknown type such as 0 reaches Unity as nothing at all.
		switch (valueAdType) {
			case AdLoader.AD_TYPE_VIDEO: EventDispatcher.videoClicked(); break;
			case AdLoader.AD_TYPE_STATIC: EventDispatcher.staticClicked(); break;
			case AdLoader.AD_TYPE_VIDEO_INTERSTITIAL: EventDispatcher.videoInterstitialClicked(); break;
			case AdLoader.AD_TYPE_PANEL: EventDispatcher.panelClick(); break;
			case AdLoader.AD_TYPE_PLAYABLE: EventDispatcher.playableClicked(); break;
			default:
				break;
		}
	}
	/**
	 * Uses the same type-to-relay mapping as the click router, so a new ad type has to be added to
	 * all four routers to be reported consistently.
	 */
	public static void sendAdLoadedEvent(int valueAdType) {
		switch (valueAdType) {
			case AdLoader.AD_TYPE_VIDEO: EventDispatcher.videoLoaded(); break;
			case AdLoader.AD_TYPE_STATIC: EventDispatcher.staticLoaded(); break;
			case AdLoader.AD_TYPE_VIDEO_INTERSTITIAL: EventDispatcher.videoInterstitialLoaded(); break;
			case AdLoader.AD_TYPE_PANEL: EventDispatcher.panelLoaded(); break;
			case AdLoader.AD_TYPE_PLAYABLE: EventDispatcher.playableLoaded(); break;
			default:
				break;
		}
	}
	/**
	 * errorMessage is handed to the chosen relay unchanged, null included; nothing here formats or
	 * checks it.
	 */
	public static void sendErrorEvent(int valueAdType, String errorMessage) {
		switch (valueAdType) {
			case AdLoader.AD_TYPE_VIDEO: EventDispatcher.videoError(errorMessage); break;
			case AdLoader.AD_TYPE_STATIC: EventDispatcher.staticError(errorMessage); break;
			case AdLoader.AD_TYPE_VIDEO_INTERSTITIAL: EventDispatcher.videoInterstitialError(errorMessage); break;
			case AdLoader.AD_TYPE_PANEL: EventDispatcher.panelError(errorMessage); break;
			case AdLoader.AD_TYPE_PLAYABLE: EventDispatcher.playableError(errorMessage); break;
			default:
				break;
		}
	}
	/**
	 * For panels the relay is spelled panelNofill, unlike the other NoFill relays, so search for
	 * both spellings when renaming.
	 */
	public static void sendNoFillEvent(int valueAdType) {
		switch (valueAdType) {
			case AdLoader.AD_TYPE_VIDEO: EventDispatcher.videoNoFill(); break;
			case AdLoader.AD_TYPE_STATIC: EventDispatcher.staticNoFill(); break;
			case AdLoader.AD_TYPE_VIDEO_INTERSTITIAL: EventDispatcher.videoInterstitialNoFill(); break;
			case AdLoader.AD_TYPE_PANEL: EventDispatcher.panelNofill(); break;
			case AdLoader.AD_TYPE_PLAYABLE: EventDispatcher.playableNoFill(); break;
			default:
				break;
		}
	}
	
	/**
	 * staticOpened and staticClosed are reachable only by direct calls, because no router handles
	 * open or close events.
	 */
	public static void staticClicked() { UnityBridge.onStaticClicked(); }
	public static void staticClosed() { UnityBridge.onStaticClosed(); }
	public static void staticError(String message) { UnityBridge.onStaticError(message); }
	public static void staticLoaded() { UnityBridge.onStaticLoaded(); }
	public static void staticNoFill() { UnityBridge.onStaticNoFill(); }
	public static void staticOpened() { UnityBridge.onStaticOpened(); }

	/**
	 * Video and video interstitial relays are kept apart, so the two kinds of video reach
	 * different UnityBridge callbacks.
	 */
	public static void videoClicked() { UnityBridge.onVideoClicked(); }
	public static void videoClosed() { UnityBridge.onVideoClosed(); }
	public static void videoCompleted() { UnityBridge.onVideoCompleted(); }
	public static void videoError(String message) { UnityBridge.onVideoError(message); }
	public static void videoInterstitialClicked() { UnityBridge.onVideoInterstitialClicked(); }
	public static void videoInterstitialClosed() { UnityBridge.onVideoInterstitialClosed(); }
	public static void videoInterstitialCompleted() { UnityBridge.onVideoInterstitialCompleted(); }
	public static void videoInterstitialError(String message) { UnityBridge.onVideoInterstitialError(message); }
	public static void videoInterstitialLoaded() { UnityBridge.onVideoInterstitialLoaded(); }
	public static void videoInterstitialNoFill() { UnityBridge.onVideoInterstitialNoFill(); }
	public static void videoInterstitialOpened() { UnityBridge.onVideoInterstitialOpened(); }
	public static void videoLoaded() { UnityBridge.onVideoLoaded(); }
	public static void videoNoFill() { UnityBridge.onVideoNoFill(); }
	public static void videoOpened() { UnityBridge.onVideoOpened(); }

}
