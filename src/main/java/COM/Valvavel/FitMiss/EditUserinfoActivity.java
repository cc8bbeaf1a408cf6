/*
 * Lets a logged-in user load, edit and save their profile; a user who is not logged in is sent to
 * the login screen instead. On create it binds the views and starts readTask_Information, which
 * fetches the stored profile with the saved credentials and then fills the fields, the sex radio
 * buttons and the two area spinners. The save button checks both spinners, then starts readTask,
 * which puts the edited values into a query URL and posts it. Results cross from the background
 * thread to the UI thread through the fields errorText, result, fmList and um, and pd is dismissed
 * in each task's onPostExecute.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.Alipay.BaseHelper;
import COM.Valvavel.FunctionUtility.HttpPostGet;
import COM.Valvavel.FunctionUtility.OpenActivity;
import COM.Valvavel.FunctionUtility.SharedUtility;
import COM.Valvavel.Handler.BaseActivity;
import COM.Valvavel.Handler.BaseHandler;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Handler.CityHandler;
import COM.Valvavel.Handler.TopMenuHandler;
import COM.Valvavel.Json.JsonHandler;
import COM.Valvavel.Module.ApplicationState;
import COM.Valvavel.Module.JsonParam;
import COM.Valvavel.Module.Userinfo_Module;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;

public class EditUserinfoActivity extends BaseActivity {


	private Button birthday = null;
	private Button regbtn = null;
	private Button loginbtn = null;
	private ArrayList<JsonParam> httpParams = new ArrayList<JsonParam>();
	/**
	 * Set by readTask_Information in the background; null after a failed fetch, which
	 * onPostExecute reports as an error.
	 */
	private LinkedList<Object> fmList = null;
	/**
	 * Address of the profile-read request, used with httpParams.
	 */
	private String jsonString = ApplicationState.getReadUserinfoUrl();
	private EditText height = null;
	private EditText sweight = null;
	private EditText dweight = null;
	private String sex = null;
	private RadioButton sexMan = null;
	private RadioButton sexWoMan = null;
	private String Url = null;

	/**
	 * Id shared by showDialog in BtnOnClickListener and the switch in onCreateDialog.
	 */
	private final int DATE_DIALOG = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edituserinfo_activity);
		// When not logged in, nothing below runs, so the view fields stay null and the activity
		// only finishes.
		if (!ApplicationState.checkLogin(getApplicationContext())) {
			OpenActivity.open(this, new LoginActivity());
			this.finish();
		} else {
			birthday = (Button) this.findViewById(R.id.birthday);
			regbtn = (Button) this.findViewById(R.id.regbtn);
			loginbtn = (Button) this.findViewById(R.id.loginbtn);
			height = (EditText) this.findViewById(R.id.height);
			sweight = (EditText) this.findViewById(R.id.sweight);
			dweight = (EditText) this.findViewById(R.id.dweight);
			sexMan = (RadioButton) this.findViewById(R.id.sexMan);
			sexWoMan = (RadioButton) this.findViewById(R.id.sexWoman);
			height.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
			sweight.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
			dweight.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
			birthday.setOnClickListener(new BtnOnClickListener(DATE_DIALOG));
			regbtn.setOnClickListener(new RegBtnOnClickListener());
			loginbtn.setOnClickListener(new LoginBtnOnClickListener());
			area1 = (Spinner) this.findViewById(R.id.area1Spinner);
			area2 = (Spinner) this.findViewById(R.id.area2Spinner);
			// Created before the task starts, because readTask_Information dismisses it when it
			// finishes.
			pd = new BaseHandler(this).progressDlg("加载中，请稍后。");
			// Credentials sent with the profile-read request.
			this.httpParams.add(new JsonParam("username", ApplicationState
					.getUsername(getApplicationContext())));
			this.httpParams.add(new JsonParam("password", ApplicationState
					.getPassword(getApplicationContext())));
			this.httpParams.add(new JsonParam("loginmd5", ApplicationState
					.getLoginMD5(getApplicationContext())));
			// onPostExecute runs on the UI thread after onCreate returns, so the prompt binding
			// below comes first and the saved areas replace it later.
			new readTask_Information().execute((Object[]) null);

			// bindData returns the spinners to use; index 0 and 1 are taken back as area1 and
			// area2.
			this.spList = new CityHandler(this).bindData(area1, area2, "请选择省份",
					"请选择地区");
			area1 = this.spList.get(0);
			area2 = this.spList.get(1);

			BottomMenuHandler bbh = new BottomMenuHandler(this, 4);
			bbh.BindEvent();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		TopMenuHandler tmh = new TopMenuHandler(this, "修改资料");
		tmh.BindEvent();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG:
			OnDateSetListener dateListener = new OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker arg0, int year, int month,
						int dayOfMonth) {
					// The picker's month is zero-based, hence the +1; picking the fifth of March
					// 1990 gives "1990-3-5", without zero padding.
					birthday.setText(new StringBuilder().append(year)
							.append("-").append(month + 1).append("-")
							.append(dayOfMonth));
				}
			};
			// Splits um.Birthday as year-month-day and lowers the month for the picker; if um is
			// still null or the text does not split into three numbers, the dialog opens at
			// 1988-01-01.
			try {
				String[] dbd = this.um.Birthday.split("-");
				dialog = new DatePickerDialog(this, dateListener, Integer
						.parseInt(dbd[0]), Integer.parseInt(dbd[1]) - 1, Integer
						.parseInt(dbd[2]));
			} catch (Exception e) {
				e.printStackTrace();
				dialog = new DatePickerDialog(this, dateListener, 1988, 0, 1);
			}
			break;
		}
		return dialog;
	}

	private class BtnOnClickListener implements OnClickListener {
		private int dialogId = 0;

		public BtnOnClickListener(int dialogId) {
			this.dialogId = dialogId;
		}

		@Override
		public void onClick(View v) {
			EditUserinfoActivity.this.showDialog(dialogId);
		}
	}

	private class LoginBtnOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			finish();
		}

	}

	private class RegBtnOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Disabled against double submits; it is enabled again on failed validation or in
			// readTask's onPostExecute.
			regbtn.setEnabled(false);
			sex = sexMan.isChecked() ? "男" : "女";
			// Position 0 of either spinner counts as no choice.
			if (area1.getSelectedItemPosition() == 0
					|| area2.getSelectedItemPosition() == 0) {
				Toast.makeText(EditUserinfoActivity.this, "请选择省份和地区",
						Toast.LENGTH_SHORT).show();
				regbtn.setEnabled(true);
			} else {
				pd = new BaseHandler(EditUserinfoActivity.this)
						.progressDlg("修改中，请稍候");
				new readTask().execute((Object[]) null);
			}
		}

	}

	public class readTask extends AsyncTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(Object... arg0) {
			// Cleared so onPostExecute only reports an error from this run.
			errorText = "";
			try {
				String area1String = "";
				String area2String = "";
				// The selected positions map to names; line breaks and spaces are removed before
				// encoding, and any exception keeps the fixed default pair.
				String[] cityName = new CityHandler(EditUserinfoActivity.this)
						.getCityName(area1.getSelectedItemPosition(), area2
								.getSelectedItemPosition());
				area1String = URLEncoder.encode("上海市");
				area2String = URLEncoder.encode("上海市区");
				try {
					area1String = URLEncoder.encode(BaseHelper.replaceEnter(
							cityName[0]).replace(" ", ""));
					area2String = URLEncoder.encode(BaseHelper.replaceEnter(
							cityName[1]).replace(" ", ""));
				} catch (Exception e) {
					area1String = URLEncoder.encode("上海市");
					area2String = URLEncoder.encode("上海市区");
				}
				// If either encoded name contains "W3SVC", both are replaced with the defaults.
				if (area1String.indexOf("W3SVC") > -1
						|| area2String.indexOf("W3SVC") > -1) {
					area1String = URLEncoder.encode("上海市");
					area2String = URLEncoder.encode("上海市区 ");
				}
				SharedUtility su = new SharedUtility(EditUserinfoActivity.this);
				// All edited values go in the query string, encoded with the one-argument
				// URLEncoder.encode; text fields are sent as typed, and an empty one is sent as an
				// empty value.
				Url = ApplicationState.getEditUserinfoUrl() + "?username="
						+ URLEncoder.encode(su.read("username")) + "&loginmd5="
						+ URLEncoder.encode(su.read("loginmd5")) + "&sex="
						+ URLEncoder.encode(sex) + "&birthday="
						+ URLEncoder.encode(birthday.getText().toString())
						+ "&height="
						+ URLEncoder.encode(height.getText().toString())
						+ "&sweight="
						+ URLEncoder.encode(sweight.getText().toString())
						+ "&dweight="
						+ URLEncoder.encode(dweight.getText().toString())
						+ "&area1=" + area1String + "&area2=" + area2String;
				// The response text is kept in result for onPostExecute to inspect.
				result = new HttpPostGet(Url).Post(ApplicationState.getPasswordParams(EditUserinfoActivity.this), EditUserinfoActivity.this);
			} catch (Exception ex) {
				errorText = ex.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			regbtn.setEnabled(true);
			pd.dismiss();
			// A caught exception message wins; otherwise a response without "success" is shown as
			// is, and only a response containing "success" opens AccountActivity and closes this
			// screen.
			if (errorText != "") {
				Toast.makeText(getApplicationContext(), errorText,
						Toast.LENGTH_SHORT).show();
			} else if (EditUserinfoActivity.this.result.indexOf("success") == -1) {
				Toast.makeText(getApplicationContext(),
						EditUserinfoActivity.this.result, Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(getApplicationContext(), "修改成功",
						Toast.LENGTH_SHORT).show();
				OpenActivity.open(EditUserinfoActivity.this,
						new AccountActivity());
				EditUserinfoActivity.this.finish();
			}
		}

	}

	private Userinfo_Module um;
	private ArrayList<Spinner> spList;

	public class readTask_Information extends AsyncTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(Object... arg0) {
			try {
				// Posts httpParams to jsonString and parses the reply as a list of
				// Userinfo_Module; on an exception fmList stays null and errorText holds the
				// message.
				fmList = new JsonHandler(EditUserinfoActivity.this)
						.getJsonFromUrl(httpParams,
								new TypeToken<LinkedList<Userinfo_Module>>() {
								}.getType(), jsonString);
			} catch (Exception ex) {
				errorText = ex.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (fmList != null) {
				// An empty list leaves the fields blank without a message; pd is dismissed either
				// way.
				if (fmList.size() > 0) {
					um = (Userinfo_Module) fmList.get(0);
					height.setText(um.Height);
					sweight.setText(um.Qishitizhong);
					dweight.setText(um.Mubiaotizhong);
					birthday.setText(um.Birthday);
					// Same binding as in onCreate, now given the saved area names in place of the
					// prompt texts.
					spList = new CityHandler(EditUserinfoActivity.this)
							.bindData(area1, area2, um.Area1, um.Area2);
					area1 = spList.get(0);
					area2 = spList.get(1);
					// Only the male value checks sexMan; any other value checks sexWoMan.
					if (um.Sex.equals("男")) {
						sexMan.setChecked(true);
						sexWoMan.setChecked(false);
					} else {
						sexMan.setChecked(false);
						sexWoMan.setChecked(true);
					}
				}
			} else {
				Toast.makeText(getApplicationContext(), errorText,
						Toast.LENGTH_SHORT).show();
			}
			pd.dismiss();
		}
	}

	/**
	 * Written by both tasks in the background and read in their onPostExecute.
	 */
	private String errorText = "";
	private String result = "";
	private ProgressDialog pd = null;
	private Spinner area1 = null;
	private Spinner area2 = null;

}
