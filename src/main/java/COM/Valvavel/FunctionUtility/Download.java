package COM.Valvavel.FunctionUtility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;

/**
 * Title : Downloader<br>
 * Description: This function is used to handle all Downloading processes <br>
 * 
 */

public class Download {

	public final static String PIC_CACHE = "FitMissCache";

	/**
	 * Download image by URL
	 * 
	 * @param imgUrl
	 *            URL of the images
	 * @param activity
	 *            Activity component
	 * @return Bitmap
	 * @throws Exception
	 */
	public static Bitmap getBitmapFromUrl(String imgUrl, Activity activity)
			throws Exception {
		// An empty save path puts the cached file directly in the cache folder.
		return getBitmapFromUrl(imgUrl, "", activity);
	}

	/**
	 * Download image by URL and then save to local disk
	 * 
	 * @param imgUrl
	 *            URL of the images
	 * @param savePath
	 *            The place of saving image in disk
	 * @param activity
	 *            Activity component
	 * @return Bitmap
	 * @throws Exception
	 */
	public static Bitmap getBitmapFromUrl(String imgUrl, String savePath,
			Activity activity) throws Exception {
		// Stays null if the URL is malformed or the connection or read fails with an IOException.
		// Those errors are printed and swallowed, not thrown.
		Bitmap bitmap = null;
		try {
			URLConnection conn = urlConnectionFactory(activity, imgUrl);

			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			// The bitmap is decoded and the stream closed before any disk work, so the returned
			// image does not depend on the cache write.
			bitmap = BitmapFactory.decodeStream(bis);
			bis.close();

			// A reply that does not decode as a picture is not cached.
			if (bitmap != null && IOFile.sdcardExist()) {
				IOFile.createFolder(new File(IOFile.createSDCardPath(PIC_CACHE)
						+ savePath));
				String fileName = IOFile.createSDCardPath(PIC_CACHE) + savePath
						+ IOFile.getFileName(imgUrl);
				// The cache is keyed only by the file name taken from the URL. An existing file is
				// never overwritten, so two URLs ending in the same name share one entry.
				if (!(new File(fileName)).isFile()) {
					File myCaptureFile = new File(fileName);
					BufferedOutputStream bos = new BufferedOutputStream(
							new FileOutputStream(myCaptureFile));
					// The image is always re-encoded as JPEG at quality 80, whatever its original
					// format.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
					bos.flush();
					bos.close();
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;

	}

	/**
	 * Get string content by URL
	 * 
	 * @param stringUrl
	 *            the URL of the string
	 * @param activity
	 *            Activity component
	 * @return String
	 */
	public static String getStringFromUrl(String stringUrl, Activity activity) {
		String result = "";
		try {
			URLConnection conn = urlConnectionFactory(activity, stringUrl);

			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			// available() only sizes the initial buffer; the buffer grows as bytes are appended.
			ByteArrayBuffer baf = new ByteArrayBuffer(bis.available());
			int data;
			while ((data = bis.read()) != -1) {
				baf.append((byte) data);
			}
			// The bytes are always decoded as UTF-8. The result stays "" when the request fails.
			result = EncodingUtils.getString(baf.toByteArray(), "UTF-8");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	// Download network files
	public void downFile(String url, String path, String fileName)
			throws IOException {
		// Without an SD card this method returns without downloading anything.
		if (IOFile.sdcardExist()) {

			// Get the network file name
			String FileName = null;
			// A null or empty name falls back to the name derived from the URL.
			if (fileName == null || "".equals(fileName)) {
				FileName = IOFile.getFileName(url);
			} else {
				FileName = fileName;
			}
			// The target folder is not created here and must already exist under /sdcard.
			String s = "/sdcard/" + path + "/";

			// Create URL
			URL Url = new URL(url);

			// Create connection
			URLConnection conn = Url.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			// A response without a positive Content-Length is rejected before any local file is
			// created.
			if (conn.getContentLength() <= 0) {
				throw new RuntimeException("无法获知文件大小 ");
			}
			if (is == null) {
				throw new RuntimeException("无法获取文件");
			}

			// Generate local files
			FileOutputStream FOS = null;
			try {
				FOS = new FileOutputStream(s + FileName);
				byte[] buf = new byte[1024];
				int numread;

				while ((numread = is.read(buf)) != -1) {
					FOS.write(buf, 0, numread);
				}
				FOS.close();

			} catch (Exception e) {
				throw new RuntimeException("文件保存错误");
			}

			try {
				is.close();
			} catch (Exception ex) {

			}

		}
	}

	/**
	 * get the {@link URLConnection} object on basis of
	 * {@link NetworkControl.NetType}
	 * 
	 * @param activity
	 * @param url
	 * @return URLConnectiion
	 * @throws IOException
	 */
	private static URLConnection urlConnectionFactory(Activity activity,
			String url) throws IOException {
		URLConnection conn;
		NetworkControl.NetType netType = NetworkControl.getNetType(activity);

		URL _url = new URL(url);
		// WAP network types route through the proxy host and port supplied by NetType; all others
		// connect directly.
		if (netType != null && netType.isWap()) {
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
					netType.getProxy(), netType.getPort()));
			conn = _url.openConnection(proxy);
			conn.connect();
		} else {
			conn = _url.openConnection();
			conn.connect();
		}

		return conn;
	}
}
