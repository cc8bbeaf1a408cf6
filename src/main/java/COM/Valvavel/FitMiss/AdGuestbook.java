/*
 * Lists guestbook messages of one type, fetched as JSON ten at a time, and grows the list as the
 * user scrolls to its end. onCreate stores the request URL and puts the "page" and "type"
 * parameters in httpParams. readTask then loads the first page into fmList, which MyAdapter uses
 * as its backing list. scrollListener watches for the loading footer to come into view and starts
 * scrollTask, which swaps the "page" parameter for the next number, appends the results to fmList
 * and notifies the adapter. The startRead flag keeps one scrollTask running at a time, and page
 * only advances when a request succeeds.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.Handler.BaseListActivity;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Json.JsonHandler;
import COM.Valvavel.Module.AdGuestbook_Module;
import COM.Valvavel.Module.ApplicationState;
import COM.Valvavel.Module.JsonParam;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class AdGuestbook extends BaseListActivity
{
	private ListView listView = null;
	private MyAdapter mMyAdapter;
	/**
	 * Shared by both tasks, MyAdapter and the scroll listener; it stays null when the first load
	 * fails, and items are added to it only on the UI thread.
	 */
	private LinkedList<Object> fmList = null;
	private String jsonString = null;
	/**
	 * Reused for every request; scrollTask replaces its "page" entry while the "type" entry stays.
	 */
	private ArrayList<JsonParam> httpParams = new ArrayList<JsonParam>();
	private int page = 1;
	/**
	 * Index of the last visible row, footer included, written in onScroll and compared with the
	 * adapter count in onScrollStateChanged.
	 */
	private int lastItem = 0;
	/**
	 * Set to 1 while a scrollTask runs and back to 0 when it finishes.
	 */
	private int startRead = 0;
	private String errorText = "";
	private LinearLayout loadingLayout = null;
	private ProgressDialog pd = null;
	private String type;
	private Button submitButton = null;
	private Button findButton = null;
	
	public class ViewHolder {

	    public ImageView faceImageView;
	    public TextView usernameTextView;
	    public TextView datetimeTextView;
	    public TextView messageTextView;
	    public TextView answerTextView;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.adguestbook_activity);
		listView = getListView();
		setLoadingLayout();
        // The activity must be started with a "type" extra, as AdCloseActivity does; getExtras()
        // returns null when no extras were passed.
        type = this.getIntent().getExtras().getString("type");
        jsonString = ApplicationState.getAdGuestbookUrl();
        httpParams.add(new JsonParam("page",String.valueOf(page)));
        httpParams.add(new JsonParam("type",type));
        submitButton = (Button)findViewById(R.id.submitBtn);
        
        submitButton.setOnClickListener(new OnClickListener(){

			public void onClick(View view) {
				Bundle mybundle = new Bundle();
				mybundle.putString("type", type);
				Intent myintent = new Intent();
				myintent.setClass(AdGuestbook.this, AdGuestbookAdd.class);
				myintent.putExtras(mybundle);
				startActivity(myintent);
			}
        	
        });
        
        // The first page is requested with the page=1 parameter added above.
        new readTask().execute((Object[]) null);
        BottomMenuHandler bbh = new BottomMenuHandler(this,1);
        bbh.BindEvent();
	}
	
	/**
	 * Builds the footer: a spinner and "loading" text side by side, centred inside an outer
	 * layout. It runs in onCreate so loadingLayout exists before readTask attaches it.
	 */
	public void setLoadingLayout()
	{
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
	
	private final class MyAdapter extends ArrayAdapter<Object>
	{
		/**
		 * Caches one built row per position, so each row is inflated and filled once and
		 * convertView is never reused; the map grows with every row shown.
		 */
		private Map<Integer, View> viewMap = new HashMap<Integer, View>();
		public MyAdapter(Activity activity, LinkedList<Object> fmList) 
		{
			super(activity,0, fmList);
		}
		public View getView(int position, View convertView,ViewGroup parent)
		{
			View rowView = viewMap.get(position);
			if(rowView == null)
			{
				AdGuestbook_Module fm = (AdGuestbook_Module) fmList.get(position);
				Activity activity = (Activity) getContext();
				LayoutInflater inflater = activity.getLayoutInflater();
				ViewHolder holder = new ViewHolder();
				rowView = inflater.inflate(R.layout.adguestbook_item,null);

	            holder.faceImageView = (ImageView) rowView.findViewById(R.id.faceImageView);
	            holder.usernameTextView = (TextView) rowView.findViewById(R.id.usernameTextView);
	            holder.datetimeTextView = (TextView) rowView.findViewById(R.id.datetimeTextView);
	            holder.messageTextView = (TextView) rowView.findViewById(R.id.messageTextView);
	            holder.answerTextView = (TextView) rowView.findViewById(R.id.answerTextView);

	            rowView.setTag(holder);
				holder.usernameTextView.setText(fm.Name);
				holder.datetimeTextView.setText(fm.Datetime);
				holder.messageTextView.setText(Html.fromHtml(fm.Question));
				holder.answerTextView.setText(Html.fromHtml(fm.Answer));
				// A Sex of "男" picks the boy picture; any other value picks the girl picture.
				if(fm.Sex.equals("男"))
				{
					holder.faceImageView.setImageDrawable(getResources().getDrawable(R.drawable.guestbookboy));
				}
				else
				{
					holder.faceImageView.setImageDrawable(getResources().getDrawable(R.drawable.guestbookgirl));
				}
				viewMap.put(position, rowView);
			}
			else
			{
				ViewHolder holder = (ViewHolder) rowView.getTag();
			}
			return rowView;
		}
	}
	
	public class readTask extends AsyncTask<Object, Void, Void> 
	{
        @Override
        protected Void doInBackground(Object... arg0) 
        {
        	try {
            	// Parses the response into a list of AdGuestbook_Module; on an exception fmList
            	// stays null and the message is kept for the toast.
            	fmList = new JsonHandler(AdGuestbook.this).getJsonFromUrl(httpParams,
            			new TypeToken<LinkedList<AdGuestbook_Module>>(){}.getType(),jsonString);
        	} catch (Exception e) 
          	  {
          		  errorText = e.getMessage();
          	  }
			return null;
        	
        }
        
        @Override
        protected void onPostExecute(Void result)
        {
        	if(pd != null)
        	{
        		pd.dismiss();
        	}
        	if(fmList != null)
        	{
        		if(fmList.size() == 0)
        		{
        			TextView noneText = (TextView)findViewById(R.id.noneText);
        			noneText.setVisibility(View.VISIBLE);
        		}
        		// The footer is attached before setAdapter so the ListView wraps the adapter with
        		// footer support; it is attached even for an empty list, and the scroll listener
        		// removes it on its first call.
        		listView.addFooterView(loadingLayout);
        		mMyAdapter = new MyAdapter(AdGuestbook.this,fmList);
        		listView.setAdapter(mMyAdapter);
    			listView.setOnScrollListener(new scrollListener());
    			
    			TextView loadingText = (TextView)findViewById(R.id.Loading);
    			loadingText.setVisibility(View.GONE);
        	}
        	else
        	{
        		Toast.makeText(AdGuestbook.this.getApplicationContext(),errorText, Toast.LENGTH_SHORT).show();
        	}
        }
	}

	private class scrollListener implements OnScrollListener
	{

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) 
		{
			// Paging assumes full pages of ten. A count of zero, one that is not a multiple of ten
			// (25 means the last page held 5), or one of at least 1000 means nothing more to load,
			// so the footer and this listener are removed; 30 items keeps both.
			if(mMyAdapter.getCount() >= 1000||mMyAdapter.getCount()%10>0||mMyAdapter.getCount() == 0)
			{
				listView.removeFooterView(loadingLayout);
				listView.setOnScrollListener(null);
			}
			// The footer counts among the visible items, so with 10 rows and the footer showing,
			// first 5 and visible 6 give lastItem 10, equal to the adapter count.
			lastItem = firstVisibleItem + visibleItemCount - 1;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) 
		{
			if(lastItem >= mMyAdapter.getCount())
			{
				// Loads only when the footer is in view, no load is running and the list is idle
				// or flinging.
				if(startRead == 0 && (scrollState == OnScrollListener.SCROLL_STATE_IDLE || scrollState == OnScrollListener.SCROLL_STATE_FLING))
				{
					startRead = 1;
					new scrollTask().execute((Object[]) null);
				}
			}
		}
	}
	int j = 0;
	public class scrollTask extends AsyncTask<Object, Void, Void> 
	{
		/**
		 * Starts empty so onPostExecute's loop adds nothing when the request fails.
		 */
		LinkedList<Object> tempList = new LinkedList<Object>();

		@Override
		protected Void doInBackground(Object... arg0) 
		{
			errorText = "";
			try {
				// The old "page" entry is dropped first so the request carries a single page
				// value.
				JsonParam.removeParam(httpParams, "page");
				httpParams.add(new JsonParam("page",String.valueOf(page + 1)));
				// j counts the items of this page only
				j=0;
				tempList = new JsonHandler(AdGuestbook.this).getJsonFromUrl(httpParams,
						new TypeToken<LinkedList<AdGuestbook_Module>>(){}.getType(),jsonString);
				// Reached only when the request did not throw, so a failed page is asked for again
				// on the next scroll.
				page = page + 1;
			} catch (Exception e) {
				errorText = e.getMessage();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			// Cleared first so a later scroll can start the next load whatever this one returned.
			startRead = 0;
			for(Object data : tempList)
			{
				// Items are appended here on the UI thread, right before the adapter is notified.
				fmList.add((AdGuestbook_Module) data);
				j++;
			}
			// A failed request shows its error and keeps the footer for the next scroll; zero new
			// items ends paging by removing the footer.
			if(errorText != "")
			{
				Toast.makeText(AdGuestbook.this.getApplicationContext(),errorText, Toast.LENGTH_SHORT).show();
			}
			else if(j==0)
			{
				listView.removeFooterView(loadingLayout);
			}
			// MyAdapter is backed by fmList, so notifying it shows the appended rows.
			mMyAdapter.notifyDataSetChanged();
		}
	}
}
