/*
 * Shows a chat screen with the pre-sale adviser to a logged-in user, and sends anyone not logged
 * in to LoginActivity before closing itself. onCreate looks up the message list, scroll view,
 * status label and input box. It hands them to a new TalkHandler, together with the peer's name
 * and ID, three URLs from ApplicationState and the current username, and then calls bind() on it.
 * The send button only checks that the input is not blank before it hands off to that handler.
 * onResume and onPause pass the activity lifecycle on to the handler's rmh member.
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

public class TalkActivity extends BaseActivity {

	private LinearLayout listBody = null; //聊天内容列表的主体
	private Button messageButton = null; //发送按钮
	private EditText messageEditText = null; //文本输入框
	private ScrollView listScrollView = null; //聊天内容滚动层
	private TextView onlineStateTextView = null;
	
	private TalkHandler talkHandler = null;
	
	private String messageString = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.talk_activity);
		
		//如果用户没有登陆则添加相应的提示
		if ( !ApplicationState.checkLogin(getApplicationContext()) ) {
			OpenActivity.open(this, new LoginActivity());
			Toast.makeText(getApplicationContext(), "您尚未登录无法进行售前咨询。", Toast.LENGTH_SHORT).show();
			// finish() closes this screen, so the chat views and handler are never set up for a
			// logged-out user. LoginActivity is opened first so that the user lands there.
			finish();
		} else {
			
			listBody = (LinearLayout)findViewById(R.id.listBody);
			messageButton = (Button)findViewById(R.id.messageButton);
			messageEditText = (EditText)findViewById(R.id.messageEditText);
			listScrollView = (ScrollView)findViewById(R.id.listScrollView);
			onlineStateTextView = (TextView)findViewById(R.id.onlineStateTextView);
			//为发送按钮绑定处理消息的函数
			messageButton.setOnClickListener(new messageButtonClick());
			
			//进行处理聊天的相关模块加事件绑定
			talkHandler = new TalkHandler(
				this, //页面对象
				listBody, //聊天内容列表的主体
				listScrollView, //聊天内容滚动层
				onlineStateTextView, //显示在线状态用的TextView
				messageEditText, //文本输入框
				"VIP售前客服", //聊天对象的名称
				ApplicationState.SaleGuwen, //聊天对象的ID
				ApplicationState.getSaleTalkSendUrl(), //发送消息用的URL
				ApplicationState.getSaleTalkReadUrl(), //读取消息用的URL
				ApplicationState.getSaleTalkStateUrl(), //检测对方是否在线用的URL
				ApplicationState.getTempUsername(TalkActivity.this) //当前用户ID
			);
			// bind() runs only after the handler is built with every view and URL. The pre-sale
			// notice is cleared after binding.
			talkHandler.bind();
			
			//清空售前聊天的提醒消息
			TimerCheck.clearSaleTalkNotify();
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		talkHandler.rmh.resume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with onResume: rmh is resumed each time the screen returns and paused each time it
		// leaves.
		talkHandler.rmh.pause();
	}
	
	//处理点击发送消息的事件
	private class messageButtonClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			
			// Only the trimmed text decides whether to send, so input of spaces alone counts as
			// empty. sendBtnClick takes no argument, so the text stays in messageEditText, which
			// the handler was given.
			messageString = messageEditText.getText().toString().trim(); //去掉首尾空格
			//输入框中的内容是否为空
			if ( ! messageString.equals("") ) {
				talkHandler.sendBtnClick();
			} else {
				Toast.makeText(getApplicationContext(), "发送内容不能为空", Toast.LENGTH_SHORT).show();
			}
				
		}
	}
}
