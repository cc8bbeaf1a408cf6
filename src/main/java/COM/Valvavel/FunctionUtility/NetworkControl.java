/*
 * Describes the active connection as a NetType. It returns null when nothing is connected, a type
 * with no proxy on Wi-Fi, and otherwise the system default proxy host and port. isWap is true only
 * when a non-empty proxy host is present.
 */
package COM.Valvavel.FunctionUtility;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 判断当前网络是否要经运营商的 WAP 代理
 */
public class NetworkControl {
	public static class NetType {
		private String proxy;
		private int port;

		NetType(String proxy, int port) {
			this.proxy = proxy;
			this.port = port;
		}

		//有代理即 WAP 方式
		public boolean isWap() {
			return proxy != null && proxy.length() > 0;
		}

		public String getProxy() {
			return proxy;
		}

		public int getPort() {
			return port;
		}
	}

	//没有网络时返回 null；WIFI 不走代理
	public static NetType getNetType(Activity activity) {
		ConnectivityManager con = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = con.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return null;
		if (info.getType() == ConnectivityManager.TYPE_WIFI)
			return new NetType(null, 0);
		// May be null on a mobile network with no proxy set, and isWap then treats the connection
		// as direct.
		String proxy = android.net.Proxy.getDefaultHost();
		return new NetType(proxy, android.net.Proxy.getDefaultPort());
	}
}
