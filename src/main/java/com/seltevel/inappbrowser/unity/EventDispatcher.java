/*
 * Holds the browser's event listener in one public static field, which stays null until it is
 * assigned.
 */
package com.seltevel.inappbrowser.unity;

public class EventDispatcher
{
	public static ITutoBrowserEventListener event_listener;
}
