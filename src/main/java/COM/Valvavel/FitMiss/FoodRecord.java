/*
 * Shows a screen where a logged-in user adds or edits one food or exercise record, and sends that
 * record to the server. onCreate fills shared fields from the intent extras, and the date dialog,
 * submit listener and submitTask all read those fields. A type of "5" switches the screen to
 * exercise mode, measured in minutes per 60; any other type is a meal, measured in grams per 100.
 * On submit the amount is checked, the record goes out as a query string in a background task, and
 * a success reply opens FoodRecordContent and closes this screen.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.FunctionUtility.HttpPostGet;
import COM.Valvavel.FunctionUtility.NumberBool;
import COM.Valvavel.FunctionUtility.OpenActivity;
import COM.Valvavel.Handler.BaseActivity;
import COM.Valvavel.Handler.BaseHandler;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Handler.TopMenuHandler;
import COM.Valvavel.Module.ApplicationState;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FoodRecord extends BaseActivity {
	// datetime
	private final int DATE_DIALOG = 1;
	// 界面元素
	private Button datetime = null;
	private Spinner types = null;
	private TextView title = null;
	private TextView heat = null;
	private EditText weight = null;
	private Button submit = null;
	private Button back = null;
	private LinearLayout textLayout = null;
	private TextView dwText = null;
	private TextView zlText = null;
	
	
	// 参数
	private String addOrEdit = null;
	private String datetimeString = null;
	private String typesString = null;
	private String titleString = null;
	private String heatString = null;
	private String weightString = null;
	private String belongIdString  = null;
	private String jsonUrl  = null;
	/**
	 * Set by the background task when the request throws; shown when the result is null or empty.
	 */
	private String errorText  = "";
	private ProgressDialog pd = null;
	private String ActTitle="";
	private String UnitText="";
	/* *****************   初始化界面    ****************** */
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.foodrecord_activity);

		// 检查是否有登录账号。
		if (!ApplicationState.checkLogin(this.getApplicationContext())) {
			OpenActivity.open(this, new LoginActivity());
			Toast.makeText(this.getApplicationContext(), "您尚未登录无法记录饮食或运动。", Toast.LENGTH_SHORT).show();
			FoodRecord.this.finish();
		} else {
			// 初始化界面元素
			datetime = (Button) this.findViewById(R.id.Datetime);
			types = (Spinner) this.findViewById(R.id.Types);
			title = (TextView) this.findViewById(R.id.Title);
			heat = (TextView) this.findViewById(R.id.Heat);
			weight = (EditText) this.findViewById(R.id.Weight);
			submit = (Button) this.findViewById(R.id.submitBtn);
			back = (Button) this.findViewById(R.id.backfBtn);
			textLayout = (LinearLayout) this.findViewById(R.id.TextLayout);
			dwText = (TextView) this.findViewById(R.id.dwText);
			zlText = (TextView) this.findViewById(R.id.zlText);
			// 参数
			Bundle mydatas = this.getIntent()
					.getExtras();
			// Every extra is read as a string; types, heat and weight are parsed below, so the
			// caller must supply them as numeric text.
			this.addOrEdit = mydatas.getString("addOrEdit");
			this.datetimeString = mydatas.getString("datetime");
			this.typesString = mydatas.getString("types");
			this.titleString = mydatas.getString("title");
			this.heatString = mydatas.getString("heat");
			this.weightString = mydatas.getString("weight");
			this.belongIdString = mydatas.getString("belongId");
			this.addOrEdit = mydatas.getString("addOrEdit");
			weight.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			// Display scale for calories: 100 grams for food, changed to 60 minutes for exercise.
			int unitScale = 100;
			
			// Type "5" means exercise. The meal spinner is hidden and the amount labels change to
			// minutes.
			if((typesString).equals("5")) {
				datetime.setText(datetimeString);
				ActTitle = "记录运动";
				UnitText = "/60分钟";
				unitScale = 60;
				dwText.setText("分钟");
				zlText.setText("时间：");
				types.setVisibility(View.GONE);
			}
			else {
				bindSpinner();
				// Spinner positions 0 to 3 map to types "1" to "4". For example, "2" selects
				// position 1 (午餐).
				types.setSelection(Integer.parseInt(typesString)-1, true);
				datetime.setText(datetimeString);
				ActTitle = "记录饮食";
				UnitText = "/100克";}	
			
			textLayout.setVisibility(View.GONE);
			
			jsonUrl = ApplicationState.getFoodRecordUrl();
			types.setTag(typesString);
			title.setText(titleString);
			title.setTag(belongIdString);
			// Calories per unit are heat / weight * unitScale, rounded to a whole number. For a
			// meal, heat 250 with weight 50 gives 500 plus the heat unit and "/100克". For
			// exercise, heat 120 over 30 minutes gives 240 per 60 minutes.
			heat.setText((new DecimalFormat("#")).format((Double.parseDouble(heatString) / Double.parseDouble(weightString))*unitScale) + ApplicationState.HeatUnit()+UnitText);
			weight.setText(weightString);

			

			// Back按钮
			back.setOnClickListener(new Button.OnClickListener() {

				public void onClick(View v) {
					FoodRecord.this.finish();
				}
			});

			// 提交按钮
			submit.setOnClickListener(new submitClick());
			// datetime的Dialog。
			datetime.setOnClickListener(new BtnOnClickListener(DATE_DIALOG));
			// 菜单生成
			 BottomMenuHandler bbh = new BottomMenuHandler(this, 0);
			 bbh.BindEvent();
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// 头部菜单生成
		TopMenuHandler tmh = new TopMenuHandler(this, this.ActTitle);
		tmh.BindEvent();
	}

	
	

	/**
	 * 初始化Dialog。
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Android calls this once per dialog id and reuses the dialog afterwards, so the initial
		// date comes from datetimeString at the first opening.
		Calendar calendar = Calendar.getInstance();
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG: //时间选择Dialog响应函数
			DatePickerDialog.OnDateSetListener dateListener = 
			new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
					// The picker's month is zero-based, hence the +1. There is no zero padding, so
					// month 0 and day 5 give "year-1-5". The field always changes, but the button
					// text, which is what gets submitted, changes only when the date check accepts
					// it.
					datetimeString = year + "-" + (month+1) + "-" + dayOfMonth;
					if(ApplicationState.checkVipDatetime_DateInput(getApplicationContext(),datetimeString)){
						datetime.setText(datetimeString);
					}
				}
			};

			try {
				// If parsing fails, the exception is printed and the calendar keeps the current
				// date.
				SimpleDateFormat simpleDateFormat =  new SimpleDateFormat("yyyy-MM-dd");
				calendar.setTime(simpleDateFormat.parse(this.datetimeString));
			} catch (ParseException e) {
				e.printStackTrace();
			}		
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			dialog = new DatePickerDialog(this, dateListener, year, month, day);			
			break;
		default:
		}
		return dialog;
	}
	
	/**
	 * 时间钮响应函数。
	 */
	private class BtnOnClickListener implements View.OnClickListener {
		private int dialogId = 0;
		public BtnOnClickListener(int dialogId) {
			this.dialogId = dialogId;
		}
		public void onClick(View v) {
			FoodRecord.this.showDialog(dialogId);
		}
	}
	
	/* ********     饮食类型Spinner相关函数    ********** */
	private void bindSpinner() {
		// The order of these adds sets the position-to-type mapping used when selecting and when
		// submitting.
		ArrayAdapter<String> adapter = 
			new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter.add("早餐");
		adapter.add("午餐");
		adapter.add("晚餐");
		adapter.add("加餐");
		types.setAdapter(adapter);
		types.setOnItemSelectedListener(
			new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/* ********       BTN按键响应函数       *********** */
	private class submitClick implements View.OnClickListener {
		public void onClick(View v) {
			// The amount must pass three checks in order: numeric, at most 10000, at least 1. Only
			// then is submit disabled and a progress dialog shown; onPostExecute undoes both.
			if(!NumberBool.isFloat(weight.getText().toString())) {
				Toast.makeText(getApplicationContext(), "重量必须为数字。",Toast.LENGTH_SHORT).show();
			}else if(Double.parseDouble(weight.getText().toString())>10000){
				Toast.makeText(getApplicationContext(), "重量不能大于10000克。",Toast.LENGTH_SHORT).show();
			}else if(Double.parseDouble(weight.getText().toString())<1){
				Toast.makeText(getApplicationContext(), "重量不能小于1克。",Toast.LENGTH_SHORT).show();
			
			}else{
				submit.setEnabled(false);
				pd = (new BaseHandler(FoodRecord.this)).progressDlg("记录中，请稍后。");
				// The unit label text is passed as the single parameter and becomes the unitname
				// value.
				new FoodRecord.submitTask().execute(dwText.getText());
			}
		}
	}

	/* *****************  异步操作     ****************** */
	public class submitTask extends AsyncTask<Object, String, String> {
		@Override
		protected String doInBackground(Object... params) {
			String s = null;
			String t;
			// The type id is 5 for exercise. Otherwise it is the selected row id + 1, since
			// ArrayAdapter ids equal positions.
			if(typesString.equals("5")){
				t = "5";
			}else{
				t=String.valueOf(types.getSelectedItemId()+1);
			}
			try {
				// Each value is URL-encoded with the one-argument URLEncoder.encode, which uses
				// the platform default charset. The date sent is the button text, not
				// datetimeString.
				String urlString = jsonUrl
				+ "?username="
				+ URLEncoder
				.encode(ApplicationState.getUsername(FoodRecord.this.getApplicationContext()))
				+ "&loginmd5="
				+ URLEncoder
				.encode(ApplicationState.getLoginMD5(FoodRecord.this.getApplicationContext()))
				+ "&types="
				+ URLEncoder
				.encode(t)
				+ "&weight="
				+ URLEncoder
				.encode(weight.getText().toString())
				+ "&datetime="
				+ URLEncoder
				.encode(datetime.getText().toString())
				+ "&belongid="
				+ URLEncoder
				.encode(belongIdString)
				+ "&unitname="
				+ URLEncoder
				.encode(String.valueOf(params[0]))
				+ "&addoredit="
				+ URLEncoder
				.encode(addOrEdit)
				+ "&isvip="
				+ URLEncoder
				.encode(ApplicationState.IsVipEndDateTime().toString());
				// The request is posted together with the stored password parameters, and the
				// server's text reply becomes the result.
				s = (new HttpPostGet(urlString)).Post(ApplicationState.getPasswordParams(getApplicationContext()), FoodRecord.this);
			} catch (Exception e) {
				// Any failure turns into a null result, so onPostExecute shows the exception
				// message.
				errorText = e.getMessage();
				s = null;
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			String showText = null;
			if (result == null || result.isEmpty()) {
				Toast.makeText(getApplicationContext(), errorText,Toast.LENGTH_SHORT).show();;
			} else {
				
				// "success" is the only reply treated as a saved record. Any other text is shown
				// as it is.
				if (result.equals("success")) {
					showText = "记录成功";
				} else if (result.indexOf("|back")>=0) {
					showText = result.replace("|back", "");
					OpenActivity.open(FoodRecord.this, new LoginActivity());
				} else {
					showText = result;
				}
				if (result.equals("success")) {
					// Stores the submitted date in shared application state, then opens the
					// content list for the same type id that was sent and finishes.
					ApplicationState.RecordDatetime = datetime.getText().toString();
					Bundle mybundle;
					mybundle = new Bundle();
					mybundle.putString("types", typesString.equals("5") ? typesString : String.valueOf(types.getSelectedItemId()+1));
					Intent myintent = new Intent(FoodRecord.this,
					FoodRecordContent.class);
					myintent.putExtras(mybundle);
					FoodRecord.this.startActivity(myintent);
					FoodRecord.this.finish();
				}
				Toast.makeText(getApplicationContext(), showText,Toast.LENGTH_SHORT).show();;
				
			}
			// Runs for every outcome, so the button is re-enabled and the progress dialog closed
			// even after an error.
			submit.setEnabled(true);
			pd.dismiss();
		}
	}
}
