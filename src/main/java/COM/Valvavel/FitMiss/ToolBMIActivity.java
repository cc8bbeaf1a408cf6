/*
 * Computes body mass index from a height and weight the user types. onCreate finds the inputs and
 * result areas, sets both inputs to decimal-number keyboards, and wires the calculate button and
 * the bottom menu. onResume rebuilds the top menu each time the screen returns. A click runs
 * checkInput first. Only if both fields pass NumberBool.isFloat does it build a User with null
 * sex, age 0 and the parsed weight and height. It passes that User to Health.calBMI, shows the
 * value formatted by Health.saveOneDot and makes the hidden result layouts visible.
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

public class ToolBMIActivity extends BaseActivity {
	
	/**
	 * @param bmrCalButton
	 * @param height
	 * @param weight
	 * 提交按钮和两个输入框的对象实例
	 */
	Button bmrCalButton = null;
	EditText height = null;
	EditText weight = null;
	TextView resultTextView = null; //结果页面BMI数字的操作对象
	LinearLayout resultTextLayout = null; //结果页面包裹布局层
	LinearLayout resultListLayout = null; //结果页面包裹布局层

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.toolbmi_activity);
		
		//操作页面上的控件实例
		bmrCalButton = (Button)findViewById(R.id.HealthActivity_bmrCalButton);
		height = (EditText)findViewById(R.id.HealthActivity_height);
		weight = (EditText)findViewById(R.id.HealthActivity_weight);
		resultTextLayout = (LinearLayout)findViewById(R.id.resultText);
		resultListLayout = (LinearLayout)findViewById(R.id.resultList);
		resultTextView = (TextView)findViewById(R.id.resultTextView);
		
		//设定控件属性
		height.setInputType(
			InputType.TYPE_CLASS_NUMBER |
			InputType.TYPE_NUMBER_FLAG_DECIMAL
		);
		weight.setInputType(
			InputType.TYPE_CLASS_NUMBER |
			InputType.TYPE_NUMBER_FLAG_DECIMAL
		);
		
		//授权控件的事件
		bmrCalButton.setOnClickListener(new onbmrCalButtonListener());
		
		//增加底部菜单处理
		BottomMenuHandler bbh = new BottomMenuHandler(ToolBMIActivity.this,3);
		bbh.BindEvent();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// A new TopMenuHandler is built and bound on every resume, with the same title the other
		// tool screens use.
		TopMenuHandler tmh = new TopMenuHandler(ToolBMIActivity.this, "瘦身工具");
		tmh.BindEvent();
	}


	/**
	 * @Title: checkInput
	 * @Description: 检查文本框内容是否合法
	 */
	private Boolean checkInput() {
		//输入框值验证
		if ( ! NumberBool.isFloat(this.height.getText().toString()) )
		{
			Toast.makeText(this, "身高必须为数字。", Toast.LENGTH_SHORT).show();
			// Height is checked before weight, so when both fields are bad only the height message
			// appears.
			return false;
		} else if ( ! NumberBool.isFloat(this.weight.getText().toString()) )
		{
			Toast.makeText(this, "体重必须为数字。", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	
	class onbmrCalButtonListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			
			if ( checkInput() == false ) {
				return;
			}
			
			try
			{ 
				// Sex and age are filled with null and 0. Only weight and height come from the
				// inputs.
				User user = new User(
					null,
					0,
					Float.parseFloat(weight.getText().toString()),
					Float.parseFloat(height.getText().toString())
				);
				resultTextView.setText(Health.saveOneDot(Health.calBMI(user)));
				// The result layouts become visible only after a calculation succeeds, and they
				// stay visible after later clicks.
				resultTextLayout.setVisibility(LinearLayout.VISIBLE); //BMI计算结果展示
				resultListLayout.setVisibility(LinearLayout.VISIBLE); //BMI计算列表展示
				
				//隐藏虚拟键盘
				InputMethodManager inputMethodManager = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
				// Both fields' window tokens are passed, so the keyboard closes whichever field
				// had focus.
				inputMethodManager.hideSoftInputFromWindow(height.getWindowToken(), 0); 
				inputMethodManager.hideSoftInputFromWindow(weight.getWindowToken(), 0); 
			}
			catch ( Exception ex ) {
				// Failures here are only logged, and nothing is shown on screen.
				Log.e("ValvavelError", ex.getMessage());
			}
		}
	}
}
