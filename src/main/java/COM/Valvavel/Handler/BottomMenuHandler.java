/*
 * Wires the five bottom tabs of the current activity. Tab index's marker is made visible and the
 * other markers invisible, and each tab's click opens its screen. Tabs or markers missing from a
 * layout are skipped.
 */
package COM.Valvavel.Handler;

import COM.Valvavel.FitMiss.AccountActivity;
import COM.Valvavel.FitMiss.FitMissMain;
import COM.Valvavel.FitMiss.FoodShowHome;
import COM.Valvavel.FitMiss.R;
import COM.Valvavel.FitMiss.ToolHome;
import COM.Valvavel.FitMiss.VipActivity;
import COM.Valvavel.FitMiss.VipShowActivity;
import COM.Valvavel.FunctionUtility.OpenActivity;
import COM.Valvavel.Module.ApplicationState;

import android.app.Activity;
import android.view.View;

/**
 * 底部五个标签：主页、VIP、分享食谱、工具、账号；index 为标出的标签，-1 为无
 */
public class BottomMenuHandler {
	/**
	 * Parallel arrays: position i is the same tab in both, and i is the target number open uses.
	 */
	private static final int[] TABS = { R.id.home, R.id.record, R.id.food, R.id.sports, R.id.account };
	private static final int[] MARKS = { R.id.home2, R.id.record2, R.id.food2, R.id.sports2, R.id.account2 };
	private Activity activity;
	private int index;

	public BottomMenuHandler(Activity activity, int index) {
		this.activity = activity;
		this.index = index;
	}

	public void BindEvent() {
		for (int i = 0; i < TABS.length; i++) {
			View mark = activity.findViewById(MARKS[i]);
			if (mark != null)
				mark.setVisibility(i == index ? View.VISIBLE : View.INVISIBLE);
			View tab = activity.findViewById(TABS[i]);
			if (tab == null)
				continue;
			final int target = i;
			tab.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					open(target);
				}
			});
		}
	}

	private void open(int target) {
		Activity next;
		// Tab 1 opens VipActivity only for a logged-in user whose VIP check passes; anyone else
		// gets VipShowActivity.
		if (target == 0)
			next = new FitMissMain();
		else if (target == 1)
			next = ApplicationState.checkLogin(activity) && ApplicationState.IsVipDateTime() ? new VipActivity() : new VipShowActivity();
		else if (target == 2)
			next = new FoodShowHome();
		else if (target == 3)
			next = new ToolHome();
		else
			next = new AccountActivity();
		if (next.getClass() == activity.getClass())
			return; //已在该标签的界面
		OpenActivity.open(activity, next);
		// FitMissMain is never finished here, so it stays in the back stack while the other tab
		// screens replace one another.
		if (!(activity instanceof FitMissMain))
			activity.finish();
	}
}
