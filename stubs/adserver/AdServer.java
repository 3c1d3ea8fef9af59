package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the ad server and the tracking server: an HTTP server on 127.0.0.1 that serves
 * the files of a folder (stubs/adserver) and prints every request it gets, with its body.
 * - A POST to a path answers the VAST file at that path plus ".xml" (v3/load/interstitial.xml,
 *   video.xml, panel.xml, playable.xml), with "{server}" replaced by the server's own address,
 *   or an empty VAST, the no-fill, where there is none.
 * - A GET under /speed_test/ answers 100 KB; under /track/ (tracking links and install tracking)
 *   an empty page; any other path the file there, or 404.
 */
public class AdServer
{
    private static final String EMPTY_VAST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"3.0\"/>";

    private final File folder;
    private final HttpServer server;

    public AdServer(File folder) throws IOException
    {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("AdServer " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);

        File file = new File(folder, path);
        File vast = new File(folder, path + ".xml");
        byte[] answer = null;
        if (exchange.getRequestMethod().equals("POST"))
            answer = (vast.isFile() ? Files.readString(vast.toPath()).replace("{server}", getUrl()) : EMPTY_VAST)
                    .getBytes(StandardCharsets.UTF_8);
        else if (path.startsWith("/speed_test/"))
            answer = new byte[100 * 1024];
        else if (path.startsWith("/track/"))
            answer = new byte[0];
        else if (file.isFile())
            answer = Files.readAllBytes(file.toPath());

        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null || answer.length == 0 ? -1 : answer.length);
        if (answer != null && answer.length > 0)
        {
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(answer);
            }
        }
        exchange.close();
    }
}
