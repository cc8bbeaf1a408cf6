/*
 * Runs a chat screen with the user named by ApplicationState.GuwenUsername, leaving sending,
 * reading and online-state work to TalkHandler. onCreate closes the screen when there is no login
 * or that name is "0"; otherwise it wires the views into a TalkHandler, and onResume and onPause
 * resume and pause its rmh member along with the activity.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.FunctionUtility.OpenActivity;
import COM.Valvavel.Handler.BaseActivity;
import COM.Valvavel.Handler.TalkHandler;
import COM.Valvavel.Handler.TimerCheck;
import COM.Valvavel.Module.ApplicationState;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 对话界面
 */
public class GuwenActivity extends BaseActivity{

	private LinearLayout listBody = null;
	private Button messageButton = null;
	private EditText messageEditText = null;
	private ScrollView listScrollView = null;
	private TextView onlineStateTextView = null;

	private TalkHandler talkHandler = null;
	//发送内容
	private String messageString = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guwen_activity);

        if (!ApplicationState.checkLogin(getApplicationContext())){
        	OpenActivity.open(this, new LoginActivity());
        	finish();
        }
        else if (ApplicationState.GuwenUsername.equals("0")){
        	finish();
        }
        else{	
     		listBody = (LinearLayout)findViewById(R.id.listBody);
     		messageButton = (Button)findViewById(R.id.messageButton);
     		messageEditText = (EditText)findViewById(R.id.messageEditText);
     		listScrollView = (ScrollView)findViewById(R.id.listScrollView);
     		onlineStateTextView = (TextView)findViewById(R.id.onlineStateTextView);

     		messageButton.setOnClickListener(new messageButtonClick());

     		// GuwenUsername is passed in two argument positions, followed by the send, read and
     		// state URLs and the logged-in username.
     		talkHandler = new TalkHandler(this,listBody, listScrollView, onlineStateTextView,messageEditText, ApplicationState.GuwenUsername, ApplicationState.GuwenUsername,ApplicationState.getGuwenTalkSendUrl(), ApplicationState.getGuwenTalkReadUrl(), ApplicationState.getGuwenTalkStateUrl(), ApplicationState.getUsername(this));
     		talkHandler.bind();
             TimerCheck.clearGuwenTalkNotify();
        }	
	}
    /**
     * talkHandler is assigned only in the last branch of onCreate, and both lifecycle methods
     * dereference it.
     */
    @Override  
    public void onResume() {  
    	super.onResume();
    	talkHandler.rmh.resume();
    }  
    @Override  
    public void onPause() {  
    	super.onPause();
    	talkHandler.rmh.pause();
    }  
	/**
	 * ***************************************事件***************************************
	 */
	
	/**
	 * 发送信息
	 */
    private class messageButtonClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// The trimmed text only decides whether to send; sendBtnClick takes no argument, and
			// TalkHandler was handed messageEditText in onCreate.
			messageString = messageEditText.getText().toString().trim();
			if (!messageString.equals("")){
				talkHandler.sendBtnClick();
			}
			else{
				Toast.makeText(getApplicationContext(), "发送内容不能为空", Toast.LENGTH_SHORT).show();
			}
		}
    }
}
