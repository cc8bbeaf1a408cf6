/*
 * Screen that takes a height, wraps it in a User and shows the weight range that
 * Health.lowHealthWeight and Health.highHealthWeight give, in kg. onCreate binds the views and the
 * button, and onResume rebinds the top bar. Each click validates the text with checkInput, parses
 * it as a float, and writes the range rounded by Health.saveOneDot. The two result panels are
 * shown only when that whole sequence completes.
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

public class ToolHealthWeightActivity extends BaseActivity {

	Button bmrCalButton = null;
	/**
	 * The only input. It is read as text on each click, so nothing is cached between calculations.
	 */
	EditText	height = null;
	TextView resultTextView = null;
	LinearLayout resultTextLayout = null;
	LinearLayout resultListLayout = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 设置画面
		setContentView(R.layout.toolhealthweight_activity);
	
		// 组件绑定
		bmrCalButton = (Button) findViewById(R.id.HealthActivity_bmrCalButton);
		height = (EditText) findViewById(R.id.HealthActivity_height);
		resultTextLayout = (LinearLayout) findViewById(R.id.resultText);
		resultListLayout = (LinearLayout) findViewById(R.id.resultList);
		resultTextView = (TextView) findViewById(R.id.resultTextView);
		// Numeric keyboard with a decimal point, which suits the float parsing done in the
		// listener.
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
	 * Uses NumberBool.isFloat rather than isNumeric, matching the Float.parseFloat in the
	 * listener; on rejection it shows a toast saying the height must be a number and returns
	 * false.
	 */
	private Boolean checkInput(){
		Boolean b = true;
		if( !(NumberBool.isFloat(height.getText().toString())) ){
			Toast.makeText(this, "身高必须为数字。",Toast.LENGTH_SHORT).show();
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
					// Only the fourth argument, the height, is filled; sex is null and the other
					// two slots are zero. If saveOneDot gives 50.1 and 62.4, the view shows
					// 50.1-62.4kg.
					User user = new User(null,0,0,Float.parseFloat(height.getText().toString()));
					// 显示结果
					resultTextView.setText((Health.saveOneDot(Health.lowHealthWeight(user))+"-"+Health.saveOneDot(Health.highHealthWeight(user))+"kg"));
					// Revealed after the text is set, so an exception thrown above leaves them
					// hidden.
					resultTextLayout.setVisibility(LinearLayout.VISIBLE);
					resultListLayout.setVisibility(LinearLayout.VISIBLE);
					//隐藏输入法
					InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the soft keyboard through the height field's window token once the
					// result is ready.
					imm.hideSoftInputFromWindow(height.getWindowToken(), 0); 
				} catch (Exception e) {
					Log.e("SlimToolError",e.getMessage());
				}
			}
		}
	
	}
	
}
