/*
 * Stand-in for the outside secure payment app that the VIP purchase hands its signed order to.
 * It is always "installed" and never takes money: every order is answered unpaid.
 */
package securepay;

import android.content.Context;

public class SecurePayService {
	public static boolean isInstalled(Context context) {
		return true;
	}

	public static String pay(String orderInfo, Context context) {
		return "resultStatus={6001};memo={未支付};result={" + orderInfo + "}";
	}
}
