/*
 * Two static image helpers. One returns a w×h copy of a bitmap with rounded corners. The other
 * writes a downsampled JPEG copy of an image file at the given quality.
 */
package COM.Valvavel.FunctionUtility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.FileOutputStream;

/**
 * 图片处理：圆角缩放，压缩上传图片
 */
public class Bitmap_Factory {
	//缩放到 w×h，圆角半径 r
	public static Bitmap getBitmapFactory(Bitmap bitmap, int r, int w, int h) {
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		RectF rect = new RectF(0, 0, w, h);
		canvas.drawRoundRect(rect, r, r, paint);
		// SRC_IN keeps the bitmap only where the rounded rectangle was painted, which makes the
		// corners transparent. It therefore has to come after drawRoundRect.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The whole source is stretched into w×h, and its aspect ratio is not kept.
		canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, paint);
		return output;
	}

	//缩小后按 quality 存为 JPEG
	public static void getCompPic(String src, String dst, int quality) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first decode reads only the image size and loads no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src, options);
		int scale = 1;
		// Doubles the sample size while both halved sides stay at least 400. For 3000×2000 this
		// gives 2, then 4, and stops because 3000/8 = 375 < 400, so the image decodes at 750×500.
		while (options.outWidth / (scale * 2) >= 400 && options.outHeight / (scale * 2) >= 400)
			scale *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = scale;
		Bitmap bitmap = BitmapFactory.decodeFile(src, options);
		// When src can't be decoded as an image, nothing is written to dst.
		if (bitmap == null)
			return;
		try {
			FileOutputStream out = new FileOutputStream(dst);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
