/*
 * Static helpers for external storage. They check whether it is mounted, build a folder path on
 * it, and create, recursively delete, measure and format the size of files.
 */
package COM.Valvavel.FunctionUtility;

import android.os.Environment;

import java.io.File;
import java.text.DecimalFormat;

/**
 * SD卡文件操作
 */
public class IOFile {
	public static boolean sdcardExist() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	//返回 SD卡/dir/
	public static String createSDCardPath(String dir) {
		// The path ends with '/', so callers append a file name directly.
		return Environment.getExternalStorageDirectory() + "/" + dir + "/";
	}

	public static void createFolder(File folder) throws Exception {
		if (!folder.exists())
			folder.mkdirs();
	}

	public static void deleteFile(File file) throws Exception {
		// Children are deleted first, because a directory is removed only once it is empty.
		if (file.isDirectory())
			for (File f : file.listFiles())
				deleteFile(f);
		file.delete();
	}

	public static long getFolderSize(File file) throws Exception {
		long size = 0;
		File[] files = file.listFiles();
		// listFiles gives null for a plain file, so that file's own length is returned.
		if (files == null)
			return file.length();
		for (File f : files)
			size += f.isDirectory() ? getFolderSize(f) : f.length();
		return size;
	}

	/**
	 * Uses binary units with two decimals: 1536 gives "1.50K" and 1023 gives "1023.00B".
	 */
	public static String FormatFileSize(long size) throws Exception {
		DecimalFormat df = new DecimalFormat("0.00");
		if (size < 1024)
			return df.format((double) size) + "B";
		if (size < 1048576)
			return df.format((double) size / 1024) + "K";
		if (size < 1073741824)
			return df.format((double) size / 1048576) + "M";
		return df.format((double) size / 1073741824) + "G";
	}

	public static String getFileName(String url) {
		// Returns the text after the last '/'; with no '/' the whole string is returned.
		return url.substring(url.lastIndexOf("/") + 1);
	}
}
