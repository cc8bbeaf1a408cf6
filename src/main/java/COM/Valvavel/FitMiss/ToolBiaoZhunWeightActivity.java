/*
 * Computes a standard body weight from sex, age and height. onCreate finds the inputs, the radio
 * buttons and the result area, and wires the calculate button and the bottom menu. onResume
 * rebuilds the top menu. A click checks age and then height with checkInput, and gets the sex from
 * selectSex, which throws when neither radio button is checked. It builds a User with weight 0 for
 * Health.standardHealthWeight and shows the result through Health.saveInt with a 公斤 suffix.
 * Exceptions are only printed to standard output, so a missing sex leaves the screen unchanged.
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
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

public class ToolBiaoZhunWeightActivity extends BaseActivity {

	/**
	 * @param bmrCalButton
	 * @param height
	 * @param age
	 * @param sexman
	 * @param sexwoman
	 * 提交按钮,两个输入框和两个单选按钮的对象实例
	 */
	Button bmrCalButton = null;
	EditText height = null;
	EditText age = null;
	RadioButton sexman = null;
	RadioButton sexwoman = null;
	TextView resultTextView = null; //结果页面标准体重数字的操作对象
	/**
	 * This screen has only one result layout, which onClick makes visible.
	 */
	LinearLayout resultTextLayout = null; //结果页面包裹布局层

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.toolbiaozhunweight_activity);
		
		//操作页面上的控件实例
		bmrCalButton = (Button)findViewById(R.id.HealthActivity_bmrCalButton);
		height = (EditText)findViewById(R.id.HealthActivity_height);
		age = (EditText)findViewById(R.id.HealthActivity_Age);
		sexman = (RadioButton)findViewById(R.id.HealthActivity_sexMan);
		sexwoman = (RadioButton)findViewById(R.id.HealthActivity_sexWoman);
		resultTextLayout = (LinearLayout)findViewById(R.id.resultText);
		resultTextView = (TextView)findViewById(R.id.resultTextView);
		
		//设定控件属性
		height.setInputType(
			InputType.TYPE_CLASS_NUMBER |
			InputType.TYPE_NUMBER_FLAG_DECIMAL
		);
		// Age accepts a decimal point here as well. Only isNumeric in checkInput keeps such text
		// away from Integer.parseInt.
		age.setInputType(
			InputType.TYPE_CLASS_NUMBER |
			InputType.TYPE_NUMBER_FLAG_DECIMAL
		);
		
		//授权控件的事件
		bmrCalButton.setOnClickListener(new onbmrCalButtonListener());
		
		//增加底部菜单处理
		BottomMenuHandler bbh = new BottomMenuHandler(ToolBiaoZhunWeightActivity.this,3);
		bbh.BindEvent();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		TopMenuHandler tmh = new TopMenuHandler(ToolBiaoZhunWeightActivity.this, "瘦身工具");
		tmh.BindEvent();
	}


	/**
	 * @Title: checkInput
	 * @Description: 检查文本框内容是否合法
	 */
	private Boolean checkInput() {
		//输入框值验证
		if ( ! NumberBool.isNumeric(this.age.getText().toString()) )
		{
			Toast.makeText(this, "请认真填写你的年龄。", Toast.LENGTH_SHORT).show();
			// Age is checked before height, and only the first field that fails gets a toast.
			return false;
		} else if ( ! NumberBool.isFloat(this.height.getText().toString()) )
		{
			Toast.makeText(this, "身高必须为数字。", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		return true;
	}
	
	/**
	 * @Title: selectSex
	 * @Description: 检查radio选中状态,返回sexman对应的布尔值
	 */
	private Boolean selectSex() throws Exception {
		// The message of this exception is printed by onClick's catch and is not shown on screen.
		if( ! sexman.isChecked() && ! sexwoman.isChecked() ) {
			throw new Exception("请选择性别。");
		}
		// With the check above, false means only the woman button is checked. If both are checked,
		// the result is true.
		return sexman.isChecked() ? true : false;
	}
	
	class onbmrCalButtonListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			
			if ( checkInput() == false ) {
				return;
			}

			try
			{ 
				// Weight is passed as 0.0F because this screen has no weight input. selectSex is
				// the first argument, so a missing choice throws before any parsing.
				User user = new User(
					selectSex(),
					Integer.parseInt(age.getText().toString()),
					0.0F,
					Float.parseFloat(height.getText().toString())
				);
				// Health.saveInt formats the value before the 公斤 suffix is added.
				resultTextView.setText(Health.saveInt(Health.standardHealthWeight(user))+"公斤");
				resultTextLayout.setVisibility(LinearLayout.VISIBLE); 
				
				//隐藏虚拟键盘
				InputMethodManager inputMethodManager = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
				inputMethodManager.hideSoftInputFromWindow(height.getWindowToken(), 0); 
				inputMethodManager.hideSoftInputFromWindow(age.getWindowToken(), 0); 
				
			}
			catch ( Exception ex ) {
				// Errors, including a missing sex, reach only standard output. The result area
				// keeps its last state.
				System.out.println(ex.getMessage());
			}
		}
	}
}
