/*
 * Starts the camera, the crop action or a gallery pick with crop, all writing to one output file.
 * The activity must match the request codes in onActivityResult. editCameraPhoto crops outFile in
 * place, so startCamera must have filled it first. PHOTO_LIST is private, so outside code can only
 * compare against 3023.
 */
package COM.Valvavel.Handler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * 选取图片：拍照、裁剪、从相册选取并裁剪，结果都写入 outFile
 */
public class SelectPicHandler {
	public static final int CAMERA_PICTURE = 3021;  //拍照完成
	public static final int SAVE_PICTURE = 3022;  //裁剪完成
	private static final int PHOTO_LIST = 3023;  //相册选取并裁剪完成

	private Activity activity = null;
	private File outFile = null;
	private int outputX, outputY, aspectX, aspectY;

	public SelectPicHandler(Activity a, File outFile, int outputX, int outputY, int aspectX, int aspectY) {
		this.activity = a;
		this.outFile = outFile;
		this.outputX = outputX;
		this.outputY = outputY;
		this.aspectX = aspectX;
		this.aspectY = aspectY;
		// Creates the folder up front so another app can write outFile there. A bare file name has
		// no parent, and getParentFile then returns null, which throws.
		outFile.getParentFile().mkdirs();
	}

	//拍照，照片存到 outFile
	public void startCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The full-size photo is written to outFile.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outFile));
		activity.startActivityForResult(intent, CAMERA_PICTURE);
	}

	//裁剪 outFile 中的照片，结果写回 outFile
	public void editCameraPhoto() {
		Intent intent = new Intent("com.android.camera.action.CROP");
		// Input and output are both outFile, so the crop overwrites the photo.
		intent.setDataAndType(Uri.fromFile(outFile), "image/*");
		putCropExtras(intent);
		activity.startActivityForResult(intent, SAVE_PICTURE);
	}

	//从相册选取并裁剪，结果写入 outFile
	public void startPhotoList() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		putCropExtras(intent);
		activity.startActivityForResult(intent, PHOTO_LIST);
	}

	private void putCropExtras(Intent intent) {
		intent.putExtra("crop", "true");
		// aspectX:aspectY fixes the crop box shape and outputX×outputY the saved size; for
		// example, 1,1 with 200,200 gives a 200-pixel square.
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		// The cropped image is not returned in the result intent; it is written to outFile through
		// EXTRA_OUTPUT.
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outFile));
	}
}
