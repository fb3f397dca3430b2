// Stand-in for the app's server (its config file synodor.txt and motu/*.php) and for the static map
// image service, which can't be had here. JDK only; listens on 127.0.0.1.
// Run alone: java stubs/server/SynodorServer.java PORT
// The app reaches it through the JVM's proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class SynodorServer
{
	/** a stored upload */
	public static class Photo
	{
		public final int id;
		public final String x;
		public final String y;
		public final byte[] jpeg;

		public Photo(int id, String x, String y, byte[] jpeg)
		{
			this.id = id;
			this.x = x;
			this.y = y;
			this.jpeg = jpeg;
		}
	}

	public final List<Photo> photos = new CopyOnWriteArrayList<>();
	public final List<String> reports = new CopyOnWriteArrayList<>();
	public final List<String> advice = new CopyOnWriteArrayList<>();
	private final HttpServer server;
	private final Random random = new Random();

	public SynodorServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			Matcher photo = Pattern.compile("/motu/uploads/(\\d+)\\.jpg").matcher(path);
			if (path.equals("/synodor.txt"))
			{
				send(ex, 200, ("127.0.0.1:" + server.getAddress().getPort()).getBytes(StandardCharsets.UTF_8));
			}
			else if (path.equals("/motu/upload.php") && ex.getRequestMethod().equals("POST"))
			{
				upload(ex);
			}
			else if (photo.matches())
			{
				Photo p = find(Integer.parseInt(photo.group(1)));
				send(ex, p == null ? 404 : 200, p == null ? new byte[0] : p.jpeg);
			}
			else if (path.equals("/motu/report.php") && query.containsKey("id"))
			{
				reports.add(query.get("id"));
				send(ex, 200, "ok".getBytes(StandardCharsets.UTF_8));
			}
			else if (path.equals("/motu/advice.php") && query.containsKey("data"))
			{
				advice.add(query.get("data"));
				System.out.println("advice: " + query.get("data"));
				send(ex, 200, "ok".getBytes(StandardCharsets.UTF_8));
			}
			else if (path.equals("/staticimage"))
			{
				send(ex, 200, map(Integer.parseInt(query.get("width")), Integer.parseInt(query.get("height"))));
			}
			else
			{
				send(ex, 404, new byte[0]);
			}
		}
		catch (RuntimeException e)
		{
			send(ex, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** stores the photo and answers id,x,y of another unreported photo, or of this one while there is none */
	private void upload(HttpExchange ex) throws IOException
	{
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> fields = new HashMap<>();
		byte[] jpeg = null;
		for (String part : body.split(Pattern.quote(boundary)))
		{
			int end = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (end < 0 || !name.find())
			{
				continue;
			}
			String content = part.substring(end + 4, part.length() - 2);
			if (part.substring(0, end).contains("filename="))
			{
				jpeg = content.getBytes(StandardCharsets.ISO_8859_1);
			}
			else
			{
				fields.put(name.group(1), content);
			}
		}
		if (jpeg == null || jpeg.length == 0)
		{
			send(ex, 400, "no photo".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Photo mine = new Photo(photos.size() + 1, fields.getOrDefault("x", "-1"), fields.getOrDefault("y", "-1"), jpeg);
		List<Photo> others = new ArrayList<>();
		for (Photo p : photos)
		{
			if (!reports.contains(String.valueOf(p.id)))
			{
				others.add(p);
			}
		}
		photos.add(mine);
		Photo back = others.isEmpty() ? mine : others.get(random.nextInt(others.size()));
		send(ex, 200, (back.id + "," + back.x + "," + back.y).getBytes(StandardCharsets.UTF_8));
	}

	private Photo find(int id)
	{
		for (Photo p : photos)
		{
			if (p.id == id)
			{
				return p;
			}
		}
		return null;
	}

	/** the map renderer's stand-in: a plain land-coloured image with a marker at its centre */
	private static byte[] map(int width, int height) throws IOException
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0xE8E0C8));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.RED);
		g.fillOval(width / 2 - 10, height / 2 - 10, 20, 20);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static Map<String, String> query(String raw)
	{
		Map<String, String> query = new HashMap<>();
		if (raw != null)
		{
			for (String pair : raw.split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
				{
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException
	{
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	public static void main(String[] args) throws IOException
	{
		int port = Integer.parseInt(args[0]);
		new SynodorServer(port);
		System.out.println("synodor server stand-in on 127.0.0.1:" + port);
	}
}
