/*
 * Immutable pair of an event name and its JSON text; EventDispatcher sends the name as a Unity
 * method and the JSON as the message.
 */
package com.seltevel.tools.utils.DataStructures;

public class EventData
{
    private final String name;
    private final String json;

    public EventData(String name, String json)
    {
        this.name = name;
        this.json = json;
    }

    public String getName()
    {
        return name;
    }

    public String getJson()
    {
        return json;
    }
}
