/*
 * Builds the parts of a VIP order for the secure payer and takes the payer's reply on the main
 * thread. getOutTradeNo makes order numbers, and getOrderInfo and getSignType give the quoted
 * key="value" fields. mProgress holds the dialog shown while paying. mHandler closes that dialog,
 * toasts the memo text and sets clickEnable back to true. clickEnable is static, so it is shared
 * by every order.
 */
package COM.Valvavel.Alipay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * One VIP order for the secure payer: its order text, order number, sign type, the progress shown
 * while paying and the handler that receives the payer's result. No merchant key is held here.
 */
public class Pay {
	public static boolean clickEnable = true;	//一次只允许一个订单
	/**
	 * Starts at a random value in 0..999; getOutTradeNo advances it before each use.
	 */
	private static int seq = new Random().nextInt(1000);
	private Activity activity;
	private String subject;
	private String price;
	private String outTradeNo;
	public ProgressDialog mProgress = null;

	public Pay(Activity activity, String subject, String price, String outTradeNo) {
		this.activity = activity;
		this.subject = subject;
		this.price = price;
		this.outTradeNo = outTradeNo;
	}

	//订单号：时间加序号
	public static synchronized String getOutTradeNo() {
		// Wraps after 999, so seq 999 gives the suffix 000. The result is 12 time digits plus 3
		// sequence digits, 15 characters in all. synchronized keeps two concurrent callers from
		// taking the same seq.
		seq = (seq + 1) % 1000;
		return new SimpleDateFormat("yyMMddHHmmss").format(new Date()) + String.format("%03d", seq);
	}

	//商品信息
	public String getOrderInfo(int position) {
		return "partner=\"\"&seller=\"\"&out_trade_no=\"" + outTradeNo + "\"&subject=\"" + subject
				+ "\"&body=\"" + subject + "\"&total_fee=\"" + price + "\"&notify_url=\"\"";
	}

	public String getSignType() {
		return "sign_type=\"RSA\"";
	}

	//没有商户密钥，签名为空
	public String sign(String signType, String content) {
		return "";
	}

	public void closeProgress() {
		if (mProgress != null && mProgress.isShowing()) mProgress.dismiss();
		mProgress = null;
	}

	//支付结果，如 resultStatus={6001};memo={未支付};result={}
	public Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			// Only what 1 is handled and other messages are ignored, so the payer must be called
			// with what 1.
			if (msg.what == 1) {
				closeProgress();
				String memo = String.valueOf(msg.obj);
				int i = memo.indexOf("memo={");
				// Takes the text between "memo={" and the next "}", so the sample above shows 未支付.
				// With no memo field, the whole result string is toasted.
				if (i != -1) memo = memo.substring(i + 6, memo.indexOf("}", i));
				Toast.makeText(activity, memo, Toast.LENGTH_SHORT).show();
				clickEnable = true;
			}
		}
	};
}
