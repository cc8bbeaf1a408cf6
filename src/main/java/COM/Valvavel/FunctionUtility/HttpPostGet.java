/*
 * Sends form POSTs and GETs to the stored url and returns the response body, or a Chinese message
 * string in its place, so callers tell success from failure only by the text. Each call first asks
 * NetworkState for an available network and returns its message when there is none. On a WAP
 * network, as reported by NetworkControl, the client is routed through that network's proxy host
 * and port. The url must be set, through the constructor or setUrl, before either call.
 */
package COM.Valvavel.FunctionUtility;

import COM.Valvavel.Module.ApplicationState;

import android.app.Activity;

import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Title : HttpPostGet<br>
 * Description: Operate HTTP Post or Get<br>
 */

public class HttpPostGet {

	/**
	 * The URL of the process File
	 */
	private String url;

	public HttpPostGet() {

	}

	public HttpPostGet(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * HTTP Post only accept String Parameters
	 * 
	 * @param httpParams
	 * @param activity
	 * @return String
	 * @throws Exception
	 */
	public String Post(List<NameValuePair> httpParams, Activity activity)
			throws Exception {
		NetworkState networkstate = new NetworkState(activity);
		String backStatus = networkstate.checkBackgroundNetwork();
		// checkBackgroundNetwork yields "success" or a no-network message, which is returned as
		// is, with no request made.
		if (!backStatus.equals("success")) {
			return backStatus;
		}
		HttpPost httpPostRequest = new HttpPost(url);
		String ret = "网络异常，请检查是否开启了WIFI或GPRS。";
		try {
			// Adds from=android to the caller's own list, so that list has changed after the call.
			if (httpParams != null)
				httpParams.add(new BasicNameValuePair("from", "android"));
			httpPostRequest.setEntity(new UrlEncodedFormEntity(httpParams,
					"UTF-8"));
			HttpClient httpClient = new DefaultHttpClient();
			NetworkControl.NetType netType = NetworkControl.getNetType(activity);
			if (netType != null && netType.isWap()) {
				HttpHost proxy = new HttpHost(netType.getProxy(),
						netType.getPort());
				httpClient.getParams().setParameter(
						ConnRoutePNames.DEFAULT_PROXY, proxy);
			}

			HttpResponse httpResponse = httpClient.execute(httpPostRequest);

			// Any status other than 200, for example 404, gives the server-error message with the
			// code appended, ending in "404"; the body is not read.
			if (httpResponse.getStatusLine().getStatusCode() != 200) {
				ret = "服务器网络故障，请稍候再试。"
						+ httpResponse.getStatusLine().getStatusCode();
			} else
				ret = EntityUtils.toString(httpResponse.getEntity());
		} catch (Exception e) {
			ret = "网络异常，请检查是否开启了WIFI或GPRS。";
		}
		return ret;
	}

	/**
	 * HTTP Get
	 * 
	 * @param activity
	 * @return String
	 * @throws Exception
	 */
	public String Get(Activity activity) throws Exception {
		NetworkState networkstate = new NetworkState(activity);
		String backStatus = networkstate.checkBackgroundNetwork();
		if (!backStatus.equals("success")) {
			return backStatus;
		}
		// The parameters are appended to the stored url itself, so a second Get on the same object
		// sends them twice.
		if (url.indexOf("?") > -1) {
			url += "&from=android&ver=" + String.valueOf(ApplicationState.VERSION);
		} else {
			url += "?from=android&ver=" + String.valueOf(ApplicationState.VERSION);
		}

		HttpGet httpGetRequest = new HttpGet(url);
		String ret = "网络异常，请检查是否开启了WIFI或GPRS。";
		try {
			HttpClient httpClient = new DefaultHttpClient();

			// Whether it is WAP network
			NetworkControl.NetType netType = NetworkControl.getNetType(activity);
			if (netType != null && netType.isWap()) {
				HttpHost proxy = new HttpHost(netType.getProxy(),
						netType.getPort());
				httpClient.getParams().setParameter(
						ConnRoutePNames.DEFAULT_PROXY, proxy);
			}
			HttpResponse httpResponse = httpClient.execute(httpGetRequest);

			// Unlike Post, the status code is not appended to this message.
			if (httpResponse.getStatusLine().getStatusCode() != 200) {
				ret = "服务器网络故障，请稍候再试。";
			} else
				ret = EntityUtils.toString(httpResponse.getEntity());
		} catch (Exception e) {
			ret = "网络异常，请检查是否开启了WIFI或GPRS。";
		}
		return ret;
	}
}
