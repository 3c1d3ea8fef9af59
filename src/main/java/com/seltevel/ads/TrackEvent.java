package com.seltevel.ads;

import com.seltevel.tools.utils.Logger;

import java.net.HttpURLConnection;
import java.net.URL;

public class TrackEvent
{
    /**
     * Calls a tracking link once, with a GET on its own thread. A null or empty link does nothing.
     */
    public static void dispatchEvent(final String url)
    {
        if (url == null || url.isEmpty())
            return;

        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("GET");
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (Exception e)
                {
                    Logger.d("TutoAds", "TrackEvent: Failed to call " + url);
                }
            }
        }).start();
    }
}
