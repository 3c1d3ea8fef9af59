package com.seltevel.tools.utils;

import com.seltevel.tools.utils.DataStructures.EventData;
import com.unity3d.player.UnityPlayer;

/**
 * Sends the tools' events to Unity: the event's name is the method, its JSON the message.
 */
public class EventDispatcher
{
    private static final String GAME_OBJECT = "TutoTools";

    public static void dispatch(EventData event)
    {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, event.getName(), event.getJson());
    }
}
