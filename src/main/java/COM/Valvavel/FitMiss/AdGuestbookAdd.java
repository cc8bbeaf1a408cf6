/*
 * Collects a name, phone, message and sex, checks that each is filled, and posts them to the
 * guestbook-add URL with the "type" extra from the starting intent. The sex button doubles as the
 * field: its text stays "选择性别" until the dialog replaces it with the chosen value. saveTask sends
 * the form in the background. Back on the UI thread it shows the error or the server reply, or
 * closes the form on success.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.FunctionUtility.HttpPostGet;
import COM.Valvavel.Handler.BaseActivity;
import COM.Valvavel.Handler.BaseHandler;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Module.ApplicationState;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Form that posts a guestbook question along with name, phone, sex and the programme type.
 */
public class AdGuestbookAdd extends BaseActivity
{
	private Button saveBtn = null;
	private Button sexBtn = null;
	private TextView nameTextView = null;
	private TextView phoneTextView = null;
	private TextView messageTextView = null;
	/**
	 * Cleared at the start of each save and set only when the post throws, so a non-empty value
	 * marks a failed request.
	 */
	private String errorText = "";
	/**
	 * Raw response body from the last post, later searched for the word "success".
	 */
	private String result = "";
	private ProgressDialog pd = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.adguestbookadd_activity);
		saveBtn = (Button)findViewById(R.id.saveBtn);
		sexBtn = (Button)findViewById(R.id.sexBtn);
		phoneTextView = (TextView)findViewById(R.id.phoneTextView);
		messageTextView = (TextView)findViewById(R.id.messageTextView);
		nameTextView = (TextView)findViewById(R.id.nameTextView);
		saveBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				// Fields are checked in a fixed order (message, name, phone, sex), and only the
				// first empty one is reported.
				if(messageTextView.getText().toString().equals(""))
				{
					Toast.makeText(AdGuestbookAdd.this.getApplicationContext(),"留言内容不能为空。",Toast.LENGTH_SHORT).show();
				}
				else if(nameTextView.getText().toString().equals(""))
				{
					Toast.makeText(AdGuestbookAdd.this.getApplicationContext(),"姓名不能为空。",Toast.LENGTH_SHORT).show();
				}
				else if(phoneTextView.getText().toString().equals(""))
				{
					Toast.makeText(AdGuestbookAdd.this.getApplicationContext(),"联系方式不能为空。",Toast.LENGTH_SHORT).show();
				}
				else if(sexBtn.getText().equals("选择性别"))
				{
					Toast.makeText(AdGuestbookAdd.this.getApplicationContext(),"请选择性别后再提交。",Toast.LENGTH_SHORT).show();
				}
				else
				{
					// The progress dialog is created before the task starts because onPostExecute
					// dismisses it without a null check.
					pd = new BaseHandler(AdGuestbookAdd.this).progressDlg("加载中，请稍后。");
					new saveTask().execute((Object[]) null);
				}
			}
			
		});
		
		sexBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onCreateSortDialog();
			}
			
		});
		BottomMenuHandler bbh = new BottomMenuHandler(this,1);
        bbh.BindEvent();
	}
	protected void onCreateSortDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择性别");
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog,int which) 
			{
				// Positions 0 and 1 set the text to the two fixed values sent to the server,
				// whatever labels R.array.sex shows; red marks the field as filled.
				switch (which) 
				{
					case 0:
						sexBtn.setText("男");
						sexBtn.setTextColor(Color.RED);
						break;
					case 1:
						sexBtn.setText("女");
						sexBtn.setTextColor(Color.RED);
						break;
				}
			}
			
		};
		builder.setItems(R.array.sex, listener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	public class saveTask extends AsyncTask<Object, Void, Void>
	{

		@Override
		protected Void doInBackground(Object... params) {
			errorText = "";
			try {
				List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
				httpParams.add(new BasicNameValuePair("name",nameTextView.getText().toString()));
				httpParams.add(new BasicNameValuePair("phone",phoneTextView.getText().toString()));
				httpParams.add(new BasicNameValuePair("question",messageTextView.getText().toString()));
				httpParams.add(new BasicNameValuePair("sex",sexBtn.getText().toString()));
				// The type comes from the extra passed by AdGuestbook's submit button.
				httpParams.add(new BasicNameValuePair("type",getIntent().getStringExtra("type")));
				result = new HttpPostGet(ApplicationState.getAdGuestbookAddUrl()).Post(httpParams,AdGuestbookAdd.this);
			} catch (Exception e) 
  	  		{
  	  			errorText = e.getMessage();
  	  		}
			return null;
		}
		@Override
        protected void onPostExecute(Void results) 
        {
			saveBtn.setEnabled(true);
			pd.dismiss();
			if(errorText!="")
			{
				Toast.makeText(AdGuestbookAdd.this.getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
			}
			else
			{
				// Any reply containing "success" anywhere counts as saved; any other reply is
				// shown to the user as is.
				if(result.indexOf("success") == -1)
				{
					Toast.makeText(AdGuestbookAdd.this.getApplicationContext(), result, Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Finishing returns to the previous screen; the toast uses the application
					// context, so it still shows after this activity closes.
					AdGuestbookAdd.this.finish();
					Toast.makeText(AdGuestbookAdd.this.getApplicationContext(),"您已经成功留言，减肥顾问会在3个工作日内给您回复，届时请关注您的留言。", Toast.LENGTH_SHORT).show();
				}
			}
	    }
	}
}
