package com.seltevel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.seltevel.ads.TutoAds;
import com.seltevel.ads.adloader.AdLoader;

import org.apache.commons.io.FileUtils;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import adserver.AdServer;

/**
 * What the tests share: the lines that the Unity and ad-server stand-ins print, and the ad-server
 * stand-in on a copy of stubs/adserver.
 */
public class TestSupport
{
    private static final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

    static
    {
        System.setOut(new PrintStream(System.out, true)
        {
            @Override
            public void println(String line)
            {
                lines.add(line);
                super.println(line);
            }
        });
    }

    public static void clearPrinted()
    {
        lines.clear();
    }

    /**
     * Waits up to 10 s for a printed line that holds the text, and returns it.
     */
    public static String awaitPrinted(String text) throws InterruptedException
    {
        for (int i = 0; i < 200; i++)
        {
            synchronized (lines)
            {
                for (String line : lines)
                    if (line.contains(text))
                        return line;
            }
            Thread.sleep(50);
        }
        fail("Not printed: " + text);
        return null;
    }

    public static void assertNotPrinted(String text) throws InterruptedException
    {
        Thread.sleep(500);
        synchronized (lines)
        {
            for (String line : lines)
                assertFalse(line, line.contains(text));
        }
    }

    /**
     * A copy of stubs/adserver that a test may add VAST files to.
     */
    public static File copyServerFolder() throws IOException
    {
        File folder = Files.createTempDirectory("adserver").toFile();
        FileUtils.copyDirectory(new File("stubs/adserver"), folder);
        return folder;
    }

    /**
     * Starts the ad server on a copy of stubs/adserver and the plug-in against it, as the game would.
     */
    public static AdServer startAds(File folder) throws IOException
    {
        AdServer server = new AdServer(folder);
        AdLoader.setVastUrl(server.getUrl() + "v3/load/");
        AdLoader.setSpeedTestPacketUrl(server.getUrl() + "speed_test/100KB.css");
        AdLoader.setCacheFailedTimeout(0);
        clearPrinted();
        TutoAds.init(RuntimeEnvironment.getApplication(), "1001", "android");
        return server;
    }
}
