/*
 * Screen that takes an age, wraps it in a User and shows the range that Health.lowFat and
 * Health.highFat give, in times per minute. onCreate binds the views and the calculate button,
 * onResume rebinds the top bar, and each click runs checkInput before it parses the age and shows
 * the result. The result panels become visible only after a click that gets through without an
 * exception.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.FunctionUtility.Health;
import COM.Valvavel.FunctionUtility.NumberBool;
import COM.Valvavel.Handler.BaseActivity;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Handler.TopMenuHandler;
import COM.Valvavel.Module.User;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ToolFATActivity extends BaseActivity {

	/**
	 * Set by onCreate after setContentView and read by the click listener, which takes the age
	 * text and fills the result views.
	 */
	Button bmrCalButton = null;
	EditText	age = null;
	TextView resultTextView = null;
	LinearLayout resultTextLayout = null;
	LinearLayout resultListLayout = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 设置画面
		setContentView(R.layout.toolfat_activity);
	
		// 组件绑定
		bmrCalButton = (Button) findViewById(R.id.HealthActivity_bmrCalButton);
		age = (EditText) findViewById(R.id.HealthActivity_Age);
		
		resultTextLayout = (LinearLayout) findViewById(R.id.resultText);
		resultListLayout = (LinearLayout) findViewById(R.id.resultList);
		resultTextView = (TextView) findViewById(R.id.resultTextView);
				
		// Brings up a numeric keyboard that also allows a decimal point; if checkInput accepts
		// text that Integer.parseInt rejects, the exception is caught in the listener and only
		// logged.
		age.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
		bmrCalButton.setOnClickListener(new onbmrCalButtonListener());
		
		// 底部菜单
		BottomMenuHandler bbh = new BottomMenuHandler(this, 3);
		bbh.BindEvent();
	} 
	
	@Override
	public void onResume(){
		super.onResume();
		
		// 顶部菜单
		TopMenuHandler tmh = new TopMenuHandler(this,	"瘦身工具");
		tmh.BindEvent();
		
	}	
	
	/**
	 * Returns false after a short toast asking for a proper age when NumberBool.isNumeric rejects
	 * the text, so the click does nothing more.
	 */
	private Boolean checkInput(){
		Boolean b = true;
		if( !(NumberBool.isNumeric(age.getText().toString())) ){
			Toast.makeText(this, "请认真填写你的年龄。",Toast.LENGTH_SHORT).show();
			b = false;
		}
		return b;
	}
	
	class onbmrCalButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// 检查输入
			if( checkInput() ){
				try {
					// Only the second argument, the age, carries data; the others are null or
					// zero. If saveInt gives, say, 110 and 130, the text reads 110-130次/分钟.
					User user = new User(null,Integer.parseInt(age.getText().toString()),0,0);
					// 显示结果
					resultTextView.setText(Health.saveInt(Health.lowFat(user))+"-"+Health.saveInt(Health.highFat(user))+"次/分钟");
					resultTextLayout.setVisibility(LinearLayout.VISIBLE);
					resultListLayout.setVisibility(LinearLayout.VISIBLE);
					//隐藏输入法
					InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(age.getWindowToken(), 0); 
				} catch (Exception e) {
					// Any parse or display failure ends here, and the panels keep whatever
					// visibility they had before.
					Log.e("SlimToolError",e.getMessage());
				}
			}
		}
	
	}
	
}
