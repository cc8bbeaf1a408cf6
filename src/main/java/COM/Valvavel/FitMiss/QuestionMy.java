/*
 * Shows the signed-in user's own questions as a list that grows one page at a time as the user
 * scrolls. onCreate checks the login, builds the request parameters and starts readTask. readTask
 * fetches page 1, creates MyAdapter over the shared fmList, and attaches the loading footer and
 * scrollListener. When scrollListener sees the footer come into view, it starts scrollTask, which
 * fetches the next page, appends it to the same fmList and notifies the adapter. The page number
 * is kept both in the page field and in the "page" entry of httpParams, and startRead lets only
 * one scrollTask run at a time.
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
import java.util.LinkedList;
import java.util.Map;

public class QuestionMy extends BaseListActivity
{
	private ListView listView = null;
	private MyAdapter mMyAdapter;
	/**
	 * Shared by readTask (which replaces it), scrollTask (which appends to it) and MyAdapter
	 * (which reads rows by position); null until the first fetch succeeds.
	 */
	private LinkedList<Object> fmList = null;
	private String jsonString = null;
	/**
	 * Parameters sent with every fetch; the "page" entry is always removed before a new one is
	 * added, so a request carries only one page value.
	 */
	private ArrayList<JsonParam> httpParams = new ArrayList<JsonParam>();
	private int page = 1; // 当前页，每页10项
	/**
	 * Index of the last visible list row, counting the footer as a row; it is compared with the
	 * adapter count to tell when the footer is on screen.
	 */
	private int lastItem = 0;
	/**
	 * 1 while a scrollTask is running and 0 otherwise; it stops repeated scroll events from
	 * requesting the same page twice.
	 */
	private int startRead = 0;
	/**
	 * Filled with the exception message when a fetch fails and shown as a toast; scrollTask resets
	 * it to "" before each request.
	 */
	private String errorText = "";
	private LinearLayout loadingLayout = null;
	private ProgressDialog pd = null;

	private Button addQuestionButton = null;
	private Button listQuestionButton = null;
	private Button foodShowButton = null;
	private Button refreshButton = null;

	// 本次滚动加载新增的项数
	int j = 0;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.questionmy_activity);

		// Without a login, the login screen opens and this activity ends before any request is
		// built, so nothing below runs.
		if (!ApplicationState.checkLogin(getApplicationContext()))
		{
			OpenActivity.open(this, new LoginActivity());
			Toast.makeText(getApplicationContext(), "您尚未登录无法查看“我的问题”。", Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}

		// Both listView and loadingLayout must be ready before readTask starts, because its
		// onPostExecute adds loadingLayout as the footer of listView.
		listView = getListView();
		this.setLoadingLayout();

		// 请求返回字符串列表
		this.jsonString = ApplicationState.getQuestionMyUrl();
		this.httpParams.add(new JsonParam("username", ApplicationState.getUsername(getApplicationContext())));
		this.httpParams.add(new JsonParam("password", ApplicationState.getPassword(getApplicationContext())));
		this.httpParams.add(new JsonParam("loginmd5", ApplicationState.getLoginMD5(getApplicationContext())));
		this.httpParams.add(new JsonParam("page", String.valueOf(this.page)));

		new readTask().execute((Object[]) null);

		// 各按钮事件
		this.addQuestionButton = (Button) findViewById(R.id.addQuestionButton);
		this.listQuestionButton = (Button) findViewById(R.id.listQuestionButton);
		this.foodShowButton = (Button) findViewById(R.id.foodShowButton);
		this.addQuestionButton.setOnClickListener(new OnAddQuestionButtonTouch());
		this.listQuestionButton.setOnClickListener(new OnListQuestionButtonTouch());
		this.foodShowButton.setOnClickListener(new OnFoodShowButtonTouch());

		this.refreshButton = (Button) findViewById(R.id.refreshButton);
		this.refreshButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Refresh starts again from page 1. The dialog is kept in pd so readTask can
				// dismiss it, and the "page" parameter is replaced rather than added.
				pd = (new BaseHandler(QuestionMy.this)).progressDlg("加载中，请稍后。");
				page = 1;
				JsonParam.removeParam(httpParams, "page");
				httpParams.add(new JsonParam("page", String.valueOf(page)));
				new readTask().execute((Object[]) null);
			}
		});

		// 创建底部导航菜单
		BottomMenuHandler bbh = new BottomMenuHandler(this, 2);
		bbh.BindEvent();
	}

	// 列表底部的“加载中”控件
	public void setLoadingLayout()
	{
		// Builds a centred row with a spinner and a text label; readTask and the scroll code add
		// and remove it as the list footer.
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

		this.loadingLayout = new LinearLayout(this);
		this.loadingLayout.addView(layout);
		this.loadingLayout.setGravity(Gravity.CENTER);
	}

	// list行点击事件
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		// 列表对应的ViewHolder
		try
		{
			// The loading footer carries no ViewHolder, so clicking it gives a null holder; the
			// exception is swallowed and nothing opens. For a normal row, the row's tid is passed
			// to QuestionContent.
			ViewHolder hvHolder = (ViewHolder) v.getTag();
			Bundle mybundle = new Bundle();
			mybundle.putString("tid", hvHolder.tid);
			Intent myintent = new Intent(this, QuestionContent.class);
			myintent.putExtras(mybundle);
			startActivity(myintent);
		}
		catch (Exception e)
		{

		}
	}

	// 创建Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		BaseHandler bch = new BaseHandler(this);
		bch.createQuestionMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	// Menu事件
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		BaseHandler bch = new BaseHandler(this);
		bch.createQuestionMenuAction(item);
		return true;
	}

	// list绑定类，用于加载信息
	public class ViewHolder
	{
		public ImageView faceImageView;
		public TextView usernameTextView;
		public TextView datetimeTextView;
		public TextView messageTextView;
		public TextView replyTextView;
		public TextView viewTextView;
		public TextView titleTextView;
		public String tid;
	}

	// 适配器, mMyAdapter
	private final class MyAdapter extends ArrayAdapter<Object>
	{
		/**
		 * Keeps one inflated row per position for the adapter's lifetime instead of reusing
		 * convertView. Positions stay valid because scrollTask only appends to fmList, and a
		 * refresh builds a new adapter with an empty map.
		 */
		private Map<Integer, View> viewMap = new HashMap<Integer, View>();

		public MyAdapter(Activity context, LinkedList<Object> fmList)
		{
			super(context, 0, fmList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View rowView = viewMap.get(position);
			// 按位置缓存行视图
			if (rowView == null)
			{
				// 定义每行的Model对象
				Question_Module fm = (Question_Module) QuestionMy.this.fmList.get(position);
				LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
				ViewHolder holder = new ViewHolder();

				rowView = inflater.inflate(R.layout.questionhome_item, null);

				holder.faceImageView = (ImageView) rowView.findViewById(R.id.faceImageView);
				holder.usernameTextView = (TextView) rowView.findViewById(R.id.usernameTextView);
				holder.datetimeTextView = (TextView) rowView.findViewById(R.id.datetimeTextView);
				holder.messageTextView = (TextView) rowView.findViewById(R.id.messageTextView);
				holder.replyTextView = (TextView) rowView.findViewById(R.id.replyTextView);
				holder.viewTextView = (TextView) rowView.findViewById(R.id.viewTextView);
				holder.titleTextView = (TextView) rowView.findViewById(R.id.titleTextView);
				holder.tid = fm.Tid;

				rowView.setTag(holder);

				// ================ 读取信息 ====================
				holder.usernameTextView.setText(fm.Username);
				holder.datetimeTextView.setText(fm.Datetime);
				holder.messageTextView.setText(Html.fromHtml(fm.Message));
				holder.replyTextView.setText("回复：" + fm.Replies);
				holder.viewTextView.setText("人气：" + fm.Views);
				holder.titleTextView.setText(fm.Title);

				if (!holder.faceImageView.isDrawingCacheEnabled())
				{
					// The face URL is the face base address, then the 32-character MD5 of the
					// username, then ".jpg". It is stored as the view's tag, and the view is
					// passed to downImageFaceTask.
					String faceString = ApplicationState.getFaceImageUrl() + MD5.md5(fm.Username, 32) + ".jpg";
					holder.faceImageView.setTag(faceString);

					(new downImageFaceTask()).execute(holder.faceImageView, QuestionMy.this, 1);

					// Enabling the drawing cache marks that the download has started, so the check
					// above skips this view from then on.
					holder.faceImageView.setDrawingCacheEnabled(true);
				}

				viewMap.put(position, rowView);
			}
			else
			{
				ViewHolder hvHolder = (ViewHolder) rowView.getTag();
			}

			return rowView;
		}
	}

	/**************************** 事件处理 ******************************/

	// button事件： 发表问题
	private class OnAddQuestionButtonTouch implements android.view.View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (!ApplicationState.checkLogin(QuestionMy.this))
			{
				OpenActivity.open(QuestionMy.this, new LoginActivity());
				Toast.makeText(QuestionMy.this, "您需要登录以后才能提问。", Toast.LENGTH_SHORT).show();
			}
			else
			{
				OpenActivity.open(QuestionMy.this, new QuestionAdd());
			}
		}
	}

	// button事件： 所有问题
	private class OnListQuestionButtonTouch implements android.view.View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			OpenActivity.open(QuestionMy.this, new QuestionHome());
		}
	}

	// button事件： 食物秀
	private class OnFoodShowButtonTouch implements android.view.View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			OpenActivity.open(QuestionMy.this, new FoodShowHome());
		}
	}

	/************** readTask: 读取我的问题列表 *********************/
	public class readTask extends AsyncTask<Object, Void, Void>
	{
		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(Object... arg0)
		{
			try
			{
				// 下载并解析字符串
				QuestionMy.this.fmList = (new JsonHandler(QuestionMy.this))
						.getJsonFromUrl(QuestionMy.this.httpParams, new TypeToken<LinkedList<Question_Module>>()
						{}.getType(), QuestionMy.this.jsonString);
			}
			catch (Exception e)
			{
				QuestionMy.this.errorText = e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (QuestionMy.this.pd != null)
				QuestionMy.this.pd.dismiss();

			// A null fmList means the fetch threw, and errorText then holds the message shown
			// below; an empty list shows noneText but is still bound.
			if (QuestionMy.this.fmList != null)
			{
				if (QuestionMy.this.fmList.size() == 0)
				{
					((TextView) findViewById(R.id.noneText)).setVisibility(View.VISIBLE);
				}

				// Removing the footer before adding it keeps a refresh from stacking a second
				// footer; it is added before setAdapter, which older Android versions require.
				QuestionMy.this.listView.removeFooterView(QuestionMy.this.loadingLayout);
				QuestionMy.this.listView.addFooterView(QuestionMy.this.loadingLayout);
				QuestionMy.this.mMyAdapter = new MyAdapter(QuestionMy.this, QuestionMy.this.fmList);
				QuestionMy.this.listView.setAdapter(QuestionMy.this.mMyAdapter);
				// A new listener is attached on each load because scrollListener detaches itself
				// once the list is complete.
				QuestionMy.this.listView.setOnScrollListener(new scrollListener());

				((TextView) findViewById(R.id.Loading)).setVisibility(View.GONE);
			}
			else
			{
				Toast.makeText(getApplicationContext(), QuestionMy.this.errorText, Toast.LENGTH_SHORT).show();
			}
		}
	}

	// 滚动事件
	private class scrollListener implements AbsListView.OnScrollListener
	{
		/**
		 * All pages count as loaded when the adapter holds 0 rows, holds 1000 or more, or holds a
		 * number that is not a multiple of 10. For example, 23 rows means page 3 returned only 3
		 * rows. In that case the footer and this listener are removed, so no further page loads
		 * start.
		 */
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			// 所有项加载完成后移除Footer控件
			if (QuestionMy.this.mMyAdapter.getCount() >= 1000 || (QuestionMy.this.mMyAdapter.getCount() % 10) > 0
					|| QuestionMy.this.mMyAdapter.getCount() == 0)
			{
				QuestionMy.this.listView.removeFooterView(QuestionMy.this.loadingLayout);
				QuestionMy.this.listView.setOnScrollListener(null);
			}

			// With 10 rows plus the footer, the footer is row index 10. Once it is visible,
			// firstVisibleItem + visibleItemCount - 1 equals 10, which matches getCount() of 10
			// and triggers a load below.
			QuestionMy.this.lastItem = firstVisibleItem + visibleItemCount - 1;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			// A load starts only when the footer is in view, no load is already running, and the
			// list is idle or flinging.
			if (QuestionMy.this.lastItem >= QuestionMy.this.mMyAdapter.getCount()
					&& QuestionMy.this.startRead == 0
					&& (scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_FLING))
			{
				// 读取新信息
				QuestionMy.this.startRead = 1; // 开始读取
				new scrollTask().execute((Object[]) null);
			}
		}
	}

	// 滚动读取页数的asyncTask
	public class scrollTask extends AsyncTask<Object, Void, Void>
	{
		LinkedList<Object> moreList = new LinkedList<Object>();

		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(Object... arg0)
		{
			try
			{
				// j counts the rows this load appends; a value of 0 afterwards means the page came
				// back empty.
				QuestionMy.this.j = 0;
				QuestionMy.this.errorText = "";
				// 移除原page参数，并加入新的
				JsonParam.removeParam(QuestionMy.this.httpParams, "page");
				// Requests page + 1 but advances page only after the fetch returns without
				// throwing, so a failed page is requested again on the next scroll.
				QuestionMy.this.httpParams.add(new JsonParam("page", String.valueOf(QuestionMy.this.page + 1)));

				// 下载并解析字符串
				moreList = (new JsonHandler(QuestionMy.this))
						.getJsonFromUrl(QuestionMy.this.httpParams, new TypeToken<LinkedList<Question_Module>>()
						{}.getType(), QuestionMy.this.jsonString);

				QuestionMy.this.page++;
			}
			catch (Exception e)
			{
				QuestionMy.this.errorText = e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// Cleared first so that a later scroll can start another load, even if this one
			// failed.
			QuestionMy.this.startRead = 0;

			// moreList starts empty, so on failure nothing is appended and j stays 0.
			for (Object objectModule : moreList)
			{
				Question_Module fmModule = (Question_Module) objectModule;
				QuestionMy.this.fmList.add(fmModule);
				QuestionMy.this.j++;
			}

			// An error shows a toast and keeps the footer so the user can retry by scrolling; an
			// empty page with no error removes the footer.
			if (QuestionMy.this.errorText != "")
			{
				Toast.makeText(getApplicationContext(), QuestionMy.this.errorText, Toast.LENGTH_SHORT).show();
			}
			else if (QuestionMy.this.j == 0)
			{
				QuestionMy.this.listView.removeFooterView(QuestionMy.this.loadingLayout);
			}

			// Redraws the list with the appended rows; cached rows keep their positions, and only
			// new positions are inflated.
			QuestionMy.this.mMyAdapter.notifyDataSetChanged();
		}
	}

}
