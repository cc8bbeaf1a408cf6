/*
 * Loads and shows the logged-in user's profile, then lets the user open food, sport or weight
 * records, change the password or avatar, open web management, or log out. onCreate posts the
 * stored credentials to the user-info address in readTask, and its onPostExecute fills the text
 * views and the figures computed by Health from the first record returned. Changing the avatar is
 * a chain: the picker writes tempJPGFile, onActivityResult compresses it, readTask_uploadfile
 * sends it, and the filename it gets back feeds readTask_editFace, which restarts the page on
 * success. The tasks share the fields errorText, result, Url and pd, so each task reads what the
 * previous step left in them.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.FunctionUtility.Bitmap_Factory;
import COM.Valvavel.FunctionUtility.Health;
import COM.Valvavel.FunctionUtility.HttpPostGet;
import COM.Valvavel.FunctionUtility.MD5;
import COM.Valvavel.FunctionUtility.NetworkState;
import COM.Valvavel.FunctionUtility.OpenActivity;
import COM.Valvavel.FunctionUtility.SharedUtility;
import COM.Valvavel.Handler.BaseActivity;
import COM.Valvavel.Handler.BaseHandler;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Handler.SelectPicHandler;
import COM.Valvavel.Handler.TopMenuHandler;
import COM.Valvavel.Handler.UploadFile;
import COM.Valvavel.Json.JsonHandler;
import COM.Valvavel.Module.ApplicationState;
import COM.Valvavel.Module.JsonParam;
import COM.Valvavel.Module.User;
import COM.Valvavel.Module.Userinfo_Module;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

//用户个人档案页面，包括查看饮食记录、运动记录、个人测算值等

public class AccountActivity extends BaseActivity{
	// 变量定义区域
	private ArrayList<JsonParam> httpParams = new ArrayList<JsonParam>();
	/**
	 * Stays null when the read throws, which onPostExecute treats as failure; otherwise holds the
	 * Userinfo_Module records parsed from the JSON reply.
	 */
	private LinkedList<Object> fmList = null;  //json返回结果
	/**
	 * Read once when the activity object is built, not on each request.
	 */
	private String jsonString = ApplicationState.getReadUserinfoUrl();  //json返回的地址
	/**
	 * Holds the message of the last exception caught in a background task; the upload, face and
	 * password tasks clear it before they run, readTask does not.
	 */
	private String errorText="";  //错误提示信息
	/**
	 * Replaced each time a new load starts; on a successful upload it is left open so
	 * readTask_editFace dismisses it at the end of the avatar chain.
	 */
	private ProgressDialog pd = null;  //“加载中”对话框
	private Button foodBtn = null, sportsBtn = null, weightBtn = null;  //查看饮食、运动、体重记录的按钮
	private Button quitLoginBtn=null, pwdBtn=null, faceBtn=null, userinfoBtn=null;  //退出登录、修改密码、修改头像、编辑个人资料的按钮
	
	/*
	 * 文本框：用户名、年龄、性别、体重、身高、E-mail、所在地区、市区、BMI、健康体重、标准体重、BMR、运动消耗、Web管理。
	 * 其中Web管理为可点击访问的文本框。
	 */
	private TextView usernameTextView=null,ageTextView=null, sexTextView=null,
			weightTextView=null, heightTextView=null, emailTextView=null, 
			area1TextView=null, area2TextView=null,
			bmiTextView=null, jkTextView=null, bzTextView=null,bmrTextView=null,fatTextView=null, 
			webManageTextView=null;  //"Web管理"的文本
	/**
	 * Set on each web-management click and read again by the dialog's confirm listener, so it
	 * always holds the address built by the latest click.
	 */
	private String loginUrlString=null;   //web管理中，需要访问的地址
	/**
	 * Reassigned every time the password dialog is inflated; setPassword and readTask_editPassword
	 * read them after the dialog has closed.
	 */
	private TextView old_pwd=null, new_pwd=null, reply_pwd=null;  //oldpasswordTextView、newpasswordTextView、replypasswordTextView
	
	/**
	 * Shared by the face and password tasks; each one rebuilds it before posting.
	 */
	private String Url=null;  //http请求的地址
	/**
	 * Server reply of whichever task ran last; the upload task stores the returned filename here
	 * before it is copied to faceFilename.
	 */
	private String result="";  //http请求的结果
	private ImageView faceImageView=null;  //ImageView的用户头像
	/**
	 * Filled from the upload reply and sent as the filename parameter by readTask_editFace.
	 */
	private String faceFilename="";  //用户新头像的文件名
	/**
	 * The picker writes the chosen or cropped image here; showPhoto reads it and writes a
	 * compressed copy to tempUploadFile.
	 */
	private String tempJPGFile =Environment.getExternalStorageDirectory()+"/FitMissCache/temp.jpg";  //头像选取后，头像的生成地
	private String tempUploadFile =Environment.getExternalStorageDirectory()+"/FitMissCache/upload.jpg";  //需要上传的头像文件的压缩版
	/**
	 * Created only when the user picks an option in the avatar dialog; the camera branch of
	 * onActivityResult calls it again to edit the photo.
	 */
	private SelectPicHandler sfFace=null;  //选取头像的图片的对象
	 
	/**
	 * When checkLogin fails, it opens the login page and skips all binding and loading. Otherwise
	 * it binds the views, shows pd, queues readTask and attaches the listeners.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_activity);
		// 是否登录判断
		if(!ApplicationState.checkLogin(getApplicationContext())){
			// 如果没有登录，跳转到登录界面
			OpenActivity.open(this, new LoginActivity());
			// Finishing removes this page, so going back from the login page does not return here.
			finish();
		}else{
			// TextView、Button进行绑定组件
			foodBtn = (Button)findViewById(R.id.foodBtn);
			sportsBtn = (Button)findViewById(R.id.sportsBtn);
			weightBtn = (Button)findViewById(R.id.weightBtn);
			quitLoginBtn = (Button)findViewById(R.id.quitLoginBtn);
			pwdBtn=(Button)findViewById(R.id.pwdBtn);
			faceBtn=(Button)findViewById(R.id.faceBtn);
			userinfoBtn=(Button)findViewById(R.id.userinfoBtn);
			//TextView负责显示用户的各项信息
			usernameTextView = (TextView)findViewById(R.id.usernameTextView);
			ageTextView = (TextView)findViewById(R.id.ageTextView);
			sexTextView = (TextView)findViewById(R.id.sexTextView);
			heightTextView = (TextView)findViewById(R.id.heightTextView);
			weightTextView = (TextView)findViewById(R.id.weightTextView);
			emailTextView = (TextView)findViewById(R.id.emailTextView);
			area1TextView = (TextView)findViewById(R.id.area1TextView);
			area2TextView = (TextView)findViewById(R.id.area2TextView);
			bmiTextView = (TextView)findViewById(R.id.bmiTextView); 
			jkTextView = (TextView)findViewById(R.id.jkWeightTextView);
			bzTextView = (TextView)findViewById(R.id.bzWeightTextView);
			bmrTextView = (TextView)findViewById(R.id.bmrTextView);
			fatTextView=(TextView)findViewById(R.id.fatTextView);
			webManageTextView=(TextView)findViewById(R.id.webManageTextView);
			// The progress dialog is created before the task starts, because
			// readTask.onPostExecute always dismisses pd.
			faceImageView=(ImageView)findViewById(R.id.faceImageView);
			//“加载中”对话框参数设置，并使其显示
			pd = new BaseHandler(this).progressDlg("加载中，请稍后。");
			//运用JOSN读取Web服务器上的记录，参数包括：用户名username、密码password、校验串loginmd5，读取地址为jsonString
			httpParams.add(new JsonParam("username", ApplicationState.getUsername(getApplicationContext())));
			// The three login parameters must be in httpParams before execute, since
			// doInBackground reads the list on the worker thread.
			httpParams.add(new JsonParam("password", ApplicationState.getPassword(getApplicationContext())));
			httpParams.add(new JsonParam("loginmd5", ApplicationState.getLoginMD5(getApplicationContext())));  //login相关参数
			// Returns at once; the views are filled later in onPostExecute on the UI thread.
			new readTask().execute((Object[]) null);  //开始读取
			// 底部菜单绑定
			BottomMenuHandler bbh = new BottomMenuHandler(this, 4);
			bbh.BindEvent();
			//按钮的点击事件列表
			weightBtn.setOnClickListener(new OnWeightClick());  //查看体重记录
			foodBtn.setOnClickListener(new OnFoodClick());  //查看饮食记录
			sportsBtn.setOnClickListener(new OnSportsClick());  //查看运动记录
			pwdBtn.setOnClickListener(new OnPwdClick());  //修改密码
			faceBtn.setOnClickListener(new OnFaceClick());  //修改头像
			userinfoBtn.setOnClickListener(new OnUserinfoClick());  //编辑个人资料
			webManageTextView.setOnClickListener(new OnWebClick());  //进入web管理
			quitLoginBtn.setOnClickListener(new View.OnClickListener() // “退出”按钮，退出后返回程序主界面
			{
				@Override
				public void onClick(View v) {
					// 清空用户名
					new SharedUtility(getApplicationContext()).add("username", "");
					// 清空密码
					new SharedUtility(getApplicationContext()).add("password", "");
					// 清空登录验证字符串
					new SharedUtility(getApplicationContext()).add("loginmd5", "");
					// Overwritten with empty strings along with the login values, not removed.
					new SharedUtility(getApplicationContext()).add("sina_key", "");
					new SharedUtility(getApplicationContext()).add("sina_secret", "");
					
					// 设置数值
					try {
						// The fixed literal always matches the pattern, so the catch exists only
						// because parse declares ParseException.
						ApplicationState.VipDateTime=new SimpleDateFormat("yyyy-M-d").parse("2000-1-1");
						ApplicationState.VipEndDateTime=new SimpleDateFormat("yyyy-M-d").parse("2000-1-1");
						ApplicationState.VipStartDateTime=new SimpleDateFormat("yyyy-M-d").parse("2000-1-1");
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// Static fields are reset here directly, so no VIP value from the logged-out
					// user remains in ApplicationState.
					ApplicationState.VipType = 0;
					ApplicationState.GuwenUsername="0";
					
					// 跳转到FitMissMain界面
					OpenActivity.open(AccountActivity.this, new FitMissMain());
					// Finishing after opening the main screen drops this page from the back stack.
					finish();
					
					// Uses the application context, so the toast still shows after the activity
					// has finished.
					Toast.makeText(getApplicationContext(), "退出成功", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	//重置，用于从其它页面返回而不调用onCreate()
	public void onResume(){
		// The top menu is bound here rather than in onCreate, so it is rebound every time the page
		// returns to the foreground.
		super.onResume();
		//顶部菜单
		TopMenuHandler tmh = new TopMenuHandler(AccountActivity.this,"个人档案");
		tmh.BindEvent();
	}
	//用户点击修改头像按钮后，弹出提示框：拍照，从相册选取
	protected void onCreateSelectFaceDialog(){
		// Item order in R.array.faceSelection must match the switch below: index 0 starts the
		// camera, index 1 the gallery, any other index does nothing.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择方式");
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialogInterface, int which){
				File faceFile = new File(tempJPGFile);
				// A new handler is made for each choice and kept in sfFace, so onActivityResult
				// can continue the camera flow with the same target file.
				sfFace = new SelectPicHandler(AccountActivity.this, faceFile, 120, 120, 1, 1);
				// 根据选择的项进行操作
				switch(which){
				// 照相
				case 0:
					sfFace.startCamera();
					break;
				// 从相册选择
				case 1:
					sfFace.startPhotoList();
					break;
					default:
						break;
				}
			}
		};
		builder.setItems(R.array.faceSelection, listener);
		builder.create().show();
	}
	// 当图片选择完毕后的回调，照片文件保存成功后相应的动作
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		// Results other than RESULT_OK, such as a cancelled picker, are ignored. A camera result
		// goes back through editCameraPhoto; SAVE_PICTURE or any other request code treats
		// tempJPGFile as ready and uploads it.
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == SelectPicHandler.SAVE_PICTURE){
				showPhoto();  //上传修改后的头像
			}else if(requestCode == SelectPicHandler.CAMERA_PICTURE){
				// 照相后先编辑照片
				sfFace.editCameraPhoto();
			}else{
				showPhoto();  //上传修改后的头像
			}
		}
	}
	
	// 压缩照片并开始上传
	private void showPhoto(){
		// Runs on the UI thread and must finish before the upload task starts, since that task
		// reads tempUploadFile.
		Bitmap_Factory.getCompPic(tempJPGFile, tempUploadFile, 80);
		//上传图片进度条
		pd = new BaseHandler(this).progressDlg("加载中，请稍后。");
		//开始上传
		new readTask_uploadfile().execute((Object[]) null);
	}
	//用户点击修改密码后，弹出提示框：原密码、新密码、确认密码
	private void createPwdDialog(){
		// The field views are looked up in the inflated layout, not the activity, and kept in
		// fields so setPassword and the task can read them.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View layout=LayoutInflater.from(this).inflate(R.layout.dialog_bootpassword, null);
		builder.setView(layout);
		
		old_pwd=(TextView)layout.findViewById(R.id.old_pwd);
		new_pwd=(TextView)layout.findViewById(R.id.new_pwd);
		reply_pwd=(TextView)layout.findViewById(R.id.reply_pwd);
		builder.setTitle("修改密码");
		builder.setPositiveButton("确认",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The dialog closes when a button is pressed whether or not validation
						// passes, so a rejected entry means opening the dialog again.
						setPassword();
					}
				});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	//接受用户输入的密码，并提交的Web服务器上
	private void setPassword(){
		// Only the new and confirmation fields are checked for empty input; the old password is
		// sent as typed.
		if(new_pwd.getText().toString().equals("")||reply_pwd.getText().toString().equals("")){
			Toast.makeText(this, "新密码不能为空。", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// For example, "abc" and "abd" stop here with a toast, and no request or progress dialog
		// is started.
		if(!new_pwd.getText().toString().equals(reply_pwd.getText().toString())){
			Toast.makeText(this, "两次输入的新密码不相同。", Toast.LENGTH_SHORT).show();
			return;
		}
		//上传新密码进度条
		pd = new BaseHandler(this).progressDlg("加载中，请稍后。");
		//开始上传
		new readTask_editPassword().execute((Object[]) null);
		
	}
	
	//查看饮食记录，读取类型为饮食“1”，读取日期为当前日期
	private class OnFoodClick implements View.OnClickListener{
		@Override
		public void onClick(View v){
			// Months in Calendar count from 0, so the ninth month is written as 8+1 = "9"; no zero
			// padding is added, so day 7 stays "7".
			Calendar cal = Calendar.getInstance();
			// 设置日期
			ApplicationState.RecordDatetime = String.valueOf(cal.get(Calendar.YEAR))+"-"+String.valueOf(cal.get(Calendar.MONTH)+1)+"-"+String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
			// The date travels through static ApplicationState.RecordDatetime rather than the
			// intent; only the record type goes in the bundle.
			Bundle mybundle = new Bundle();
			mybundle.putString("types", "1");
			Intent myintent = new Intent(AccountActivity.this, FoodRecordContent.class);
			myintent.putExtras(mybundle);
			startActivity(myintent);
		}
	}
	
	//查看运动记录，读取类型为运动“5”，读取日期为当前日期
	private class OnSportsClick implements View.OnClickListener{
		@Override
		public void onClick(View v){
			Calendar cal = Calendar.getInstance();
			// 设置日期
			ApplicationState.RecordDatetime = String.valueOf(cal.get(Calendar.YEAR))+"-"+String.valueOf(cal.get(Calendar.MONTH)+1)+"-"+String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
			
			Bundle mybundle = new Bundle();
			// Opens the same FoodRecordContent page as the food button; only the types extra
			// differs.
			mybundle.putString("types", "5");
			Intent myintent = new Intent(AccountActivity.this, FoodRecordContent.class);
			myintent.putExtras(mybundle);
			startActivity(myintent);
		}
	}
	
	//查看体重记录，读取日期为当前日期
	private class OnWeightClick implements View.OnClickListener{
		@Override
		public void onClick(View v){
			Calendar cal = Calendar.getInstance();
			// 设置日期
			ApplicationState.RecordDatetime = String.valueOf(cal.get(Calendar.YEAR))+"-"+String.valueOf(cal.get(Calendar.MONTH)+1)+"-"+String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
			// No extras are sent; the date is passed only through ApplicationState.RecordDatetime.
			Intent myintent = new Intent(AccountActivity.this, WeightRecord.class);
			startActivity(myintent);
			
		}
	}
	
	//点击修改密码按钮，弹出旧密码、新密码文本框
	private class OnPwdClick implements View.OnClickListener{
		@Override
		public void onClick(View v){
			createPwdDialog();
		}
	}
	
	//点击修改头像按钮，弹出拍照、从相册选取的提示框
	private class OnFaceClick implements View.OnClickListener{
		@Override
		public void onClick(View v){

			onCreateSelectFaceDialog();
		}
	}
	
	//跳转到编辑用户资料的页面
	private class OnUserinfoClick implements View.OnClickListener{
		@Override
		public void onClick(View v){
			OpenActivity.open(AccountActivity.this, new EditUserinfoActivity());
		}
	}
	
	//点击Web管理项，跳转到Web管理页面，非Wifi网络下先弹出提示框
	private class OnWebClick implements View.OnClickListener{
		@Override
		public void onClick(View v){
			// Uses the name readTask put in the text view, and the password read from
			// SharedUtility.
			String username=usernameTextView.getText().toString();
			//读取用户密码，存为password
			String password = new SharedUtility(getApplicationContext()).read("password");
			//Web管理的路径
			loginUrlString="http://www.fitportal.example/ub/login.aspx"+"?username="+URLEncoder.encode(username)+
				"&password="+URLEncoder.encode(password)+"&url="+URLEncoder.encode("http://www.fitportal.example/blog/?bun="+username)+"&r=False&ismobile=ok";
			//查询网络是否为WIFI状态，如果是则直接跳转到管理页面;
			//如果不是则先弹出提示框：会产生流量，询问是否要跳转
			if (new NetworkState(AccountActivity.this).wifiState()== true) {
				Intent it = new Intent("android.intent.action.VIEW", Uri.parse(loginUrlString)); 
				// Names the stock browser component explicitly; startBrowser falls back if it is
				// not installed.
				it.setClassName("com.android.browser","com.android.browser.BrowserActivity");
				startBrowser(it);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(AccountActivity.this);
				builder.setMessage("访问Web空间会产生较大的流量，一定要访问吗？");
				builder.setTitle("您目前不在Wifi网络下");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent it = new Intent("android.intent.action.VIEW",
								Uri.parse(loginUrlString));
						it.setClassName("com.android.browser",
								"com.android.browser.BrowserActivity");
						startBrowser(it);
						dialog.dismiss();
					}
				});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}

		}
	}
	//没有系统自带浏览器时，交给其他浏览器打开
	private void startBrowser(Intent it){
		// On ActivityNotFoundException it retries with a plain ACTION_VIEW intent for the same URI
		// and no component, so the system picks a browser; if that also fails, the exception
		// propagates.
		try {
			startActivity(it);
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, it.getData()));
		}
	}
	//用户信息读取的异步类
	public class readTask extends AsyncTask< Object, Void, Void> {	
		/**
		 * Any exception during the read is caught and its message kept in errorText, which leaves
		 * fmList null.
		 */
		@Override
		protected Void doInBackground(Object... arg0) {
			// The TypeToken supplies the full generic type LinkedList<Userinfo_Module>, which the
			// parser cannot get from the class alone.
			try{
				//运用JSON读取Web服务器上的用户信息库：
				fmList = new JsonHandler(AccountActivity.this).getJsonFromUrl(httpParams, new TypeToken<LinkedList< Userinfo_Module>>(){}.getType(),jsonString);
			}catch(Exception e)
			{
				errorText=e.getMessage();
			}
			// Returns nothing; fmList and errorText carry the outcome. In onPostExecute a null
			// list shows errorText, an empty list shows nothing, and pd is dismissed in both
			// cases.
			return null;
		}
		//读取完运行的后续程序
		protected void onPostExecute(Void result) {
			//如果读取成功
			if (fmList != null){
				//如果用户信息不为空，则从fmList中读取出来赋给新建的um对象
				if (fmList.size() > 0) {
					// Only the first record is used. The sex test calls equals on the literal, so
					// a null or any other value gives false. Age, Weight and Height are parsed
					// before any view is set, so a non-numeric value throws here, leaving the
					// views empty and pd showing.
					Userinfo_Module um =(Userinfo_Module) fmList.get(0);
					//性别转换到Boolean
					Boolean sex="男".equals(um.Sex);
					//根据用户的性别、年龄、体重、身高来新建用户user对象
					User user=new User(sex, Integer.parseInt(um.Age), Float.parseFloat(um.Weight), Float.parseFloat(um.Height));
					
					//将um对象中包含的各项用户信息根据名称显示到相应的TextView中
					usernameTextView.setText(um.Username);
					emailTextView.setText(um.Email);
					weightTextView.setText(um.Weight+"kg");
					heightTextView.setText(um.Height+"cm");
					ageTextView.setText(um.Age);
					sexTextView.setText(um.Sex);
					area1TextView.setText(um.Area1);
					area2TextView.setText(um.Area2);
					//在faceImageView中储存头像的URL
					faceImageView.setTag(ApplicationState.getFaceImageUrl()+MD5.md5(ApplicationState.getUsername(AccountActivity.this), 32)+".jpg");
					//运用downImageFaceTask读取faceImageView中对应的URL，即头像文件进行加载
					new downImageFaceTask().execute(faceImageView, AccountActivity.this, 0);
					
					//利用基础类Health函数，计算真实身体数据BMR、BMI，标准体重、健康体重、每日脂肪消耗情况
					bmrTextView.setText(Health.saveOneDot(Health.calBMR(user))+"千卡");
					bmiTextView.setText(Health.saveOneDot(Health.calBMI(user)));
					jkTextView.setText(Health.saveOneDot(Health.lowHealthWeight(user))+"-"+Health.saveOneDot(Health.highHealthWeight(user))+"kg");
					fatTextView.setText(Health.saveInt(Health.lowFat(user))+"-"+Health.saveInt(Health.highFat(user))+"次/分钟");
					bzTextView.setText(Health.saveOneDot(Health.standardHealthWeight(user))+"kg");
				}
			}else{
				//如果读取错误，则提示错误信息
				Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
			}
			//取消“加载中”的提示
			pd.dismiss();
		}
	}
	//上传新头像后，更新Web服务器上的头像信息，该过程在后台运行
	public class readTask_editFace extends AsyncTask< Object, Void, Void> {	
		/**
		 * Runs only after readTask_uploadfile has succeeded and stored the server filename in
		 * faceFilename.
		 */
		@Override
		protected Void doInBackground(Object... arg0) {
			errorText="";
			// Username, loginmd5 and filename go in the query string, each URL-encoded; the
			// password parameters from ApplicationState are posted in the body.
			try{
				//结合HttpPostGet函数库，请求头像上传处理地址，并加入参数：用户名、密码、校验字符串、用户头像的上传类型“face”、用户头像上传的文件名（新头像）
				Url=ApplicationState.getUploadImageHandlerUrl()+"?username="+URLEncoder.encode(ApplicationState.getUsername(AccountActivity.this))
				+"&loginmd5="+URLEncoder.encode(new SharedUtility(getApplicationContext()).read("loginmd5"))+"&type=face"+"&filename="+URLEncoder.encode(faceFilename);
				//接收传回结果
				result=new HttpPostGet(Url).Post(ApplicationState.getPasswordParams(AccountActivity.this), AccountActivity.this);
			}catch(Exception e)
			{
				errorText=e.getMessage();
			}
			return null;
		}
		//处理接收结果
		protected void onPostExecute(Void results) {
			//取消“加载中”的提示
			pd.dismiss();
			//根据result的结果进行操作
			if(errorText!="")
				Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
			else
				if(result.indexOf("success")==-1)
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
			else {
				// Reached only when no exception occurred and the reply contains "success"; any
				// other reply, for example one without that word, is shown as a toast as it
				// stands.
				Toast.makeText(AccountActivity.this, "头像更换成功。", Toast.LENGTH_SHORT).show();
				//结束当前的个人档案界面，并重开一个新的档案界面
				finish();
				// Finishing and reopening the page runs onCreate again, which reloads the profile
				// and the new avatar.
				OpenActivity.open(AccountActivity.this, new AccountActivity());
			}
			
		}
	}
	//更改密码异步功能，更新Web服务器上的数据库
		public class readTask_editPassword extends AsyncTask< Object, Void, Void> {	
			@Override
			protected Void doInBackground(Object... arg0) {
				errorText="";
				try{
					//编辑地址
					Url=ApplicationState.getEditPasswordUrl()+"?username="+URLEncoder.encode(new SharedUtility(getApplicationContext()).read("username"))
							+"&loginmd5="+URLEncoder.encode(new SharedUtility(getApplicationContext()).read("loginmd5"));
					//新旧密码放在POST正文里
					List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
					// This local list hides the httpParams field, so the login parameters used by
					// readTask are left unchanged.
					httpParams.add(new BasicNameValuePair("oldpassword", old_pwd.getText().toString()));
					httpParams.add(new BasicNameValuePair("newpassword", new_pwd.getText().toString()));
					//接收data，返回的结果
					result=new HttpPostGet(Url).Post(httpParams, AccountActivity.this);
				}catch(Exception e)
				{
					errorText=e.getMessage();
				}
				return null;
			}

		
			/**
			 * Uses the same checks as the face task: an exception message first, then a reply
			 * without "success" shown as it stands.
			 */
			protected void onPostExecute(Void results) {
				//取消“加载中”的提示
				pd.dismiss();
				//根据result的结果进行操作
				if(errorText!="")
					Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
				else
					if(result.indexOf("success")==-1)
					Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
				else {
					//保存新密码和有效的登录验证字符串
					new SharedUtility(getApplicationContext()).add("password", new_pwd.getText().toString());
					// The new password has just been saved; loginmd5 is now rebuilt locally as the
					// MD5 of the username, a fixed string and the MD5 of the new password, so the
					// stored check string matches the new password.
					new SharedUtility(getApplicationContext()).add("loginmd5", MD5.md5(new SharedUtility(getApplicationContext()).read("username")+"LOGIN_SALT_PLACEHOLDER" +MD5.md5(new_pwd.getText().toString(), 32), 32));
					Toast.makeText(AccountActivity.this, "密码修改成功。", Toast.LENGTH_SHORT).show();
				}
				
			}
		}
		//上传压缩后的头像文件，该过程在后台运行
		public class readTask_uploadfile extends AsyncTask< Object, Void, Void> {	
			/**
			 * UploadFile.doup returns the server filename on success or the literal "error";
			 * exceptions are caught into errorText.
			 */
			@Override
			protected Void doInBackground(Object... arg0) {
				errorText="";
				try{
					//实现文件上传功能
					result=new UploadFile(tempUploadFile,AccountActivity.this).doup();
				}catch(Exception e)
				{
					errorText=e.getMessage();
				}
				return null;
			}

			/**
			 * pd is dismissed only on the two failure paths; on success the dialog stays open
			 * while readTask_editFace runs, and that task dismisses it.
			 */
			protected void onPostExecute(Void results) {
				//出错时取消“加载中”的提示
				if(errorText!=""){
					pd.dismiss();
					Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
				}else if(result.equals("error"))
				{
					pd.dismiss();
					Toast.makeText(getApplicationContext(), "网络故障，上传失败。", Toast.LENGTH_SHORT).show();
				}else
				{
					//更新个人档案中的头像文件：保存头像文件名faceFilename
					faceFilename=result;
					//执行Web服务器上的头像档案更新操作
					new readTask_editFace().execute((Object[]) null);
				}				
			}
		}
}
