/*
 * Reads and writes string settings in the private preferences file FitMiss. add commits
 * synchronously, so a read straight after it sees the new value.
 */
package COM.Valvavel.FunctionUtility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 程序设置的读写，未保存的键读出 ""
 */
public class SharedUtility {
	private static final String NAME = "FitMiss";
	private SharedPreferences preferences;

	public SharedUtility(Context context) {
		preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public void add(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	public String read(String key) {
		return preferences.getString(key, "");
	}
}
