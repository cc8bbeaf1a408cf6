/* Part of the Sina Weibo SDK stand-in (see Weibo.java). */
package weibo4android;

public class WeiboException extends Exception {
	public WeiboException(String message) {
		super(message);
	}
}
