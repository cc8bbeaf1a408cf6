/*
 * Gates app start behind an optional stored start-up password, then fetches the user's VIP status
 * from the server before opening the main screen. onCreate prepares the temporary username and
 * calls createDialog, which either asks for the password or goes straight to the network check.
 * Both paths end in readTask, whose onPostExecute fills the static VIP fields of ApplicationState
 * and schedules startMain after 1.5 seconds. Being offline or any server failure ends in
 * errorDialog, which kills the process once acknowledged.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.FunctionUtility.HttpPostGet;
import COM.Valvavel.FunctionUtility.NetworkState;
import COM.Valvavel.FunctionUtility.SharedUtility;
import COM.Valvavel.FunctionUtility.imageSize;
import COM.Valvavel.Handler.BaseActivity;
import COM.Valvavel.Module.ApplicationState;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SplashActivity extends BaseActivity {
	private TextView pwdTextView=null;
	private String pwd=null;
	String errorText="";	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.splash);
		// While the temp username still holds the fixed placeholder value, it is replaced with a
		// time-derived string in the pattern minutes, month, hour, day, milliseconds; for example
		// minute 5, month 3, hour 14, day 9 and 123 ms gives "05031409123".
		if(ApplicationState.getTempUsername(getApplicationContext()).equals("临时访客")){
			SimpleDateFormat sdf =new    SimpleDateFormat("mmMMHHddSSS");
			new SharedUtility(getApplicationContext()).add("TempUsername", sdf.format(new Date()));
		}
		DisplayMetrics dm = new DisplayMetrics();			
		ImageView image = (ImageView) findViewById(R.id.splashImage);
		imageSize.imageViewMatchWidth(image, this);
		createDialog();
	}
	/**
	 * Returns false after showing the offline dialog, so the caller does not start the request;
	 * that dialog's button then ends the process.
	 */
	private Boolean checkNetwork(){
		NetworkState nState= new NetworkState(SplashActivity.this);
		if(nState.CheckNetwork()){
			return true;
		}else{
			errorDialog("您目前处于离线状态，请连接到网络后再试。");
			return false;
		}
	}
	/**
	 * Resets the stored "jindu" and "weidu" values to "0" on every call, including each retry
	 * after a wrong password. With no stored "bootpassword" (null or empty) no dialog is built and
	 * the request starts at once if online; otherwise the dialog is shown and only a correct entry
	 * starts readTask.
	 */
	private void createDialog() {
		new SharedUtility(getApplicationContext()).add("jindu", "0");
		new SharedUtility(getApplicationContext()).add("weidu", "0");
		AlertDialog.Builder builder = new  AlertDialog.Builder(this);
		builder.setMessage("请输入正确的启动密码后才能进入应用。");
		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.dialog_bootsplan,null);
		builder.setView(layout);
		pwdTextView = (TextView) layout.findViewById(R.id.pwd);
		pwd=new SharedUtility(getApplicationContext()).read("bootpassword");	
		if(pwd==null ||pwd.equals("")){
			if(checkNetwork()){
				new readTask().execute((Object[]) null);
			};
		}else{
			builder.setTitle("输入启动密码");
			builder.setPositiveButton("确认",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Re-reads the password at click time and compares it exactly with the
							// typed text; a mismatch builds and shows a fresh dialog through a
							// recursive call, plus a toast.
							pwd=new SharedUtility(getApplicationContext()).read("bootpassword");	
							if(pwd.equals(pwdTextView.getText().toString())) {
								new readTask().execute((Object[]) null);
							} else {
								SplashActivity.this.createDialog();
								Toast.makeText(SplashActivity.this, "输入的密码不正确。",
										Toast.LENGTH_SHORT).show();
							}
						}
						
					});
			
			builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					try {
						quit();
					} catch (Exception e) {
						// 不处理
					}
				}
			});
			
			// The first press of back (repeat count 0) quits instead of dismissing the dialog, so
			// the password prompt cannot be skipped; held-key repeats and other keys return false.
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK
									&& event.getRepeatCount() == 0) {
								quit();
								return true;
							}
							return false;
						}
					});
			builder.create().show();
		}
	}
	/**
	 * Asks the activity manager to restart the package, sends the user to the home screen in a new
	 * task, then exits the VM, so nothing after System.exit runs.
	 */
	private void quit(){
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		am.restartPackage(getPackageName());
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startMain);
		System.exit(0);
	}
	/**
	 * The Handler binds to the calling thread's looper; called from onPostExecute, the Runnable
	 * later runs on the main thread after i milliseconds.
	 */
	private void run(int i) {
		Handler handler =new Handler();
		handler.postDelayed(new splashhandler(), i);
	}
	/**
	 * finish removes the splash so back from the main screen does not return here.
	 */
	private void startMain() {
		this.startActivity(new Intent(this.getApplication(),FitMissMain.class));
		this.finish();
	}
	class splashhandler implements Runnable{
		public void run() {
			startMain();
		}
	}
	public class readTask extends AsyncTask<Object,String, String>{
		@Override
		protected String doInBackground(Object... params) {
			String jsonString=null;
			try {	
				String urlString = ApplicationState.getVipDateTime()+
						"?username="+URLEncoder.encode(new SharedUtility(getApplicationContext()).read("username"))+
						"&loginmd5="+URLEncoder.encode(new SharedUtility(getApplicationContext()).read("loginmd5"));
				jsonString = new HttpPostGet(urlString).Post(ApplicationState.getPasswordParams(getApplicationContext()), SplashActivity.this);				
			} catch (Exception e) {
				errorText = e.getMessage();
			}
			return jsonString;
		}
		@Override
		protected void onPostExecute(String result) {
			try{
				// The reply is pipe-separated: VIP date, end date, start date (each "yyyy-M-d"),
				// the VIP type as an integer, then the Guwen username; only after all five are
				// stored does the 1500 ms delay to the main screen start.
				String[] results=result.split("\\|");
				if(results.length>0){
					SimpleDateFormat sdf=new SimpleDateFormat("yyyy-M-d");
					ApplicationState.VipDateTime=sdf.parse(results[0]);
					ApplicationState.VipEndDateTime=sdf.parse(results[1]);
					ApplicationState.VipStartDateTime=sdf.parse(results[2]);
					ApplicationState.VipType=Integer.parseInt(results[3]);
					ApplicationState.GuwenUsername=results[4];
					run(1500);
				}else{
					errorDialog("错误代码：01，连接服务器错误，请稍后再试。");
				}
			}catch(Exception ex){
				errorDialog("错误代码：02，连接服务器错误，请稍后再试。");
			}
		}
    }
	/**
	 * Shows a single-button notice whose confirm kills the current process, so every caller's path
	 * ends the app once the user acknowledges it.
	 */
	protected void errorDialog(String errorText){
		AlertDialog.Builder builder =new AlertDialog.Builder(this);  
		builder.setMessage(errorText);
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		builder.create().show();
    }
}
