/*
 * Shows the signed-in user's daily records as a paged list fetched from a JSON endpoint, and lets
 * the user open screens to add or edit food, sports and weight entries for a day. onCreate sends
 * users who are not logged in to the login screen; otherwise it builds the shared request
 * parameters, starts readTask for the first page and wires the three add buttons. readTask fills
 * fmList and installs MyAdapter and scrollListener. Scrolling to the end starts scrollTask, which
 * appends the next page to the same list, with startRead keeping it to one load at a time. Tapping
 * a row opens a choice dialog that leads to edit screens or, for VIP users in step-point mode,
 * posts that day through readTiJiaoTask.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.FunctionUtility.Health;
import COM.Valvavel.FunctionUtility.HttpPostGet;
import COM.Valvavel.FunctionUtility.OpenActivity;
import COM.Valvavel.Handler.BaseHandler;
import COM.Valvavel.Handler.BaseListActivity;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Handler.TopMenuHandler;
import COM.Valvavel.Json.JsonHandler;
import COM.Valvavel.Module.ApplicationState;
import COM.Valvavel.Module.JsonParam;
import COM.Valvavel.Module.RecordList_Module;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 饭饭记录列表 Class
 * 功能：列出所有食物、运动以及体重记录。
 */
public class FoodRecordList extends BaseListActivity{
	
	private MyAdapter mMyAdapter;
	/**
	 * Rows backing the adapter; readTask sets it from the first page and scrollTask appends later
	 * pages to the same list, so the adapter sees both.
	 */
	private LinkedList<Object> fmList = null;
	private ListView listView = null;
	private LinearLayout loadingLayout = null;
	private String jsonString = null;
	private String errorText = "";
	/**
	 * Request parameters built once in onCreate and reused by scrollTask, which swaps only the
	 * "page" entry.
	 */
	private ArrayList<JsonParam> httpParams = new ArrayList<JsonParam>();
	/**
	 * Last page fetched so far; starts at 1 and grows only after a later page loads without an
	 * exception.
	 */
	private int page = 1;
	/**
	 * Position just past the last visible row, updated on every scroll and compared with the
	 * adapter count to detect reaching the end.
	 */
	private int lastItem = 0;
	/**
	 * Load guard: 1 while a scrollTask is running, 0 otherwise.
	 */
	private int startRead = 0;
	private Button foodBtn = null;
	private Button sportsBtn = null;
	private Button weightBtn = null;
	/**
	 * Mode flag taken from the launching intent; "false" together with VIP status switches labels
	 * and dialog actions to the step-point mode.
	 */
	private String showcal = null;
	/**
	 * Unit suffix appended to every numeric cell in the list.
	 */
	private String unitString = "";
	private LinearLayout buttonLayout = null;
	/**
	 * Running total of rows appended by all scrollTasks in this activity; it is never reset.
	 */
	int j = 0;
	/**
	 * Raw response of the last submit request, checked for "success".
	 */
	private String result = "";
	private ProgressDialog pd = null;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //加载布局
        setContentView(R.layout.foodrecordlist_activity);
        //判断用户是否登陆
		if (ApplicationState.checkLogin(getApplicationContext()) == false) {
		    OpenActivity.open(this, new LoginActivity());
            Toast.makeText(getApplicationContext(), "您尚未登录无法记录饮食或运动。", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			listView = getListView();
			foodBtn = (Button)findViewById(R.id.foodBtn);
			sportsBtn = (Button)findViewById(R.id.sportsBtn);
			weightBtn = (Button)findViewById(R.id.weightBtn);
			buttonLayout = (LinearLayout)findViewById(R.id.buttonLayout);
			//获取get参数
	        Bundle extras = getIntent().getExtras();
	        try {
	        	// With no extras the read throws and showcal falls back to "false".
	        	showcal = extras.getString("showcal");
	 		} catch (Exception e) {
	 			showcal = "false";
	 		}
	        
	        // VIP users in "false" mode see step-point units; all others see kilocalories, and VIP
	        // users outside that mode also lose the add buttons.
	        if (ApplicationState.IsVipEndDateTime() && showcal.equals("false")){
	        	unitString = "步点";
	        }
	        else {
	        	if (ApplicationState.IsVipEndDateTime()) {
	        		buttonLayout.setVisibility(View.GONE);
	        	}
	        	unitString = "千卡";
	        }
	        
	        
			jsonString = ApplicationState.getRecordListUrl();
					    
			// Page 1 is sent first; scrollTask replaces this entry for each later page.
			httpParams.add(new JsonParam("page",String.valueOf(page)));
			httpParams.add(new JsonParam("username",ApplicationState.getUsername(getApplicationContext())));
			httpParams.add(new JsonParam("password",ApplicationState.getPassword(getApplicationContext())));
			httpParams.add(new JsonParam("loginmd5",ApplicationState.getLoginMD5(getApplicationContext())));
			httpParams.add(new JsonParam("isvip",ApplicationState.IsVipEndDateTime().toString()));
			httpParams.add(new JsonParam("showcal",showcal));
	        //执行readTask。
			new readTask().execute((Object[]) null);
			//底部导航条
			BottomMenuHandler bbh = new BottomMenuHandler(this,0);
			bbh.BindEvent();

			weightBtn.setOnClickListener((new Button.OnClickListener() {
				public void onClick(View v) {
				    //获取当前时间
					Calendar cal = Calendar.getInstance();
		            // Calendar months are zero-based, hence +1; neither month nor day is
		            // zero-padded, so a single-digit day appears as one character.
		            ApplicationState.RecordDatetime = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DATE);
		          
					Intent myintent = new Intent(FoodRecordList.this,WeightRecord.class);
					startActivity(myintent);
					
				}
			}));
			foodBtn.setOnClickListener((new Button.OnClickListener() {
				public void onClick(View v) {
				    //获取当前时间
					Calendar cal = Calendar.getInstance();
		            ApplicationState.RecordDatetime = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DATE);
					// Type "1" asks the content screen for food entries; the sports button below
					// sends "5".
					Bundle mybundle = new Bundle();
					mybundle.putString("types", "1");
					Intent myintent = new Intent(FoodRecordList.this,FoodRecordContent.class);
					myintent.putExtras(mybundle);
					startActivity(myintent);
					
				}
			}));
			sportsBtn.setOnClickListener((new Button.OnClickListener() {
				public void onClick(View v) {
				    //获取当前时间
					Calendar cal = Calendar.getInstance();
		            ApplicationState.RecordDatetime = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DATE);
		          
					Bundle mybundle = new Bundle();
					mybundle.putString("types", "5");
					Intent myintent = new Intent(FoodRecordList.this,FoodRecordContent.class);
					myintent.putExtras(mybundle);
					startActivity(myintent);

				}
			}));
			//恢复变量默认值
	        Calendar cal = Calendar.getInstance();
            // Resets the shared record date to today and clears the selected food type, so later
            // screens start from today's defaults.
            ApplicationState.RecordDatetime = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DATE);
            ApplicationState.SelectFoodType = "";
		}
    }

	@Override
	public void onResume()
	{
		super.onResume();
		//顶部导航条
		TopMenuHandler tmh = new TopMenuHandler(this, "历史记录");
		tmh.BindEvent();
	}
	
    public void setLoadingLayout(){
    	
	    
    }
    
    /**
     * The row's ViewHolder tag carries the record data the dialog needs; any failure reading it is
     * ignored and no dialog appears.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        try {
        	final ViewHolder hvHolder = (ViewHolder)v.getTag();
        	onCreateRecordDialog(hvHolder);
        }catch(Exception e){
        	
        }
    }
    
    
    
    /**
     * Builds the per-row action dialog, first pointing the shared record date at the tapped row's
     * day so the opened screens work on that day.
     */
    protected void onCreateRecordDialog(final ViewHolder hvHolder) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("选择修改内容");
    	ApplicationState.RecordDatetime = hvHolder.foodRecordDatetime.getText().toString();
    	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
    	 
    	    public void onClick(DialogInterface dialogInterface, int which) {    	        
    	        Bundle mybundle = new Bundle();
    	        // which is the index of the tapped item in whichever array is attached below;
    	        // cases 0 to 3 follow that item order.
    	        switch(which){
    	        	case 0:
    	        		mybundle.putString("types", "1");
    	        		mybundle.putString("showcal", showcal);
  	        			Intent myintent = new Intent(FoodRecordList.this,FoodRecordContent.class);
  	        			myintent.putExtras(mybundle);
  	        			startActivity(myintent);
    	        		break;
    	        	case 1:
    	        		mybundle.putString("types", "5");
    	        		mybundle.putString("showcal", showcal);
  	        			Intent myintent1 = new Intent(FoodRecordList.this,FoodRecordContent.class);
  	        			myintent1.putExtras(mybundle);
  	        			startActivity(myintent1);
    	        		break;
    	        	case 2:
  	        			Intent myintent2 = new Intent(FoodRecordList.this,WeightRecord.class);
  	        			startActivity(myintent2);
    	        		break;
    	        	case 3:
						// In step-point mode the fourth item posts the day to the server, showing
						// a progress dialog that readTiJiaoTask dismisses when it finishes.
						if (ApplicationState.IsVipEndDateTime() && showcal.equals("false"))
						{
						    pd = new BaseHandler(FoodRecordList.this).progressDlg("加载中，请稍后。");
							new readTiJiaoTask().execute(hvHolder.foodRecordDatetime.getText().toString());
						}
						else
						{
							// Sharing is allowed only when the day has a food or a sports value;
							// both showing "--" means nothing was recorded.
							if (!hvHolder.foodRecordFood.getText().toString().equals("--") || !hvHolder.foodRecordSports.getText().toString().equals("--")){
		    	        		mybundle.putString("id", hvHolder.id);
		    	        		mybundle.putString("recorddatetime", hvHolder.foodRecordDatetime.getText().toString());
		    	        		Intent myintent3 = new Intent(FoodRecordList.this,FoodShowAdd.class);
		    	        		myintent3.putExtras(mybundle);
		    	        		startActivity(myintent3);
	    	        		} else {
	    	        			Toast.makeText(FoodRecordList.this, "当前食谱不能与网友分享，请认真记录后重试", Toast.LENGTH_SHORT).show();
	    	        		}
						}
						break;
    	        }
    	    }
    	};
    	 
		// Chooses the item list with the same three-way split used for units: VIP step-point mode,
		// VIP calorie mode, or non-VIP.
		if (ApplicationState.IsVipEndDateTime() && showcal.equals("false")){
			builder.setItems(R.array.vipRecordSelection, listener);
		}
		else
		{
			if (ApplicationState.IsVipEndDateTime()) {
				builder.setItems(R.array.recordShowSelection, listener);
			} else {
				builder.setItems(R.array.recordSelection, listener);
			}
		}
    	builder.create().show();
    }
    
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first Back press (not a key repeat) returns to the main screen and closes this list;
		// the event is consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			OpenActivity.open(this, new FitMissMain());
			finish();
			return true;
		}
		return false;
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		//当用户为VIP时创建搜索菜单
		if (ApplicationState.IsVipEndDateTime()) {
		    new BaseHandler(this).createFoodRecordListSearchMenu(menu);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	//动作点击事件
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		//当用户收费之后触发
		if (ApplicationState.IsVipEndDateTime()){
			new BaseHandler(this).createFoodRecordListSearchMenuAction(item);
		}
		return true;
	}
	
	//填充页面适配器
	private final class MyAdapter extends ArrayAdapter<Object> { 
        /**
         * One inflated row per position, kept for the adapter's lifetime; getView ignores
         * convertView and returns the cached row once it exists.
         */
        private Map<Integer, View> viewMap = new HashMap<Integer, View>();//Cache View in memory, avoid create too many View. 
        //缓存加载页面， 避免创建过多View。

	    public MyAdapter(Activity context, LinkedList<Object> fmList) { 
	    	super(context, 0, fmList);
	    }

		/**
		 * Builds and caches a row on first request; later calls for the same position return the
		 * same view unchanged, so a cached row keeps the values it was first filled with.
		 */
		public View getView(int position, View convertView, ViewGroup parent) { 
            View rowView = viewMap.get(position);
            if(rowView == null){ 
    		    RecordList_Module fm=(RecordList_Module)fmList.get(position);
    		    LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater(); 

		        ViewHolder holder = new ViewHolder();        
		        rowView = inflater.inflate(R.layout.foodrecordlist_item, null);

		        //赋值LayerTextViews
		        holder.foodRecordDatetime = (TextView)rowView.findViewById(R.id.foodRecordDatetime);
		        holder.foodRecordWeight = (TextView)rowView.findViewById(R.id.foodRecordWeight);
		        holder.foodRecordFood = (TextView)rowView.findViewById(R.id.foodRecordFood);
		        holder.foodRecordSports = (TextView)rowView.findViewById(R.id.foodRecordSports);
		        holder.foodRecordBMR = (TextView)rowView.findViewById(R.id.foodRecordBMR);
		        holder.foodRecordKK = (TextView)rowView.findViewById(R.id.foodRecordKK);
		        holder.isFoodShow = (TextView)rowView.findViewById(R.id.isFoodShow);
		        holder.fxText = (TextView)rowView.findViewById(R.id.fxText);
		        holder.bmrText = (TextView)rowView.findViewById(R.id.bmrText);
		        holder.kkText = (TextView)rowView.findViewById(R.id.kkText);
		        rowView.setTag(holder);

		        //列表各个文字赋值。
		        holder.foodRecordDatetime.setText(fm.Datetime);
		        // A weight of "0" means none was recorded and shows "--"; a value that fails to
		        // parse leaves the layout's default text.
		        if (!fm.Weight.equals("0")){
		        	try {
			        	holder.foodRecordWeight.setText(Health.saveOneDot(Double.parseDouble(fm.Weight)) + "公斤");
		        	} catch (Exception e){
		        		
		        	}
		        } else {
		        	holder.foodRecordWeight.setText("--");
		        }
		        if (!fm.Food.equals("0")) {
			        holder.foodRecordFood.setText(fm.Food + unitString);
		        } else {
		        	holder.foodRecordFood.setText("--");
		        }
		        if (!fm.Sports.equals("0")) {
			        holder.foodRecordSports.setText(fm.Sports + unitString);
		        }
		        else {
		        	holder.foodRecordSports.setText("--");
		        }
		        holder.foodRecordBMR.setText(fm.BMR + unitString);
		        try {
		        	holder.foodRecordKK.setText(fm.KK + unitString);
		        }catch (Exception e){
		        	holder.foodRecordKK.setText("--");
		        }
		        
		        // Fsid "0" marks a day not yet submitted or shared and is shown in red; any other
		        // value shows in grey.
		        if (fm.Fsid.equals("0")){
		        	holder.isFoodShow.setTextColor(Color.RED);
		        	// In step-point mode the side labels are relabelled too, so the row reads as a
		        	// submission summary.
		        	if (ApplicationState.IsVipEndDateTime() && showcal.equals("false"))
		        	{
		        		holder.isFoodShow.setText("未提交给顾问");
		        		holder.fxText.setText("提交：");
		        		holder.bmrText.setText("支出：");
		        		holder.kkText.setText("目标：");
		        	}
		        	else
		        	{
		        		holder.isFoodShow.setText("此食谱未分享");
		        	}
		        } 
		        else {
		        	holder.isFoodShow.setTextColor(Color.parseColor("#aaaaaa"));
		        	if (ApplicationState.IsVipEndDateTime() && showcal.equals("false"))
		        	{
		        		holder.isFoodShow.setText("已经提交给顾问");
		        		holder.fxText.setText("提交：");
		        		holder.bmrText.setText("支出：");
		        		holder.kkText.setText("目标：");
		        	}
		        	else
		        	{
		        		holder.isFoodShow.setText("此食谱已分享");
		        	}
		        }
		        
		        // Stores the record ids on the holder so the click dialog can pass them on.
		        holder.id = fm.Id;
		        holder.fsid = fm.Fsid;
		        viewMap.put(position, rowView);
            } 
            else {            
		        ViewHolder tag = (ViewHolder)rowView.getTag();
            }
            return rowView; 
        } 
    } 
    
    public class ViewHolder {
    	public String id;
    	public String fsid;
        public TextView foodRecordDatetime;
        public TextView foodRecordWeight;
        public TextView foodRecordFood;
        public TextView foodRecordSports;
        public TextView foodRecordBMR;
        public TextView foodRecordKK;
        public TextView isFoodShow;
        public TextView fxText;
        public TextView bmrText;
        public TextView kkText;
    }
    
    
	public class readTask extends AsyncTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(Object... params) {
			try{
				JsonHandler jh = new JsonHandler(FoodRecordList.this);
				fmList = jh.getJsonFromUrl(httpParams,new TypeToken<LinkedList<RecordList_Module>>(){}.getType(),jsonString);
			}catch(Exception e){
				errorText = e.getMessage();
			}
			return null; 
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// On success the adapter and the end-of-list scroll listener are installed and the
			// loading text hidden; on failure only the error is shown.
			if (fmList != null) {
		        mMyAdapter = new MyAdapter(FoodRecordList.this, fmList); 
		        setListAdapter(mMyAdapter);   
		        listView.setOnScrollListener(new scrollListener());
		        TextView loadingtext = (TextView) findViewById(R.id.Loading);
		        loadingtext.setVisibility(View.GONE);
			} else {
				Toast.makeText(getApplicationContext(),errorText, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public class readTiJiaoTask extends AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... params) {
		// Cleared first so a message left by an earlier task is not taken as a failure of this
		// one.
		errorText = "";
		try{
			String Url = ApplicationState.getVipRecordTiJiaoUrl();
			List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
			httpParams.add(new BasicNameValuePair("username", ApplicationState.getUsername(getApplicationContext())));
			httpParams.add(new BasicNameValuePair("isvip", ApplicationState.IsVipEndDateTime().toString()));
			// params[0] is the day text of the tapped row, passed from the dialog.
			httpParams.add(new BasicNameValuePair("datetime", params[0].toString()));
			HttpPostGet hg = new HttpPostGet(Url);
		    result = hg.Post(httpParams, FoodRecordList.this);
		}catch(Exception e){
			errorText = e.getMessage();
		}
			return null; 
		}
		
		@Override
		protected void onPostExecute(Void results) {
			// Dismisses the progress dialog opened before this task started, whatever the outcome.
			pd.dismiss();
			if (errorText != "")
			{
				Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
			}
			else
			{  
				// Any response without "success" is shown as is; on success the activity closes
				// and reopens itself so the list is fetched again.
				if (result.indexOf("success") == -1)
				{
					Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
				} 
				else
				{
					finish();
		            OpenActivity.open(FoodRecordList.this, new FoodRecordList());
					Toast.makeText(getApplicationContext(), "提交成功。", Toast.LENGTH_SHORT).show();
				}
			}

		}
	}
	
    private class scrollListener implements AbsListView.OnScrollListener { 
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { 
			//已无更多数据时停止监听滚动
			if (mMyAdapter.getCount() >= 100 || mMyAdapter.getCount() == 0 || mMyAdapter.getCount() % 10 > 0) {
				listView.setOnScrollListener(null);
			}
            lastItem = firstVisibleItem + visibleItemCount; 
        } 

        public void onScrollStateChanged(AbsListView v, int state) { 
			// Starts a load only when the last visible position has reached the row count and no
			// load is running; startRead is set before the task starts so further scroll events
			// don't start another.
			if (lastItem >= mMyAdapter.getCount() && startRead == 0) {
				if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE || state == SCROLL_STATE_FLING) {
					startRead = 1;
					new scrollTask().execute((Object[]) null);
				}
			}
        } 
    }
    
	
	public class scrollTask extends AsyncTask<Object, Void, Void> {
		// The page read in the background; its rows join the list on the UI thread.
		private LinkedList<Object> fmList_add = new LinkedList<Object>();

		@Override
		protected Void doInBackground(Object... params) {
			try{
				// Replaces the page entry in the shared parameter list with the next page number;
				// page itself moves on only if the fetch returns without an exception.
				JsonParam.removeParam(httpParams,"page");
				httpParams.add(new JsonParam("page",String.valueOf(page + 1)));
				JsonHandler jh = new JsonHandler(FoodRecordList.this);
				fmList_add = jh.getJsonFromUrl(httpParams,new TypeToken<LinkedList<RecordList_Module>>(){}.getType(),jsonString);
				
				page++;
			}catch(Exception e){
				errorText = e.getMessage();
			}
			return null; 
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Frees the guard first so a further scroll can ask for the next page.
			startRead = 0;
			for(Object o : fmList_add){
				RecordList_Module fm = (RecordList_Module)o;
				fmList.add(fm);
				j++;
			}
			// The footer is removed only when no rows have been appended by any scrollTask so far,
			// since j counts across all of them.
			if (j == 0) {
				listView.removeFooterView(loadingLayout);
			}
		        mMyAdapter.notifyDataSetChanged();
		}
	}
    
}
