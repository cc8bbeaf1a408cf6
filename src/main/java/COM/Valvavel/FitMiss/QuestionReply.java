/*
 * Lets a logged-in user post a reply to a question thread and then opens that thread. onCreate
 * sends anonymous users to the login screen; otherwise it reads the thread and reply-target values
 * from the intent extras and starts saveTask when the button is pressed with non-empty text.
 * saveTask posts the message with the stored credentials off the UI thread, leaving its outcome in
 * the result and errorText fields. Its onPostExecute reads those fields to show an error, show the
 * server's text, or open QuestionContent for the returned tid.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.FunctionUtility.HttpPostGet;
import COM.Valvavel.FunctionUtility.OpenActivity;
import COM.Valvavel.Handler.BaseActivity;
import COM.Valvavel.Handler.BaseHandler;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Module.ApplicationState;

import android.app.ProgressDialog;
import android.content.Intent;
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

public class QuestionReply extends BaseActivity {
	private Button saveBtn = null;
	private ProgressDialog pd = null;
	private TextView messageTextView = null;
	private String result = "";
	private String errorText = "";
	private String tid = null;
	private String blogusername = null;
	private String quotemessage = null;
	private String username = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.questionreply_activity);

		// The login check runs before BindView, so an anonymous user never reaches the extras;
		// finish() closes this screen once the login screen has been started.
		if (!ApplicationState.checkLogin(this.getApplicationContext())) {
			OpenActivity.open(this, new LoginActivity());
			Toast.makeText(this.getApplicationContext(), "您尚未登录无法回复。",
					Toast.LENGTH_SHORT).show();
			this.finish();
		} else {
			// 正文
			BindView();
			saveBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only exactly empty text is rejected here; any other text, including spaces,
					// is sent.
					if (messageTextView.getText().toString().equals("")) {
						Toast.makeText(getApplicationContext(), "回复内容不能为空。",
								Toast.LENGTH_SHORT).show();
					} else {
						// 开启进度条
						pd = new BaseHandler(QuestionReply.this).progressDlg("加载中，请稍后。");
						// pd is created before the task starts because onPostExecute dismisses it
						// unconditionally.
						new saveTask().execute((Object[]) null);
					}
				}
			});
			// 菜单
			BottomMenuHandler bbh = new BottomMenuHandler(this, 2);
			bbh.BindEvent();
		}
	}

	private void BindView() {
		// 初始化按钮组件
		saveBtn = (Button) findViewById(R.id.saveBtn);
		messageTextView = (TextView) findViewById(R.id.messageTextView);
		// Expects the launching intent to carry tid, blogusername, quotemessage and username
		// strings; an empty username means the reply is not addressed to anyone in particular.
		Bundle mydatas = this.getIntent().getExtras();
		tid = mydatas.getString("tid");
		blogusername = mydatas.getString("blogusername");
		quotemessage = mydatas.getString("quotemessage");
		username = mydatas.getString("username");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		new BaseHandler(this).createQuestionMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		new BaseHandler(this).createQuestionMenuAction(item);
		// Returns true whatever item was chosen, so every selection counts as handled.
		return true;
	}

	/**
	 * Background task that builds the POST body, sends it and stores the response in result or the
	 * exception text in errorText for onPostExecute.
	 */
	public class saveTask extends AsyncTask<Object, Void, Void> {
		protected Void doInBackground(Object... params) {
			// Cleared on every run so a failure from an earlier attempt is not shown again.
			errorText = "";
			try {
				String message = "";
				// Example: username "abc" and text "hi" give the message "回复 abc：<br>hi"; an empty
				// username sends "hi" alone.
				if (username.equals("")) {
					message = messageTextView.getText().toString();
				} else {
					message = "回复 " + username + "：<br>"
							+ messageTextView.getText().toString();
				}

				// 存放Http POST参数
				List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
				httpParams.add(new BasicNameValuePair("username",
						ApplicationState.getUsername(QuestionReply.this)));
				httpParams.add(new BasicNameValuePair("password",
						ApplicationState.getPassword(QuestionReply.this)));
				httpParams.add(new BasicNameValuePair("loginmd5",
						ApplicationState.getLoginMD5(QuestionReply.this)));
				httpParams.add(new BasicNameValuePair("message", message));
				httpParams.add(new BasicNameValuePair("tid", tid));
				httpParams.add(new BasicNameValuePair("blogusername",
						blogusername));
				httpParams.add(new BasicNameValuePair("quotemessage",
						quotemessage));

				// 发出HTTP POST
				result = new HttpPostGet(ApplicationState.getQuestionReplyUrl())
						.Post(httpParams, QuestionReply.this);
			} catch (Exception e) {
				// Any exception from building the parameters or posting ends here, and result
				// keeps whatever it held before.
				errorText = e.getMessage();
			}
			return null;
		}

		protected void onPostExecute(Void results) {
			saveBtn.setEnabled(true);
			pd.dismiss();
			if (errorText != "") {
				Toast.makeText(getApplicationContext(), errorText,
						Toast.LENGTH_SHORT).show();
			} else {
				// A response without "success" is shown to the user verbatim as the server's
				// message.
				if (result.indexOf("success") == -1) {
					Toast.makeText(getApplicationContext(), result,
							Toast.LENGTH_SHORT).show();
				} else {
					// 已经成功提交
					String tid = result.split("\\|")[1];
					// On success the response is split on "|" and its second piece is the thread
					// id, e.g. "success|123" gives "123"; the local tid shadows the field.
					Bundle mybundle = new Bundle();
					mybundle.putString("tid", tid);
					Intent myintent = new Intent(QuestionReply.this,
							QuestionContent.class);
					myintent.putExtras(mybundle);
					startActivity(myintent);
					// Finishing after starting QuestionContent removes this form from the back
					// stack, so Back from the thread does not return to it.
					finish();
					Toast.makeText(getApplicationContext(), "回复成功。(贡献值+1)",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
