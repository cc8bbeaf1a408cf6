/*
 * Converts a body weight in kilograms into calories at 7700 per kilogram. onCreate finds the
 * single input and the result areas, sets the input to a decimal-number keyboard, and wires the
 * calculate button and the bottom menu. onResume rebuilds the top menu. A click checks the input
 * with NumberBool.isFloat and multiplies the parsed value by 7700. It shows the product through
 * Health.saveOneDot with a 千卡 suffix, makes both result layouts visible and hides the keyboard.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.FunctionUtility.Health;
import COM.Valvavel.FunctionUtility.NumberBool;
import COM.Valvavel.Handler.BaseActivity;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Handler.TopMenuHandler;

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

public class ToolCal2kgActivity extends BaseActivity {
	
	/**
	 * @param bmrCalButton
	 * @param weight
	 * 提交按钮和输入框的对象实例
	 */
	Button bmrCalButton = null;
	EditText weight = null;
	TextView resultTextView = null; //结果页面热量数字的操作对象
	LinearLayout resultTextLayout = null; //结果页面包裹布局层
	LinearLayout resultListLayout = null; //结果页面包裹布局层

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.toolcal2kg_activity);
		
		//操作页面上的控件实例
		bmrCalButton = (Button)findViewById(R.id.HealthActivity_bmrCalButton);
		// The field named weight is looked up by the HealthActivity_cal id, and its text is read
		// as kilograms.
		weight = (EditText)findViewById(R.id.HealthActivity_cal);
		resultTextLayout = (LinearLayout)findViewById(R.id.resultText);
		resultListLayout = (LinearLayout)findViewById(R.id.resultList);
		resultTextView = (TextView)findViewById(R.id.resultTextView);
		
		//设定控件属性
		weight.setInputType(
			InputType.TYPE_CLASS_NUMBER |
			InputType.TYPE_NUMBER_FLAG_DECIMAL
		);
		
		//授权控件的事件
		bmrCalButton.setOnClickListener(new onbmrCalButtonListener());
		
		//增加底部菜单处理
		BottomMenuHandler bbh = new BottomMenuHandler(ToolCal2kgActivity.this,3);
		bbh.BindEvent();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		TopMenuHandler tmh = new TopMenuHandler(ToolCal2kgActivity.this, "瘦身工具");
		tmh.BindEvent();
	}


	/**
	 * @Title: checkInput
	 * @Description: 检查文本框内容是否合法
	 */
	private Boolean checkInput() {
		//输入框值验证
		if ( ! NumberBool.isFloat(this.weight.getText().toString()) )
		{
			Toast.makeText(this, "体重必须为数字。", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	
	class onbmrCalButtonListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			
			// The input must pass isFloat before it reaches Float.parseFloat.
			if ( checkInput() == false ) {
				return;
			}
			
			try
			{ 
				//每公斤体重折合7700千卡热量
				resultTextView.setText(Health.saveOneDot(Float.parseFloat(weight.getText().toString())*(7700))+"千卡");
				resultTextLayout.setVisibility(LinearLayout.VISIBLE); //热量计算结果展示
				resultListLayout.setVisibility(LinearLayout.VISIBLE); //热量计算列表展示
				
				//隐藏虚拟键盘
				InputMethodManager inputMethodManager = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
				// Only one window token needs clearing because this screen has a single input.
				inputMethodManager.hideSoftInputFromWindow(weight.getWindowToken(), 0); 
			}
			catch ( Exception ex ) {
				// Errors are only logged, and the result layouts keep their previous state.
				Log.e("ValvavelError", ex.getMessage());
			}
		}
	}
}
