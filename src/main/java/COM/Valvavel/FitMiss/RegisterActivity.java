/*
 * Collects a new user's profile from the form and checks that both region spinners have a real
 * choice, not index 0. It then submits the profile on a background AsyncTask. The task builds a
 * query string from URL-encoded field values with spaces removed, and sends the password
 * separately as post parameters. The task writes its outcome into the shared result and errorText
 * fields, which onPostExecute reads back on the UI thread. A response containing "success" saves
 * the login data to shared preferences and opens the account screen; anything else is shown as a
 * toast. The register button stays disabled from the click until the task finishes.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.Alipay.BaseHelper;
import COM.Valvavel.FunctionUtility.HttpPostGet;
import COM.Valvavel.FunctionUtility.MD5;
import COM.Valvavel.FunctionUtility.OpenActivity;
import COM.Valvavel.FunctionUtility.SharedUtility;
import COM.Valvavel.Handler.BaseActivity;
import COM.Valvavel.Handler.BaseHandler;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Handler.CityHandler;
import COM.Valvavel.Handler.TopMenuHandler;
import COM.Valvavel.Module.ApplicationState;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;

public class RegisterActivity extends BaseActivity {

	private Button birthday = null;
	private Button regbtn = null;
	private Button loginbtn = null;
	
	private EditText username = null;
	private EditText password = null;
	private EditText email = null;
	private EditText height = null;
	private EditText sweight = null;
	private EditText dweight = null;
	/**
	 * Set on the UI thread from sexMan.isChecked() just before the task starts, so the background
	 * thread reads an already chosen value.
	 */
	private String sex = null;
	private RadioButton sexMan = null;
	private String Url = null;
	/**
	 * Id passed to showDialog by the birthday button; onCreateDialog builds the date picker for
	 * this id only.
	 */
	private final int DATE_DIALOG = 1;
	/**
	 * Both fields are written by the background task and read in onPostExecute; errorText is
	 * cleared at the start of each run so an earlier failure does not leak into a later one.
	 */
	private String errorText = "";
	private String result = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_activity);
		
		birthday = (Button) findViewById(R.id.birthday);
		regbtn = (Button) findViewById(R.id.regbtn);
		loginbtn = (Button) findViewById(R.id.loginbtn);
		
		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		email = (EditText) findViewById(R.id.email);
		height = (EditText) findViewById(R.id.height);
		sweight = (EditText) findViewById(R.id.sweight);
		dweight = (EditText) findViewById(R.id.dweight);
		sexMan = (RadioButton) findViewById(R.id.sexMan);
		// Allows decimal input such as "172.5" for height and both weights.
		height.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		sweight.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		dweight.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
		birthday.setOnClickListener(new BtnOnClickListener(DATE_DIALOG));
		regbtn.setOnClickListener(new RegBtnOnClickListener());
		loginbtn.setOnClickListener(new LoginBtnOnClickListener());
		
		//地区
		area1 = (Spinner) this.findViewById(R.id.area1Spinner);
		area2 = (Spinner) this.findViewById(R.id.area2Spinner);

		CityHandler ch = new CityHandler(this);
		// The spinners returned by bindData replace the ones found by id, so every later position
		// read uses the bound lists.
		spList = ch.bindData(area1, area2, "请选择省份", "请选择地区");
		area1 = spList.get(0);
		area2 = spList.get(1);
		
		BottomMenuHandler bbh = new BottomMenuHandler(this, 4);
		bbh.BindEvent();
	}
	
	public void onResume(){
		super.onResume();
		TopMenuHandler tmh = new TopMenuHandler(this, "免费注册");
		tmh.BindEvent();
	}
	
	@Override 
	protected Dialog onCreateDialog(int id){
		Dialog dialog = null;        
		switch(id){
			case DATE_DIALOG:
	     		OnDateSetListener dateListener = new OnDateSetListener(){         
	     			@Override  
	     			public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth){
	     				// DatePicker months are zero-based, hence +1; picking the first day of
	     				// January 1988 yields "1988-1-1", with no zero padding.
	     				birthday.setText(new StringBuilder().append(year).append("-").append(month + 1).append("-").append(dayOfMonth).toString());
	     			}  
	     		};  
	     		// The picker opens on year 1988, month 0 (January), day 1.
	     		dialog = new DatePickerDialog(this,dateListener,1988,0,1);  
	     		break;   		
		}
     	return dialog; 
  	}
	
	private class BtnOnClickListener implements OnClickListener{
		private int dialogId = 0;
		public BtnOnClickListener(int dialogId){
			this.dialogId = dialogId;
		}
		
		@Override
		public void onClick(View view) {
			showDialog(dialogId);
		}
	}
	
	private class LoginBtnOnClickListener implements OnClickListener{

		@Override
		public void onClick(View view) {
			OpenActivity.open(RegisterActivity.this, new LoginActivity());
		}		
	}
	
	private ProgressDialog pd = null;
	private class RegBtnOnClickListener implements OnClickListener{
		@Override
		public void onClick(View view) {
			// Re-enabled in onPostExecute, or right away below when the region check fails, so a
			// second tap cannot start a parallel request.
			regbtn.setEnabled(false);
			sex = sexMan.isChecked()?"男":"女";
			// Index 0 of either spinner counts as no selection.
			if(area1.getSelectedItemPosition() != 0 && area2.getSelectedItemPosition() != 0){
				pd = new BaseHandler(RegisterActivity.this).progressDlg("注册中，请稍候");
				new readTask().execute((Object[]) null);
			}else{
				Toast.makeText(RegisterActivity.this, "请选择省份和地区", Toast.LENGTH_SHORT).show();
				regbtn.setEnabled(true);
			}
			
		}
		
	}
	
	public class readTask extends AsyncTask<Object,Void,Void>{

		@Override
		protected Void doInBackground(Object... args) {
			errorText = "";
			try{
				// Maps the two spinner positions to their region names; index 0 and 1 of the
				// result are used below.
				String[] area_sb = new CityHandler(RegisterActivity.this).getCityName(area1.getSelectedItemPosition(), area2.getSelectedItemPosition());
				URLEncoder.encode("上海市");
     			URLEncoder.encode("上海市区");
     			String area1String, area2String;
     			// If the lookup or encoding throws, both regions fall back to the fixed default
     			// pair.
     			try{
     				area1String = URLEncoder.encode(BaseHelper.replaceEnter(area_sb[0]).replace(" ", ""));
     				area2String = URLEncoder.encode(BaseHelper.replaceEnter(area_sb[1]).replace(" ", ""));
     			}catch(Exception e){
     				area1String = URLEncoder.encode("上海市");
     				area2String = URLEncoder.encode("上海市区");
     			}
     			// Either encoded name containing "W3SVC" also replaces both regions with the fixed
     			// defaults.
     			if(area1String.indexOf("W3SVC") > -1 || area2String.indexOf("W3SVC") > -1){
     				area1String = URLEncoder.encode("上海市");
     				area2String = URLEncoder.encode("上海市区 ");
     			}
     			// Each text field has spaces removed and passes through replaceEnter before
     			// encoding; the area values are already encoded above. The password is not part of
     			// this URL.
     			Url = ApplicationState.getRegisterUrl()+
				  "?username="+URLEncoder.encode(BaseHelper.replaceEnter(username.getText().toString().replace(" ", "")))+
				  "&email="+URLEncoder.encode(BaseHelper.replaceEnter(email.getText().toString().replace(" ", "")))+
				  "&sex="+URLEncoder.encode(sex.replace(" ", ""))+
				  "&birthday="+URLEncoder.encode(BaseHelper.replaceEnter(birthday.getText().toString().replace(" ", "")))+
				  "&height="+URLEncoder.encode(BaseHelper.replaceEnter(height.getText().toString().replace(" ", "")))+
				  "&sweight="+URLEncoder.encode(BaseHelper.replaceEnter(sweight.getText().toString().replace(" ", "")))+
				  "&dweight="+URLEncoder.encode(BaseHelper.replaceEnter(dweight.getText().toString().replace(" ", "")))+
				  "&area1="+area1String+
				  "&area2="+area2String;
				// The password goes in the post parameters built by getPasswordParams, and the
				// response text is kept in result for onPostExecute.
				result = new HttpPostGet(Url).Post(ApplicationState.getPasswordParams(BaseHelper.replaceEnter(password.getText().toString())), RegisterActivity.this);
			}catch(Exception e){
				errorText = e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void results) {
			// Runs on both success and failure, so the button and progress dialog never stay
			// stuck.
			regbtn.setEnabled(true);
			pd.dismiss();
			if(errorText != ""){
				Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
			}else{
				// Success is detected only by the substring "success" in the response; any other
				// text is shown as the message.
				if(result.indexOf("success") == -1){
					Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
				}else{
					// The username is normalized the same way as in the request, so the stored
					// value matches what the server received.
					new SharedUtility(getApplicationContext()).add("username", BaseHelper.replaceEnter(username.getText().toString().replace(" ", "")));
					new SharedUtility(getApplicationContext()).add("password", password.getText().toString());
					// loginmd5 is the 32-character MD5 of the normalized username, a fixed string
					// and the 32-character MD5 of the password.
					new SharedUtility(getApplicationContext()).add("loginmd5", MD5.md5(BaseHelper.replaceEnter(username.getText().toString().replace(" ", ""))+"LOGIN_SALT_PLACEHOLDER"+MD5.md5(password.getText().toString(),32),32));
					Toast.makeText(getApplicationContext(), "注册成功", Toast.LENGTH_SHORT).show();
					OpenActivity.open(RegisterActivity.this, new AccountActivity());
					// Finishing removes the form from the back stack, so Back does not return to a
					// completed registration.
					finish();
				}
					
			}
		}
	}
	
	//地区
	private Spinner area1 = null;
	private Spinner area2 = null;
    private ArrayList<Spinner> spList;
}
