/*
 * Lets a logged-in user post a rated comment on a food-show entry. onCreate sends users without a
 * stored login to LoginActivity and stops; otherwise it reads the post, info, parent-message and
 * blog-owner ids from the extras. The submit button rejects blank text and starts readTask, which
 * posts the form. When the response contains "success", it closes this screen and reopens
 * FoodShowComment with the same extras so the list is fetched again.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.FunctionUtility.HttpPostGet;
import COM.Valvavel.FunctionUtility.OpenActivity;
import COM.Valvavel.Handler.BaseHandler;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Module.ApplicationState;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FoodShowCommentAdd extends Activity{

	TextView messageTextView = null;
	RatingBar ratingBar = null;
	Button submitButton = null;
	
	private String errorText = "";
	private String result = "";
	private ProgressDialog pd = null;
	/**
	 * These defaults are overwritten from the intent extras in onCreate.
	 */
	private String foodshowid = "0";
	private String MessagebelongId = "0";
	private String blogUsername = "";
	private String infoId = "0";
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.foodshowcommentadd_activity);
    	
    	// finish() together with the early return keeps the rest of onCreate from running when no
    	// login is stored.
    	if(!ApplicationState.checkLogin(getApplicationContext())){
    		OpenActivity.open(this, new LoginActivity());
    		Toast.makeText(getApplicationContext(), "您尚未登录无法发表评论。", Toast.LENGTH_SHORT).show();
    		this.finish();
    		return;
    	}
    	
    	messageTextView=(TextView)findViewById(R.id.messageTextView);
    	ratingBar=(RatingBar)findViewById(R.id.ratingBar);
		submitButton = (Button) findViewById(R.id.submitBtn);	
		
		Bundle mydatas = getIntent().getExtras();
		foodshowid = mydatas.getString("foodshowid");
		MessagebelongId = mydatas.getString("MessagebelongId");
		infoId = mydatas.getString("infoId");
		blogUsername = mydatas.getString("blogUsername");
		submitButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Whitespace-only text counts as empty, so neither a request nor a dialog is
				// started.
				if(messageTextView.getText().toString().trim().length() <= 0){
					Toast.makeText(FoodShowCommentAdd.this,"点评内容不能为空。",Toast.LENGTH_SHORT).show();
					return;
				}
				// A dialog is created per click and dismissed in readTask's onPostExecute.
				pd = new BaseHandler(FoodShowCommentAdd.this).progressDlg("加载中，请稍后。");
				new readTask().execute((Object[]) null);
			}
			});
		BottomMenuHandler bbh = new BottomMenuHandler(this, 2);
		bbh.BindEvent();
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	new BaseHandler(this).createFoodShowMenu(menu);
    	return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		new BaseHandler(this).createFoodShowMenuAction(item);
		return true;
	}
	
	public class readTask extends AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... arg0) {
			// Cleared on each attempt so an error from an earlier submit doesn't mask this one's
			// result.
			errorText = "";
			try {
		        String Url = ApplicationState.getFoodShowCommentAddUrl();
		        List<NameValuePair>  httpParams = new ArrayList<NameValuePair>();
				httpParams.add(new BasicNameValuePair("username", ApplicationState.getUsername(FoodShowCommentAdd.this)));
				httpParams.add(new BasicNameValuePair("password", ApplicationState.getPassword(FoodShowCommentAdd.this)));
				httpParams.add(new BasicNameValuePair("loginmd5", ApplicationState.getLoginMD5(FoodShowCommentAdd.this)));
				// The rating is sent as a float string, so four stars gives "4.0" and three and a
				// half gives "3.5".
				httpParams.add(new BasicNameValuePair("star", String.valueOf(ratingBar.getRating())));
				httpParams.add(new BasicNameValuePair("message", messageTextView.getText().toString()));
				httpParams.add(new BasicNameValuePair("foodshowid", foodshowid));
				httpParams.add(new BasicNameValuePair("infoid", infoId));
				httpParams.add(new BasicNameValuePair("messagebelongid", MessagebelongId));
				httpParams.add(new BasicNameValuePair("blogusername", blogUsername));
		        result = new HttpPostGet(Url).Post(httpParams, FoodShowCommentAdd.this);
			} catch (Exception ex) {
				errorText = ex.getMessage();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void results) {
			submitButton.setEnabled(true);
			pd.dismiss();
			// An exception from the request is reported first; otherwise any response lacking
			// "success" is shown to the user as the server's message.
			if (errorText != "") {
				Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
			} else if(result.indexOf("success") == -1){
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
			}else{
				// A fresh FoodShowComment is started with the same extras instead of just
				// returning, so the comment list is requested again from page 1.
				FoodShowCommentAdd.this.finish();
				Bundle mybundle = new Bundle();
				mybundle.putString("foodshowid", foodshowid);
				mybundle.putString("infoId", infoId);
				mybundle.putString("MessagebelongId", MessagebelongId);
				mybundle.putString("blogUsername", blogUsername);
				Intent myintent = new Intent(FoodShowCommentAdd.this,FoodShowComment.class);
				myintent.putExtras(mybundle);
				startActivity(myintent);
				Toast.makeText(getApplicationContext(), "点评成功。(贡献值+1)", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
