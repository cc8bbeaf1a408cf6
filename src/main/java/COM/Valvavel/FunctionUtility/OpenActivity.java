/*
 * Starts the target's class with a right-to-left slide. Only target.getClass() is used, so the
 * passed instance is never shown.
 */
package COM.Valvavel.FunctionUtility;

import COM.Valvavel.FitMiss.R;

import android.app.Activity;
import android.content.Intent;

/**
 * 打开界面（主页为 singleTask，回主页时用已有的主页）
 */
public class OpenActivity {
	public static void open(Activity from, Activity target) {
		from.startActivity(new Intent(from, target.getClass()));
		from.overridePendingTransition(R.anim.in_righttoleft, R.anim.out_righttoleft);
	}
}
