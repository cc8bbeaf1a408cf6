/*
 * Computes basal metabolic rate from sex, age, height and weight. onCreate finds the three inputs,
 * the two sex radio buttons and the result areas. It sets all three inputs to decimal-number
 * keyboards and wires the calculate button and the bottom menu. onResume rebuilds the top menu. A
 * click first runs checkInput, which shows a toast and stops at the first bad field. selectSex
 * then returns the chosen sex or throws. The User built from these values goes to Health.calBMR,
 * and its value is shown with a 千卡 suffix. Any exception on that path is shown as a toast and
 * logged.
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
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

public class ToolBMRActivity extends BaseActivity {
	
	/**
	 * @param bmrCalButton
	 * @param height
	 * @param weight
	 * @param age
	 * @param sexman
	 * @param sexwoman
	 * 提交按钮,三个输入框和两个单选按钮的对象实例
	 */
	Button bmrCalButton = null;
	EditText height = null;
	EditText weight = null;
	EditText age = null;
	RadioButton sexman = null;
	RadioButton sexwoman = null;
	TextView resultTextView = null; //结果页面BMR数字的操作对象
	LinearLayout resultTextLayout = null; //结果页面包裹布局层
	LinearLayout resultListLayout = null; //结果页面包裹布局层

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.toolbmr_activity);
		
		//操作页面上的控件实例
		bmrCalButton = (Button)findViewById(R.id.HealthActivity_bmrCalButton);
		height = (EditText)findViewById(R.id.HealthActivity_height);
		weight = (EditText)findViewById(R.id.HealthActivity_weight);
		age = (EditText)findViewById(R.id.HealthActivity_Age);
		sexman = (RadioButton)findViewById(R.id.HealthActivity_sexMan);
		sexwoman = (RadioButton)findViewById(R.id.HealthActivity_sexWoman);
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
		// Age also accepts a decimal point. Only the isNumeric check in checkInput stands between
		// that text and Integer.parseInt.
		age.setInputType(
			InputType.TYPE_CLASS_NUMBER |
			InputType.TYPE_NUMBER_FLAG_DECIMAL
		);
		
		//授权控件的事件
		bmrCalButton.setOnClickListener(new onbmrCalButtonListener());
		
		//增加底部菜单处理
		BottomMenuHandler bbh = new BottomMenuHandler(ToolBMRActivity.this,3);
		bbh.BindEvent();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		TopMenuHandler tmh = new TopMenuHandler(ToolBMRActivity.this, "瘦身工具");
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
			// Fields are checked in the order age, height, weight, and only the first one that
			// fails is reported.
			return false;
		} else if ( ! NumberBool.isFloat(this.height.getText().toString()) )
		{
			Toast.makeText(this, "身高必须为数字。", Toast.LENGTH_SHORT).show();
			return false;
		} else if ( ! NumberBool.isFloat(this.weight.getText().toString()) )
		{
			Toast.makeText(this, "体重必须为数字。", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		return true;
	}
	
	/**
	 * @Title: selectSex
	 * @Description: 检查radio选中状态,返回sexman对应的布尔值
	 */
	private Boolean selectSex() throws Exception {
		// Throwing keeps a missing sex out of checkInput's boolean path. onClick's catch turns the
		// message into a toast.
		if( ! sexman.isChecked() && ! sexwoman.isChecked() ) {
			throw new Exception("请选择性别。");
		}
		// True means the man button is checked. Because of the check above, false can only mean
		// the woman button is checked.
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
				// Java evaluates arguments left to right, so a missing sex throws before age,
				// weight or height is parsed.
				User user = new User(
					selectSex(),
					Integer.parseInt(age.getText().toString()),
					Float.parseFloat(weight.getText().toString()),
					Float.parseFloat(height.getText().toString())
				);
				resultTextView.setText(Health.saveOneDot(Health.calBMR(user))+"千卡");
				resultTextLayout.setVisibility(LinearLayout.VISIBLE); //BMR计算结果展示
				resultListLayout.setVisibility(LinearLayout.VISIBLE); //BMR计算列表展示
				
				//隐藏虚拟键盘
				InputMethodManager inputMethodManager = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
				// All three window tokens are passed, so the keyboard closes whichever field had
				// focus.
				inputMethodManager.hideSoftInputFromWindow(height.getWindowToken(), 0); 
				inputMethodManager.hideSoftInputFromWindow(weight.getWindowToken(), 0); 
				inputMethodManager.hideSoftInputFromWindow(age.getWindowToken(), 0); 
				
			}
			catch ( Exception ex ) {
				// This catch covers both selectSex's message and parse failures, so the toast
				// shows whatever message the exception carries.
				Toast.makeText(ToolBMRActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
				Log.e("ValvavelError", ex.getMessage());
			}
		}
	}
}
