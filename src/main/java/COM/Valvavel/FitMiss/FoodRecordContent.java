/*
 * Shows one day's diary of food or sport entries fetched from a server, and lets the user switch
 * meals, change the date, search, edit or delete entries, and save sport lists. onCreate reads the
 * "types" and "showcal" extras to pick sport or food mode, the display units and the fetch URL,
 * then calls setData, which builds request parameters and starts readTask; its onPostExecute binds
 * the result through MyAdapter. The fields types, datetimeString, httpParams and fmList are shared
 * state that every refresh reads at call time. A long press stores the row's id and date, and the
 * context-menu delete that follows reads them. The chosen date is kept in
 * ApplicationState.RecordDatetime so that it carries over to other screens.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.FunctionUtility.HttpPostGet;
import COM.Valvavel.FunctionUtility.OpenActivity;
import COM.Valvavel.Handler.BaseHandler;
import COM.Valvavel.Handler.BaseListActivity;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Handler.TopMenuHandler;
import COM.Valvavel.Json.JsonHandler;
import COM.Valvavel.Module.ApplicationState;
import COM.Valvavel.Module.JsonParam;
import COM.Valvavel.Module.RecordContent_Module;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class FoodRecordContent extends BaseListActivity {
	private String ClassTitle;
	private String errorText;
	
	private Button dateBtn = null;
	/**
	 * Id passed to showDialog by the date button and matched in onCreateDialog.
	 */
	private final int DATE_DIALOG = 1;

	private MyAdapter mMyAdapter;
	private ProgressDialog pd = null;
	/**
	 * Rows for the current day and meal, replaced as a whole by readTask on a worker thread; null
	 * after a failed read, and emptied by setData before each refresh.
	 */
	private LinkedList<Object> fmList = null;
	private ListView listView = null;
	/**
	 * Holds the fetch URL chosen in onCreate, not JSON text.
	 */
	private String jsonString = null;
	/**
	 * Rebuilt by setData on every refresh and read by readTask when it runs.
	 */
	private ArrayList<JsonParam> httpParams = new ArrayList<JsonParam>();
	/* 早餐|1 / 午餐|2 / 晚餐|3 / 夹餐|4 */
	private String types = "1";
	/**
	 * Suffix added to each row's amount in getView and stripped again in onListItemClick to
	 * recover the number, so both places must use the same value.
	 */
	private String WeightUnitname = "";
	private Button zaocanButton = null;
	private Button wucanButton = null;
	private Button wancanButton = null;
	private Button jiacanButton = null;
	private Button searchButtons = null;
	private EditText searchEdit = null;
	/**
	 * Set only by the long-press listener; read by onContextItemSelected to pick the entry to
	 * delete.
	 */
	private String idString = null;
	/**
	 * Year-month-day with a 1-based month and no zero padding, the same shape onCreate and the
	 * date picker build.
	 */
	private String datetimeString = null;
	private String weightText = null;
	/**
	 * Kept as the strings "true" or "false" and compared as text wherever it is read.
	 */
	private String showcal = "";
	private LinearLayout searchLayout = null;
	/**
	 * Heat suffix, either of two units picked in onCreate; appended in getView and stripped in
	 * onListItemClick.
	 */
	private String unitString = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.foodrecordcontent_activity);
		listView = getListView();	
		
		// Returns before any view is bound, so a logged-out user gets no listeners and no fetch.
		if (!ApplicationState.checkLogin(getApplicationContext())) {
			OpenActivity.open(FoodRecordContent.this, new LoginActivity());
			Toast.makeText(getApplicationContext(), "您尚未登录无法记录饮食或运动。", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		zaocanButton = (Button) this.findViewById(R.id.zaocanBtn);
		wucanButton = (Button) this.findViewById(R.id.wucanBtn);
		wancanButton = (Button) this.findViewById(R.id.wancanBtn);
		jiacanButton = (Button) this.findViewById(R.id.jiacanBtn);
		searchButtons = (Button) this.findViewById(R.id.searchBtns);
		searchEdit = (EditText) this.findViewById(R.id.searchEdit);
		searchLayout = (LinearLayout) this.findViewById(R.id.searchLayout);

		Bundle mydatas = this.getIntent().getExtras();
		// getExtras can return null when the screen is started without extras; the resulting
		// exception lands in the catch, which falls back to meal "1".
		try {
			types = (mydatas.getString("types") == null ? "1" : mydatas.getString("types"));
		} catch (Exception e) {
			types = "1";
		}
		
		try {
			// A missing extra leaves showcal null, and the call on it throws, so the catch sets
			// "false".
			showcal = mydatas.getString("showcal");
			if (showcal.equals("") || showcal == null) {
				showcal = "false";
			}
		} catch (Exception e) {
			showcal = "false";
		}
		
		// VIP with showcal "false" uses the first unit. Every other case uses the kilocalorie
		// unit, and VIP with showcal "true" also hides the search bar.
		if (ApplicationState.IsVipEndDateTime() && showcal.equals("false")) {
			unitString = "步点";
		} else {
			if (ApplicationState.IsVipEndDateTime()) {
				searchLayout.setVisibility(View.GONE);
			}
			unitString = "千卡";
		}

		// Type "5" switches to sport mode: meal buttons hidden, sport search and URL, and the
		// amount labelled as a time in minutes instead of a weight in grams.
		if (types.equals("5")) {// 运动
			searchEdit.setHint("运动名称");
			
			LinearLayout buttonLayout = (LinearLayout) this.findViewById(R.id.buttonLayout);
			buttonLayout.setVisibility(View.GONE);
			
			View line2 = (View) this.findViewById(R.id.line2);
			line2.setVisibility(View.GONE);

			searchButtons.setOnClickListener(new OnSportsSearch());
			ClassTitle = "运动记录";
			jsonString = ApplicationState.getSportsRecordContentUrl();
			weightText = "时间：";
			WeightUnitname = "分钟";
			((TextView)findViewById(R.id.noneText)).setText("1.目前没有内容，请在上方的搜索框中查找你需要的运动，并将其添加到运动列表中。\n2.你可以从“菜单”中选择“保存”当前的运动列表或“选择”以前保存过的运动列表。");
		} else {
			searchEdit.setHint("食物名称或拼音");
			searchButtons.setOnClickListener(new OnFoodSearch());
			ClassTitle = "饮食记录";
			jsonString = ApplicationState.getFoodRecordContentUrl();
			weightText = "重量：";
			WeightUnitname = "克";
			((TextView)findViewById(R.id.noneText)).setText("1.目前没有内容，请在上方的搜索框中查找你需要的食物，并将其添加到饮食列表中。\n2.您可以从“菜单”中进入“食物收藏”界面进行选择。");

			// Gives the starting meal's button its selected drawable; the other buttons keep the
			// backgrounds from the layout.
			if (types.equals("1")) {
				zaocanButton.setBackgroundResource(R.drawable.zaocan_);
			} else if (types.equals("2")) {
				wucanButton.setBackgroundResource(R.drawable.wucan_);
			} else if (types.equals("3")) {
				wancanButton.setBackgroundResource(R.drawable.wancan_);
			} else if (types.equals("4")) {
				jiacanButton.setBackgroundResource(R.drawable.jiacan_);
			} 
		} 
		
		dateBtn = (Button) this.findViewById(R.id.dateBtn);
		// Defaults to today in the picker's format; Calendar.MONTH is zero-based, hence the + 1.
		if (ApplicationState.RecordDatetime == null) {
			Calendar cal = Calendar.getInstance();
			ApplicationState.RecordDatetime = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DATE);
		}
		datetimeString = ApplicationState.RecordDatetime;
		
		dateBtn.setText(datetimeString);
		
		// Each meal button sets types before setData, because setData reads types when it builds
		// the parameters. It then swaps backgrounds so only the pressed button shows its selected
		// drawable, and records the meal name in SelectFoodType.
		zaocanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				types = "1";
				setData();

				zaocanButton.setBackgroundResource(R.drawable.zaocan_);
				wucanButton.setBackgroundResource(R.xml.wucan_selector);
				wancanButton.setBackgroundResource(R.xml.wancan_selector);
				jiacanButton.setBackgroundResource(R.xml.jiacan_selector);
				
				ApplicationState.SelectFoodType = "zaocan";
			}
		});

		wucanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				types = "2";
				setData();

				zaocanButton.setBackgroundResource(R.xml.zaocan_selector);
				wucanButton.setBackgroundResource(R.drawable.wucan_);
				wancanButton.setBackgroundResource(R.xml.wancan_selector);
				jiacanButton.setBackgroundResource(R.xml.jiacan_selector);
				
				ApplicationState.SelectFoodType = "wucan";
			}
		});

		wancanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				types = "3";
				setData();

				zaocanButton.setBackgroundResource(R.xml.zaocan_selector);
				wucanButton.setBackgroundResource(R.xml.wucan_selector);
				wancanButton.setBackgroundResource(R.drawable.wancan_);
				jiacanButton.setBackgroundResource(R.xml.jiacan_selector);
				
				ApplicationState.SelectFoodType = "wancan";
			}
		});

		jiacanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				types = "4";
				setData();

				zaocanButton.setBackgroundResource(R.xml.zaocan_selector);
				wucanButton.setBackgroundResource(R.xml.wucan_selector);
				wancanButton.setBackgroundResource(R.xml.wancan_selector);
				jiacanButton.setBackgroundResource(R.drawable.jiacan_);
				
				ApplicationState.SelectFoodType = "jiacan";
			}
		});
		
		dateBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DATE_DIALOG);
			}
		});

		setData();
		//Initialize BottomMenu Buttons
		BottomMenuHandler bbh = new BottomMenuHandler(FoodRecordContent.this, 0);
		bbh.BindEvent();
		// The long-click listener returns false so the press goes on to the context-menu listener;
		// the row is recorded before the delete menu appears.
		this.getListView().setOnItemLongClickListener(new onListItemLongClick());
		listView.setOnCreateContextMenuListener(new onListItemContextMenu());
		
		// Cleared at the end of onCreate, so SelectFoodType only holds a meal name after the user
		// taps a meal button on this screen.
		ApplicationState.SelectFoodType = "";
	}

	@Override
	public void onResume() {
		super.onResume();
		// Initialize TopMenu Title and Buttons
		TopMenuHandler tmh = new TopMenuHandler(FoodRecordContent.this, ClassTitle);
		tmh.BindEvent();
	}

	/**
	 * Refreshes the list: rebuilds parameters from the stored credentials and the current types
	 * and datetimeString, empties the old rows, starts readTask and shows the loading text.
	 */
	private void setData() {
		httpParams.clear();
		httpParams.add(new JsonParam("username", ApplicationState.getUsername(getApplicationContext())));
		httpParams.add(new JsonParam("password", ApplicationState.getPassword(getApplicationContext())));
		httpParams.add(new JsonParam("loginmd5", ApplicationState.getLoginMD5(getApplicationContext())));
		httpParams.add(new JsonParam("types", types));
		httpParams.add(new JsonParam("datetime", datetimeString));
		httpParams.add(new JsonParam("isvip", ApplicationState.IsVipEndDateTime().toString()));
		httpParams.add(new JsonParam("showcal", showcal));

		// The adapter wraps this same LinkedList, so clearing it in place and notifying empties
		// the view right away while the new read runs.
		if (fmList != null) {
			fmList.clear();
		}

		if (mMyAdapter != null) {
			mMyAdapter.notifyDataSetChanged();
		}
		new readTask().execute((Object[]) null);
		((TextView)findViewById(R.id.Loading)).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.noneText)).setVisibility(View.GONE);
	}

	/**
	 * Builds the date picker, preset to the stored RecordDatetime.
	 */
	protected Dialog onCreateDialog(int id) {
		// 获取系统当前时间
		Calendar calendar = Calendar.getInstance();
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG:
			DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
					datetimeString = year + "-" + (month + 1) + "-" + dayOfMonth;
					
					// Only a date that this check accepts updates the button and the global date
					// and triggers a refresh.
					if (ApplicationState.checkVipDatetime_DateInput(getApplicationContext(), datetimeString)) {
						dateBtn.setText(datetimeString);//显示按钮日期
						ApplicationState.RecordDatetime = datetimeString;//保存Application全局日期
						setData();
					}
				}
			};
			try {
				// SimpleDateFormat also reads unpadded fields such as a single-digit month. If
				// parsing fails, the calendar keeps the current time.
				calendar.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(ApplicationState.RecordDatetime));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);

			// DatePickerDialog takes a zero-based month, which Calendar.MONTH already is.
			dialog = new DatePickerDialog(this, dateListener, year, month, day);
			break;
		}
		return dialog;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// Any exception from reading the row's tag or parsing its text ends the click with nothing
		// opened.
		try {
			ViewHolder hvHolder = (ViewHolder) v.getTag();
			
			// Editing is offered unless the user is VIP and showcal is "true"; the context menu
			// uses the same condition.
			if (!ApplicationState.IsVipDateTime() || !showcal.equals("true")) {
				Bundle mybundle = new Bundle();
				mybundle.putString("addOrEdit", "edit");
	
				mybundle.putString("datetime", hvHolder.datetime);
				mybundle.putString("types", hvHolder.types);
				mybundle.putString("title", hvHolder.foodtitle.getText().toString());
				// Heat is recovered from the shown text by stripping the unit and the label, then
				// formatted to two decimals: "125.5" plus unit gives "125.50", and 0.5 gives
				// ".50".
				mybundle.putString("heat", new DecimalFormat("#.00").format(Double.parseDouble(hvHolder.foodheat.getText().toString().replace(unitString, "").replace("热量：", ""))));
				mybundle.putString("weight", hvHolder.foodweight.getText().toString().replace(WeightUnitname, ""));
				mybundle.putString("belongId", hvHolder.id);
	
				Intent myintent = new Intent(FoodRecordContent.this, FoodRecord.class);
				myintent.putExtras(mybundle);
				startActivity(myintent);
			}
		} catch (Exception e) {
			
		}
	}

	// 删除
	public boolean onContextItemSelected(MenuItem item) {
		String showText = "", urlString = "";
		// Deletes the entry chosen by the last long press, using idString and datetimeString from
		// that row. The chosen item is not checked, since delete is the only entry the context
		// menu adds.
		urlString = ApplicationState.getRecordContentDel() + "?username="
				+ URLEncoder.encode(ApplicationState.getUsername(getApplicationContext()))
				+ "&loginmd5=" + URLEncoder.encode(ApplicationState.getLoginMD5(getApplicationContext())) + "&belongid="
				+ URLEncoder.encode(idString) + "&datetime=" + URLEncoder.encode(datetimeString) + "&isvip=" + URLEncoder.encode(ApplicationState.IsVipEndDateTime().toString());
		
		try {
			// Credentials go in the POST body; the URL carries the login hash. The call runs on
			// the calling thread.
			String result = new HttpPostGet(urlString).Post(ApplicationState.getPasswordParams(getApplicationContext()), FoodRecordContent.this);
			// Refreshes before looking at the result, so the list reloads whatever the outcome.
			setData();
			if (result.equals("success")) {
				showText = "删除成功";
			} else if (result.indexOf("|back") >= 0) {
				showText = result.replace("|back", "");
				OpenActivity.open(FoodRecordContent.this, new LoginActivity());
			} else {
				showText = result;
			}
			Toast.makeText(getApplicationContext(), showText, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Caches one row view per position in viewMap, inflating and filling it only on the first
	 * request; convertView is not used. readTask builds a new adapter after each read, so cached
	 * rows do not outlast a refresh.
	 */
	private final class MyAdapter extends ArrayAdapter<Object> {
		private Map<Integer, View> viewMap = new HashMap<Integer, View>();

		public MyAdapter(Activity activity, LinkedList<Object> fmList) {
			super(activity, 0, fmList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = viewMap.get(position);

			if (rowView == null) {
				RecordContent_Module fm = (RecordContent_Module) fmList.get(position);

				LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
				ViewHolder holder = new ViewHolder();

				rowView = inflater.inflate(R.layout.foodrecordcontent_item, null);
				holder.foodtitle = (TextView) rowView.findViewById(R.id.foodtitle);
				holder.foodheat = (TextView) rowView.findViewById(R.id.foodheat);
				holder.foodweight = (TextView) rowView.findViewById(R.id.foodweight);
				holder.weightText = (TextView) rowView.findViewById(R.id.weightText);
				rowView.setTag(holder);

				holder.foodtitle.setText(fm.Title);
				// These suffixes are stripped again by onListItemClick, which parses the shown
				// text.
				holder.foodheat.setText(fm.Heat + unitString);
				holder.foodweight.setText(fm.Weight + WeightUnitname);
				holder.id = fm.Id;
				holder.types = fm.Types;
				holder.datetime = fm.Datetime;
				holder.weightText.setText(weightText);
				
				viewMap.put(position, rowView);
			} else {
				ViewHolder tag = (ViewHolder) rowView.getTag();
			}
			return rowView;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Sport mode offers save and pick sport lists only to users for whom IsVipEndDateTime is
		// false; food mode offers favourites under item id 0.
		if (types.equals("5")) {// 运动
			if (!ApplicationState.IsVipEndDateTime()) {
				menu = createMenu(menu);
			}
		} else {
			menu.add(0, 0, 0, "食物收藏列表");
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// createMenuSelected branches on types, not only on the item id, so id 0 means "save list"
		// in sport mode and "favourites" in food mode.
		createMenuSelected(item);
		return true;
	}

	private Menu createMenu(Menu menu) {
		menu.add(0, 0, 0, "保存运动列表");
		menu.add(0, 1, 1, "选择运动列表");
		return menu;
	}

	private void createMenuSelected(MenuItem item) {
		if (types.equals("5")) {// 运动
			if (item.getItemId() == 0) {
				createSportsFavDialog();
			} else if (item.getItemId() == 1) {
				Bundle mybundle = new Bundle();
				Intent myintent = new Intent(FoodRecordContent.this, SportsFav.class);
				myintent.putExtras(mybundle);
				startActivity(myintent);
			}
		} else {
			Bundle mybundle = new Bundle();
			mybundle.putString("FoodFav", "true");
			Intent myintent = new Intent(FoodRecordContent.this, FoodList.class);
			myintent.putExtras(mybundle);
			startActivity(myintent);
		}
	}

	/**
	 * Asks for a title. A non-empty title shows a progress dialog and starts favTask, whose
	 * onPostExecute dismisses it; an empty title only shows a message.
	 */
	private void createSportsFavDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(FoodRecordContent.this);
		LayoutInflater inflater = LayoutInflater.from(FoodRecordContent.this);
		final View layout = inflater.inflate(R.layout.dialog_sportsadd, null);
		builder.setView(layout);
		final TextView titleTextView = (TextView) layout.findViewById(R.id.pwd);
		titleTextView.setHint("输入运动列表标题");
		builder.setTitle("创建运动列表");
		builder.setMessage("将保存当天的运动列表，以方便今后调用。");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (!titleTextView.getText().toString().equals("")) {
					pd = new BaseHandler(FoodRecordContent.this).progressDlg("加载中，请稍后。");
					// Passes the Editable itself; doInBackground turns it into text with
					// String.valueOf.
					new favTask().execute(titleTextView.getText());
				} else {
					Toast.makeText(FoodRecordContent.this, "运动列表标题不能为空。", Toast.LENGTH_SHORT).show();
				}
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Saves the selected day's sport list on the server under the given title. Failures leave the
	 * result null and store the message in errorText for onPostExecute.
	 */
	public class favTask extends AsyncTask<Object, String, String> {
		@Override
		protected String doInBackground(Object... params) { 
			String result = null, urlString = "";
			
			try {
				String title = String.valueOf(params[0]);
				urlString = ApplicationState.getFoodSportsFavAddUrl() + "?username="
						+ URLEncoder.encode(ApplicationState.getUsername(getApplicationContext()))
						+ "&loginmd5=" + URLEncoder.encode(ApplicationState.getLoginMD5(getApplicationContext())) + "&title="
						+ URLEncoder.encode(title) + "&datetime=" + URLEncoder.encode(datetimeString) + "&isvip=" + URLEncoder.encode(ApplicationState.IsVipEndDateTime().toString());

				result = new HttpPostGet(urlString).Post(ApplicationState.getPasswordParams(getApplicationContext()), FoodRecordContent.this);
			} catch (Exception e) {
				errorText = e.getMessage();
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			pd.dismiss();
			String showText = "";
			
			// A null or empty reply shows the stored error text; "success" is replaced by a fixed
			// message, and any other reply is shown as is.
			if (!(result != null && result != "")) {
				Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
			} else {
				if (result.equals("success")) {
					showText = "保存成功";
				} else {
					showText = result;
				}
				Toast.makeText(getApplicationContext(), showText, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Fetches the day's rows with httpParams from the URL in jsonString. Gson is given the
	 * TypeToken so each element becomes a RecordContent_Module, which getView casts to.
	 */
	public class readTask extends AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			try {
				fmList = new JsonHandler(FoodRecordContent.this).getJsonFromUrl(
						httpParams,
						new TypeToken<LinkedList<RecordContent_Module>>() {}.getType(),
						jsonString);
			} catch (Exception e) {
				fmList = null; // 重新读取失败时不再显示已清空的旧列表
				errorText = e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// An empty list shows the hint text, and each successful read binds a new adapter.
			// After a failed read the loading label stays visible and only the error message is
			// shown.
			if (fmList != null) {
				if (fmList.size() == 0) {
					((TextView)FoodRecordContent.this.findViewById(R.id.noneText)).setVisibility(View.VISIBLE);
				}
				mMyAdapter = new MyAdapter(FoodRecordContent.this, fmList);
				setListAdapter(mMyAdapter);
				((TextView)FoodRecordContent.this.findViewById(R.id.Loading)).setVisibility(View.GONE);
			} else {
				Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private class onListItemLongClick implements AdapterView.OnItemLongClickListener {
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			// Stores which entry and date the context-menu delete will act on; this also
			// overwrites the screen's datetimeString with the row's date.
			ViewHolder hvHolder = (ViewHolder) v.getTag();
			idString = hvHolder.id;
			datetimeString = hvHolder.datetime;
			return false;
		}
	}

	private class onListItemContextMenu implements View.OnCreateContextMenuListener {
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			if (!ApplicationState.IsVipDateTime() || !showcal.equals("true")) {
				menu.setHeaderTitle("快捷操作");
				menu.add(0, 0, 0, "删除本条");
			}
		}
	}

	/**
	 * Row tag that carries the row's views and the entry's id, meal type and date, read by the
	 * click, long-press and edit paths.
	 */
	public class ViewHolder {
		public TextView foodtitle;
		public TextView foodheat;
		public TextView foodweight;
		public TextView weightText;
		public String id;
		public String types;
		public String datetime;
	}
	
	/**
	 * The trimmed text is both checked and sent, so input that is only whitespace is rejected and
	 * never opens the list.
	 */
	private class OnFoodSearch implements View.OnClickListener {
		public void onClick(View v) {
			if (searchEdit.getText().toString().trim().equals("")) {
				Toast.makeText(FoodRecordContent.this.getApplicationContext(), "关键字不能为空", Toast.LENGTH_SHORT).show();
			} else {
				Bundle mybundle = new Bundle();
				mybundle.putString("keyword", searchEdit.getText().toString().trim().toString());
				Intent myintent = new Intent(FoodRecordContent.this, FoodList.class);
				myintent.putExtras(mybundle);
				startActivity(myintent);
			}
		}
	}
	
	/**
	 * Same as the food search, but opens the sport list with the trimmed keyword.
	 */
	private class OnSportsSearch implements View.OnClickListener {
		public void onClick(View v) {
			if (searchEdit.getText().toString().trim().equals("")) {
				Toast.makeText(FoodRecordContent.this.getApplicationContext(), "关键字不能为空", Toast.LENGTH_SHORT).show();
			} else {
				Bundle mybundle = new Bundle();
				mybundle.putString("keyword", searchEdit.getText().toString().trim().toString());
				Intent myintent = new Intent(FoodRecordContent.this, SportsList.class);
				myintent.putExtras(mybundle);
				startActivity(myintent);
			}
		}
	}
}
