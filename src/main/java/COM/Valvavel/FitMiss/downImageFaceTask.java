/*
 * Loads a face image for an ImageView in the background, taking the source path from the view's
 * tag. Callers pass the view, the activity and a flag; with the flag at 1, a cached copy under the
 * cache folder's face/ directory is used if it is present. Otherwise the image is downloaded into
 * face/ through Download.getBitmapFromUrl. With the flag at 1, the sface default picture replaces
 * the download when the Gprspic setting isn't "1" and NetworkState reports GPRS. onPostExecute
 * scales a non-null result to 50 by 50 and drops the view reference.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.FunctionUtility.Download;
import COM.Valvavel.FunctionUtility.IOFile;
import COM.Valvavel.FunctionUtility.NetworkState;
import COM.Valvavel.FunctionUtility.SharedUtility;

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
public class downImageFaceTask extends AsyncTask<Object, Void, Bitmap> {
	private ImageView gView=null;
	private Activity activity=null;
	private Context context=null;
	private int isReadSDCardImage=1;
	@Override
	protected Bitmap doInBackground(Object... params) {
		
		this.gView = (ImageView) params[0];
		this.activity = (Activity) params[1];
		// params[2] must print as an integer such as 1 or 0; any other value throws here, before
		// the try block is entered.
		this.isReadSDCardImage= Integer.parseInt(params[2].toString());
		context = activity.getApplicationContext();
		Bitmap bp = null;
		try {
			//判断图片的缓存路径是否存在
			String fileName = IOFile.createSDCardPath("FitMissCache")+"face/"+ IOFile.getFileName(gView.getTag().toString());
		    if(isReadSDCardImage==1 && new File(fileName).isFile())
			{
		    	//读SDCard对应的图片文件转换成图片文件
				return BitmapFactory.decodeFile(fileName);
			}else
			{
				boolean downimg=true;
				///判断是否允许在2G/3G下自动下载图片
				if (!new SharedUtility(context).read("Gprspic").equals("1")) {
					NetworkState ns=new NetworkState(activity);
					if(ns.gprsState())
					{
						downimg=false;
					}
				}
				
				
				//当用户没有选择自动下载图片而且又在2G/3G下运行软件时，显示缺省图片
				if (!downimg && isReadSDCardImage==1) {
					return nonePic(); //直接显示缺省图片，不从网络上下载图片
				} else {
					// A tag containing "none" returns the default picture without any network
					// call.
					if (gView.getTag().toString().indexOf("none") > -1) {
						return nonePic();
					}

					try {
						// 如果以上的条件都满足，则通过函数去网络下载图片
						bp = Download.getBitmapFromUrl(gView.getTag()
								.toString(), "face/", activity);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
	
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return bp;
	}
	
	private Bitmap nonePic() {
		return BitmapFactory.decodeResource(this.context.getResources(), R.drawable.sface);
	}
	
	/*
		参数1：返回的内容,
		*/
		@Override
		protected void onPostExecute(Bitmap result) {
			if (result !=null){
				gView.setImageBitmap(COM.Valvavel.FunctionUtility.Bitmap_Factory.getBitmapFactory(result,10,50,50)); 
			}
			
			gView=null;
		}
}
