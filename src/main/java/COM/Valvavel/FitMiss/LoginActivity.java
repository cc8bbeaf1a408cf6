/*
 * Signs a user in: tapping login disables the button, shows a progress dialog and runs readTask,
 * which posts the typed credentials off the UI thread and leaves the reply in the shared result
 * and errorText fields. onPostExecute reads those fields back on the UI thread and either shows
 * the error or server text, or, for a reply containing "success", splits it on '|' to save
 * credentials and membership data and opens the account screen. The register button opens the
 * registration screen instead.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.Alipay.BaseHelper;
import COM.Valvavel.FunctionUtility.HttpPostGet;
import COM.Valvavel.FunctionUtility.OpenActivity;
import COM.Valvavel.FunctionUtility.SharedUtility;
import COM.Valvavel.Handler.BaseActivity;
import COM.Valvavel.Handler.BaseHandler;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Handler.TopMenuHandler;
import COM.Valvavel.Module.ApplicationState;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;

public class LoginActivity extends BaseActivity {
     TextView username=null;
     TextView password=null;
     Button loginButton=null;
     Button registerButton=null;
     /**
      * Written by readTask in the background and read in onPostExecute; errorText is cleared
      * before each run so an earlier failure does not stop the next attempt from succeeding.
      */
     private String errorText="";
     private String result="";
     private ProgressDialog pd=null;
	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        username=(TextView)findViewById(R.id.username);
        password=(TextView)findViewById(R.id.password);
        loginButton=(Button)findViewById(R.id.loginbtn);
        registerButton=(Button)findViewById(R.id.regbtn);
        loginButton.setOnClickListener(new OnLoginBtnClick());
        registerButton.setOnClickListener(new OnRegisterBtnClick());
        BottomMenuHandler bbh=new BottomMenuHandler(this,4);
        bbh.BindEvent();
	}
	@Override
	public void onResume()
	{
		super.onResume();
		// The top menu is rebuilt on every resume, not only at creation.
		TopMenuHandler tmh=new TopMenuHandler(this,"用户登录");
		tmh.BindEvent();
	}
	private class OnLoginBtnClick implements View.OnClickListener
    {
	   @Override
        public void onClick(View v) {
		   // Disabling the button stops a second tap from starting a parallel task that would
		   // overwrite the shared fields; onPostExecute enables it again.
		   loginButton.setEnabled(false);
		   pd=new BaseHandler(LoginActivity.this).progressDlg("登录中，请稍候");
		   errorText="";
		   new readTask().execute((Object)null); 
	    }
    }
	private class OnRegisterBtnClick implements View.OnClickListener
    {
	   @Override
       public void onClick(View v) 
	   {
		   OpenActivity.open(LoginActivity.this, new RegisterActivity());
       }
    }
    public class readTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... arg0) {
        	try
                {
        			// Spaces are stripped and the name is URL-encoded because it travels in the
        			// query string, while the password goes through getPasswordParams into the
        			// POST body.
        			String _username=username.getText().toString().replace(" ", "");
        			_username=BaseHelper.replaceEnter(_username);
        			_username=URLEncoder.encode(_username);
        			String _password=BaseHelper.replaceEnter(password.getText().toString());
        			String Url=ApplicationState.getLoginUrl()+"?username="+_username;
                    result =new HttpPostGet(Url).Post(ApplicationState.getPasswordParams(_password), LoginActivity.this);
                }catch (Exception e) { errorText=e.getMessage(); }
            return null;
        }
        @Override
        protected void onPostExecute(Void results)
        {
        	loginButton.setEnabled(true);
        	pd.dismiss();
        	if(errorText!="")
        	{
		    	  Toast.makeText(getApplicationContext(),errorText, Toast.LENGTH_SHORT).show();
		          return;
        	}
	    	  // A reply counts as a success if it contains "success" anywhere; otherwise its raw
	    	  // text is shown to the user.
	    	  if(result.indexOf("success")==-1){ Toast.makeText(getApplicationContext(),result, Toast.LENGTH_SHORT).show(); }
	    	  else
	    	  {
	    		  ApplicationState.IsFirst=true;
	    		  Toast.makeText(getApplicationContext(),"登录成功", Toast.LENGTH_SHORT).show();
	    		  // Fields come by position from the split reply: "success|abc|tom|..." gives
	    		  // loginmd5 "abc" from index 1 and username "tom" from index 2.
	    		  String[] userinfo=result.split("\\|");
		    	  new SharedUtility(getApplicationContext()).add("username",userinfo[2]);
		    	  new SharedUtility(getApplicationContext()).add("password",password.getText().toString());
		    	  new SharedUtility(getApplicationContext()).add("loginmd5",userinfo[1]);
		    	  // Indexes 3 to 9 are optional: a shorter reply or an unparseable date lands in
		    	  // the empty catch, which skips the remaining assignments and keeps the earlier
		    	  // ApplicationState values. The yyyy-M-d pattern accepts one- or two-digit months
		    	  // and days.
		    	  try
		    	  {
			    	  new SharedUtility(getApplicationContext()).add("sina_key",userinfo[3]);
			    	  new SharedUtility(getApplicationContext()).add("sina_secret",userinfo[4]);
			    	  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
			    	  ApplicationState.VipDateTime=sdf.parse(userinfo[5]);
			    	  ApplicationState.VipEndDateTime=sdf.parse(userinfo[6]);
			    	  ApplicationState.VipStartDateTime=sdf.parse(userinfo[7]);
			    	  ApplicationState.VipType=Integer.parseInt(userinfo[8]);
			    	  ApplicationState.GuwenUsername=userinfo[9];
			      }catch(Exception ex){}
		    	  OpenActivity.open(LoginActivity.this, new AccountActivity());
		    	  // Closing after opening the account screen means Back does not return to the
		    	  // login form.
		    	  finish();
	    	  }
        }
    }
}
