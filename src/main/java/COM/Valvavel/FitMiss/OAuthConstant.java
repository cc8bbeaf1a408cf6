/*
 * Keeps one lazily made shared instance that holds the OAuth request token while the user
 * authorises in the browser. It also holds the access token once one is granted. getInstance is
 * synchronized, so concurrent first calls get the same object.
 */
package COM.Valvavel.FitMiss;

import weibo4android.http.AccessToken;
import weibo4android.http.RequestToken;

/**
 * 新浪微博授权过程中保存令牌（跳转浏览器授权再回到设置页面）
 */
public class OAuthConstant {
	private static OAuthConstant instance = null;
	private RequestToken requestToken;
	private AccessToken accessToken;

	public static synchronized OAuthConstant getInstance() {
		if (instance == null)
			instance = new OAuthConstant();
		return instance;
	}

	public RequestToken getRequestToken() {
		return requestToken;
	}

	public void setRequestToken(RequestToken requestToken) {
		this.requestToken = requestToken;
	}

	public void setAccessToken(AccessToken accessToken) {
		this.accessToken = accessToken;
	}
}
