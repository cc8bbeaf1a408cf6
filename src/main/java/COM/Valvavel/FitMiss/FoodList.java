/*
 * Shows a paged list of foods fetched as JSON from one of three server endpoints: a keyword
 * search, a food category or the logged-in user's favourites, chosen from the launching intent's
 * extras. onCreate builds the shared httpParams and jsonString, then readTask loads page 1 in the
 * background and installs MyAdapter over the shared fmList. scrollListener starts scrollTask when
 * the loading footer scrolls into view, and scrollTask requests the next page and appends its rows
 * to the same fmList. A long press stores the row's holder and id, which the context menu then
 * uses to open the food, record it to a meal or delete a favourite.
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
import COM.Valvavel.Module.FoodList_Module;
import COM.Valvavel.Module.JsonParam;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class FoodList extends BaseListActivity {
	
	/**
	 * Shared by readTask, which replaces it, and scrollTask, which appends to it; MyAdapter reads
	 * rows from it by position.
	 */
	private LinkedList<Object> fmList = null;
	private ListView listView = null;
	private LinearLayout loadingLayout = null;
	private MyAdapter mMyAdapter;
	private String jsonString = null;
	private ArrayList<JsonParam> httpParams = new ArrayList<JsonParam>();
	/**
	 * One-based number of the last page loaded successfully; sent as the "page" parameter.
	 */
	private int page = 1;
	/**
	 * Position of the last visible row, footer included, as computed in onScroll.
	 */
	private int lastItem = 0;
	/**
	 * Set to 1 while a scrollTask is running so that scroll events cannot start a second one.
	 */
	private int startRead = 0;
	/**
	 * Id of the row last long-pressed; read by the context menu actions.
	 */
	private String idString = null;
	
	private String FoodFav = null;
	
	/* 错误提示 */
	private String errorText;
	
	/**
	 * Holder of the row last long-pressed; openRecordActivity reads the displayed title, heat and
	 * weight from it.
	 */
	private ViewHolder hvHolder = null;
	private String ClassTitleParam = null;
	
	/* 分页加载时本次读取到的条数 */
	int j = 0;
	
    @Override  
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.foodlist_activity);
        
        listView = getListView();
        setLoadingLayout();
        
        Bundle mydatas = this.getIntent().getExtras();  
        String searchQueryString = this.getIntent().getStringExtra(SearchManager.QUERY);
        // A non-empty "keyword" extra takes precedence over a query delivered by the search
        // manager.
        if(!TextUtils.isEmpty(mydatas.getString("keyword"))) {
        	searchQueryString = mydatas.getString("keyword");
        }
        
        if(!TextUtils.isEmpty(searchQueryString)) {
    		/* 食品库搜索 */
        	jsonString = ApplicationState.getFoodSearchUrl();
        	httpParams.add(new JsonParam("keyword",searchQueryString.trim()));
        	httpParams.add(new JsonParam("username", ApplicationState.getUsername(getApplicationContext())));
        	httpParams.add(new JsonParam("isvip", ApplicationState.IsVipEndDateTime().toString()));
        	ClassTitleParam = "食物库搜索";
        } else {
        	/* 食品分类 */
	    	jsonString = ApplicationState.getFoodClassUrl();
	        httpParams.add(new JsonParam("classid",mydatas.getString("Id")));
	        httpParams.add(new JsonParam("username", ApplicationState.getUsername(getApplicationContext())));
	        httpParams.add(new JsonParam("isvip", ApplicationState.IsVipEndDateTime().toString()));
	        ClassTitleParam = mydatas.getString("ClassTitle");
        }
        // When FoodFav is "true", the favourites endpoint replaces whichever search or category
        // setup was made above, including its parameters and title.
        FoodFav = mydatas.getString("FoodFav");
        /* 我的收藏 */
        if(FoodFav != null && FoodFav.equals("true")) {
        	if(!ApplicationState.checkLogin(getApplicationContext())) {
        		OpenActivity.open(this,new LoginActivity());
        		Toast toast = Toast.makeText(getApplicationContext(), "您尚未登录无法查看收藏食物。", Toast.LENGTH_SHORT); toast.show();
        		this.finish();
        		return;
        	}
        	
        	jsonString = ApplicationState.getFoodFavListUrl();
        	// The favourites request carries credentials instead of a keyword or category id, so
        	// the earlier parameters are discarded.
        	httpParams.clear();
        	httpParams.add(new JsonParam("username", ApplicationState.getUsername(getApplicationContext())));
        	httpParams.add(new JsonParam("password", ApplicationState.getPassword(getApplicationContext())));
        	httpParams.add(new JsonParam("loginmd5", ApplicationState.getLoginMD5(getApplicationContext())));
        	httpParams.add(new JsonParam("isvip", ApplicationState.IsVipEndDateTime().toString()));
        	ClassTitleParam = "我的收藏";
        }
        /* 绑定长按快捷键菜单 */
        this.getListView().setOnItemLongClickListener(new onListItemLongClick());
        listView.setOnCreateContextMenuListener(new onListItemContextMenu());
        
        // The page parameter is added last; scrollTask and the delete reload remove it by name and
        // add a new value.
        httpParams.add(new JsonParam("page",String.valueOf(page)));
        new readTask().execute((Object[]) null);
        
        BottomMenuHandler bbh = new BottomMenuHandler(this,0);
        bbh.BindEvent();
    } 
    
    @Override
	public void onResume() {
		super.onResume();

        TopMenuHandler tmh = new TopMenuHandler(this,ClassTitleParam);
        tmh.BindEvent();
	}
    
    /* 绑定快捷键动作 */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	Bundle mybundle = new Bundle();
    	// Ids 0 to 4 match the menu items added in onListItemContextMenu; 1 to 4 are passed to the
    	// record screen as the meal type. Id 10 is only added for favourites and falls to the
    	// default branch, which deletes the favourite.
    	switch (item.getItemId()){ 
    		case 0:
	            mybundle.putString("Id",idString);
	            Intent myintent = new Intent(FoodList.this, FoodContent.class);         
	            myintent.putExtras(mybundle);             
	            startActivity(myintent);
    		break;
    		case 1:
    			openRecordActivity("1");
    		break;
    		case 2:
    			openRecordActivity("2");
    		break;
    		case 3:
    			openRecordActivity("3");
    		break;
    		case 4:
    			openRecordActivity("4");
    		break;
    	    default:
    	    	// Request parameters go in the query string and are URL-encoded; idString comes
    	    	// from the last long press.
    	    	final String urlString = ApplicationState.getFoodFavDelUrl() 
					+ "?username=" + URLEncoder.encode(ApplicationState.getUsername(getApplicationContext()))
					+ "&loginmd5=" + URLEncoder.encode(ApplicationState.getLoginMD5(getApplicationContext()))
					+ "&belongid=" + URLEncoder.encode(idString);
	    		/* 删除请求放在后台线程 */
	    		new AsyncTask<Object, Void, String>() {
	    			@Override
	    			protected String doInBackground(Object... arg0) {
	    				try {
	    					HttpPostGet myhttpclient = new HttpPostGet(urlString);
	    					return myhttpclient.Post(ApplicationState.getPasswordParams(getApplicationContext()), FoodList.this);
	    				} catch (Exception e) {
	    					e.printStackTrace();
	    					return null;
	    				}
	    			}
	    			
	    			@Override
	    			protected void onPostExecute(String result) {
	    				// A null result means the POST threw, and the list is left as it is.
	    				if(result == null) return;
	            		page = 1; // the reload reads the list again from its first page
	            		JsonParam.removeParam(httpParams, "page");
	            		httpParams.add(new JsonParam("page",String.valueOf(page)));
	            		// The reload starts before the toast is shown; it replaces fmList and the
	            		// adapter once it finishes.
	            		new readTask().execute((Object[]) null);
	    				String showText = "";
						if(result.equals("success")) {
							showText = "删除成功";
						} else if(result.indexOf("|back") >= 0) {
							showText = result.replace("|back", "");
							OpenActivity.open(FoodList.this,new LoginActivity());
						} else {
							showText = result;
						}
						Toast toast = Toast.makeText(getApplicationContext(), showText, Toast.LENGTH_SHORT);
						toast.show();
	    			}
	    		}.execute((Object[]) null);
    	    	
    	}
		// Returning false does not mark the selection as consumed.
		return false;
    }
    
    private void openRecordActivity(String types) {
    	Bundle mybundle = new Bundle();
        mybundle.putString("addOrEdit","add");
        mybundle.putString("datetime", ApplicationState.RecordDatetime);
        mybundle.putString("types",types);
        mybundle.putString("title",this.hvHolder.titleTextView.getText().toString());
        // Converts the row's displayed heat to a per-100-gram value by stripping the label and
        // unit from both texts. For example, heat 150 and weight 300 give 150 / 300 * 100 = 50,
        // formatted by "#.00" as "50.00". The pattern has no integer digit, so 0.5 becomes ".50".
        mybundle.putString("heat",
				new DecimalFormat("#.00").format(
						Double.parseDouble(this.hvHolder.heatTextView.getText().toString()
							.replace("热量：", "").replace(ApplicationState.HeatUnit(), ""))
						/ Double.parseDouble(this.hvHolder.weightTextView.getText().toString()
							.replace("重量：", "").replace("克", ""))*100));
        // The weight is fixed at 100 to match the per-100-gram heat computed above.
        mybundle.putString("weight","100"); 
        mybundle.putString("belongId",idString);
        Intent myintent = new Intent(FoodList.this, FoodRecord.class);         
        myintent.putExtras(mybundle);             
        startActivity(myintent);
	}

    /* 设置进度条 */
	public void setLoadingLayout(){
		// Builds the footer row, a centred spinner followed by a text, which is shown while more
		// pages may exist.
		LinearLayout layout = new LinearLayout(this);
    	layout.setOrientation(LinearLayout.HORIZONTAL);
    	
    	ProgressBar progressBar = new ProgressBar(this);
    	progressBar.setPadding(0, 0, 15, 0);
    	layout.addView(progressBar);
    	
    	TextView textView = new TextView(this);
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
    	 
    	try {
        	// The loading footer has no tag, so a click on it throws inside this try and does
        	// nothing.
        	ViewHolder hvHolder = (ViewHolder)v.getTag();
            Bundle mybundle = new Bundle();
            mybundle.putString("Id",hvHolder.idString);
            Intent myintent = new Intent(FoodList.this, FoodContent.class);         
            myintent.putExtras(mybundle);             
            startActivity(myintent);
    	} catch (Exception e) {}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	BaseHandler bh = new BaseHandler(this);
    	bh.createFoodSearchMenu(menu);
    	
    	return super.onCreateOptionsMenu(menu);
    }
    
    @Override                                                                       
    public boolean onOptionsItemSelected(MenuItem item) {                           
    	BaseHandler bh = new BaseHandler(this);
    	bh.createFoodSearchMenuAction(item);
    	
    	return true; 
    }

    public class ViewHolder {
    	public TextView  titleTextView,heatTextView,weightTextView,starTextView,classTextView;
    	public ImageView picImageView;
    	public String idString;
	}
    
    /**
     * Loads the first page. The network call runs off the UI thread; onPostExecute then runs on
     * the UI thread and rebuilds the adapter.
     */
    public class readTask extends AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... arg0) {	
			try {
				JsonHandler myjson = new JsonHandler(FoodList.this);
				fmList = myjson.getJsonFromUrl(httpParams, new TypeToken<LinkedList<FoodList_Module>>(){}.getType(), jsonString);
			} catch (Exception e) {
				// fmList keeps its previous value here, so a failed first load leaves it null and
				// onPostExecute shows this message.
				errorText = e.getMessage();
			}
			
			return null;
		}
		
		/* 显示搜索结果 */
        @Override
        protected void onPostExecute(Void unused) {
    		if(fmList != null) {
    			if(fmList.size() == 0) {
    				TextView noneTextView = ((TextView)findViewById(R.id.noneText));
    				noneTextView.setVisibility(View.VISIBLE);
    			}
            	// Removing before adding keeps exactly one footer.
            	listView.removeFooterView(loadingLayout); // a reload after a delete must not add a second one
            	listView.addFooterView(loadingLayout);
            	// A new adapter starts with an empty view cache, so rows from a previous load are
            	// not reused.
            	mMyAdapter = new MyAdapter(FoodList.this, fmList);
            	setListAdapter(mMyAdapter);
            	
            	/* 下拉加载 listener */
            	listView.setOnScrollListener(new scrollListener()); 
            	
            	((TextView)findViewById(R.id.Loading)).setVisibility(View.GONE);
            }
            else {
        		Toast toast = Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }
    
    /* 列表显示处理 */
  	private final class MyAdapter extends ArrayAdapter<Object> {
  	    /**
  	     * Caches one inflated row per position for the adapter's lifetime; convertView is never
  	     * used, so every row stays in memory once shown.
  	     */
  	    private Map<Integer, View> viewMap = new HashMap<Integer, View>();  
  	      
	  	public MyAdapter(Activity activity, LinkedList<Object> data) {
	  		super(activity, 0, data); 
	  	}
	  	
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent){
	        View rowView = viewMap.get(position);  
	        if (rowView == null) { 
	        	// Rows are read from the shared fmList, which scrollTask appends to; positions
	        	// already cached keep their view.
	        	FoodList_Module fm = (FoodList_Module)fmList.get(position);
	        	
	          LayoutInflater inflater = ((Activity) this.getContext()).getLayoutInflater(); 
	          ViewHolder hvHolder = new ViewHolder();
	          rowView = inflater.inflate(R.layout.foodlist_item, null); 
	          
	          /* 根据能量／重量求五星 */
	          String starTextString = "";
	          try {
	        	  // The rating uses calories per gram. For example, Cal 60 and Weight 100 give
	        	  // 0.6, which falls in the second band (0.5 to 0.9). If either value does not
	        	  // parse, the catch leaves the rating text empty.
	        	  Double weightCalDouble = Double.parseDouble(fm.Cal) / Double.parseDouble(fm.Weight);
	        	  if(weightCalDouble <= 0.5) {
	        		  starTextString = "五星减肥食物";
	        	  } else if(weightCalDouble > 0.5 && weightCalDouble <= 0.9) {
	        		  starTextString = "四星减肥食物";
	        	  } else if(weightCalDouble > 0.9 && weightCalDouble <= 2) {
	        		  starTextString = "三星减肥食物";
	        	  } else if(weightCalDouble > 2 && weightCalDouble <= 4) {
	        		  starTextString = "二星减肥食物";
	        	  } else {
	        		  starTextString = "一星减肥食物";
	        	  }
	          } catch(Exception e) {};
	          
	          hvHolder.titleTextView = (TextView) rowView.findViewById(R.id.foodListTitle);
	          hvHolder.heatTextView = (TextView) rowView.findViewById(R.id.foodListHeat);
	          hvHolder.weightTextView = (TextView) rowView.findViewById(R.id.foodListWeight);
	          hvHolder.picImageView = (ImageView) rowView.findViewById(R.id.foodListPic);
	          hvHolder.starTextView = (TextView) rowView.findViewById(R.id.foodListStar);
	          hvHolder.classTextView = (TextView) rowView.findViewById(R.id.foodListClassTitle);
	          hvHolder.idString = fm.Id;
	          // The holder is stored on the row so that clicks and long presses can find the food
	          // id and displayed texts.
	          rowView.setTag(hvHolder);
	          
	          hvHolder.titleTextView.setText(fm.Title);
	          hvHolder.heatTextView.setText("热量：" + fm.Heat + ApplicationState.HeatUnit());
	          hvHolder.weightTextView.setText("重量：" + fm.Weight + "克");
	          hvHolder.starTextView.setText("指数：" + starTextString);
	          hvHolder.classTextView.setText("分类：" + fm.Classtitle1 + " » " + fm.Classtitle2);
	          // The drawing-cache flag marks an image view whose download has already started, so
	          // the image is requested once per view. The view's tag carries the image URL, with a
	          // "b_" prefix on the file name.
	          if(!hvHolder.picImageView.isDrawingCacheEnabled()) {
	        	  hvHolder.picImageView.setTag(ApplicationState.getImageUrl() + "b_" + fm.Pic);
		          new downImageFoodTask().execute(hvHolder.picImageView, FoodList.this);
		          hvHolder.picImageView.setDrawingCacheEnabled(true);
	          }
	          
	          viewMap.put(position, rowView);
	        } else {
	        	ViewHolder tag = (ViewHolder) rowView.getTag();
	        }
	        
	        return rowView;
	    }
	}
  	
  	/* 下拉加载 */
  	 private class scrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// lastItem counts the footer, so it reaches the item count only when the footer is
			// visible. For example, with 20 rows, firstVisibleItem 12 and 9 visible rows give
			// lastItem 20, and the next page is requested.
			if(lastItem >= mMyAdapter.getCount() && startRead == 0 && (scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_FLING)) {
				startRead = 1;
				
				new scrollTask().execute((Object[]) null);
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			/* 如果达到本页记录限制则不显示加载进度条 */
			if(mMyAdapter.getCount() >= 1000 || mMyAdapter.getCount() % 10 > 0 || mMyAdapter.getCount() == 0) {
				listView.removeFooterView(loadingLayout);
				listView.setOnScrollListener(null);
			}
			
			lastItem = firstVisibleItem + visibleItemCount - 1;
		}
	}
  	 
  	public class scrollTask extends AsyncTask<Object, Void, Void> {
		/* 本次读取到的一页，在UI线程加入列表 */
		private LinkedList<Object> fmList_add = new LinkedList<Object>();
		
		@Override
		protected Void doInBackground(Object... arg0) {	
			// j is shared with onPostExecute; it is reset here and counted there.
			j = 0;
			/* 加分页 */
			try {
				// Requests page + 1 but advances page only after the call returns, so a failed
				// request is retried with the same number on the next scroll.
				JsonParam.removeParam(httpParams, "page");
				httpParams.add(new JsonParam("page",String.valueOf(page + 1)));
				
				JsonHandler myjson = new JsonHandler(FoodList.this);
				fmList_add = myjson.getJsonFromUrl(
						httpParams, new TypeToken<LinkedList<FoodList_Module>>(){}.getType(), jsonString);
				
				page++;
			} catch (Exception e) {
				// The empty list created at construction is kept, so nothing is appended and the
				// footer is removed.
				errorText = e.getMessage();
			}
			
			return null;
		}
		
		@Override
        protected void onPostExecute(Void unused) {
			// Cleared on the UI thread so that the scroll listener may start the next load.
			startRead = 0;
			for(Object fmList_Module : fmList_add) {
				FoodList_Module fm = (FoodList_Module) fmList_Module;
				// Appending to fmList, the list the adapter holds, and then calling
				// notifyDataSetChanged shows the new rows without building a new adapter.
				fmList.add(fm);
				j++;
			}
			
			/* 已经读取完毕去掉进度条 */
			if(j == 0) {
				listView.removeFooterView(loadingLayout);
			}
			
			mMyAdapter.notifyDataSetChanged();
        }
	}
  	 
  	/* 绑定长按快捷键菜单 */
  	private class onListItemLongClick implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {	    	
			// Returning true consumes the long press, so no context menu opens for the footer.
			if(v.getTag() == null) return true; // 加载中的footer行没有tag
			hvHolder = (ViewHolder)v.getTag();
			idString = hvHolder.idString;
			// Returning false lets the context menu open after the selection has been stored.
			return false;
		}
	}
	
	private class onListItemContextMenu  implements View.OnCreateContextMenuListener {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.setHeaderTitle("快捷操作");   
            menu.add(0, 0, 0, "查看详细内容");   
            menu.add(0, 1, 0, "记录到早餐");   
            menu.add(0, 2, 0, "记录到午餐");   
            menu.add(0, 3, 0, "记录到晚餐");   
            menu.add(0, 4, 0, "记录到加餐");  
            // Deletion is offered only in favourites mode; item id 10 reaches the default branch
            // of onContextItemSelected.
            if(FoodFav != null && FoodFav.equals("true")) {
            	menu.add(0, 10, 0, "删除本条");  
            }
		}
	}
}
