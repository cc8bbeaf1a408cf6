/*
 * Computes body metrics from the entered sex, age, height and weight when the button is tapped.
 * Input is checked by checkInput, sex is read by selectSex, and a User built from them is passed
 * to the Health calculations, whose results fill the result text views before the two result
 * layouts are made visible and the keyboard is hidden. A failure, including a missing sex, is
 * reported as a toast.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.FunctionUtility.Health;
import COM.Valvavel.FunctionUtility.NumberBool;
import COM.Valvavel.Handler.BaseActivity;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Handler.TopMenuHandler;
import COM.Valvavel.Module.User;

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

public class HealthActivity extends BaseActivity {
	Button bmrCalButton = null;
	EditText height = null;
	EditText weight = null;
	EditText age = null;
	RadioButton sexman=null;
	RadioButton sexwoman=null;
	TextView bmrTextView=null;
	TextView bmiTextView=null;
	TextView fatTextView=null;
	TextView weightTextView=null;
	TextView standardTextView=null;
	TextView boolWeightTextView=null;
	LinearLayout resultTextLayout = null;
	LinearLayout resultListLayout = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);    
		setContentView(R.layout.health_activity);
        bmrCalButton = (Button)findViewById(R.id.HealthActivity_bmrCalButton);
        height = (EditText)findViewById(R.id.HealthActivity_height);
        weight = (EditText)findViewById(R.id.HealthActivity_weight);
        age = (EditText)findViewById(R.id.HealthActivity_Age);
        sexman = (RadioButton)findViewById(R.id.HealthActivity_sexMan);
        sexwoman = (RadioButton)findViewById(R.id.HealthActivity_sexWoman);
        resultTextLayout = (LinearLayout)findViewById(R.id.resultText);
        resultListLayout = (LinearLayout)findViewById(R.id.resultList);
        bmrTextView = (TextView)findViewById(R.id.HealthActivity_bmrTextView);
        bmiTextView = (TextView)findViewById(R.id.HealthActivity_bmiTextView);
        fatTextView = (TextView)findViewById(R.id.HealthActivity_fatTextView);
        weightTextView = (TextView)findViewById(R.id.HealthActivity_weightTextView);
        standardTextView = (TextView)findViewById(R.id.HealthActivity_standardTextView);
        boolWeightTextView = (TextView)findViewById(R.id.boolWeightHealth);
        // All three fields accept digits with a decimal point, age included, so age still relies
        // on checkInput and Integer.parseInt to reject bad text.
        height.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        weight.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        age.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        bmrCalButton.setOnClickListener(new onbmrCalButtonListener());
        //底部菜单
        BottomMenuHandler bbh = new BottomMenuHandler(this, -1);
        bbh.BindEvent();
	}
    @Override  
    public void onResume() {  
    	super.onResume();
        //顶部菜单
        TopMenuHandler tmh = new TopMenuHandler(this,"瘦身工具");
        tmh.BindEvent();
    }  
	/**
	 * Checks age, then height, then weight, and stops at the first bad field so only one prompt is
	 * shown; sex is checked separately by selectSex.
	 */
	private Boolean checkInput(){
		Boolean b = true;
		if (!NumberBool.isNumeric(age.getText().toString())){
			Toast.makeText(this,"请认真填写你的年龄。", Toast.LENGTH_SHORT).show();
			b = false;
		}
		else if (!NumberBool.isFloat(height.getText().toString())){
			Toast.makeText(this,"身高必须为数字。", Toast.LENGTH_SHORT).show();
			b = false;
		}
		else if (!NumberBool.isFloat(weight.getText().toString())){
			Toast.makeText(this,"体重必须为数字。", Toast.LENGTH_SHORT).show();
			b = false;
		}
		return b;
	}
	/**
	 * Returns true for the man button and false for the woman button, and throws with a prompt
	 * when neither is checked, so the caller's catch shows it.
	 */
	private Boolean selectSex() throws Exception{
		if (sexman.isChecked()==false&&sexwoman.isChecked()==false){
			throw new Exception("请选择性别。");
		}
		return sexman.isChecked()?true:false;
	}
	class onbmrCalButtonListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Parsing runs only after checkInput passes; a value NumberBool accepts but the parse
			// rejects throws into the catch below.
			if (checkInput()){
				try {
					//创建用户
					User user = new User(selectSex(),Integer.parseInt(age.getText().toString()),Float.parseFloat(weight.getText().toString()), Float.parseFloat(height.getText().toString()));
					bmrTextView.setText(Health.saveOneDot(Health.calBMR(user))+"千卡");
				    bmiTextView.setText(Health.saveOneDot(Health.calBMI(user)));
				    weightTextView.setText(Health.saveOneDot(Health.lowHealthWeight(user))+"-"+Health.saveOneDot(Health.highHealthWeight(user))+"kg");
				    // The fat range is shown as whole numbers with a per-minute unit, while the
				    // other values keep one decimal via saveOneDot.
				    fatTextView.setText(Health.saveInt(Health.lowFat(user))+"-"+Health.saveInt(Health.highFat(user))+"次/分钟");
				    standardTextView.setText(Health.saveOneDot(Health.standardHealthWeight(user))+"kg");
				    boolWeightTextView.setText(Health.boolHealth(user));
				    resultTextLayout.setVisibility(View.VISIBLE);
				    resultListLayout.setVisibility(View.VISIBLE);
				    //收软键盘
				    InputMethodManager imm= (InputMethodManager) getApplicationContext().getSystemService(getApplicationContext().INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(height.getWindowToken(),0);
				    imm.hideSoftInputFromWindow(weight.getWindowToken(),0);
				    imm.hideSoftInputFromWindow(age.getWindowToken(),0);
			    }
				catch (Exception e){
					// A missing sex ends here too. Its message is shown like the other prompts,
					// and the results stay unchanged.
					Toast.makeText(HealthActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
					Log.e("ValvavelError", e.getMessage());
				}
			}
		}
	}
	
}
