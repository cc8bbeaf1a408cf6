/*
 * Collects a name and phone number for a booking request and posts them to the booking URL from
 * ApplicationState. The save button checks that both fields are non-empty, shows a progress dialog
 * and starts saveTask. The task posts in the background and stores either the server response in
 * result or the exception message in errorText. onPostExecute reads these on the UI thread,
 * dismisses the dialog, and either shows the problem or closes the page on success.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.FunctionUtility.HttpPostGet;
import COM.Valvavel.Handler.BaseActivity;
import COM.Valvavel.Handler.BaseHandler;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Module.ApplicationState;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AdYuyueAdd extends BaseActivity {
	private Button saveBtn = null;
	private TextView nameTextView = null;
	private TextView phoneTextView = null;
	/**
	 * Shared between saveTask's background step and its UI-thread step; reset at the start of each
	 * run so an earlier failure does not carry into the next one.
	 */
	private String errorText = "";
	private String result = "";
    private ProgressDialog pd = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adyuyueadd_activity);

		saveBtn = (Button) findViewById(R.id.saveBtn);
		phoneTextView = (TextView) findViewById(R.id.phoneTextView);
		nameTextView = (TextView) findViewById(R.id.nameTextView); 
		
		saveBtn.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	
	        	// Only an exactly empty string is rejected; a name made of spaces passes this
	        	// check.
	        	if(nameTextView.getText().toString().equals(""))
	        	{
	        		Toast.makeText(getApplicationContext(), "姓名不能为空。", Toast.LENGTH_SHORT).show();
	        		return;
	        	}
	        	
	        	if(phoneTextView.getText().toString().equals(""))
            	{
            		Toast.makeText(getApplicationContext(), "联系方式不能为空。", Toast.LENGTH_SHORT).show();
            		return;
            	}
	        	
    			// The dialog is kept in pd so onPostExecute can dismiss it, so it has to be
    			// assigned before the task starts.
    			pd = new BaseHandler(AdYuyueAdd.this).progressDlg("加载中，请稍后。");
    			
    			new saveTask().execute((Object[]) null);
	        }
	        
	   });
		
	   BottomMenuHandler bbh = new BottomMenuHandler(this,1);
	   bbh.BindEvent();
	}

    public class saveTask extends AsyncTask<Object, Void, Void> {
    	
		@Override
		protected Void doInBackground(Object... arg0) {
			// Cleared here so that a successful post leaves errorText empty and onPostExecute
			// takes the result branch.
			errorText = "";
			try {
				List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
				httpParams.add(new BasicNameValuePair("name", nameTextView.getText().toString()));
				httpParams.add(new BasicNameValuePair("phone", phoneTextView.getText().toString()));
				result = new HttpPostGet(ApplicationState.getYuyueAddUrl()).Post(httpParams,AdYuyueAdd.this);
			} catch (Exception e) {
				errorText = e.getMessage();
			}
			return null;
		}
		
	    protected void onPostExecute(Void results) {
	    	saveBtn.setEnabled(true);
	    	pd.dismiss();
	    	if(errorText != "")
	    	{
	    		Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
	    	}
	    	else
	    	{
	    		// A response counts as success when it contains "success" anywhere; otherwise the
	    		// raw response text, such as a server message, is shown to the user.
	    		if(result.indexOf("success") == -1)
	    		{
	    			Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
	    		}
	    		else
	    		{
    				// The toast uses the application context, so it still shows after finish has
    				// closed this activity.
    				finish();
		        	Toast.makeText(getApplicationContext(), "预约体验成功，工作人员将会在一个工作日内与您进行联系。", Toast.LENGTH_SHORT).show();
	    		}
	    	}
	    }
    }
}
