package COM.Valvavel.FunctionUtility;

import COM.Valvavel.FitMiss.FitMissMain;
import COM.Valvavel.FitMiss.R;

import android.app.Activity;
import android.content.Intent;

/**
 * 打开界面，回主页时使用已有的主页
 */
public class OpenActivity {
	public static void open(Activity from, Activity target) {
		Intent intent = new Intent(from, target.getClass());
		if (target instanceof FitMissMain)
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		from.startActivity(intent);
		from.overridePendingTransition(R.anim.in_righttoleft, R.anim.out_righttoleft);
	}
}
