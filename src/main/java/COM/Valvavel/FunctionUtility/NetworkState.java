package COM.Valvavel.FunctionUtility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.Toast;

/**
 * Title : Network Control<br>
 * Description: This function is used to control all Network activities<br> Methods:
 * <ul>
 * <li>checkBackgroundNetwork(): Get network ready in background instead of Activity component</li> <li>CheckNetwork(): Retrieve the GPRS or WIFI network status</li> <li>showGprsTips(): Show the option that users can set GPRS</li>
 * <li>wifiState(): Get the Wifi state</li> <li>gprsState(): Get the GRPRS state</li> <li>connectState(): Get the network state</li> <li>checkConnect(): Get network operator</li>
 * </ul>
 * 
 */

public class NetworkState {

	Context context = null;
	ConnectivityManager con = null;
	Activity activity = null;
	/**
	 * Disconnect network
	 */
	public static final int NONE_CONNECT = 0x0;
	/**
	 * GPRS network
	 */
	public static final int GPRS_CONNECT = 0x1;
	/**
	 * Wifi network
	 */
	public static final int WIFI_CONNECT = 0x2;
	NetworkInfo info = null;

	/**
	 * Default constructor
	 * 
	 * @param activity
	 *            Activity component
	 */

	public NetworkState(Activity activity) {
		this.activity = activity;
		context = activity.getApplicationContext();
		con = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// This is a snapshot taken at construction. connectState and the other checks query the
		// manager again on every call.
		info = con.getActiveNetworkInfo();
	}

	/**
	 * Get the network state for background services
	 * 
	 * @return String, "success" if successful, otherwise show the network
	 *         exceptions
	 */
	public String checkBackgroundNetwork() {
		// "success" is the exact value HttpPostGet compares against; any other value is a message
		// to show the user.
		String result = "success";
		boolean flag = connectState();
		if (!flag) {
			result = "没有可用的网络，请开启GPRS或WIFI网络连接。";
		}
		return result;
	}

	/**
	 * Retrieve the GPRS or WIFI network status
	 * 
	 * @return Boolean, if successful return true, otherwise return false
	 */
	public boolean CheckNetwork() {
		boolean flag = connectState();
		if (!flag) {
			// Built on the Activity rather than the application context, so that a dialog window
			// can be shown.
			AlertDialog.Builder b = new AlertDialog.Builder(activity)
					.setTitle("没有可用的网络").setMessage("请开启GPRS或WIFI网络连接");

			b.setPositiveButton("开启",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Setting interface
							Intent mIntent = new Intent("/");
							// Opens the system wireless settings screen through an explicit
							// component instead of a settings action.
							ComponentName comp = new ComponentName(
									"com.android.settings",
									"com.android.settings.WirelessSettings");
							mIntent.setComponent(comp);
							mIntent.setAction("android.intent.action.VIEW");
							try {
								activity.startActivity(mIntent);
							} catch (ActivityNotFoundException e) {
								// no such screen on this system: the standard settings action
								activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
							}
						}
					})
					.setNeutralButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
								}
							}).create();
			b.show();
		}
		return flag;
	}

	/**
	 * Show the option that users can set GPRS
	 */
	public void showGprsTips() {
		AlertDialog.Builder b = new AlertDialog.Builder(activity)
				.setTitle("省流量模式")
				.setMessage("为了节约流量，你是否希望在GPRS网络中禁止图片下载？");

		b.setPositiveButton("希望",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						SharedUtility pref = new SharedUtility(context);
						// "Gprspic" is stored as "0" when the user chooses to block pictures on
						// GPRS and as "1" otherwise.
						pref.add("Gprspic", "0");
						dialog.cancel();
						Toast.makeText(context, "今后可以在“设置”中进行修改。",
								Toast.LENGTH_SHORT).show();
					}
				})
				.setNeutralButton("不希望",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								SharedUtility pref = new SharedUtility(context);
								pref.add("Gprspic", "1");
								dialog.cancel();
								Toast.makeText(context, "今后可以在“设置”中进行修改。",
										Toast.LENGTH_SHORT).show();
							}
						}).create();
		b.show();
	}

	/**
	 * Get the Wifi state
	 * 
	 * @return the current network condition
	 */
	public Boolean wifiState() {
		// null when the device has no Wi-Fi radio
		NetworkInfo info = con.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnectedOrConnecting();
	}

	/**
	 * Get the GRPRS state
	 * 
	 * @return the current network condition
	 */
	public Boolean gprsState() {
		// null when the device has no mobile radio
		NetworkInfo info = con.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return info != null && info.isConnectedOrConnecting();
	}

	/**
	 * Get the network state
	 * 
	 * @return the current network condition
	 */
	public Boolean connectState() {
		boolean flag = false;
		// A null active network means no default network, which is treated as disconnected.
		if (con.getActiveNetworkInfo() != null) {
			flag = con.getActiveNetworkInfo().isAvailable();
		}
		return flag;
	}

	/**
	 * Get the network operator
	 * 
	 * @return GPRS, WIFI, NONE_CONNECT
	 */
	public int checkConnect() {
		if (connectState()) {
			// Mobile is checked first, so a connected or connecting mobile link reports GPRS even
			// while another network is active. Any connected non-mobile network reports
			// WIFI_CONNECT.
			if (gprsState()) {
				return GPRS_CONNECT;
			} else {
				return WIFI_CONNECT;
			}
		}
		return NONE_CONNECT;
	}

}
