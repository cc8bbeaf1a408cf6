/*
 * Shows food categories parsed from a JSON string resource. readTask parses jsonString on a
 * background thread into fcList, then on the UI thread wraps it in a new MyAdapter. Two tab
 * buttons swap jsonString between two resources and rerun the task, and a third opens FoodList
 * with FoodFav set. Tapping a row passes that row's Id and title to FoodList through the
 * ViewHolder stored as the row's tag. Back opens FitMissMain, and the options menu offers food
 * search.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.FunctionUtility.OpenActivity;
import COM.Valvavel.Handler.BaseHandler;
import COM.Valvavel.Handler.BaseListActivity;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Handler.TopMenuHandler;
import COM.Valvavel.Json.JsonHandler;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FoodClassList extends BaseListActivity {
	private  MyAdapter mAdapter;
	private LinkedList<Object> fcList = null;
	/**
	 * Read by readTask on a background thread; each tab handler assigns it before calling setData,
	 * so the task parses the resource for the tab just chosen.
	 */
	private String jsonString = null;
	private Button button=null;
	private Button button2=null;
	private Button button3=null;
	/**
	 * Holds the message of the parse exception; onPostExecute shows it in a toast when fcList is
	 * null.
	 */
	private String errorText=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.foodclasslist_activity);
		jsonString= getResources().getString(R.string.foodClassJson);
		setData();
		BottomMenuHandler bbh = new BottomMenuHandler(this,0);
		bbh.BindEvent();
		setHeatLayout();
		Toast.makeText(getApplicationContext(),"按手机上的“Menu”键可以查询食物", Toast.LENGTH_LONG).show();
	}
	@Override
	public void onResume()
	{
		super.onResume();
		TopMenuHandler tmh = new TopMenuHandler(this,"食物分类");
		tmh.BindEvent();		
	}
	void setData() {
		try {		
			// Any exception from starting the task is swallowed, and the list keeps the adapter it
			// already had.
			new readTask().execute((Object[]) null);
		} catch (Exception ex) {
		}
	}
	
	public void setHeatLayout(){
		button=(Button)findViewById(R.id.button);
		button2=(Button)findViewById(R.id.button2);
		button3=(Button)findViewById(R.id.button3);
		button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				jsonString=getResources().getString(R.string.foodClassJson);
				// The active tab gets a fixed drawable and the other tab its selector; button2's
				// handler swaps the two.
				button.setBackgroundDrawable(getResources().getDrawable(R.drawable.shiwu_));
				button2.setBackgroundDrawable(getResources().getDrawable(R.xml.shipu_selector));				
				setData();
			}});		
		button2.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				jsonString=getResources().getString(R.string.foodClassJson2);
				button.setBackgroundDrawable(getResources().getDrawable(R.xml.shiwu_selector));
				button2.setBackgroundDrawable(getResources().getDrawable(R.drawable.shipu_));
				setData();
			}});
		button3.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				Bundle mybundle = new Bundle();
				// Opens FoodList with FoodFav set to "true" and no Id or ClassTitle, unlike a row
				// tap.
				mybundle.putString("FoodFav", "true");
				Intent myintent = new Intent(FoodClassList.this,FoodList.class);
				myintent.putExtras(mybundle);
				startActivity(myintent);
			}});
	}	
	@SuppressWarnings("unchecked")
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		try
		{
			// The tag is the ViewHolder set in MyAdapter.getView; any exception here is caught,
			// and the tap opens nothing.
			ViewHolder hvHolder = (ViewHolder)v.getTag();
			Bundle mybundle = new Bundle();
			mybundle.putString("Id", hvHolder.id);
			mybundle.putString("ClassTitle", hvHolder.foodTitle.getText().toString());
			Intent myintent = new Intent(FoodClassList.this,FoodList.class);
			myintent.putExtras(mybundle);
			startActivity(myintent);
		}
		catch(Exception ex)
		{	}
	}
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
	    boolean ret = false; 
	    if (keyCode == KeyEvent.KEYCODE_BACK) { 
	    	// Handles every back press, repeats included, by opening FitMissMain through
	    	// OpenActivity; other keys return false.
	    	OpenActivity.open(FoodClassList.this, new FitMissMain());
	        ret = true; 
	    } 
	    return ret; 
	}
	public boolean onCreateOptionsMenu(Menu menu)
	{
		BaseHandler bh = new BaseHandler(this);
		bh.createFoodSearchMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}
	public boolean onOptionsItemSelected(MenuItem item)
	{
		BaseHandler bh = new BaseHandler(this);
		bh.createFoodSearchMenuAction(item);
		return true;
	}
	public class readTask extends AsyncTask<Object, Void, Void> {
		@SuppressWarnings("unused")
		@Override
		protected Void doInBackground(Object... params) {
			try {
				JsonHandler jh = new JsonHandler(FoodClassList.this);
				// Gson builds a LinkedList of FoodClassList_Module, which is cast to
				// LinkedList<Object> for the ArrayAdapter; a failure puts the exception message in
				// errorText.
				fcList = (LinkedList<Object>) jh.getJsonFromString(
						new TypeToken<LinkedList<FoodClassList_Module>>() {
						}.getType(), jsonString);	
			} catch (Exception ex) {errorText = ex.getMessage();}			
			return null;
		}
		protected void onPostExecute(Void result) {
			// Runs on the UI thread, so the adapter can be set here; building a new adapter for
			// each load also gives it an empty row cache.
			if (fcList!=null) {
				mAdapter = new MyAdapter(FoodClassList.this, fcList);
				FoodClassList.this.setListAdapter(mAdapter);
			} else {
				Toast.makeText(getApplicationContext(),errorText, Toast.LENGTH_SHORT).show();	
			}
		}
	}
	public class ViewHolder{
		public TextView foodTitle;
		public String id;
	}

	private final class MyAdapter extends ArrayAdapter<Object> {
		/**
		 * Holds one inflated row per position for the adapter's life instead of reusing
		 * convertView. Each position is inflated once, and later calls return that same row;
		 * keying by position alone works because each load builds a new adapter.
		 */
		private Map<Integer,View> viewMap = new HashMap<Integer,View>();
		public MyAdapter(Activity context, List<Object> newsList) {
			super(context, 0,newsList);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView =viewMap.get(position);
			if(rowView==null){
				// This reads the adapter's own list, so a later tab's list does not change its rows.
				FoodClassList_Module fc = (FoodClassList_Module)getItem(position);
				final Activity activity = (Activity) getContext();
				LayoutInflater inflater = activity.getLayoutInflater();
				ViewHolder holder = new ViewHolder();
				rowView = inflater.inflate(R.layout.foodclasslist_item, null);
				holder.foodTitle = (TextView) rowView.findViewById(R.id.foodclasstitle);
				holder.id=fc.Id;
				rowView.setTag(holder);
				holder.foodTitle.setText(fc.Title);
				viewMap.put(position, rowView);
			}else{
				ViewHolder tag =(ViewHolder)rowView.getTag();
			}
			return rowView;
		}
	}
}
