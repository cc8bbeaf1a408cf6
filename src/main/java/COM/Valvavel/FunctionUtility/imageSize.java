/*
 * Sizes a view to the full screen width and sets its height by the drawable's aspect ratio. The
 * drawable is the image for an ImageView, or the background for any other view.
 */
package COM.Valvavel.FunctionUtility;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * 图片按屏幕宽度等比缩放
 */
public class imageSize {
	public static void imageViewMatchWidth(ImageView view, Activity activity) {
		matchWidth(view, view.getDrawable(), activity);
	}

	public static void viewMatchWidth(View view, Activity activity) {
		matchWidth(view, view.getBackground(), activity);
	}

	private static void matchWidth(View view, Drawable drawable, Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = ViewGroup.LayoutParams.WRAP_CONTENT;
		// Uses integer math: a 320-wide screen and a 640×200 drawable give a height of 100. With
		// no drawable or an unknown width, the height stays WRAP_CONTENT.
		if (drawable != null && drawable.getIntrinsicWidth() > 0)
			height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// A view that is not yet in a layout has no params, so new ones are made.
		if (lp == null)
			lp = new ViewGroup.LayoutParams(width, height);
		lp.width = width;
		lp.height = height;
		view.setLayoutParams(lp);
	}
}
