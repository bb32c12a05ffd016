/*
 * Matches only the request path's last name; missing files get 404 without body.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the audio server: serves the files of a folder under /audio/ on loopback.
 */
public class AudioServer
{
	public static HttpServer start(int port, File folder) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/audio/", exchange ->
		{
			File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
			if (!file.isFile())
			{
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.sendResponseHeaders(200, file.length());
			try (OutputStream out = exchange.getResponseBody())
			{
				Files.copy(file.toPath(), out);
			}
		});
		server.start();
		return server;
	}
}
