/* Part of the Sina Weibo SDK stand-in (see weibo4android/Weibo.java). */
package weibo4android.http;

public class AccessToken {
	private final String token, tokenSecret;
	private final long userId;

	AccessToken(String token, String tokenSecret, long userId) {
		this.token = token;
		this.tokenSecret = tokenSecret;
		this.userId = userId;
	}

	public String getToken() {
		return token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public long getUserId() {
		return userId;
	}
}
