/*
 * Lets a logged-in user share or edit a rated food-show entry for one record, optionally with a
 * photo. On creation it reads the record id and datetime from the intent, then readContentTask
 * asks the server whether an entry already exists for that id, which picks edit or add mode and
 * the target Url. Submitting runs a chain of AsyncTasks that hand data on through shared fields:
 * with a photo, readTask_uploadfile uploads it, readTask_editFace registers the returned filename,
 * and only then readTask posts the message and rating. Without a photo readTask runs directly, and
 * a successful post opens FoodShowContent and closes this screen.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.FunctionUtility.Bitmap_Factory;
import COM.Valvavel.FunctionUtility.HttpPostGet;
import COM.Valvavel.FunctionUtility.OpenActivity;
import COM.Valvavel.FunctionUtility.SharedUtility;
import COM.Valvavel.Handler.BaseHandler;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Handler.SelectPicHandler;
import COM.Valvavel.Handler.SnsSinaHandler;
import COM.Valvavel.Handler.UploadFile;
import COM.Valvavel.Json.JsonHandler;
import COM.Valvavel.Module.ApplicationState;
import COM.Valvavel.Module.FoodShow_Module;
import COM.Valvavel.Module.JsonParam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FoodShowAdd   extends Activity{
		
	TextView messageTextView = null;
	RatingBar ratingBar = null;
	Button submitButton = null;
	Button cameraButton = null;
	
	/**
	 * Set by each task's background step on exception and read in its onPostExecute; the submit
	 * tasks reset it to "" before starting.
	 */
	private String errorText ="";
	/**
	 * Raw server reply shared by the submit tasks; after an upload it holds the stored file name,
	 * otherwise a status text.
	 */
	private String result = "";
	private ProgressDialog pd = null;
	/**
	 * Stays "" unless an upload succeeded, so readTask then sends an empty pic value.
	 */
	private String picFilename = "";	
	/**
	 * Becomes true once a photo has been cropped and compressed; it is never set back, and it
	 * makes submit take the upload path.
	 */
	private Boolean isCamera = false;
	/**
	 * Receives the picked or camera photo and is what the preview shows.
	 */
	private String tempJPGFile = Environment.getExternalStorageDirectory() + "/FitMissCache/temp.jpg";
	/**
	 * Compressed copy of tempJPGFile; this is the file that gets uploaded.
	 */
	private String tempUploadFile = Environment.getExternalStorageDirectory() + "/FitMissCache/upload.jpg";
	private String recordId = "0";
	private String recorddatetime = "";
	/**
	 * "0" in add mode or the existing entry's Id in edit mode; stays null until readContentTask's
	 * onPostExecute gets a list.
	 */
	private String foodshowid = null;
	
	private LinkedList<Object> fcList = null;//from msg api
	/**
	 * Only carries belongid for the lookup in readContentTask; readTask builds its own list under
	 * the same name.
	 */
	private ArrayList <JsonParam> httpParams = new ArrayList<JsonParam>();//api Post pramas[]
	/**
	 * Assigned only in readContentTask.onPostExecute, so readTask needs that lookup to have
	 * finished with a list.
	 */
	private String Url = null;
	/**
	 * In edit mode the photo button and share checkbox are hidden and readTask skips the share
	 * post.
	 */
	private Boolean isEdit = false;
	private CheckBox shareSinaSnsCheckBox = null;
	
	/**
	 * Created anew each time a source is chosen in the dialog; onActivityResult relies on it to
	 * handle the camera result.
	 */
	private SelectPicHandler sfFace = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.foodshowadd_activity);
		// Without a login the screen opens LoginActivity and finishes at once, so none of the
		// views or tasks below get set up.
		if(!ApplicationState.checkLogin(getApplicationContext())){
			OpenActivity.open(this,new LoginActivity());
			Toast.makeText(getApplicationContext(),"您尚未登录无法分享食谱。", Toast.LENGTH_SHORT).show();
			finish();
		}else{
	        messageTextView = (TextView)findViewById(R.id.messageTextView);
	        ratingBar = (RatingBar)findViewById(R.id.ratingBar);
	        submitButton = (Button)findViewById(R.id.submitBtn);
	        cameraButton = (Button)findViewById(R.id.caremaBtn);
	        shareSinaSnsCheckBox = (CheckBox)findViewById(R.id.shareSinaSnsCheckBox);
	        
	        // With no bound account, ticking the box only shows a toast and opens SettingActivity;
	        // it cannot reach the checked state here.
	        if (new SnsSinaHandler(this).isLogin()) {
	        		shareSinaSnsCheckBox.setChecked(true);
			} else {
				shareSinaSnsCheckBox.setChecked(false);
				shareSinaSnsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						Toast.makeText(FoodShowAdd.this, "需要绑定微博才能同步。", Toast.LENGTH_SHORT).show();
						OpenActivity.open(FoodShowAdd.this, new SettingActivity());
					}					
				});		
			}
	        
	        // The starting intent must carry "id" and "recorddatetime"; getExtras returns null
	        // otherwise and the next line throws.
	        Bundle mydatas = getIntent().getExtras();//得到bundle中的所有数据。
	        
	        recordId = mydatas.getString("id");
            recorddatetime = mydatas.getString("recorddatetime");
            
	        submitButton.setOnClickListener(new onSubmitButton());
	        cameraButton.setOnClickListener(new OnSelectPic());
			
	        httpParams.add(new JsonParam("belongid",recordId));//获取消息内容参数
	        
	        // The dialog is shown before the lookup starts and dismissed in
	        // readContentTask.onPostExecute.
	        pd = new BaseHandler(this).progressDlg("加载中，请稍后。");
	        new readContentTask().execute((Object[]) null);
	        
			  // 载入底部下操作
			  BottomMenuHandler bbh = new BottomMenuHandler(this, 2);
			  bbh.BindEvent();
	  }
    }
    
    protected void onCreateSelectFaceDialog() {
    	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setTitle("选择方式");
         DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
 			@Override
 			public void onClick(DialogInterface dialogInterface, int which) {				
 				File faceFile = new File(tempJPGFile);
 				sfFace = new SelectPicHandler(FoodShowAdd.this,faceFile,400,400,1,1);				
 				// which is the position in R.array.faceSelection: 0 starts the camera, 1 opens the
 				// picture list; other values do nothing.
 				switch(which){
	 				case 0:
	 					sfFace.startCamera();
	 					break;
	 				case 1://从列表中 选择
	 					sfFace.startPhotoList();
	 					break;
 				}
 			}         	
         };
         builder.setItems(R.array.faceSelection, listener);
         AlertDialog openFaceDialog = builder.create();
         openFaceDialog.show();
    }

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// A camera result is handed back to sfFace for editing, so a second result arrives
			// later; every other successful result is treated as the finished crop.
			if (requestCode != SelectPicHandler.SAVE_PICTURE && requestCode == SelectPicHandler.CAMERA_PICTURE) {
				sfFace.editCameraPhoto();
			}else{//裁剪完成后
				// Writes the compressed upload file from the cropped photo before isCamera allows
				// the upload path.
				Bitmap_Factory.getCompPic(tempJPGFile,tempUploadFile,80);
				
				isCamera = true;
				((ImageView)findViewById(R.id.viewPhoto)).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.viewPhoto)).setImageDrawable(Drawable.createFromPath(tempJPGFile));
			}
		}
    }
	
	/**
	 * 选择图片处理
	 */
	private class OnSelectPic  implements View.OnClickListener{//选择图片
		@Override
		public void onClick(View v) {  
			onCreateSelectFaceDialog();
	    }
	}
	
	@Override  
	public boolean onCreateOptionsMenu(Menu menu) {  
		new BaseHandler(this).createFoodShowMenu(menu);
	    return super.onCreateOptionsMenu(menu);  
	}
	
	@Override  
	public boolean onOptionsItemSelected(MenuItem item) { 
		new BaseHandler(this).createFoodShowMenuAction(item);
	    return true;  
	}
		
	private class onSubmitButton implements View.OnClickListener{
		public void onClick(View v) {
			// A rating of 0 counts as unrated and blocks submission.
			if (ratingBar.getRating()==0) { 
				Toast.makeText(FoodShowAdd.this, "请选择评分。",Toast.LENGTH_SHORT).show(); 
			}else{
				// The button is disabled only on the upload path; readTask and the upload tasks
				// turn it back on when they finish or fail.
				if(isCamera){//如果是上传图片
					pd = new BaseHandler(FoodShowAdd.this).progressDlg("上传中...");
					submitButton.setEnabled(false);
					new readTask_uploadfile().execute((Object[]) null);
				}else{
					pd = new BaseHandler(FoodShowAdd.this).progressDlg("加载中，请稍后。");
					new readTask().execute((Object[]) null);
				}
			}
		}
	}
    
    public class readContentTask
	extends AsyncTask<Object,Void,Void>{
		@Override
		protected  Void   doInBackground(Object... arg0) {
			try{
				JsonHandler jh = new JsonHandler(FoodShowAdd.this);
				// Expects a list of FoodShow_Module for belongid; on exception fcList stays null
				// and only errorText is set.
				fcList = jh.getJsonFromUrl(httpParams,new TypeToken<LinkedList<FoodShow_Module>>(){}.getType(),ApplicationState.getFoodShowContentUrl());
			}catch(Exception e){
				errorText = e.getMessage();
			}
			return null;
		}
		@Override
		protected  void onPostExecute(Void result){
			//关闭加载中
			if (pd != null)pd.dismiss();
			// When fcList is null neither mode is chosen, so Url and foodshowid stay unset.
			if (fcList!=null) {
				if ( fcList.size()>0) {//已有分享记录，进入修改
					FoodShow_Module fc = (FoodShow_Module) fcList.get(0);
					messageTextView.setText(Html.fromHtml(fc.Message));
					// Rating arrives as text, e.g. "4" parses to 4.0f and shows four stars.
					ratingBar.setRating(Float.parseFloat(fc.Rating));
					cameraButton.setVisibility(View.GONE);
					Url = ApplicationState.getFoodShowEditUrl();
					isEdit = true;
					foodshowid = fc.Id;
					shareSinaSnsCheckBox.setVisibility(View.GONE);
				}else{
					Url = ApplicationState.getFoodShowAddUrl();
					foodshowid = "0";
				}
			}
		}
	}
	  
    public class readTask
	extends AsyncTask<Object,Void,Void>{
		@Override
		protected  Void   doInBackground(Object... arg0) {
			errorText = "";
			try{
				List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
		        httpParams.add(new BasicNameValuePair("username",ApplicationState.getUsername(FoodShowAdd.this)));
		        httpParams.add(new BasicNameValuePair("password",ApplicationState.getPassword(FoodShowAdd.this)));
		        httpParams.add(new BasicNameValuePair("loginmd5",ApplicationState.getLoginMD5(FoodShowAdd.this)));
				// getRating gives a float, so 4 stars is sent as "4.0".
				httpParams.add(new BasicNameValuePair("star",String.valueOf(ratingBar.getRating())));
				httpParams.add(new BasicNameValuePair("message",messageTextView.getText().toString()));
				httpParams.add(new BasicNameValuePair("pic",picFilename));
				httpParams.add(new BasicNameValuePair("belongid",recordId));
				httpParams.add(new BasicNameValuePair("recorddatetime",recorddatetime));
				httpParams.add(new BasicNameValuePair("foodshowid",foodshowid));//分享食谱 0 修改食谱 ID
				
				// Posts to the add or edit Url chosen by readContentTask; the reply is checked in
				// onPostExecute.
				result = (new HttpPostGet(Url)).Post(httpParams,FoodShowAdd.this);				
				//sina 同步
				try {
					// The share post runs only for new entries and its failures are printed, not
					// reported, so they never undo a successful save.
					if (!isEdit && shareSinaSnsCheckBox.isChecked()) {
						// The user name is URL-encoded twice before being placed in the link.
						String textString = "我正在使用 @示例网 的减肥小秘书软件晒"+recorddatetime+"的减肥食谱，希望大家一起关注我的减肥路程！！！ http://www.site.example/blog/progress/list.aspx?bun="+URLEncoder.encode(URLEncoder.encode(ApplicationState.getUsername(FoodShowAdd.this)))+"&sday="+recorddatetime+"&eday="+recorddatetime;				
						new SnsSinaHandler(FoodShowAdd.this).Send(textString);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}catch(Exception e){
				errorText = e.getMessage();
			}
			return null;
		}
		@Override
		protected  void onPostExecute(Void results){
			submitButton.setEnabled(true);
			pd.dismiss();
			if (errorText != ""){
				Toast.makeText(getApplicationContext(),errorText, Toast.LENGTH_SHORT).show();
			}else{
				if(result.indexOf("success") == -1){
					Toast.makeText(getApplicationContext(),result, Toast.LENGTH_SHORT).show();
				}else{
					// A successful reply is expected as text containing "success" with the new id
					// after a '|', e.g. "success|57" yields "57"; a reply with no '|' throws here.
					String infoid = result.split("\\|")[1];
					Bundle mybundle = new Bundle();
					mybundle.putString("Infoid", infoid);//传递进入页ID
					mybundle.putString("fromurl", "true");
					Intent myintent = new Intent(FoodShowAdd.this,FoodShowContent.class); 
					myintent.putExtras(mybundle); 
					startActivity(myintent);
					// The content screen is started first, then this screen finishes so back does
					// not return to the form.
					finish();
					Toast.makeText(getApplicationContext(),"分享成功。(魅力值 +1 贡献值+1)", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
    public class readTask_editFace
	extends AsyncTask<Object,Void,Void>{
		@Override
		protected  Void   doInBackground(Object... arg0) {
			errorText = "";
			try{
				// The stored file name from the upload, plus user name and loginmd5 read from
				// shared storage, go in the query string; the password parameters go in the POST
				// body.
				String Url = ApplicationState.getUploadImageHandlerUrl() //提交已上传的图片
						+ "?username="+URLEncoder.encode(new SharedUtility(getApplicationContext()).read("username"))
						+ "&loginmd5="+URLEncoder.encode(new SharedUtility(getApplicationContext()).read("loginmd5"))
						+ "&type=foodshow&filename="+URLEncoder.encode(picFilename);
				HttpPostGet hpg = new HttpPostGet(Url);
				result = hpg.Post(ApplicationState.getPasswordParams(getApplicationContext()), FoodShowAdd.this);
			}catch(Exception e){
				errorText = e.getMessage();
			}
			return null;
		}
		@Override
		protected  void onPostExecute(Void results){
			pd.dismiss();
			if (errorText != ""){
				submitButton.setEnabled(true);
				Toast.makeText(getApplicationContext(),errorText, Toast.LENGTH_SHORT).show();
			}else{
				if(result.indexOf("success") == -1){
					submitButton.setEnabled(true);
					Toast.makeText(getApplicationContext(),result, Toast.LENGTH_SHORT).show();
				}else{
					// Only after the image is registered does readTask post the entry, so
					// picFilename already holds the uploaded name.
					pd = new BaseHandler(FoodShowAdd.this).progressDlg("加载中，请稍后。");
					new readTask().execute((Object[]) null);
				}
			}
		}
	}
    
    //上传文件
	public class readTask_uploadfile
	extends AsyncTask<Object,Void,Void>{
		@Override
		protected  Void   doInBackground(Object... arg0) {
			errorText = "";
			try{
				UploadFile udf = new UploadFile(tempUploadFile,FoodShowAdd.this);
				// doup returns "error" on failure and otherwise the stored file name.
				result = udf.doup();
			}catch(Exception e){
				errorText = e.getMessage();	
			}
			return null;	     
		}
		@Override
		protected  void onPostExecute(Void results){
			pd.dismiss();
			if (errorText != ""){
				submitButton.setEnabled(true);
				Toast.makeText(getApplicationContext(),errorText, Toast.LENGTH_SHORT).show();
			}else{
				// Only the exact text "error" counts as failure; any other reply is taken as the
				// file name.
				if(result.equals("error")){
					submitButton.setEnabled(true);
					Toast.makeText(getApplicationContext(),"网络故障，上传失败。", Toast.LENGTH_SHORT).show();
				}else{
					picFilename  = result;
					// The progress dialog was dismissed above, so none shows during this step
					// until readTask_editFace opens a new one.
					new readTask_editFace().execute((Object[]) null);	
				}
			}
		}
	}
}
