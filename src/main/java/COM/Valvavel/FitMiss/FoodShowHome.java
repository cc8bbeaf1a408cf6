/*
 * Shows a paged feed of food-show posts fetched as JSON and lets the user open one, refresh it or
 * load more by scrolling. onCreate wires the views and starts readTask, which loads page one into
 * fmList and binds it through MyAdapter; scrollListener starts scrollTask when the footer row
 * comes into view, and that task appends the next page to the same fmList. The shared fields page,
 * httpParams, startRead and lastItem carry the paging state between the listener and the two
 * tasks. Row clicks copy the row's ViewHolder data into a Bundle for FoodShowContent.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.FunctionUtility.MD5;
import COM.Valvavel.FunctionUtility.NetworkState;
import COM.Valvavel.FunctionUtility.OpenActivity;
import COM.Valvavel.Handler.BaseActivity;
import COM.Valvavel.Handler.BaseHandler;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Json.JsonHandler;
import COM.Valvavel.Module.ApplicationState;
import COM.Valvavel.Module.FoodShow_Module;
import COM.Valvavel.Module.JsonParam;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class FoodShowHome extends BaseActivity {
	private ListView listView = null;	
	private MyAdapter mMyAdapter;
	/**
	 * Shared list behind the adapter: readTask replaces it, scrollTask appends to it, and the
	 * adapter sees appends only after notifyDataSetChanged.
	 */
	private LinkedList<Object> fmList = null;
	/**
	 * Holds the feed URL taken from ApplicationState, not JSON text.
	 */
	private String jsonString = null;	
	private ArrayList<JsonParam> httpParams = new ArrayList<JsonParam>();
	
	/**
	 * Number of the last page loaded; scrollTask asks for page+1 and the refresh button resets it
	 * to 1.
	 */
	private int page = 1;
	/**
	 * Position of the last visible row, which is the footer's position (equal to the item count)
	 * when the footer shows.
	 */
	private int lastItem = 0;
	/**
	 * 0 when no scroll load is running, 1 while scrollTask is in flight, so at most one append
	 * starts at a time.
	 */
	private int startRead = 0;
	
	private String errorText = "";
	
	private LinearLayout loadingLayout = null;
	private ProgressDialog pd = null;
	private Button refreshButton = null;
	private Button myFoodShowButton = null;	
	private Button addFoodShowButton = null;	
	private Button questionButton = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.foodshowhome_activity);
        setFoodShow();
        // Argument "1" forces a fetch even if setFoodShow's wifi branch already started a "0"
        // task.
        new readTask().execute("1");
        
        BottomMenuHandler bbh = new BottomMenuHandler(this,2);
    	bbh.BindEvent();
	}
	
	/**
	 * Builds one centered spinner-plus-text footer that is reused for every add and remove, so
	 * removeFooterView can find it by identity.
	 */
	public void setLoadingLayout(){
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		
		//create Progress Widget and TextView
		ProgressBar progressBar = new ProgressBar(this);
		progressBar.setPadding(0, 0, 15, 0);
		layout.addView(progressBar);
		
		TextView textView = new TextView(this);
	    textView.setText("加载中...");
	    textView.setGravity(Gravity.CENTER_VERTICAL);
	    layout.addView(textView);
	    
	    layout.setGravity(Gravity.CENTER);
	    //end
	    
	    loadingLayout = new LinearLayout(this);
	    loadingLayout.addView(layout);
	    loadingLayout.setGravity(Gravity.CENTER);
	}
	
	private void setFoodShow(){
		listView = (ListView)findViewById(R.id.listView);
		listView.setOnItemClickListener(new OnItemClickListener());
		
		jsonString = ApplicationState.getFoodShowUrl();
		// Drops any old "page" entry before adding the current one so the request carries a single
		// page value.
		httpParams = JsonParam.removeParam(httpParams, "page");
		httpParams.add(new JsonParam("page",String.valueOf(page)));
		
		setLoadingLayout();    		
		
		//create the Title Button
		myFoodShowButton = (Button)findViewById(R.id.myFoodShowButton);
		questionButton = (Button)findViewById(R.id.questionButton);	
		addFoodShowButton = (Button)findViewById(R.id.addFoodShowButton);
		
		myFoodShowButton.setOnClickListener(new MyFoodShowButtonTouch()); 
		questionButton.setOnClickListener(new QuestionButtonTouch());
		addFoodShowButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				OpenActivity.open(FoodShowHome.this,new FoodRecordList());
			}
			
		});
		//end
		
		refreshButton = (Button)findViewById(R.id.refreshButton);
		// Hidden until a load finishes; readTask's success path makes it visible.
		refreshButton.setVisibility(View.GONE);
		refreshButton.setOnClickListener(new Button.OnClickListener(){
    		public void onClick(View v) {
    			// Refresh restarts paging from page 1 and shows a progress dialog that readTask's
    			// onPostExecute dismisses.
    			page = 1;
    			httpParams = JsonParam.removeParam(httpParams, "page");
        		httpParams.add(new JsonParam("page",String.valueOf(page)));
        		pd = new BaseHandler(FoodShowHome.this).progressDlg("加载中，请稍后。");        		
        		new readTask().execute("1");
    		}
    	});
		
		NetworkState ns = new NetworkState(this);		
		// Only on wifi is the Loading text shown and an extra "0" task started; that task fetches
		// only while fmList is still null.
		if(ns.wifiState()){			
			refreshButton.setVisibility(View.VISIBLE);
			TextView downloadText = (TextView)findViewById(R.id.Loading);
			downloadText.setVisibility(View.VISIBLE);
			new readTask().execute("0");
		}		
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		new BaseHandler(this).createFoodShowMenu(menu);  
        return super.onCreateOptionsMenu(menu);  
     }  
  
    public boolean onOptionsItemSelected(MenuItem item) {  
		// Always reports the item as handled, whatever BaseHandler does with it.
		new BaseHandler(this).createFoodShowMenuAction(item);		
        return true;  
    } 
	
	private final class MyAdapter extends ArrayAdapter<Object> {
		/**
		 * Caches each built row by its position, so every position is inflated and filled once per
		 * adapter and convertView is never reused; a new adapter from readTask starts with an
		 * empty cache.
		 */
		private Map<Integer, View> viewMap = new HashMap<Integer, View>();
     		public MyAdapter(Activity context, LinkedList<Object> fmList) {
                 super(context, 0, fmList);               
        }             

        public View getView(int position, View convertView, ViewGroup parent) {                            
        		View rowView;     
        	    rowView = viewMap.get(position);
     	        if(rowView == null){
     	        	FoodShow_Module fm = (FoodShow_Module) getItem(position);
     	        		LayoutInflater inflater = ((Activity )getContext()).getLayoutInflater();
     	        		ViewHolder holder = new ViewHolder();
     	        		rowView = inflater.inflate(R.layout.foodshowhome_item, null);
     	        		holder.faceImageView = (ImageView)rowView.findViewById(R.id.faceImageView);
     	        		holder.picImageView = (ImageView)rowView.findViewById(R.id.picImageView);
     	        		holder.ratingBar = (RatingBar)rowView.findViewById(R.id.ratingBar);
     	        		holder.usernameTextView = (TextView)rowView.findViewById(R.id.usernameTextView);
     	        		holder.datetimeTextView = (TextView)rowView.findViewById(R.id.datetimeTextView);
     	        		holder.gongxianTextView = (TextView)rowView.findViewById(R.id.gongxianTextView);
     	        		holder.meiliTextView = (TextView)rowView.findViewById(R.id.meiliTextView);
     	        		holder.dpCountTextView = (TextView)rowView.findViewById(R.id.dpCountTextView);
     	        		holder.foodTextView = (TextView)rowView.findViewById(R.id.foodTextView);
     	        		holder.sportsTextView = (TextView)rowView.findViewById(R.id.sportsTextView);
     	        		holder.messageTextView = (TextView)rowView.findViewById(R.id.messageTextView);     
     	        		holder.fromTextView = (TextView)rowView.findViewById(R.id.fromTextView);     	        		
     	        		holder.id = fm.Id;
     	        		holder.infoid = fm.Infoid;
     	        		holder.infoDatetime = fm.Infodatetime;	    
     	        		rowView.setTag(holder);
     	        		holder.usernameTextView.setText(fm.Username);
     	        		holder.datetimeTextView.setText(fm.Datetime);
     	        		holder.gongxianTextView.setText("贡献："+fm.Gongxian);
     	        		holder.meiliTextView.setText("魅力："+fm.Meili);
     	        		holder.dpCountTextView.setText(fm.Dpcount);
     	        		holder.foodTextView.setText("饮食："+fm.Food+"千卡");
     	        		holder.sportsTextView.setText("运动："+fm.Sports+"千卡");
     	        		holder.messageTextView.setText(Html.fromHtml(fm.Message));
     	        		holder.fromTextView.setText("来自："+fm.From);
     	        		
     	        		// The drawing-cache flag marks that a download was started for this view;
     	        		// the URL is put in the tag first so the task can read it.
     	        		if(!holder.faceImageView.isDrawingCacheEnabled()){
     	        			// Face URL is the face base URL plus the 32-character MD5 of the
     	        			// username plus ".jpg".
     	        			String faceString = ApplicationState.getFaceImageUrl()+MD5.md5(fm.Username, 32)+".jpg";
     	        			holder.faceImageView.setTag(faceString);
     	        			new downImageFaceTask().execute(holder.faceImageView,FoodShowHome.this,1);
     	        			holder.faceImageView.setDrawingCacheEnabled(true);
     	        		}     	        		    	        		
     	        		
     	        		// An empty Pic hides the picture and leaves its tag null, which the click
     	        		// handler turns into an empty "Pic" extra.
     	        		if(fm.Pic.equals("")){
     	        			holder.picImageView.setVisibility(View.GONE);
     	        		}
     	        		else if(!holder.picImageView.isDrawingCacheEnabled()){
     	        			// Uses the small-image name, e.g. Pic "a.jpg" becomes the food-show
     	        			// base URL plus "s_a.jpg".
     	        			String picString = ApplicationState.getFoodShowImageUrl() + "s_" + fm.Pic;
     	        			holder.picImageView.setTag(picString);
     	        			new downImageFoodShowTask().execute(holder.picImageView,FoodShowHome.this);
     	        			holder.picImageView.setDrawingCacheEnabled(true);
     	        		} 	        		  	        
     	        		// A rating that does not parse as a float, such as null or "abc", shows as
     	        		// 0 stars.
     	        		try{
     	        			holder.ratingBar.setRating(Float.parseFloat(fm.Rating));
     	        		}catch(Exception e){
     	        			holder.ratingBar.setRating(0);
     	        		}
     	        	viewMap.put(position,  rowView);
     	        }else{
     	        	ViewHolder tag = (ViewHolder) rowView.getTag();
     	        }
            return rowView;   
        }
	}
	
	/**
	 * Stored as the row's tag so a click can read both the shown texts and the ids that are not
	 * displayed.
	 */
	public class ViewHolder{ 
	     public ImageView faceImageView; 
	     public ImageView picImageView;
	     public RatingBar ratingBar;
	     public TextView usernameTextView;
	     public TextView datetimeTextView;
	     public TextView gongxianTextView;
	     public TextView meiliTextView;
	     public TextView dpCountTextView;
	     public TextView foodTextView;
	     public TextView sportsTextView;
	     public TextView messageTextView;
	     public TextView fromTextView;
	     public String id;
	     public String infoid;
	     public String infoDatetime;
	 }
	
	private class OnItemClickListener implements AdapterView.OnItemClickListener	{

		@Override
		public void onItemClick(AdapterView<?> arg0, View v, int position,
				long arg3) {		
			try{
				ViewHolder hvHolder = (ViewHolder)v.getTag();
		    	// While clickok is false a click only sets it to true and opens nothing; only
		    	// later clicks open the detail screen.
		    	if(!ApplicationState.clickok){
		    		ApplicationState.clickok = true;
		    	}
		    	else{    
	    			// Several values are the prefixed display texts, e.g. Meili is "魅力：5" rather
	    			// than "5", and Rating is the float read back from the bar.
	    			Bundle mybundle=new Bundle();  
	    			mybundle.putString("Foodshowid",hvHolder.id);
	    			mybundle.putString("Infoid",hvHolder.infoid);
	    			mybundle.putString("Username",hvHolder.usernameTextView.getText().toString());
	    			mybundle.putString("Datetime",hvHolder.datetimeTextView.getText().toString());
	    			mybundle.putString("Meili",hvHolder.meiliTextView.getText().toString());
	    			mybundle.putString("Gongxian",hvHolder.gongxianTextView.getText().toString());
	    			mybundle.putFloat("Rating",hvHolder.ratingBar.getRating());
	    			mybundle.putString("Dpcount",hvHolder.dpCountTextView.getText().toString());
	    			mybundle.putString("Food",hvHolder.foodTextView.getText().toString());
	    			mybundle.putString("Sports",hvHolder.sportsTextView.getText().toString());
	    			mybundle.putString("Message",hvHolder.messageTextView.getText().toString());
	    			mybundle.putString("infoDatetime",hvHolder.infoDatetime);
	    			// Pic carries the full small-image URL from the tag, not the raw file name.
	    			if(hvHolder.picImageView.getTag()==null)
	    				mybundle.putString("Pic","");
	    			else
	    				mybundle.putString("Pic",hvHolder.picImageView.getTag().toString());
	    			mybundle.putString("From",hvHolder.fromTextView.getText().toString());
	    			Intent myintent = new Intent(FoodShowHome.this, FoodShowContent.class);  
	    			myintent.putExtras(mybundle);
	    			startActivity(myintent);	    			
		    	}
			}catch(Exception e){}
		}
	}
	
	public class readTask extends AsyncTask <Object,Void,Void>{
	 	@Override
		protected Void doInBackground(Object... params) {			
				try{
					// "1" always refetches the current httpParams page; any other value fetches
					// only when nothing is loaded yet.
					String s = String.valueOf(params[0]);		
					if(fmList == null || s.equals("1"))			
						fmList = new JsonHandler(FoodShowHome.this).getJsonFromUrl(httpParams, new TypeToken<LinkedList<FoodShow_Module>>() {}.getType(),jsonString);
				}
				catch(Exception e){
					// On failure fmList keeps its earlier value; if that is still null,
					// onPostExecute shows this message as a toast.
					errorText = e.getMessage();
				}
				return null;
		}
		
		@Override
	    protected void onPostExecute(Void result) {				
			if(pd!=null) pd.dismiss();
			// A refresh that throws leaves the earlier non-null list in place, so it is rebound
			// and no toast appears.
			if(fmList!=null){			
				refreshButton.setVisibility(View.VISIBLE);
				if(fmList.size()==0)		 
					((TextView)findViewById(R.id.noneText)).setVisibility(View.VISIBLE);
				else
					((TextView)findViewById(R.id.noneText)).setVisibility(View.GONE);					
				listView.removeFooterView(loadingLayout); // a refresh must not add a second one
				listView.addFooterView(loadingLayout);
				// A new adapter each time resets the row cache, so refreshed data is not hidden
				// behind old cached rows.
				mMyAdapter = new MyAdapter(FoodShowHome.this,fmList);
				listView.setAdapter(mMyAdapter);
				// Reattached here because onScroll may have removed the listener after an earlier
				// short page.
				listView.setOnScrollListener(new scrollListener());
				TextView downloadText = (TextView)findViewById(R.id.Loading);
				downloadText.setVisibility(View.GONE);	
			}
			else{
				Toast.makeText(getApplicationContext(),errorText, Toast.LENGTH_SHORT).show();
			}
	    }
	}
	
	private class scrollListener implements AbsListView.OnScrollListener{
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Paging stops at 1000 or more items, on zero items, or when the count is not a
			// multiple of 10: 23 items means the last page came back short, while 30 keeps the
			// footer and listener.
			if(mMyAdapter.getCount()>=1000||mMyAdapter.getCount()%10>0||mMyAdapter.getCount()==0){
				listView.removeFooterView(loadingLayout);
				listView.setOnScrollListener(null);
			}					
			// Index of the last visible row; e.g. first 5 with 6 visible gives 10, which with 10
			// items is the footer.
			lastItem = firstVisibleItem+visibleItemCount-1;
		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads more only when the footer is reached, no load is running, and the list is idle
			// or flinging.
			if(
				lastItem>=mMyAdapter.getCount() 
				&& startRead ==0 && (scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_FLING)
				){				
				// Set before the task starts so further scroll events cannot start a second one;
				// scrollTask's onPostExecute clears it.
				startRead = 1;
				new scrollTask().execute((Object[])null);
			}
		}
	}
	
	/**
	 * Written by scrollTask: reset in doInBackground and incremented in onPostExecute as rows are
	 * appended.
	 */
	int appendedCount = 0;
	
	public class scrollTask extends AsyncTask <Object,Void,Void>{
		/**
		 * Starts empty so a failed fetch appends nothing in onPostExecute.
		 */
		private LinkedList<Object> fmList_add = new LinkedList<Object>();
		@Override
		protected Void doInBackground(Object... params) {			
				// count only the items appended by this load
				appendedCount = 0;
				try{
					JsonParam.removeParam(httpParams, "page");
	        		httpParams.add(new JsonParam("page",String.valueOf(page+1)));
					fmList_add = new JsonHandler(FoodShowHome.this).getJsonFromUrl(httpParams, new TypeToken<LinkedList<FoodShow_Module>>() {}.getType(), jsonString);
					// page advances only after the fetch succeeds. A thrown exception
					// skips this line, so the next scroll asks for the same page again.
					page = page + 1 ;					
				}
				catch(Exception e){
					// Stored but not shown; only readTask's onPostExecute raises a toast with
					// errorText.
					errorText = e.getMessage();
				}
				return null;
		}
		
		@Override
	    protected void onPostExecute(Void result) {
			// Cleared first so the next scroll to the footer can start another load.
			startRead = 0 ;
			for(Object fmObject : fmList_add){
				FoodShow_Module fm = (FoodShow_Module)fmObject;
				// Appending to the list the adapter wraps is what makes new rows appear once
				// notifyDataSetChanged runs.
				fmList.add(fm);
				appendedCount++;
			}
			// An empty result, from a page with no posts or a failed fetch, removes the footer so
			// the list stops offering more.
			if(appendedCount==0)	
				listView.removeFooterView(loadingLayout);
			mMyAdapter.notifyDataSetChanged();		
			
	    }
		
	}
	
	 private class MyFoodShowButtonTouch implements View.OnClickListener 
	 {
	        public void onClick(View v) 
	        {
	        	// A user who is not logged in sees a toast and goes to login; otherwise FoodShowMy
	        	// opens with the stored username.
	        	if(!ApplicationState.checkLogin(FoodShowHome.this))
	        	{
	        		Toast.makeText(FoodShowHome.this, "您尚未登录，无法查看自己的食谱。", Toast.LENGTH_SHORT).show();
	        		OpenActivity.open(FoodShowHome.this,new LoginActivity());
	        	}
	        	else
	        	{
	        		Bundle mybundle=new Bundle();  
	    			mybundle.putString("username",ApplicationState.getUsername(FoodShowHome.this));	
	    			Intent myintent = new Intent(FoodShowHome.this, FoodShowMy.class);	    				
	    			myintent.putExtras(mybundle);	    	        
	    	        startActivity(myintent);	    	        
	        	}
	        }
	    }
	 
	 private class QuestionButtonTouch implements View.OnClickListener 
	 {
	        public void onClick(View v) 
	        {
	        	// Opens the question screen with no extras.
	        	OpenActivity.open(FoodShowHome.this,new QuestionHome());
	        }
	    }
}
