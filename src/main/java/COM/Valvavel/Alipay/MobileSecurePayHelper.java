/*
 * Checks whether the secure payment service is installed for the given Context. When it is not, a
 * short toast tells the user, and the result is returned either way.
 */
package COM.Valvavel.Alipay;

import COM.Valvavel.FitMiss.R;

import android.content.Context;
import android.widget.Toast;

import securepay.SecurePayService;

/** Finds the secure payment service on the device. */
public class MobileSecurePayHelper {
	private Context context;

	public MobileSecurePayHelper(Context context) {
		this.context = context;
	}

	//检测安全支付服务是否安装
	public boolean detectMobile_sp() {
		boolean installed = SecurePayService.isInstalled(context);
		if (!installed) Toast.makeText(context, R.string.confirm_install_hint, Toast.LENGTH_SHORT).show();
		return installed;
	}
}
