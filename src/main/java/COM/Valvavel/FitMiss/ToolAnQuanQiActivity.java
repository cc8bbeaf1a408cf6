/*
 * Shows a date range offset from a date the user picks. The date is kept as text in
 * datetimeString. It starts as today in y-M-d form and is shown on the Datetime button. Tapping
 * that button opens the managed dialog with id DATE_DIALOG, built in onCreateDialog, and picking a
 * date rewrites both the string and the button text. The calculate button parses the string and
 * shows the range from 7 to 21 days after it in weixianqiTextView, plus a fixed sentence in
 * anquanqiTextView.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.Handler.BaseActivity;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Handler.TopMenuHandler;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ToolAnQuanQiActivity extends BaseActivity {
	/**
	 * Passed to showDialog and matched in onCreateDialog's switch. Any other id makes
	 * onCreateDialog return null.
	 */
	private final int DATE_DIALOG = 1; //生成一个对话框用的唯一标识
	
	/**
	 * Shared state. The dialog listener writes it as year-month-day with no zero padding, and the
	 * dialog setup and the calculate listener both parse it.
	 */
	private String datetimeString = null; //存储日期
	/**
	 * @param bmrCalButton
	 * @param Datetime
	 * 提交按钮和日期选择按钮
	 */
	Button bmrCalButton = null;
	Button Datetime = null;
	LinearLayout resultListLayout = null; //结果页面包裹布局层
	TextView weixianqiTextView=null; //结果页面危险期的操作对象
	TextView anquanqiTextView=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.toolanquanqi_activity);	
		
		//操作页面上的控件实例
		bmrCalButton = (Button)findViewById(R.id.HealthActivity_bmrCalButton);
		Datetime = (Button)findViewById(R.id.Datetime);
		resultListLayout = (LinearLayout)findViewById(R.id.resultList);
		weixianqiTextView = (TextView)findViewById(R.id.weixianqiTextView);
		anquanqiTextView = (TextView)findViewById(R.id.anquanqiTextView);
		
		//初始化日期
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
		datetimeString = sdf.format(new Date()); //存储日期
		Datetime.setText(datetimeString);
		
		//授权控件的事件
		bmrCalButton.setOnClickListener(new onbmrCalButtonListener());
		Datetime.setOnClickListener(new onDatetimeTouch(DATE_DIALOG));
		
		//增加底部菜单处理
		BottomMenuHandler bbh = new BottomMenuHandler(ToolAnQuanQiActivity.this,3);
		bbh.BindEvent();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		TopMenuHandler tmh = new TopMenuHandler(ToolAnQuanQiActivity.this, "瘦身工具");
		tmh.BindEvent();
	}


	/**
	 * @Title: onCreateDialog
	 * @Description: 显示日期选择框
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		// Activity keeps managed dialogs, so this runs on the first showDialog for an id. Later
		// opens reuse the dialog built here instead of rebuilding it from datetimeString.
		Calendar calendar = Calendar.getInstance();
		Dialog dialog = null;

		switch (id) {
			case DATE_DIALOG:
				DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
						// DatePicker months start at 0, so 1 is added. For example, month index 2
						// and day 5 give a string ending in -3-5, which matches the y-M-d form
						// used elsewhere.
						datetimeString = String.valueOf(year) + "-" + (month + 1) + "-" + dayOfMonth;
						Datetime.setText(datetimeString);
					}
				};

				try {
					// When parsing, SimpleDateFormat ignores how many letters a number field has,
					// so the unpadded string still reads here. If parsing fails, the calendar
					// keeps the current time.
					calendar.setTime((new SimpleDateFormat("yyyy-MM-dd").parse(datetimeString)));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				int year = calendar.get(Calendar.YEAR);
				// Calendar.MONTH is 0-based, which is what DatePickerDialog expects.
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DATE);

				dialog = new DatePickerDialog(
					this, // 上下文
					dateListener, // 事件监听器
					year, month, day // 日期数据
				);
				break;
		}
		return dialog;

	}
	
	//点击日期选择框生成窗口
	class onDatetimeTouch implements android.view.View.OnClickListener {

		private int dialogId = 0;
		
		public onDatetimeTouch(int dialogId) {
			this.dialogId = dialogId;
		}
		
		@Override
		public void onClick(View view) {
			showDialog(dialogId);
		}

	}
	class onbmrCalButtonListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View v) {
			try
			{
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d");
				Date d=sdf.parse(datetimeString);
				// The four setDate steps add a net 7 days for the start and 21 for the end. Date
				// carries any overflow of the day into the next month. Day 1 of a month gives
				// start day 8 and end day 22. Day 28 of a 30-day month gives day 5 and day 19 of
				// the next month.
				d.setDate(d.getDate()+14);  //增加两周时间到排卵周期结束
				d.setDate(d.getDate()-7); //减少一周时间到排卵周期开始
				// The start is captured here, after the net +7 and before d moves on.
				String sdateString = sdf.format(d);
				d.setDate(d.getDate()+7); //把日期恢复到排卵期内
				d.setDate(d.getDate()+7); //增加一周使日期到下一个排卵周期
				String ddateString=sdf.format(d);
				weixianqiTextView.setText(sdateString+" 到 "+ddateString);
				anquanqiTextView.setText("在两次月经中间除排卵周期外的其余时间为安全期");
			}
			catch ( ParseException ex ) {
				// If parsing fails, both result views keep their earlier text.
				ex.printStackTrace();
			}
		}
	}
}
