/*
 * Lets a logged-in user post a question. The category is chosen in a dialog that writes the choice
 * onto sortBtn's label, so the button text itself carries the category. Saving validates the
 * fields, shows a progress dialog and runs saveTask, which posts the stored credentials with the
 * title, message and category and leaves the reply in the shared result and errorText fields. On a
 * reply containing "success" it opens QuestionContent with the new id taken from the reply and
 * closes itself; the options menu is handled by BaseHandler.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.FunctionUtility.HttpPostGet;
import COM.Valvavel.FunctionUtility.OpenActivity;
import COM.Valvavel.Handler.BaseActivity;
import COM.Valvavel.Handler.BaseHandler;
import COM.Valvavel.Module.ApplicationState;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QuestionAdd extends BaseActivity{
	private Button saveBtn=null;
	private Button sortBtn=null;
	private TextView titleTextView=null;
	private TextView messageTextView=null;
	private String errorText="";
	private String result="";
	private ProgressDialog pd=null;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.questionadd_activity);
        // The return is needed because finish() alone would let the rest of onCreate go on wiring
        // up the form.
        if(!ApplicationState.checkLogin(getApplicationContext()))
        {
        	OpenActivity.open(QuestionAdd.this,new LoginActivity());
        	Toast.makeText(getApplicationContext(), "您尚未登录无法发布回题。", Toast.LENGTH_SHORT).show();
        	finish();
        	return;
        }
        saveBtn=(Button)findViewById(R.id.saveBtn);
        sortBtn=(Button)findViewById(R.id.sortBtn);
        titleTextView=(TextView)findViewById(R.id.titleTextView);
        messageTextView=(TextView)findViewById(R.id.messageTextView);
        saveBtn.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) {
				// Checks run in the order message, title, category, and only the first failure is
				// reported; empty means zero characters, so text made only of spaces passes. The
				// category counts as unset while the button still shows its initial "选择分类" label.
				if(messageTextView.getText().toString().equals("")){ Toast.makeText(getApplicationContext(), "提问内容不能为空。", Toast.LENGTH_SHORT).show(); }
				else if(titleTextView.getText().toString().equals("")){ Toast.makeText(getApplicationContext(), "标题不能为空。", Toast.LENGTH_SHORT).show(); }
				else if(sortBtn.getText().equals("选择分类")){ Toast.makeText(getApplicationContext(), "请选择分类后再提交。", Toast.LENGTH_SHORT).show(); }
				else
				{
					pd=new BaseHandler(QuestionAdd.this).progressDlg("加载中，请稍后。");
					// Cleared before each run so an earlier failure does not hide the outcome of
					// this save.
					errorText="";
				    new saveTask().execute((Object)null);
				}
			} 
        });
        sortBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCreateSortDialog();
			}
        });
    }
    protected void onCreateSortDialog()
    {
    	AlertDialog.Builder builder=new AlertDialog.Builder(this);
    	builder.setTitle("选择分类");
    	DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener()
    	{
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				// which is the position of the tapped item in R.array.questionSort; only positions
				// 0 to 2 change the label, and the red text marks that a choice was made.
				switch(which){
				case 0:
					 sortBtn.setText("立贴减肥");
					 sortBtn.setTextColor(Color.RED);
					 break;
				case 1:
					 sortBtn.setText("减肥心得");
					 sortBtn.setTextColor(Color.RED);
					 break;
				case 2:
					 sortBtn.setText("减肥问答");
					 sortBtn.setTextColor(Color.RED);
					 break;
			    }
			}
    	};
    	builder.setItems(R.array.questionSort, listener);
    	builder.create().show();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
	   	BaseHandler handler=new BaseHandler(this);
	   	handler.createQuestionMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
	   	BaseHandler handler=new BaseHandler(this);
	   	handler.createQuestionMenuAction(item);
    	// Returning true reports every item as handled, whatever createQuestionMenuAction did with
    	// it.
    	return true;
    }
    public class saveTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... arg0) {
        	try
                {
        			List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
        			httpParams.add(new BasicNameValuePair("username", ApplicationState.getUsername(QuestionAdd.this)));
        			httpParams.add(new BasicNameValuePair("password", ApplicationState.getPassword(QuestionAdd.this)));
        			httpParams.add(new BasicNameValuePair("loginmd5", ApplicationState.getLoginMD5(QuestionAdd.this)));
        			httpParams.add(new BasicNameValuePair("title", titleTextView.getText().toString()));
        			httpParams.add(new BasicNameValuePair("message", messageTextView.getText().toString()));
        			// The category is sent as the button's label text, so the server receives the
        			// category name, not an index.
        			httpParams.add(new BasicNameValuePair("sort", sortBtn.getText().toString()));
                    result=new HttpPostGet(ApplicationState.getQuestionAddUrl()).Post(httpParams,QuestionAdd.this);
                }catch (Exception e) { errorText=e.getMessage(); }
                return null;
        }
        @Override
        protected void onPostExecute(Void results) 
        {
	    	  saveBtn.setEnabled(true);
	    	  pd.dismiss();
	    	  if(errorText!="")
	    	  {
		    	  Toast.makeText(getApplicationContext(),errorText, Toast.LENGTH_SHORT).show();
		          return;
	    	  }
	    	  // A reply counts as a success if it contains "success" anywhere; any other reply is
	    	  // shown as is.
	    	  if(result.indexOf("success")==-1){ Toast.makeText(getApplicationContext(),result, Toast.LENGTH_SHORT).show(); }
	    	  else
	    	  {
	    		  // The new thread id is the second '|'-separated field, e.g. "success|123" gives
	    		  // tid "123", which QuestionContent receives under the key "tid".
	    		  String tid=result.split("\\|")[1];
	    		  Bundle mybundle=new Bundle();
	    		  mybundle.putString("tid", tid);
	    		  Intent myintent=new Intent(QuestionAdd.this,QuestionContent.class);
	    		  myintent.putExtras(mybundle);
	    		  startActivity(myintent);
	    		  finish();
	    		  // The toast uses the application context, so it still appears after this
	    		  // activity has finished.
	    		  Toast.makeText(getApplicationContext(),"提问成功。(魅力值 +1 贡献值+1)", Toast.LENGTH_SHORT).show();
	    	  }
        }
    }
}
