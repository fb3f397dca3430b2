/*
 * Fetches URLs over HTTP and posts a photo with its position as a multipart form. Every request
 * ends in read, which accepts only a 200 response, gathers the whole body in memory and
 * disconnects even when reading fails. getHtml and uploadFile both decode the bytes they get back
 * as UTF-8.
 */
package com.synodor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 与服务器通信
 */
public class Html
{
	public static double X = -1;
	public static double Y = -1;

	public static String getHtml(String url) throws IOException
	{
		return new String(getBytes(url), StandardCharsets.UTF_8);
	}

	public static byte[] getBytes(String url) throws IOException
	{
		return read((HttpURLConnection) new URL(url).openConnection());
	}

	/** 以 multipart/form-data 上传图片和位置，返回服务器的应答 */
	public static String uploadFile(String url, String path, double x, double y, double degree, String imei)
			throws IOException
	{
		// The boundary must not occur inside the body, and the millisecond clock makes it differ
		// from one request to the next.
		String boundary = "----synodor" + System.currentTimeMillis();
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		String[][] fields =
		{
		{ "x", String.valueOf(x) },
		{ "y", String.valueOf(y) },
		{ "degree", String.valueOf(degree) },
		{ "imei", imei == null ? "" : imei } };
		for (String[] field : fields)
		{
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n"
					+ field[1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		// The file part follows the four text fields and declares image/jpeg whatever the file
		// holds; its bytes are read into memory whole.
		out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
				+ Paths.get(path).getFileName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n")
				.getBytes(StandardCharsets.UTF_8));
		out.write(Files.readAllBytes(Paths.get(path)));
		// The boundary followed by two dashes ends the form, and closing the stream sends the body
		// before the response is read.
		out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		out.close();
		return new String(read(conn), StandardCharsets.UTF_8);
	}

	private static byte[] read(HttpURLConnection conn) throws IOException
	{
		try
		{
			// Any status other than 200 raises an IOException that names the URL and the code.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new IOException(conn.getURL() + ": " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
			{
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toByteArray();
		}
		finally
		{
			conn.disconnect();
		}
	}
}
