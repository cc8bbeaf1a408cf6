/*
 * Two static helpers. One strips every carriage return and line feed from a string. The other
 * opens a progress dialog through ProgressDialog.show.
 */
package COM.Valvavel.Alipay;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 支付及表单用的工具方法
 */
public class BaseHelper {
	//去掉回车换行
	public static String replaceEnter(String str) {
		// For example, "a\r\nb" becomes "ab"; a null str throws.
		return str.replace("\r", "").replace("\n", "");
	}

	public static ProgressDialog showProgress(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
		return ProgressDialog.show(context, title, message, indeterminate, cancelable);
	}
}
