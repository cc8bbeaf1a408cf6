/*
 * Loads a large food picture for an ImageView in the background, using the view's tag as the
 * source path. doInBackground takes the view and the activity as params[0] and params[1]. It
 * returns the cached file from the cache folder when present, the food_none picture when the tag
 * contains "none", and otherwise a downloaded bitmap. onPostExecute scales a non-null result to
 * 400 by 400 and drops the view reference.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.FunctionUtility.Download;
import COM.Valvavel.FunctionUtility.IOFile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;

/*
 * 下载目标图片
 */
public class downImageFoodShowBigTask extends AsyncTask<Object, Void, Bitmap> {
	ImageView gView=null;
	Activity activity=null;
	Context context=null;
	@Override
	protected Bitmap doInBackground(Object... params) {
		
		this.gView = (ImageView) params[0];
		this.activity = (Activity) params[1];
		context = activity.getApplicationContext();
		Bitmap bp = null;
		//判断图片的缓存路径是否存在
		String fileName = IOFile.createSDCardPath("FitMissCache")+ IOFile.getFileName(gView.getTag().toString());
		//如果文件存在
		if(new File(fileName).isFile())
		{
			return BitmapFactory.decodeFile(fileName);
		}
		else
		{
			
		  if (gView.getTag().toString().indexOf("none") > -1) {
		    	return nonePic();
		  }
			
		   try {
		        //如果以上的条件都满足，则通过函数去网络下载图片
		    	bp = Download.getBitmapFromUrl(gView.getTag().toString(),activity);
		    	return bp;
			} catch (Exception e) {
				e.printStackTrace();
			}
		 // Reached only when the download throws, so null goes to onPostExecute and the view keeps
		 // its current image.
		 return bp;
		}
	}

	private Bitmap nonePic() {
		return BitmapFactory.decodeResource(this.context.getResources(), R.drawable.food_none);
	}
	
	/*
		参数1：返回的内容,
		*/
		@Override
		protected void onPostExecute(Bitmap result) {
			if (result !=null){
				gView.setImageBitmap(COM.Valvavel.FunctionUtility.Bitmap_Factory.getBitmapFactory(result,10,400,400)); 
			}
			
			gView=null;
		}
}
