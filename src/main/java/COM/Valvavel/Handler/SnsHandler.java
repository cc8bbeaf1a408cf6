/*
 * Contract for social account handlers: login check, login, logout, posting.
 */
package COM.Valvavel.Handler;

public abstract class SnsHandler {
	public abstract Boolean isLogin();
	public abstract void login();
	public abstract void loginOut();
	public abstract void Send(String message);
}
