/*
 * Runs the payment call on a new background thread and posts its result string to the given
 * Handler. Because of this, pay returns at once and always reports true.
 */
package COM.Valvavel.Alipay;

import android.app.Activity;
import android.os.Handler;

import securepay.SecurePayService;

/** Hands a signed order to the secure payment service; its result reaches the handler as message `what`. */
public class MobileSecurePayer {
	public boolean pay(final String orderInfo, final Handler callback, final int what, final Activity activity) {
		new Thread(new Runnable() {
			public void run() {
				String result = SecurePayService.pay(orderInfo, activity);
				// obtainMessage fills in what and obj, so the receiving handler reads the result
				// text from msg.obj.
				callback.sendMessage(callback.obtainMessage(what, result));
			}
		}).start();
		return true;
	}
}
