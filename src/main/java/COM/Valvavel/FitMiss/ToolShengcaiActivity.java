/*
 * Screen that takes a height and a sex choice and shows three body measurements in cm from
 * Health.xiongwei, Health.yaowei and Health.tunwei. onCreate binds the height field, the button
 * and the three result views; the two sex radio buttons are looked up inside the click handler
 * instead. Each click runs checkInput, then selectSex, then builds the User and fills the results,
 * and any exception on that path stops the click before the results are shown.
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

public class ToolShengcaiActivity extends BaseActivity {

	Button bmrCalButton = null;
	EditText	height = null;
	LinearLayout resultListLayout = null;
	
	/**
	 * Left null by onCreate and assigned on every click, so selectSex must only run after those
	 * lookups.
	 */
	RadioButton sexman = null;
	RadioButton sexwoman = null;
	
	/**
	 * Each receives one measurement from the Health methods, followed by cm.
	 */
	TextView xiongweiTextView = null;
	TextView yaoweiTextView = null;
	TextView tunweiTextView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 设置画面
		setContentView(R.layout.toolshengcai_activity);
	
		// 组件绑定
		bmrCalButton = (Button) findViewById(R.id.HealthActivity_bmrCalButton);
		height = (EditText) findViewById(R.id.HealthActivity_height);
		resultListLayout = (LinearLayout) findViewById(R.id.resultList);
		xiongweiTextView = (TextView) findViewById(R.id.xiongweiTextView);
		yaoweiTextView = (TextView) findViewById(R.id.yaoweiTextView);
		tunweiTextView = (TextView) findViewById(R.id.tunweiTextView);
		
		height.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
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
	 * Shows a toast saying the height must be a number and returns false when NumberBool.isFloat
	 * rejects the text.
	 */
	private Boolean checkInput(){
		Boolean b = true;
		if( !(NumberBool.isFloat(height.getText().toString())) ){
			Toast.makeText(this, "身高必须为数字。",Toast.LENGTH_SHORT).show();
			b = false;
		}
		return b;
	}

	
	/**
	 * Throws when neither radio button is checked, and otherwise returns true for the man button
	 * and false for the woman button. The thrown message only reaches the log in the listener's
	 * catch.
	 */
	private Boolean selectSex() throws Exception{
		if( !(sexman.isChecked() || sexwoman.isChecked()) ){
			throw new Exception(	"请选择性别。");
		}
		return sexman.isChecked() ? true : false;
	}
	
	class onbmrCalButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// 检查输入
			if( checkInput() ){
				try {
					// Lookups happen here rather than in onCreate, just before selectSex reads
					// them.
					sexman = (RadioButton) findViewById(R.id.HealthActivity_sexMan);
					sexwoman = (RadioButton) findViewById(R.id.HealthActivity_sexWoman);
					// The first argument carries the sex from selectSex and the fourth the height;
					// the middle two are zero. If no sex is chosen, selectSex throws here and no
					// result text is changed.
					User user = new User(selectSex(),0,0,Float.parseFloat(height.getText().toString()));
					// 显示结果
					xiongweiTextView.setText(""+(Health.saveOneDot(Health.xiongwei(user)))+"cm");
					yaoweiTextView.setText(""+(Health.saveOneDot(Health.yaowei(user)))+"cm");
					tunweiTextView.setText(""+(Health.saveOneDot(Health.tunwei(user)))+"cm");
					// Made visible only after all three values are set, so a partial failure never
					// reveals the panel.
					resultListLayout.setVisibility(LinearLayout.VISIBLE);
					//隐藏输入法
					InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the soft keyboard through the height field's window token after a
					// successful calculation.
					imm.hideSoftInputFromWindow(height.getWindowToken(), 0); 
				} catch (Exception e) {
					Log.e("SlimToolError",e.getMessage());
				}
			}
		}
	
	}
	
}
