/*
 * Stand-in for the Sina Weibo SDK (weibo4android, OAuth 1.0), which we do not have.
 * No network to Sina: the sign-in "page" is the app's own callback URL with a verifier,
 * so the VIEW intent comes straight back to SettingActivity; tokens are fixed strings.
 * Only the members the app calls.
 */
package weibo4android;

import weibo4android.http.RequestToken;

public class Weibo {
	public static String CONSUMER_KEY = "standin-consumer-key";
	public static String CONSUMER_SECRET = "standin-consumer-secret";

	private String token, tokenSecret;

	public RequestToken getOAuthRequestToken(String callbackUrl) throws WeiboException {
		if (callbackUrl == null || callbackUrl.length() == 0)
			throw new WeiboException("no callback url");
		return new RequestToken(callbackUrl);
	}

	public void setToken(String token, String tokenSecret) {
		this.token = token;
		this.tokenSecret = tokenSecret;
	}

	/** Posting a status needs a token; the stand-in sends it nowhere. */
	public void updateStatus(String status) throws WeiboException {
		// Checks only the tokens and ignores the text, whereas the SDK posts the status and
		// returns the posted Status.
		if (token == null || token.length() == 0 || tokenSecret == null || tokenSecret.length() == 0)
			throw new WeiboException("not authorized");
	}
}
