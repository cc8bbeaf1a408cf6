/*
 * Lets a logged-in user enter a body weight for a chosen date and sends it to the server. When
 * there is no login, onCreate opens LoginActivity. Otherwise it shows the shared
 * ApplicationState.RecordDatetime, and setData fetches any weight already stored for that date.
 * The date button opens a DatePickerDialog through showDialog and onCreateDialog, and a chosen
 * date that passes checkVipDatetime_DateInput becomes the shared date and reloads the weight.
 * Submit accepts a number from 20 to 300; submitTask then posts it in the background, and on
 * "success" opens FoodRecordList for the same date.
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class WeightRecord extends BaseActivity {
	/**
	 * Id passed to showDialog and matched in onCreateDialog; BtnOnClickListener carries it so the
	 * date button opens this dialog.
	 */
	private final int DATE_DIALOG = 1;
	private Button datetime=null;
	private EditText weight=null;
	private Button submit=null;
	private Button back=null;
	
	/**
	 * Upload endpoint, read when the activity object is built; submitTask appends the query
	 * parameters to it.
	 */
	private String jsonUrl=ApplicationState.getWeightRecordAdd();
	/**
	 * Set by submitTask when the request throws, and shown by onPostExecute when no result came
	 * back.
	 */
	private String errorText=null;
	
	/**
	 * Current date text in year-month-day form, kept in step with the date button and used to seed
	 * the picker.
	 */
	private String datetimeString=null;
	
	/**
	 * Created in submitClick just before submitTask starts and dismissed in onPostExecute.
	 */
	private  ProgressDialog pd = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.weightrecord_activity);
		
		// Without a login none of the views below are looked up, so the screen is finished right
		// after the login screen is opened.
		if (!ApplicationState.checkLogin(this.getApplicationContext())) {
			OpenActivity.open(this, new LoginActivity());
			Toast.makeText(this.getApplicationContext(), "您尚未登录无法记录体重。",Toast.LENGTH_SHORT).show();
			this.finish();
		}else{
			
		    datetime= (Button)findViewById(R.id.Datetime);
		    weight= (EditText)findViewById(R.id.weightEdit);
			submit=(Button)findViewById(R.id.submitBtn);
			back=(Button)findViewById(R.id.backfBtn);
			datetimeString=ApplicationState.RecordDatetime;
			datetime.setText(datetimeString);
			// Numeric keyboard that also allows a decimal point, so entries such as 65.5 can be
			// typed.
			weight.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			back.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					WeightRecord.this.finish();
				}
			});
			
			submit.setOnClickListener(new submitClick());
			
			datetime.setOnClickListener(new BtnOnClickListener(DATE_DIALOG));
			setData();
			BottomMenuHandler bbh = new BottomMenuHandler(this,0);
			bbh.BindEvent();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		TopMenuHandler tmh=new TopMenuHandler(this,"记录体重");
		tmh.BindEvent();
	}
	private void setData(){
		// The query carries the username, login token, shared date and VIP flag, each URL-encoded;
		// onDateSet updates the shared date before calling this, so the fetch follows the picker.
		String urlString=ApplicationState.getWeightRecordList()+"?username="+URLEncoder.encode(ApplicationState.getUsername(this.getApplicationContext()))+"&loginmd5="+URLEncoder.encode(ApplicationState.getLoginMD5(this.getApplicationContext()))+"&datetime="+URLEncoder.encode(ApplicationState.RecordDatetime)+"&isvip="+URLEncoder.encode(ApplicationState.IsVipEndDateTime().toString());
		try {
			HttpPostGet httppostget = new HttpPostGet(urlString);

			String w=httppostget.Post(ApplicationState.getPasswordParams(getApplicationContext()), this).trim();
			// A reply of "0" is treated as no stored weight and clears the field; any other
			// trimmed reply is put into the field as it is.
			if (!w.equals("0")) {
				weight.setText(w);
			}else{
				weight.setText("");
			}
			
		} catch (Exception e) {
			// On failure only the exception message is shown, and the field keeps its previous
			// text.
			Toast.makeText(this.getApplicationContext(), e.getMessage(),Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Calendar calendar = Calendar.getInstance();
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG:// 创建DatePickerDialog
			DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker datePicker, int year,

				int month, int dayOfMonth) {
					// The picker's month is zero-based, so month 2 and day 5 become "-3-5", with
					// no zero padding.
					WeightRecord.this.datetimeString=""+year+"-" + (month + 1) + "-" + dayOfMonth;
					// If the VIP date check refuses the choice, only datetimeString has changed;
					// the button, the shared date and the weight field keep their old values.
					if(ApplicationState.checkVipDatetime_DateInput(WeightRecord.this.getApplicationContext(), datetimeString))
					{
						datetime.setText(WeightRecord.this.datetimeString);
						ApplicationState.RecordDatetime=WeightRecord.this.datetimeString;
						setData();
					}
				}
			};
			
			
			try {
				// showDialog caches the dialog it creates, so this seeding runs only the first
				// time the picker opens. If parsing fails, the stack trace is printed and the
				// picker starts on the current date.
				calendar.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(datetimeString));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			int year = calendar.get(Calendar.YEAR);

			int month = calendar.get(Calendar.MONTH);

			int day = calendar.get(Calendar.DAY_OF_MONTH);

			dialog = new DatePickerDialog(this, dateListener, year, month, day);

			break;

		default:

			break;

		}

		return dialog;

	}

	 private class BtnOnClickListener implements View.OnClickListener {// 因为同一个activity中会有多个btn所以用dialog作为区分，以调用同一个button设定的方法

	  private int dialogId = 0;

	  public BtnOnClickListener(int dialogId) {
	   this.dialogId = dialogId;
	  }

	  @Override
	  public void onClick(View view) {
	   showDialog(dialogId);

	  }

	 }

	 
	//单击确定，记录体重
	 private class submitClick implements View.OnClickListener {
		
		@Override
		public void onClick(View v) {
			// Checks run in order: not a number, above 300, below 20. The limits themselves pass,
			// so 20 and 300 are accepted while 19.9 and 300.5 are refused.
			if (!NumberBool.isFloat(weight.getText().toString())) {
				Toast.makeText(getApplicationContext(), "体重必须为数字。",Toast.LENGTH_SHORT).show();
			}else if(Double.parseDouble(weight.getText().toString())>300){
				Toast.makeText(getApplicationContext(), "体重不能大于300kg。",Toast.LENGTH_SHORT).show();
			}else if(Double.parseDouble(weight.getText().toString())<20){
				Toast.makeText(getApplicationContext(), "体重不能小于20kg。",Toast.LENGTH_SHORT).show();
			}else{
				// Submit stays disabled until onPostExecute, which keeps a second tap from
				// starting another upload.
				submit.setEnabled(false);
				pd = new BaseHandler(WeightRecord.this).progressDlg("记录中，请稍后。");
				new submitTask().execute((Object[]) null);
			}
		}
		
	}

	public class submitTask extends AsyncTask<Object,String,String>
	{

		@Override
		protected String doInBackground(Object... params) {
			String result=null;
			try {
				// Takes the date shown on the button and the typed weight as they are when the
				// task runs, plus the same login and VIP parameters as setData.
				String urlStr=jsonUrl+"?username="+URLEncoder.encode(ApplicationState.getUsername(WeightRecord.this.getApplicationContext()))+"&loginmd5="+URLEncoder.encode(ApplicationState.getLoginMD5(WeightRecord.this.getApplicationContext()))+"&datetime="+URLEncoder.encode(datetime.getText().toString())+"&weight="+URLEncoder.encode(weight.getText().toString())+"&isvip="+URLEncoder.encode(ApplicationState.IsVipEndDateTime().toString());
				HttpPostGet httppostget = new HttpPostGet(urlStr);
				result=httppostget.Post(ApplicationState.getPasswordParams(getApplicationContext()), WeightRecord.this);
			} catch (Exception e) {
				errorText=e.getMessage();
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			// A null or empty result means the request threw, and errorText holds its message.
			if (result ==null ||result.equals("")){
				Toast.makeText(WeightRecord.this.getApplicationContext(), errorText,Toast.LENGTH_SHORT).show();
			}else{
				String showText=result;
				if(result.equals("success"))
				{
					showText="体重记录成功";
				}else if(result.indexOf("|back")>=0){
					showText=result.replace("|back", "");
					OpenActivity.open(WeightRecord.this, new LoginActivity());
				}
				
					
				
				// Only a "success" reply stores the shared date, opens FoodRecordList and closes
				// this screen; the toast below still shows for every non-empty reply.
				if(result.equals("success")){
					ApplicationState.RecordDatetime=datetime.getText().toString();

					Intent myintent=new Intent(WeightRecord.this,FoodRecordList.class);

				
					startActivity(myintent);	
					WeightRecord.this.finish();
				}
					
				
				Toast.makeText(WeightRecord.this.getApplicationContext(), showText,Toast.LENGTH_SHORT).show();
			}		
			   // Runs on every outcome, re-enabling submit and closing the progress dialog.
			   submit.setEnabled(true);
			   pd.dismiss();
		}
	}
}
