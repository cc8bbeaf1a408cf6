/*
 * Lists sports entries for either a category or a search keyword, fetching JSON pages with the
 * same read-then-scroll paging scheme. Tapping an entry opens the food record form prefilled from
 * that row. onCreate picks the endpoint and query parameters from the launching intent. readTask
 * then loads page 1 and installs the adapter, the footer and scrollListener, and scrollTask
 * appends later pages. Each row starts its own image download when first built, and the options
 * menu hands sports search to BaseHandler.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.Handler.BaseHandler;
import COM.Valvavel.Handler.BaseListActivity;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Handler.TopMenuHandler;
import COM.Valvavel.Json.JsonHandler;
import COM.Valvavel.Module.ApplicationState;
import COM.Valvavel.Module.JsonParam;
import COM.Valvavel.Module.SportsList_Module;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * 运动列表，按分类或搜索关键词读取
*/
public class SportsList extends BaseListActivity {
	private MyAdapter mMyAdapter;
	/**
	 * Adapter data. readTask sets it once and scrollTask appends to it in place.
	 */
	private LinkedList<Object> fmList = null;
	private ListView listView=null;
	private LinearLayout loadingLayout = null;
	/**
	 * Endpoint URL, either the search URL or the category URL depending on how the screen was
	 * opened.
	 */
	private String jsonString= null;
	private ArrayList<JsonParam> httpParams = new ArrayList<JsonParam>();
	/**
	 * Last page loaded. It advances only after a page fetch succeeds.
	 */
	private int page=1;	
	/**
	 * Last visible row index from the latest onScroll.
	 */
	private int lastItem=0;
	/**
	 * Title for the top bar. onCreate sets it before onResume reads it.
	 */
	private String ClassTitleParam=null;
    private String errorText;
	/**
	 * Cumulative count of rows appended by every scrollTask.
	 */
	int appendedCount=0;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sportslist_activity);
		listView=this.getListView();
		
		this.setLoadingLayout();
		// The launching intent must carry extras, because mydatas is read below without a null
		// check.
		Bundle mydatas=this.getIntent().getExtras();		
		String searchQueryString=this.getIntent().getStringExtra(SearchManager.QUERY);
		String classtitle=null;
		// A non-empty "keyword" extra overrides the SearchManager query, so in-app keyword
		// launches and system search both reach the search branch.
		if(mydatas.getString("keyword")!=null && !mydatas.getString("keyword").equals("")){
			searchQueryString=mydatas.getString("keyword");
			classtitle=mydatas.getString("keyword");
		}
		// In search mode the keyword is trimmed and the top bar shows a fixed search title.
		// Otherwise category mode sends the class id and shows the class title.
		if(searchQueryString != null && !searchQueryString.equals("")){
			this.jsonString=ApplicationState.getSportsSearchUrl();
			this.httpParams.add(new JsonParam("keyword",searchQueryString.trim()));
			classtitle=searchQueryString.trim();
			this.ClassTitleParam="运动库搜索";
		}else{
			this.jsonString=ApplicationState.getSportsClassUrl();
			this.httpParams.add(new JsonParam("classid",mydatas.getString("Id")));
			this.ClassTitleParam=mydatas.getString("ClassTitle");
			classtitle=mydatas.getString("ClassTitle");
		}
		// Page 1 for the initial read. scrollTask replaces this entry for later pages.
		this.httpParams.add(new JsonParam("page",String.valueOf(page)));
		this.httpParams.add(new JsonParam("username",ApplicationState.getUsername(this.getApplicationContext())));
		this.httpParams.add(new JsonParam("isvip",ApplicationState.IsVipEndDateTime().toString()));
		// The trimmed keyword in search mode, or the class title in category mode.
		this.httpParams.add(new JsonParam("classtitle",classtitle));
		new readTask().execute((Object[]) null);
		
		BottomMenuHandler bbh = new BottomMenuHandler(this,0);
		bbh.BindEvent();
	}
		
	@Override
    public void onResume() {
		super.onResume();
		TopMenuHandler tmh=new TopMenuHandler(this,this.ClassTitleParam);
		tmh.BindEvent();
    }
	
	/**
	 * Builds the footer spinner view once. readTask attaches it and the paging code removes it.
	 */
	public void setLoadingLayout(){
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);		
		ProgressBar progressBar = new ProgressBar(this);
		progressBar.setPadding(0, 0, 15, 0);		
		layout.addView(progressBar);
		
		
		TextView textView =  new TextView(this);
		textView.setText("加载中...");
		textView.setGravity(Gravity.CENTER_VERTICAL);
		
		layout.addView(textView);
		layout.setGravity(Gravity.CENTER);
        loadingLayout = new LinearLayout(this);
        loadingLayout.addView(layout);
        loadingLayout.setGravity(Gravity.CENTER);		
	}	
	
	
	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		try{
			// A footer row has no tag, so the first field access below throws and the empty catch
			// ignores the tap.
			ViewHolder hvHolder = (ViewHolder)v.getTag();
			Bundle mybundle=new Bundle();
			mybundle.putString("addOrEdit","add");
			mybundle.putString("datetime", ApplicationState.RecordDatetime);
			mybundle.putString("types", "5");//类型是运动
			mybundle.putString("title", hvHolder.titleTextView.getText().toString());
			String heatTextView=hvHolder.heatTextView.getText().toString();
			DecimalFormat  df = new DecimalFormat("#.00"); 
			// Recovers the number from the displayed heat text by stripping the unit and the
			// prefix, then formats it with "#.00". For example, 12.5 becomes "12.50", while 0.5
			// becomes ".50" because the pattern has no required integer digit.
			heatTextView=df.format(Double.parseDouble(heatTextView.replace(ApplicationState.HeatUnit(),"").replace("热量：", "")));
			mybundle.putString("heat", heatTextView);
			// A fixed "60" is sent. The minutes shown on the row are not passed.
			mybundle.putString("weight", "60");
			mybundle.putString("belongId", hvHolder.idString);
			Intent myintent=new Intent(this,FoodRecord.class);
			myintent.putExtras(mybundle);
			startActivity(myintent);
		}catch(Exception e){}
	}
	
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		BaseHandler bh=new BaseHandler(this);
		bh.createSportsSearchMenu(menu);
    	return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){	
    	BaseHandler bh=new BaseHandler(this);
		bh.createSportsSearchMenuAction(item);
		// Returns true whichever item was chosen, marking the selection as handled.
		return true;
    }
	
	/**
	 * Caches each built row by position and ignores convertView, so an image loaded into one row's
	 * ImageView doesn't reappear in another row.
	 */
	private final class MyAdapter extends ArrayAdapter<Object> {
	    private Map<Integer, View> viewMap=new HashMap<Integer, View>();
	    public MyAdapter(Activity context, LinkedList<Object> fmList) {
	      super(context, 0, fmList);
	    }

	    /**
	     * 我放弃了用holder方式, 因为ListView会重用行,特别是在行是图片情况下更明显
	     */
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	View rowView =viewMap.get(position);
	    	if(rowView==null){
	    		SportsList_Module fm = (SportsList_Module) (fmList.get(position));	    		
				LayoutInflater inflater = ((Activity) this.getContext()).getLayoutInflater();
				ViewHolder holder = new ViewHolder();
				rowView = inflater.inflate(R.layout.sportslist_item, null);
				holder.titleTextView=(TextView)rowView.findViewById(R.id.sportsListTitle);
				holder.heatTextView=(TextView)rowView.findViewById(R.id.sportsListHeat);
				holder.weightTextView=(TextView)rowView.findViewById(R.id.sportsListTime);
				holder.picImageView=(ImageView)rowView.findViewById(R.id.sportsListPic);
				holder.idString=fm.Id;
		        rowView.setTag(holder);
		        holder.titleTextView.setText(fm.Title);
		        holder.heatTextView.setText("热量："+fm.Heat+ApplicationState.HeatUnit());
		        holder.weightTextView.setText("时间："+fm.Weight+"分钟");
		        // A new ImageView starts with the drawing cache off, so this starts one download
		        // per built row and then sets the flag as a marker. The download task receives the
		        // view, whose tag carries the image URL.
		        if(!holder.picImageView.isDrawingCacheEnabled()){
					holder.picImageView.setTag(ApplicationState.getSportsImageUrl()+fm.Pic);
					new downImageSportsTask().execute(holder.picImageView,SportsList.this);
					holder.picImageView.setDrawingCacheEnabled(true);
		        }
				viewMap.put(position, rowView);
	    	}else{
	    		ViewHolder tag = (ViewHolder) rowView.getTag();	    		
	    	}			
	     return rowView;
	    }
	  }

	
	/**
	 * Row tag. onListItemClick reads the title, the heat text and idString back from it.
	 */
	public class ViewHolder{
		public TextView titleTextView;
		public TextView classTextView;		
		public TextView heatTextView;
		public TextView weightTextView;
		public ImageView picImageView;
		public TextView starTextView;
		public String idString;
	}
	
	/**
	 * Loads page 1 off the UI thread, then attaches the footer, adapter and paging on the UI
	 * thread. It runs once, from onCreate.
	 */
	public class readTask extends AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			try {
				// If this throws, fmList stays null and onPostExecute shows errorText instead of
				// the list.
				fmList = new JsonHandler(SportsList.this).
				getJsonFromUrl(httpParams,
				new TypeToken<LinkedList<SportsList_Module>>(){}.getType(),jsonString);
			}catch(Exception e){
				//这是非UI线程，不能直接建Toast
				errorText=e.getMessage();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(fmList!=null){
				if(fmList.size()==0){
					TextView noneText=(TextView)findViewById(R.id.noneText);
					noneText.setVisibility(View.VISIBLE);
				}	
				listView.addFooterView(loadingLayout);//一开始就加入footer,不能在doInBackground加入
				mMyAdapter = new MyAdapter(SportsList.this,fmList);
				setListAdapter(mMyAdapter);
				// The listener may remove itself in onScroll once paging ends.
				listView.setOnScrollListener(new scrollListener());
				TextView loadingText=(TextView)findViewById(R.id.Loading);
				loadingText.setVisibility(View.GONE);
			}else{												
				Toast.makeText(getApplicationContext(),errorText, Toast.LENGTH_SHORT).show(); 
			}
		}	
	}
	
	/**
	 * Drives infinite scrolling. onScroll decides whether more pages can exist, and
	 * onScrollStateChanged starts the next load.
	 */
	private class scrollListener implements AbsListView.OnScrollListener{
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			//记录达到1000条、不足整页或为空时，就认为没有记录可多读了,因为我们规定一页显示10条记录
			if(((mMyAdapter.getCount()>=1000) || (mMyAdapter.getCount()%10>0)  || mMyAdapter.getCount()==0) ){						
				listView.removeFooterView(loadingLayout);
				listView.setOnScrollListener(null);
			}
			// The last visible index. For example, first 0 with 11 rows visible gives 10, which
			// equals 10 data rows, so the footer is on screen.
			lastItem=firstVisibleItem+visibleItemCount-1;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {						
			// Loads only when the last visible index exactly equals the data count, so the footer
			// is the last row shown, and only once scrolling has stopped.
			if(lastItem== mMyAdapter.getCount() && scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){											
				new scrollTask().execute((Object[]) null);				
			}
		}
	}
	
	

	/**
	 * Fetches page+1 in the background and appends it to fmList on the UI thread.
	 */
	public class scrollTask extends AsyncTask<Object, Void, Void> {
		//本次读取到的一页，在UI线程加入列表
		private LinkedList<Object> pageList=new LinkedList<Object>();
		
		@Override
		protected Void doInBackground(Object... params) {			
			try {
				JsonParam.removeParam(httpParams, "page");
				httpParams.add(new JsonParam("page",String.valueOf(page+1)));
				pageList=new JsonHandler(SportsList.this).
				getJsonFromUrl(httpParams,
				new TypeToken<LinkedList<SportsList_Module>>(){}.getType(),jsonString);
				// Incremented only after a successful fetch, so a failed page is requested again
				// on the next scroll.
				page++;				
			}catch(Exception e){
				errorText=e.getMessage();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			for(Object item:pageList){				
				SportsList_Module fm=(SportsList_Module)item;
				fmList.add(fm);
				appendedCount++;
			}	
			// Because the counter is cumulative, this removes the footer only while no later page
			// has added any rows.
			if(appendedCount==0){
				listView.removeFooterView(loadingLayout);
			}		
			// After the refresh, onScroll checks the new count again. For example, 20+3=23 leaves
			// a remainder, so paging stops.
			mMyAdapter.notifyDataSetChanged();
		}	
	}	
}
