/*
 * Shows a paged list of favourite sports entries fetched as JSON. Tapping an entry copies it into
 * the food record for ApplicationState.RecordDatetime, and a long press followed by the context
 * menu deletes it. onCreate builds the shared httpParams (credentials plus page) and starts
 * readTask, whose onPostExecute installs the adapter, the footer spinner and scrollListener.
 * Scrolling to the footer starts scrollTask, which rewrites the page parameter and appends the
 * next page to fcList. The long-press listener stores the row id in idString, and
 * onContextItemSelected builds the delete URL from it afterwards.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.FunctionUtility.HttpPostGet;
import COM.Valvavel.FunctionUtility.OpenActivity;
import COM.Valvavel.Handler.BaseListActivity;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Handler.TopMenuHandler;
import COM.Valvavel.Json.JsonHandler;
import COM.Valvavel.Module.ApplicationState;
import COM.Valvavel.Module.FoodClassList_Module;
import COM.Valvavel.Module.JsonParam;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SportsFav extends BaseListActivity{
	private MyAdapter mMyAdapter;
	/**
	 * Backing list for the adapter. readTask replaces it as a whole and scrollTask grows it in
	 * place, so it stays null until the first read succeeds.
	 */
	private LinkedList<Object> fcList = null;
	private ListView listView=null;
	private String jsonString= null;
	/**
	 * Parameters reused by every read. The "page" entry is removed and re-added before each new
	 * page so only one is sent.
	 */
	private ArrayList<JsonParam> httpParams = new ArrayList<JsonParam>();
	/**
	 * Number of the last page already loaded. scrollTask asks for page+1 and increments only after
	 * the fetch returns without throwing.
	 */
	private int page=1;	
	/**
	 * Index of the last visible row, recorded on every scroll and compared with the adapter count
	 * to detect that the footer is in view.
	 */
	private int lastItem=0;
	/**
	 * Set to 1 while a scrollTask is running and 0 otherwise, so repeated scroll-state changes
	 * don't launch overlapping page loads.
	 */
	private int startRead=0;
	private LinearLayout loadingLayout = null;
	/**
	 * Id of the row last pressed. A tap or long press sets it, and the delete handler reads it.
	 */
	private String idString = null;
	/**
	 * Message of the last failed fetch. It is written on the background thread and shown as a
	 * toast from onPostExecute.
	 */
	private String errorText=null;
	/**
	 * Running total of rows appended by scrollTask across all pages.
	 */
	int appendedCount=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sportsfav_activity);
		listView=this.getListView();
		
		this.setLoadingLayout();
		// Endpoint that JsonHandler posts httpParams to.
		this.jsonString= ApplicationState.getFoodSportsFavList();
		this.httpParams.add(new JsonParam("username",ApplicationState.getUsername(this.getApplicationContext())));
		this.httpParams.add(new JsonParam("password",ApplicationState.getPassword(this.getApplicationContext())));
		this.httpParams.add(new JsonParam("loginmd5",ApplicationState.getLoginMD5(this.getApplicationContext())));
		this.httpParams.add(new JsonParam("page",String.valueOf(this.page)));
		new readTask().execute((Object[]) null);
		
		// The long press records the row id first, then the context menu listener offers delete
		// for that row.
		this.getListView().setOnItemLongClickListener(new onListItemLongClick());
		listView.setOnCreateContextMenuListener(new onListItemContextMenu());
		BottomMenuHandler bbh = new BottomMenuHandler(this,0);
		bbh.BindEvent();
	}
	
	@Override
    public void onResume() {
		super.onResume();
		TopMenuHandler tmh=new TopMenuHandler(this,"运动收藏列表");
		tmh.BindEvent();
    }
	
	
	/**
	 * Builds the footer view without attaching it: a spinner and loading text centred in an outer
	 * layout. readTask and the scroll code add and remove this single instance.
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
		String urlString;
		try{
			// Footer rows carry no tag, so tapping the loading footer throws on the field access
			// and the catch returns silently.
			ViewHolder hvHolder = (ViewHolder)v.getTag();
			this.idString= hvHolder.id;
			
		    // Each value is URL-encoded so ids or names containing & or spaces don't split the
		    // query. The date sent is the day currently being recorded.
		    urlString= ApplicationState.getFoodSportsFavAddToFoodmy()+"?username="+ URLEncoder.encode(ApplicationState.getUsername(this.getApplicationContext()))
			+"&loginmd5="+ URLEncoder.encode(ApplicationState.getLoginMD5(this.getApplicationContext()))
			+"&favid="+URLEncoder.encode(this.idString)
			+"&datetime="+URLEncoder.encode(ApplicationState.RecordDatetime);			
		}catch(Exception e){
			return;
		}
		try{
			// This request runs on the UI thread, unlike the delete request. Credentials go in the
			// POST body from getPasswordParams.
			String result = new HttpPostGet(urlString).Post(ApplicationState.getPasswordParams(getApplicationContext()), this);
			boolean ok=result.equals("success");
			if(ok){
				result="设置成功。";
			}else if(result.indexOf("|back")>=0){				
				result=result.replace("|back","");
				OpenActivity.open(this,new LoginActivity());
			}						
			Toast.makeText(this.getApplicationContext(),result, Toast.LENGTH_SHORT).show();
			if(!ok) return; //失败时留在本页
			// On success this screen closes and the record content screen opens with types "5",
			// the same type code SportsList sends for sports entries.
			this.finish();
			
			Bundle mybundle=new Bundle();
			mybundle.putString("types", "5");
			Intent myintent=new Intent(this,FoodRecordContent.class);
			myintent.putExtras(mybundle);
			startActivity(myintent);
		}catch(Exception e){
			try{
			e.printStackTrace();
			}catch(Exception e2){				
			}
		}
	}

	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		// Built on the UI thread from idString, which the long-press listener set just before the
		// menu appeared.
		final String urlString= ApplicationState.getFoodSportsFavDel()+"?username="+ URLEncoder.encode(ApplicationState.getUsername(this.getApplicationContext()))
		+"&loginmd5="+ URLEncoder.encode(ApplicationState.getLoginMD5(this.getApplicationContext()))
		+"&favid="+URLEncoder.encode(this.idString);
		//删除请求放在后台线程
		new AsyncTask<Object, Void, String>() {
			@Override
			protected String doInBackground(Object... params) {
				try { 
					return new HttpPostGet(urlString).Post(ApplicationState.getPasswordParams(getApplicationContext()), SportsFav.this);
				} catch (Exception e){
					e.printStackTrace();
					return null;
				}
			}
			
			@Override
			protected void onPostExecute(String result) {
				// null means the request threw, so nothing is reloaded and no toast is shown.
				if(result==null) return;
				page=1; // the reload reads the list again from its first page
				// The old page entry is dropped so the reset value is the only one sent.
				JsonParam.removeParam(httpParams, "page");
				httpParams.add(new JsonParam("page",String.valueOf(page)));
				// The list is read again after any reply from the server, whether it reports
				// success or an error.
				new readTask().execute((Object[]) null);
				if(result.equals("success")){				
					result="删除成功";
				}else if(result.indexOf("|back")>=0){				
					result=result.replace("|back","");
					OpenActivity.open(SportsFav.this,new LoginActivity());
				}			
				Toast.makeText(SportsFav.this.getApplicationContext(),result, Toast.LENGTH_SHORT).show(); 
			}
		}.execute((Object[]) null);
		// Returning false leaves the menu event to other handlers. The delete is already running
		// in the background either way.
		return false;
	}
	
	
	/**
	 * Adapter over fcList that builds each row once and caches it by position in viewMap. It
	 * ignores convertView, so a recycled view never shows another entry's title or id.
	 */
	private final class MyAdapter extends ArrayAdapter<Object> {
	    private Map<Integer, View> viewMap=new HashMap<Integer, View>();
	    public MyAdapter(Activity context, List<Object> fcList) {
	      super(context, 0, fcList);
	    }

	    /**
	     * 我放弃了用holder方式, 因为ListView会重用行,特别是在行是图片情况下更明显
	     */
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	// A cached row is returned unchanged. After a reload, a new adapter starts with an
	    	// empty cache.
	    	View rowView =viewMap.get(position);
	    	if(rowView==null){
	    		FoodClassList_Module fc = (FoodClassList_Module) (fcList.get(position));	    		
				LayoutInflater inflater = ((Activity) this.getContext()).getLayoutInflater();
				ViewHolder holder = new ViewHolder();
				rowView = inflater.inflate(R.layout.sportsfav_item, null);
				holder.sportsFavTitle=(TextView)rowView.findViewById(R.id.sportsfavtitle);
				// The favourite id travels on the row's tag, so the click and long-press handlers
				// can read it from the View alone.
				holder.id=fc.Id;
		        rowView.setTag(holder);
				holder.sportsFavTitle.setText(fc.Title);
				viewMap.put(position, rowView);
	    	}else{
	    		ViewHolder tag = (ViewHolder) rowView.getTag();	    		
	    	}			
	     return rowView;
	    }
	  }
	
	/**
	 * Row tag holding the title view and the favourite id of that row.
	 */
	public class ViewHolder{
		public TextView sportsFavTitle;		
		public String id;
	}
	
	
	private class onListItemContextMenu implements View.OnCreateContextMenuListener {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,	ContextMenu.ContextMenuInfo menuInfo) {
			menu.setHeaderTitle("快捷操作");			
			// Single item with id 0. onContextItemSelected doesn't inspect the item, so any
			// selection deletes the entry in idString.
			menu.add(0, 0, 0, "删除本条");
		}
	}
	
	
	private class onListItemLongClick implements AdapterView.OnItemLongClickListener{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			if(v.getTag()==null) return true; //加载中的footer行没有tag
			ViewHolder hvHolder = (ViewHolder)v.getTag();
			SportsFav.this.idString= hvHolder.id;
			// Returning false lets the event continue, so the context menu is created for this
			// row.
			return false;
		}		
	}
	
	
	/**
	 * Loads page 1 into fcList off the UI thread, then wires up the list on the UI thread. It runs
	 * at startup and again after each delete.
	 */
	public class readTask extends AsyncTask<Object, Void, Void> {
	
		@Override
		protected Void doInBackground(Object... params) {
			try {
				// On failure fcList keeps its previous value. On the first read that value is
				// null, which sends onPostExecute to the error toast.
				fcList = new JsonHandler(SportsFav.this).
				getJsonFromUrl(httpParams,
				new TypeToken<LinkedList<FoodClassList_Module>>(){}.getType(),jsonString);
			}catch(Exception e){
				errorText=e.getMessage();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(fcList!=null){
				if(fcList.size()==0){
					TextView noneText=(TextView)findViewById(R.id.noneText);
					noneText.setVisibility(View.VISIBLE);
				}	
				listView.removeFooterView(loadingLayout); //删除后重读时不重复加入
				listView.addFooterView(loadingLayout);//一开始就加入footer,不能在doInBackground加入
				// A fresh adapter each time discards the row cache in viewMap after a reload.
				mMyAdapter = new MyAdapter(SportsFav.this,fcList);
				setListAdapter(mMyAdapter);
				// A new listener is set on every read because onScroll may have detached the
				// previous one.
				listView.setOnScrollListener(new scrollListener());					
				TextView loadingText=(TextView)findViewById(R.id.Loading);
				loadingText.setVisibility(View.GONE);
			}else{												
				Toast.makeText(getApplicationContext(),errorText, Toast.LENGTH_SHORT).show(); 
			}			
		}	
	}
	
	private class scrollListener implements AbsListView.OnScrollListener{	
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			//记录达到1000条、不足整页或为空时，就认为没有记录可多读了,因为我们规定一页显示10条记录
			if(((mMyAdapter.getCount()>=1000) || (mMyAdapter.getCount()%10>0) || mMyAdapter.getCount()==0 ) ){						
				listView.removeFooterView(loadingLayout);
				listView.setOnScrollListener(null);
			}
			// For example, first visible 5 with 6 rows visible gives 10. That equals a count of 10
			// data rows, meaning the footer at index 10 is on screen.
			lastItem=firstVisibleItem+visibleItemCount-1;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads only at the footer and with no load already running. Both idle and fling
			// states qualify, so a fast fling to the bottom also triggers a load.
			if(lastItem>=mMyAdapter.getCount() && startRead==0 ){
				if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE || scrollState==AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					startRead=1;
					new scrollTask().execute((Object[]) null);
				}
			}
		}
	}	
	

	/**
	 * Fetches page+1 in the background and appends it to fcList on the UI thread. page advances
	 * only when the fetch doesn't throw, so a failed page is requested again next time.
	 */
	public class scrollTask extends AsyncTask<Object, Void, Void> {
		//本次读取到的一页，在UI线程加入列表
		private LinkedList<Object> pageList=new LinkedList<Object>();
		
		@Override
		protected Void doInBackground(Object... params) {
			try {				
				JsonParam.removeParam(httpParams, "page");
				httpParams.add(new JsonParam("page",String.valueOf(page+1)));
				pageList=new JsonHandler(SportsFav.this).
				getJsonFromUrl(httpParams,
				new TypeToken<LinkedList<FoodClassList_Module>>(){}.getType(),jsonString);
				page++;				
			}catch(Exception e){
				errorText=e.getMessage();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Cleared first so another load can start once this one finishes, even if nothing was
			// fetched.
			startRead=0;
			for(Object item:pageList){				
				FoodClassList_Module fm=(FoodClassList_Module)item;
				fcList.add(fm);
				appendedCount++;
			}	
			// appendedCount is cumulative, so the footer is removed here only if no appended page
			// has ever added rows.
			if(appendedCount==0){
				listView.removeFooterView(loadingLayout);
			}
			// After the refresh, onScroll checks again whether paging should stop. For example,
			// 10+7=17 isn't a multiple of 10, so the footer is removed.
			mMyAdapter.notifyDataSetChanged();
		}	
	}	
}
