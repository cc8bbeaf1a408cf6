/*
 * Sets the title bar text and makes the back button act like the device back key for the given
 * activity. Either view may be absent from a layout.
 */
package COM.Valvavel.Handler;

import COM.Valvavel.FitMiss.R;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * 顶部标题栏：标题和返回键
 */
public class TopMenuHandler {
	private Activity activity;
	private String title;

	public TopMenuHandler(Activity activity, String title) {
		this.activity = activity;
		this.title = title;
	}

	public void BindEvent() {
		TextView titleText = (TextView) activity.findViewById(R.id.topMenuTitle);
		if (titleText != null && title != null)
			titleText.setText(title);
		Button backBtn = (Button) activity.findViewById(R.id.backBtn);
		if (backBtn != null)
			backBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					//与手机返回键相同
					activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
					// Both a down and an up event are sent, so back handling on either key event
					// runs, as for a real key press.
					activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
				}
			});
	}
}
