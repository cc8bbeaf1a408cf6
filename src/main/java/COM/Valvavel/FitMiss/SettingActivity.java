/*
 * Provides a settings screen for a "Gprspic" preference, the SD card cache size and its clearing,
 * a boot password kept in shared preferences, and binding or unbinding a Sina account. Each row is
 * a RelativeLayout whose touch listener shows a pressed background on down and acts on up. The
 * cache size is measured by a background readTask and shown when it completes. A launch URI
 * carrying oauth_verifier completes the Sina login before the rows are set up. Bind and unbind
 * give SnsSinaHandler a progress dialog and a setBindSinaState callback, which refreshes which
 * bind row is visible.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.FunctionUtility.IOFile;
import COM.Valvavel.FunctionUtility.OpenActivity;
import COM.Valvavel.FunctionUtility.SharedUtility;
import COM.Valvavel.Handler.BaseActivity;
import COM.Valvavel.Handler.BaseHandler;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Handler.SnsSinaHandler;
import COM.Valvavel.Handler.TopMenuHandler;
import COM.Valvavel.Module.ApplicationState;
import COM.Valvavel.Module.CallBackInterface;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class SettingActivity extends BaseActivity {

	/**
	 * Checked corresponds to "Gprspic" = "0" and unchecked to "1"; the mapping is inverted in both
	 * onCreate and the change listener.
	 */
	private CheckBox gprsCheckBox = null;
	private RelativeLayout gprsLayout = null;
	private RelativeLayout clearLayout = null;
	private RelativeLayout passwordLayout = null;
	private TextView cacheTextView = null;
	
	private SharedUtility su = null;
	/**
	 * Reassigned each time the password dialog is inflated; setPassword reads new_pwd and
	 * reply_pwd, so it is only valid after that dialog has been built.
	 */
	private TextView old_pwd = null;
	private TextView new_pwd = null;
	private TextView reply_pwd = null;
	private String pwd = null;
	
	private RelativeLayout bindSinaLayout = null;
	private RelativeLayout unBindSinaLayout = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);
		
		//授权回调带有 oauth_verifier 时完成登录
        Uri uri = getIntent().getData();
        // Handles the return from the Sina authorization page, which reopens this activity with
        // the verifier in its data URI.
        if (uri != null && uri.getQueryParameter("oauth_verifier") != null) {
        	SnsSinaHandler ssh = new SnsSinaHandler(SettingActivity.this);       
        	ssh.LoginSuccess();
        }

		gprsCheckBox = (CheckBox) findViewById(R.id.gprsCheckBox);
		gprsLayout = (RelativeLayout) findViewById(R.id.gprsLayout);
		clearLayout = (RelativeLayout) findViewById(R.id.clearLayout);
		cacheTextView = (TextView) findViewById(R.id.cacheCountText);
		passwordLayout = (RelativeLayout) findViewById(R.id.bootPasswordLayout);
		bindSinaLayout = (RelativeLayout) findViewById(R.id.bindSinaLayout);
		unBindSinaLayout = (RelativeLayout) findViewById(R.id.unBindSinaLayout);
		
		su = new SharedUtility(SettingActivity.this);
		
		// A stored "1" leaves the box unchecked; any other stored value checks it.
		if(su.read("Gprspic").equals("1")){
			gprsCheckBox.setChecked(false);
		}else{
			gprsCheckBox.setChecked(true);
		}
		
		// The size task runs only when an SD card is present; otherwise the label explains why no
		// size is shown.
		if(IOFile.sdcardExist()){
			cacheTextView.setText("空间计算中");
			new readTask().execute((Object[]) null); 
		}else{
			cacheTextView.setText("（sd卡不存在）");
		}
        
		// Attached after the initial setChecked above, so restoring the saved state does not write
		// the preference back.
		gprsCheckBox.setOnCheckedChangeListener(new GprsCheckBoxCheckedChange());
		gprsLayout.setOnTouchListener(new GprsLayoutTouch());
		clearLayout.setOnTouchListener(new ClearLayoutTouch());
		passwordLayout.setOnTouchListener(new BootPasswordTouch());
		bindSinaLayout.setOnTouchListener(new BindSinaTouch());
		unBindSinaLayout.setOnTouchListener(new UnBindSinaTouch());
		// Shows exactly one of the bind and unbind rows, chosen from the current Sina login state.
		setBindLayout();
		
		BottomMenuHandler bbh = new BottomMenuHandler(this, 0);
		bbh.BindEvent();
	}
	
	public void onResume(){
		super.onResume();
		TopMenuHandler tmh = new TopMenuHandler(this, "软件设置");
		tmh.BindEvent();
	}
	
	/**
	 * Saves only when both new entries match. Leaving both empty stores "", which the dialog code
	 * treats as no boot password.
	 */
	private void setPassword(){
		if(new_pwd.getText().toString().equals(reply_pwd.getText().toString())){
			new SharedUtility(getApplicationContext()).add("bootpassword", new_pwd.getText().toString());
			Toast.makeText(SettingActivity.this, "启动密码，设置成功。", Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(SettingActivity.this, "两次输入的新密码不相同。", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void setBindLayout(){
		SnsSinaHandler ssh = new SnsSinaHandler(SettingActivity.this);
		if(ssh.isLogin()){
			bindSinaLayout.setVisibility(View.GONE);
			unBindSinaLayout.setVisibility(View.VISIBLE);
		}else{
			bindSinaLayout.setVisibility(View.VISIBLE);
			unBindSinaLayout.setVisibility(View.GONE);
		}
	}
	
	private ProgressDialog pd = null;
	String errorText = "";
	/**
	 * Passed to SnsSinaHandler together with pd; doCallBack re-evaluates the login state through
	 * setBindLayout.
	 */
	private class setBindSinaState implements CallBackInterface{

		@Override
		public void doCallBack() {
			setBindLayout();
		}
	}
	
	private class BindSinaTouch implements OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returns false, so the touch is not consumed and other handling on the view still
			// runs.
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					bindSinaLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.listbg_));
					break;
				case MotionEvent.ACTION_UP:
					// Without an app login, the user is sent to the login screen and the Sina
					// login is not started.
					if(!ApplicationState.checkLogin(SettingActivity.this)){
						Toast.makeText(SettingActivity.this, "请先登录才能操作", Toast.LENGTH_SHORT).show();
						OpenActivity.open(SettingActivity.this, new LoginActivity());break;
					}
					pd = new BaseHandler(SettingActivity.this).progressDlg("加载中，请稍后。");
					bindSinaLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.listbg));
					SnsSinaHandler ssh = new SnsSinaHandler(SettingActivity.this, pd, new setBindSinaState());
					ssh.login();
					break;
			}
			return false;
		}
		
	}
	
	private class UnBindSinaTouch implements OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					unBindSinaLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.listbg_));
					break;
				case MotionEvent.ACTION_UP:
					// Asks for confirmation; unbinding starts only from the positive button.
					AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
					builder.setMessage("确定要取消绑定吗?");
					builder.setTitle("提示");
					builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							pd = new BaseHandler(SettingActivity.this).progressDlg("加载中，请稍后。");
							unBindSinaLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.listbg));
							SnsSinaHandler ssh = new SnsSinaHandler(SettingActivity.this, pd, new setBindSinaState());
							ssh.loginOut();
						}
					});
					builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
					break;
			}
			return false;
		}
		
	}
	
	private class BootPasswordTouch implements OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					passwordLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.listbg_));
					break;
				case MotionEvent.ACTION_UP:
					passwordLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.listbg));
					//对话框
			        AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
			        builder.setMessage("如果不想设置启动密码，只需将新密码和重复密码留空即可。");
			        
			        LayoutInflater layoutInflater = LayoutInflater.from(SettingActivity.this);
			        View layout = layoutInflater.inflate(R.layout.dialog_bootpassword, null);
			        builder.setView(layout);
			        old_pwd = (TextView) layout.findViewById(R.id.old_pwd);
			        new_pwd = (TextView) layout.findViewById(R.id.new_pwd);
			        reply_pwd = (TextView) layout.findViewById(R.id.reply_pwd);
			        
					// With no stored password, the old-password field is hidden, since there is
					// nothing to match.
					pwd = new SharedUtility(getApplicationContext()).read("bootpassword");
					if(pwd == null || pwd.equals("")){
						old_pwd.setVisibility(View.GONE);
					}
			        
			        builder.setTitle("设置启动密码");
			        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int which) {
			        		// Re-read at confirm time. When a password exists, the old-password
			        		// entry must match it before setPassword runs; otherwise the new one
			        		// is set directly.
			        		pwd = new SharedUtility(getApplicationContext()).read("bootpassword");
			        		if(pwd != null && !pwd.equals("")){
			        			if(pwd.equals(old_pwd.getText().toString())){
			        				setPassword();
			        			}else{
			        				Toast.makeText(SettingActivity.this, "原密码输入不正确。", Toast.LENGTH_SHORT).show();
			        			}
		                	}else{
		                		setPassword();
		                	}
		                	// The dialog closes on every outcome, including a wrong old password.
		                	dialog.dismiss();
			        	}
			        });
			        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int which) {
			                dialog.dismiss();
			        	}
			        });
			        builder.create().show();
			        break;
			}
			return false;
		}
		
	}
	
	private class GprsCheckBoxCheckedChange implements OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Stores the inverted value: checked saves "0", unchecked saves "1".
			if(isChecked){
				su.add("Gprspic", "0");
			}else{
				su.add("Gprspic", "1");
			}
		}
	}
	
	private class GprsLayoutTouch implements OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					gprsLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.listbg_));
					break;
				case MotionEvent.ACTION_UP:
					gprsLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.listbg));
					// Toggling the box fires GprsCheckBoxCheckedChange, which saves the new value,
					// so a row tap and a direct tap on the box persist the same way.
					if(gprsCheckBox.isChecked()){
						gprsCheckBox.setChecked(false);
					}else{
						gprsCheckBox.setChecked(true);
					}
					break;
			}
			return false;
		}
		
	}
	
	private class ClearLayoutTouch implements OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					clearLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.listbg_));
					break;
				case MotionEvent.ACTION_UP:
					clearLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.listbg));
					try {
						// Deletes the cache directory on the SD card. On failure the label keeps
						// its old text and only a stack trace is printed.
						IOFile.deleteFile(new File(IOFile.createSDCardPath("FitMissCache")));
						cacheTextView.setText("（已用：0k）");
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
			return false;
		}
		
	}
	
	public class readTask extends AsyncTask<Object,String,String>{
		
		@Override
		protected String doInBackground(Object... args) {
			// "未知" is returned whenever measuring throws.
			String cache = "未知";
			try{
				long folderSize = IOFile.getFolderSize(new File(IOFile.createSDCardPath("FitMissCache")));
				// An empty or missing folder shows "0K" instead of going through FormatFileSize.
				if(folderSize == 0){
					cache = "0K";
				}else{
					cache = IOFile.FormatFileSize(folderSize);
				}
			}catch(Exception e){
			}
			return cache;
		}

		@Override
		protected void onPostExecute(String result) {
			// Wraps the size text, giving for example "（已用：0K）".
			cacheTextView.setText("（已用："+result+"）");
		}
	}
}
