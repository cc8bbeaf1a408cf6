/*
 * Uploads one local file to the URL from ApplicationState.getUploadImageUrl() as a single-part
 * multipart POST and returns the server's trimmed reply text. The constructor only stores the path
 * and the Activity; doup() does the work on the calling thread, reading the network type first to
 * pick a proxy. Any non-200 status, an empty reply or any exception all give the same "error"
 * string.
 */
package COM.Valvavel.Handler;

import COM.Valvavel.FunctionUtility.NetworkControl;
import COM.Valvavel.Module.ApplicationState;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * 上传图片文件，返回服务器上的文件名，失败返回 "error"
 */
public class UploadFile {
	private String filePath;
	private Activity activity;

	public UploadFile(String filePath, Activity a) {
		this.filePath = filePath;
		this.activity = a;
	}

	public String doup() {
		// The timestamp keeps the boundary unique per call; the same value must appear in the
		// Content-Type header and in the body markers.
		String boundary = "----FitMiss" + System.currentTimeMillis();
		try {
			File file = new File(filePath);
			URL url = new URL(ApplicationState.getUploadImageUrl());
			HttpURLConnection conn;
			NetworkControl.NetType netType = NetworkControl.getNetType(activity);
			// A WAP network type routes the request through that network's HTTP proxy host and
			// port; a null type or any other type connects directly.
			if (netType != null && netType.isWap())
				conn = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(netType.getProxy(), netType.getPort())));
			else
				conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			// The part header names the field "file" and always declares image/jpeg, whatever the
			// file holds; the blank line ends the headers.
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.getName()
					+ "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			FileInputStream in = new FileInputStream(file);
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			// The closing marker adds a trailing "--" after the boundary, which ends the multipart
			// body.
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != 200)
				return "error";
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			while ((n = is.read(buf)) > 0)
				reply.write(buf, 0, n);
			is.close();
			// A reply of only whitespace trims to empty and is reported as "error".
			String name = reply.toString("UTF-8").trim();
			return name.length() == 0 ? "error" : name;
		} catch (Exception e) {
			return "error";
		}
	}
}
