package COM.Valvavel.FunctionUtility;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;

/**
 * Title : LocationBool<br>
 * Description: Judge the GPS and Network Position of three<br>
 * 
 */

public class LocationBool {

	/**
	 * GPS position is open
	 * 
	 * @param activity
	 *            Activity component
	 * @return boolean
	 */
	public static boolean GPSLocationOpen(Activity activity) {
		// Location Manager service
		LocationManager status = (LocationManager) (activity)
				.getSystemService(Context.LOCATION_SERVICE);
		// Detects whether the GPS module is open
		if (status.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// This reports only whether the provider is enabled in settings, not whether a
			// location fix exists.
			return true;
		}
		return false;
	}

	/**
	 * Network positioning is open
	 * 
	 * @param activity
	 *            Activity component
	 * @return boolean
	 */
	public static boolean NetworkLocationOpen(Activity activity) {
		// Location Manager service
		LocationManager status = (LocationManager) (activity)
				.getSystemService(Context.LOCATION_SERVICE);
		// Detects whether the base station module is open
		if (status.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			return true;
		}
		return false;
	}

	/**
	 * If GPS Or Network positioning is open
	 * 
	 * @param activity
	 *            Activity component
	 * @return boolean
	 */
	public static boolean isLocationOpen(Activity activity) {
		// GPS is checked first; the network provider is queried only when GPS is disabled.
		if (GPSLocationOpen(activity) || NetworkLocationOpen(activity)) {
			return true;
		}
		return false;
	}

}
