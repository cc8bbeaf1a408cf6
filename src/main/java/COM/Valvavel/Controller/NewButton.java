/*
 * Darkens the button's background with a gray MULTIPLY filter when a touch goes down, and removes
 * the filter on up or cancel. The touch is then passed on to Button as usual, so clicks still
 * work. clearColor is public so callers can reset the tint themselves.
 */
package COM.Valvavel.Controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * 按下时背景变暗的按钮，clearColor() 恢复
 */
public class NewButton extends Button {
	public NewButton(Context context) {
		super(context);
	}

	public NewButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN && getBackground() != null)
			getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
		else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			clearColor();
		return super.onTouchEvent(event);
	}

	public void clearColor() {
		if (getBackground() != null)
			getBackground().clearColorFilter();
	}
}
