/* Part of the Sina Weibo SDK stand-in (see weibo4android/Weibo.java): a request token that "authorizes" at once. */
package weibo4android.http;

import weibo4android.WeiboException;

public class RequestToken {
	private final String callbackUrl;

	public RequestToken(String callbackUrl) {
		this.callbackUrl = callbackUrl;
	}

	/** Where the user would sign in; here the callback itself, with a verifier. */
	public String getAuthenticationURL() {
		return callbackUrl + "?oauth_verifier=standin";
	}

	public AccessToken getAccessToken(String oauthVerifier) throws WeiboException {
		if (oauthVerifier == null || oauthVerifier.length() == 0)
			throw new WeiboException("no oauth_verifier");
		return new AccessToken("standin-token-" + oauthVerifier, "standin-secret-" + oauthVerifier, 1000001L);
	}
}
