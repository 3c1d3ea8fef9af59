/*
 * Forwards ad lifecycle events to the Unity game through UnityPlayer.UnitySendMessage, with one
 * static method per event for the static, video, video interstitial, panel and playable ad kinds,
 * plus a conversion-model update. Every method goes through send, so the game object name and null
 * handling live in one place. Only the error callbacks carry caller text; the rest pass an empty
 * string. The test classes wait for printed lines of the form "TutoAds onStaticLoaded", which pair
 * this object name with the method name.
 */
package com.seltevel.unity;

import com.unity3d.player.UnityPlayer;

/**
 * Hands the ad events to the game: each callback calls its own name as the method on one game
 * object, with the message, or "", as the argument.
 */
public class UnityBridge
{
    /**
     * Name of the receiving game object; the Unity scene must hold an object with exactly this
     * name, or none of these callbacks reach the game.
     */
    private static final String GAME_OBJECT = "TutoAds";

    private static void send(String method, String message)
    {
        // A null message is sent as "", so onStaticError(null) passes an empty string to
        // UnitySendMessage rather than null.
        UnityPlayer.UnitySendMessage(GAME_OBJECT, method, message == null ? "" : message);
    }

    /**
     * Each method passes its own name to send, so the game object must define a method with that
     * exact name; renaming a Java method here also needs the string changed.
     */
    public static void onConversionModelUpdate() { send("onConversionModelUpdate", ""); }
    public static void onPanelClick() { send("onPanelClick", ""); }
    /**
     * The error callbacks are the only ones that forward caller text, such as the load error
     * messages the tests look for.
     */
    public static void onPanelError(String message) { send("onPanelError", message); }
    public static void onPanelLoaded() { send("onPanelLoaded", ""); }
    public static void onPanelNoFill() { send("onPanelNoFill", ""); }
    public static void onPanelShow() { send("onPanelShow", ""); }
    public static void onPlayableClicked() { send("onPlayableClicked", ""); }
    public static void onPlayableClosed() { send("onPlayableClosed", ""); }
    public static void onPlayableError(String message) { send("onPlayableError", message); }
    public static void onPlayableLoaded() { send("onPlayableLoaded", ""); }
    public static void onPlayableNoFill() { send("onPlayableNoFill", ""); }
    public static void onStaticClicked() { send("onStaticClicked", ""); }
    public static void onStaticClosed() { send("onStaticClosed", ""); }
    public static void onStaticError(String message) { send("onStaticError", message); }
    public static void onStaticLoaded() { send("onStaticLoaded", ""); }
    public static void onStaticNoFill() { send("onStaticNoFill", ""); }
    public static void onStaticOpened() { send("onStaticOpened", ""); }
    public static void onVideoClicked() { send("onVideoClicked", ""); }
    public static void onVideoClosed() { send("onVideoClosed", ""); }
    public static void onVideoCompleted() { send("onVideoCompleted", ""); }
    public static void onVideoError(String message) { send("onVideoError", message); }
    public static void onVideoInterstitialClicked() { send("onVideoInterstitialClicked", ""); }
    public static void onVideoInterstitialClosed() { send("onVideoInterstitialClosed", ""); }
    public static void onVideoInterstitialCompleted() { send("onVideoInterstitialCompleted", ""); }
    public static void onVideoInterstitialError(String message) { send("onVideoInterstitialError", message); }
    public static void onVideoInterstitialLoaded() { send("onVideoInterstitialLoaded", ""); }
    public static void onVideoInterstitialNoFill() { send("onVideoInterstitialNoFill", ""); }
    public static void onVideoInterstitialOpened() { send("onVideoInterstitialOpened", ""); }
    public static void onVideoLoaded() { send("onVideoLoaded", ""); }
    public static void onVideoNoFill() { send("onVideoNoFill", ""); }
    public static void onVideoOpened() { send("onVideoOpened", ""); }
}
