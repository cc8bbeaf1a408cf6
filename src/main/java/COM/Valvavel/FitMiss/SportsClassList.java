/*
 * Shows the list of sports categories from a JSON string resource and opens SportsList for the
 * chosen one. onCreate picks the VIP or ordinary JSON resource, then readTask parses it off the
 * main thread into fcList and, back on the main thread, wraps it in MyAdapter. Each row carries a
 * ViewHolder tag that onListItemClick reads to pass the category id and title on. Top and bottom
 * menu handlers, the back key and the options menu route navigation and search.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.FunctionUtility.OpenActivity;
import COM.Valvavel.Handler.BaseHandler;
import COM.Valvavel.Handler.BaseListActivity;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Handler.TopMenuHandler;
import COM.Valvavel.Json.JsonHandler;
import COM.Valvavel.Module.ApplicationState;
import COM.Valvavel.Module.FoodClassList_Module;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SportsClassList extends BaseListActivity {
	private MyAdapter mMyAdapter;
	private LinkedList<Object> fcList =null;
	private String jsonString= null;
	private String errorText = null;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.foodclasslist_activity);
		// The VIP check's string form is compared to "true", so only that result selects the VIP
		// category JSON; anything else uses the ordinary one.
		if(ApplicationState.IsVipEndDateTime().toString().equals("true")){
			jsonString =  getResources().getString(R.string.vipSportsClassJson);
		}else{
			jsonString =  getResources().getString(R.string.sportsClassJson);
		}
		LinearLayout buttonLayout=(LinearLayout)findViewById(R.id.buttonLayout);
		buttonLayout.setVisibility(View.GONE);
		setData();
		BottomMenuHandler bbh = new BottomMenuHandler(SportsClassList.this, 0);
		bbh.BindEvent();
		Toast.makeText(this.getApplicationContext(), "按手机上的“Menu”键可以查询运动",
				Toast.LENGTH_LONG).show();
	}
	public void onResume() {
		super.onResume();
		// Bound in onResume so the title and handlers are set again each time the screen returns
		// to the foreground.
		TopMenuHandler tmh = new TopMenuHandler(this, "运动分类");
		tmh.BindEvent();
	}
	void setData() {
		try {
			new readTask().execute((Object[]) null);
		} catch (Exception e) {
			//没有处理 不需要处理
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
	
		super.onListItemClick(l, v, position, id);
		try{
			// Reads the ViewHolder set in getView; any failure, such as a view without that tag,
			// is swallowed and nothing opens.
			ViewHolder hvHolder = (ViewHolder) v.getTag();
			Bundle mybundle = new Bundle();
			mybundle.putString("Id", hvHolder.id);
			mybundle.putString("ClassTitle", hvHolder.foodTitle.getText().toString());
			Intent myintent = new Intent(this,SportsList.class);
			myintent.putExtras(mybundle);
			startActivity(myintent);
		}catch(Exception ex){
			//无处理
		}
	}
	/**
	 * Back always opens the main screen and consumes the key; the search key opens the search UI
	 * but still returns false, as do all other keys.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			OpenActivity.open(this,new FitMissMain());
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			onSearchRequested();
		}
		return false;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		new BaseHandler(this).createSportsSearchMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		new BaseHandler(this).createSportsSearchMenuAction(item);
		return true;
	}
	private final class MyAdapter extends ArrayAdapter<Object> {
		/**
		 * Caches each row's view by position and ignores convertView, so every position is
		 * inflated once and kept for the adapter's life; with 20 categories, 20 row views stay in
		 * memory.
		 */
		private Map<Integer,View> viewMap=new HashMap<Integer,View>();
		/*
		 * 构造一个适配器，参数是一个上下文环境及一组分类列表
		 */
		public MyAdapter(Activity context,List<Object> fcList) {
			super(context, 0,fcList);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View row_view = viewMap.get(position); 
      	    if(row_view==null){
				FoodClassList_Module fc= (FoodClassList_Module)fcList.get(position);
				LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
				holder = new ViewHolder();
				// 加载布局 foodclasslist_item
				row_view = inflater.inflate(R.layout.foodclasslist_item, null);
				// 获取控件
				holder.foodTitle = (TextView) row_view.findViewById(R.id.foodclasstitle);
				// The id and title are fixed on first inflation; the holder is the only link from
				// a clicked row back to its category.
				holder.id=fc.Id;
				row_view.setTag(holder);// 缓存ViewHolder到View
				holder.foodTitle.setText(fc.Title);
				viewMap.put(position, row_view);
			} else{
		       holder=(ViewHolder)row_view.getTag();
			}
			return row_view;
		}
	}

	public class ViewHolder {
		public String id;
		public TextView foodTitle;
	}
	public class readTask extends AsyncTask<Object,Void,Void> {
		@Override
		protected Void doInBackground(Object... params) {
			try {
				// Parses jsonString into a LinkedList of FoodClassList_Module through a Gson
				// TypeToken; on failure fcList stays null and the message is kept for the toast.
				fcList=new JsonHandler(SportsClassList.this).getJsonFromString(
						new TypeToken<LinkedList<FoodClassList_Module>>() {}.getType(),
							jsonString);
			} catch (Exception e) {
				errorText = e.getMessage();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread, so the adapter is set only after parsing finishes; a null
			// list shows errorText instead.
			if (fcList != null){
			    mMyAdapter = new MyAdapter(SportsClassList.this, fcList);
			    SportsClassList.this.setListAdapter(mMyAdapter);
			}else{
				Toast.makeText(SportsClassList.this.getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
			}
		}	
    }
}
