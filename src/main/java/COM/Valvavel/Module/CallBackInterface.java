/*
 * Declares one no-argument, no-result callback method for callers to implement and invoke.
 */
package COM.Valvavel.Module;

public interface CallBackInterface {
	public void doCallBack();
}
