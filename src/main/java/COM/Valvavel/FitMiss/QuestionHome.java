/*
 * Shows a paged, endlessly scrolling list of question posts, optionally filtered by the "sort"
 * category passed in the launching intent. onCreate queues readTask to fetch page 1 into fmList
 * and bind a fresh MyAdapter. scrollListener then starts scrollTask, which fetches the next page
 * into the same list when the loading footer comes into view. The tasks share the page counter,
 * the httpParams list and the startRead flag. Tapping a row opens QuestionContent with that post's
 * tid, and the buttons lead to the add, own-posts and food screens.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.FunctionUtility.MD5;
import COM.Valvavel.FunctionUtility.OpenActivity;
import COM.Valvavel.Handler.BaseHandler;
import COM.Valvavel.Handler.BaseListActivity;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Json.JsonHandler;
import COM.Valvavel.Module.ApplicationState;
import COM.Valvavel.Module.JsonParam;
import COM.Valvavel.Module.Question_Module;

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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/* Render Posts List */
public class QuestionHome extends BaseListActivity
{
	/**
	 * Rebuilt on every successful readTask; scrollTask and scrollListener read it, so they assume
	 * a first load has already succeeded.
	 */
	private MyAdapter mMyAdapter;
	private ListView listView = null;
	/**
	 * Shared post list: readTask replaces it, scrollTask appends to it, and MyAdapter reads rows
	 * from it by position.
	 */
	private LinkedList<Object> fmList = null;
	private String jsonString = null;
	/**
	 * Request parameters sent with every fetch; the "page" entry is swapped before each request
	 * while "sort" stays fixed.
	 */
	private ArrayList<JsonParam> httpParams = new ArrayList<JsonParam>();;
	/**
	 * Number of the last page loaded; advanced only after a next-page fetch succeeds.
	 */
	private int page = 1;
	/**
	 * Index of the last visible list position, footer included, recorded by onScroll.
	 */
	private int lastItem = 0;
	/**
	 * 1 while a scrollTask is running and 0 otherwise, so only one next-page load runs at a time.
	 */
	private int startRead = 0;
	/**
	 * Message of the last failed fetch, shown in a toast; scrollTask resets it to an empty string
	 * before each attempt.
	 */
	private String errorText = "";
	/**
	 * Footer row holding a spinner and loading text; it stays attached while more pages may exist.
	 */
	private LinearLayout loadingLayout = null;
	private ProgressDialog pd = null;
	private Button addQuestionButton = null;
	private Button myQuestionButton = null;
	private Button foodShowButton = null;
	private Button refreshButton = null;
	private String sort = "";
	private TextView sortTextView = null;
	/**
	 * Number of posts the last scrollTask appended; zero means the server had no more pages.
	 */
	int appendedCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.questionhome_activity);
		
		listView = getListView();
		
		// Built before readTask starts because onPostExecute attaches this footer.
		setLoadingLayout(); // Set loading bar
		
		// Question list url
		jsonString = ApplicationState.getQuestionUrl();
		sort = "";
		Bundle mydatas = getIntent().getExtras();
		if (mydatas != null) { // Get sort from intent extras
			// Set only when the launching intent carries extras; without "sort" (My Shares) it stays all.
			this.sort = mydatas.getString("sort", "");
		}
		
		// HTTP params
		httpParams.add(new JsonParam("page", String.valueOf(page)));
		httpParams.add(new JsonParam("sort", sort));
		// The task's onPostExecute runs on the UI thread only after onCreate returns, so the views
		// it looks up exist by then.
		new readTask().execute((Object)null); // Call readTask AsyncTask
		
		addQuestionButton = (Button) findViewById(R.id.addQuestionButton);
		myQuestionButton = (Button) findViewById(R.id.myQuestionButton);
		foodShowButton = (Button) findViewById(R.id.foodShowButton);
		sortTextView= (TextView) findViewById(R.id.sortTextView);
		
		// An empty sort means all categories and gets the general label; otherwise the category
		// itself is shown.
		if (sort.equals("")) {
			sortTextView.setText("全部贴子");
		} else {
			sortTextView.setText(sort);
		}
		
		// Bind Event
		addQuestionButton.setOnClickListener(new OnAddQuestionButtonTouch());
		myQuestionButton.setOnClickListener(new OnMyQuestionButtonTouch());
		foodShowButton.setOnClickListener(new OnFoodShowButtonTouch());
		
		// Refresh button event
		refreshButton = (Button) findViewById(R.id.refreshButton);
		refreshButton.setOnClickListener(new View.OnClickListener() { // Anonymous
																		// OnClick
																		// event
					public void onClick(View v)
					{
						pd = new BaseHandler(QuestionHome.this).progressDlg("加载中，请稍后。");
						if (fmList != null) // null while no load has succeeded
							fmList.clear();
						// Resetting to page 1 and replacing the page parameter makes the refresh
						// fetch the first page again, not the next one.
						page = 1;
						httpParams = JsonParam.removeParam(httpParams,
								"page");
						httpParams.add(new JsonParam("page", String
								.valueOf(page)));
						// On success this builds a new adapter, which drops the old adapter's
						// per-position row cache.
						new readTask().execute((Object) null);
					}
				});
		
		BottomMenuHandler bbh = new BottomMenuHandler(this, 2);
		bbh.BindEvent();
		
		// Display Menu Tips
		if (this.sort.equals("")) {
			// Shown only on the unfiltered list, as a hint that the menu switches categories.
			Toast.makeText(getApplicationContext(), "按手机上的“菜单”键可以切换贴子分类", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/* Set Loading Layout */
	public void setLoadingLayout()
	{
		// The inner row centres the spinner beside the text, and the outer layout centres that row
		// across the footer's width.
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		
		// Progress bar
		ProgressBar progressBar = new ProgressBar(this);
		progressBar.setPadding(0, 0, 15, 0);
		layout.addView(progressBar);
		
		// Loading Text
		TextView textView = new TextView(this);
		textView.setText("加载中...");
		textView.setGravity(android.view.Gravity.CENTER_VERTICAL);
		layout.addView(textView);
		
		layout.setGravity(Gravity.CENTER);
		
		this.loadingLayout = new LinearLayout(this);
		loadingLayout.addView(layout);
		loadingLayout.setGravity(Gravity.CENTER);
	}
	
	/* Click event of list item */
	@Override
	protected void onListItemClick(ListView list, View view, int position,
			long id)
	{
		super.onListItemClick(list, view, position, id);
		try
		{
			// The loading footer carries no ViewHolder, so tapping it throws on the null tag; the
			// empty catch swallows that and nothing opens.
			ViewHolder hvHolder = (ViewHolder) view.getTag();
			
			Bundle mybundle = new Bundle();
			mybundle.putString("tid", hvHolder.tid);
			Intent myintent = new Intent(this, QuestionContent.class);
			myintent.putExtras(mybundle);
			
			this.startActivity(myintent);
		} catch (Exception e)
		{}
	}
	
	/* Create Menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		new BaseHandler(this).createQuestionMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/* Menu Action */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Item handling is left to BaseHandler, and every selection is reported as consumed.
		new BaseHandler(this).createQuestionMenuAction(item);
		return true;
	}
	
	/* Define own Adapter */
	private final class MyAdapter extends ArrayAdapter<Object>
	{
		/**
		 * Rows are cached by position and convertView is ignored, so each position is inflated
		 * once and reused for the adapter's lifetime.
		 */
		private Map<Integer, View> viewMap = new HashMap<Integer, View>();
		
		// Construction
		public MyAdapter(Activity context, LinkedList<Object> fmList)
		{
			super(context, 0, fmList);
		}
		
		@Override
		// Get View of ListView
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View rowView = viewMap.get(position);
			if (rowView == null)
			{
				// Reads the outer fmList, which is the same list this adapter was constructed
				// with.
				Question_Module fm = (Question_Module) fmList.get(position);
				LayoutInflater inflater = ((Activity) getContext())
						.getLayoutInflater();
				ViewHolder holder = new ViewHolder();
				rowView = inflater.inflate(R.layout.questionhome_item, null);
				holder.faceImageView = ((ImageView) rowView
						.findViewById(R.id.faceImageView));
				holder.usernameTextView = ((TextView) rowView
						.findViewById(R.id.usernameTextView));
				holder.datetimeTextView = ((TextView) rowView
						.findViewById(R.id.datetimeTextView));
				holder.messageTextView = ((TextView) rowView
						.findViewById(R.id.messageTextView));
				holder.replyTextView = ((TextView) rowView
						.findViewById(R.id.replyTextView));
				holder.viewTextView = ((TextView) rowView
						.findViewById(R.id.viewTextView));
				holder.titleTextView = ((TextView) rowView
						.findViewById(R.id.titleTextView));
				holder.fromTextView = ((TextView) rowView
						.findViewById(R.id.fromTextView));
				holder.tid = fm.Tid;
				
				rowView.setTag(holder);
				
				holder.usernameTextView.setText(fm.Username);
				holder.datetimeTextView.setText(fm.Datetime);
				holder.messageTextView.setText(Html
						.fromHtml(fm.Message));
				holder.replyTextView.setText("回复：" + fm.Replies);
				holder.viewTextView.setText("人气：" + fm.Views);
				holder.titleTextView.setText(fm.Title);
				holder.fromTextView.setText("来自：" + fm.From);
				
				// Get face image of user from url
				if (!holder.faceImageView.isDrawingCacheEnabled())
				{
					// The URL is the face-image base plus the 32-character MD5 of the username
					// plus ".jpg". It is stored as the view's tag before the view is handed to
					// downImageFaceTask.
					String faceString = ApplicationState.getFaceImageUrl()
							+ MD5.md5(fm.Username, 32) + ".jpg";
					holder.faceImageView.setTag(faceString);

					// Start Task with parameter
					new downImageFaceTask().execute(holder.faceImageView,
							QuestionHome.this, 1);
					holder.faceImageView.setDrawingCacheEnabled(true);
				}
				
				viewMap.put(position, rowView);
			} else
			{
				ViewHolder tag = (ViewHolder) rowView.getTag();
			}
			
			return rowView;
		}
	}
	
	/* Async Task Inner Class - To read text */
	public class readTask extends AsyncTask<Object, Void, Void>
	{
		protected Void doInBackground(Object... params)
		{
			try
			{
				JsonHandler jh = new JsonHandler(QuestionHome.this);
				// Replaces fmList with a new list; if the request throws, fmList keeps its
				// previous value and errorText holds the message.
				fmList = jh.getJsonFromUrl(httpParams,
						new TypeToken<LinkedList<Question_Module>>()
						{}.getType(), jsonString);
			} catch (Exception e)
			{
				errorText = e.getMessage();
			}
			return null;
		}
		
		protected void onPostExecute(Void result)
		{
			if (pd != null) {
				pd.dismiss(); // Close progress Dialog
			}
			// A null fmList means no list is available, so the stored error message is shown
			// instead.
			if (fmList != null)
			{
				if (fmList.size() == 0) // Display "None" text
				{
					((TextView) QuestionHome.this.findViewById(R.id.noneText))
							.setVisibility(View.VISIBLE);
				}
				
				listView.removeFooterView(loadingLayout); // a refresh must not add a second one
				listView.addFooterView(loadingLayout); // Append loading bar
				mMyAdapter = new MyAdapter(QuestionHome.this, fmList); // Bind
																		// text
																		// to
																		// listview
				listView.setAdapter(mMyAdapter);
				
				// The listener is registered again after each load because onScroll unregisters it
				// once paging ends.
				listView.setOnScrollListener(new scrollListener());
				((TextView) findViewById(R.id.Loading))
				.setVisibility(View.GONE);
			}
			else
			{
				Toast.makeText(getApplicationContext(), errorText,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/* Async Task Inner Class - For scroll down */
	public class scrollTask extends AsyncTask<Object, Void, Void>
	{
		/**
		 * Starts empty, so if the fetch throws, onPostExecute appends nothing.
		 */
		Iterator iterator = new LinkedList<Object>().iterator();

		protected Void doInBackground(Object... params)
		{
			try
			{
				appendedCount = 0;
				errorText = "";
				// Cook Params
				JsonParam.removeParam(httpParams, "page");
				// The request asks for page + 1, but page only advances after success. Example:
				// with page 3, page 4 is requested; on failure the next scroll asks for page 4
				// again.
				httpParams.add(new JsonParam("page", String.valueOf(page + 1)));
				
				JsonHandler jh = new JsonHandler(QuestionHome.this);
				iterator = jh.getJsonFromUrl(httpParams,
						new TypeToken<LinkedList<Question_Module>>()
						{

						}.getType(), jsonString)
						.iterator();
				page = page + 1;
			} catch (Exception e)
			{
				errorText = e.getMessage();
			}
			return null;
		}
		
		protected void onPostExecute(Void result)
		{
			// Clearing the flag here, on the UI thread, allows the next scroll to start another
			// load.
			startRead = 0;
			
			while (iterator.hasNext())
			{
				Question_Module fm = (Question_Module) iterator.next();
				fmList.add(fm);
				appendedCount++;
			}
			// remove footer view
			if (errorText != "")
			{
				Toast.makeText(getApplicationContext(), errorText,
						Toast.LENGTH_SHORT).show();
			} else if (appendedCount == 0)
			{
				listView.removeFooterView(loadingLayout);
			}
			// The new positions lie beyond the adapter's cache, so their rows are inflated on the
			// next draw.
			mMyAdapter.notifyDataSetChanged();
		}
	}
	
	/* View Holder Class */
	public class ViewHolder
	{
		public TextView datetimeTextView;
		public ImageView faceImageView;
		public TextView messageTextView;
		public TextView usernameTextView;
		public TextView replyTextView;
		public TextView viewTextView;
		public TextView titleTextView;
		public TextView fromTextView;
		/**
		 * Post id handed to QuestionContent under the "tid" key when the row is tapped.
		 */
		public String tid;
	}
	
	private class scrollListener implements AbsListView.OnScrollListener
	{
		
		// Get last item
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount)
		{
			// Paging stops when the list is empty, holds 200 or more posts, or is not a multiple
			// of 10, which marks a short final page. Example: 30 posts keeps paging, while 35 or
			// 200 removes the footer and the listener.
			if (mMyAdapter.getCount() >= 200 || mMyAdapter.getCount() % 10 > 0
					|| mMyAdapter.getCount() == 0)
			{
				listView.removeFooterView(loadingLayout);
				listView.setOnScrollListener(null);
			}
			// The footer sits at position getCount(). Example: with 10 posts, firstVisibleItem 6
			// and 5 visible items give lastItem 10, meaning the footer is on screen.
			lastItem = firstVisibleItem + visibleItemCount - 1;
		}
		
		// Scroll to last item
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			
			// Loads only when the footer is reached, no load is running, and scrolling has stopped
			// or is flinging.
			if (lastItem >= mMyAdapter.getCount() && startRead == 0
					&& (scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_FLING))
			{
				startRead = 1;
				new scrollTask().execute((Object) null);
			}
		}
	}
	
	private class OnAddQuestionButtonTouch implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Posting requires a login; without one the login screen opens instead, with an
			// explanatory toast.
			if (!ApplicationState.checkLogin(QuestionHome.this)) {
				OpenActivity.open(QuestionHome.this, new LoginActivity());
				Toast.makeText(QuestionHome.this, "您需要登录以后才能提问。", Toast.LENGTH_SHORT).show();
			} else {
				OpenActivity.open(QuestionHome.this, new QuestionAdd());
			}
		}
	}

	private class OnFoodShowButtonTouch implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			OpenActivity.open(QuestionHome.this, new FoodShowHome());
		}
	}
	
	private class OnMyQuestionButtonTouch implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			OpenActivity.open(QuestionHome.this, new QuestionMy());
		}
	}

}
