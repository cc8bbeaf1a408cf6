/*
 * Shows paged search results for questions matching the keyword passed in the "query" extra.
 * onCreate fills httpParams with the stored credentials, page and keyword, and readTask and
 * scrollTask both reuse that list, changing only the page entry. readTask loads the first page
 * into fmList and binds a fresh MyAdapter, the loading footer and scrollListener. When the footer
 * scrolls into view, scrollListener starts scrollTask, which fetches the next page and appends it
 * to fmList; startRead keeps two page loads from running at once. The refresh button resets page
 * to 1 and reruns readTask, and tapping a row opens QuestionContent with that row's tid.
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

public class QuestionSearch extends BaseListActivity {
	private ListView listView = null;
	/**
	 * Rows backing the adapter, each a Question_Module; readTask replaces the whole list and
	 * scrollTask appends to it.
	 */
	private LinkedList<Object> fmList = null;
	/**
	 * Holds the search endpoint URL from ApplicationState rather than JSON; every fetch posts to
	 * it.
	 */
	private String jsonString = null;
	/**
	 * Shared POST parameters; only the page entry changes between requests.
	 */
	private ArrayList<JsonParam> httpParams = new ArrayList<JsonParam>();
	/**
	 * Number of the last page fetched successfully; scrollTask requests page + 1 and increments it
	 * only after that fetch returns.
	 */
	private int page = 1;
	/**
	 * Index of the last visible list position, set in onScroll and compared with the adapter count
	 * in onScrollStateChanged.
	 */
	private int lastItem = 0;
	/**
	 * Set to 1 while a scrollTask is running and back to 0 in its onPostExecute.
	 */
	private int startRead = 0;
	private String errorText = "";
	private LinearLayout loadingLayout = null;
	private MyAdapter mMyAdapter;
	private ProgressDialog pd = null;
	private Button addQuestionButton = null;
	private Button listQuestionButton = null;
	private Button myQuestionButton = null;
	private Button foodShowButton = null;
	private Button refreshButton = null;
	// 本次分页读取加入的条数
	int j = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.questionsearch_activity);

		// 查找要声明的组件
		listView = this.getListView();

		// 接收参数值
		Intent intent = getIntent();
		String searchQueryString = intent.getStringExtra("query");

		// 进度提示文本
		setLoadingLayout();

		// 读取JSON资料
		jsonString = ApplicationState.getQuestionSearchUrl();
		httpParams.add(new JsonParam("username", ApplicationState
				.getUsername(this.getApplicationContext())));
		httpParams.add(new JsonParam("password", ApplicationState
				.getPassword(this.getApplicationContext())));
		httpParams.add(new JsonParam("loginmd5", ApplicationState
				.getLoginMD5(this.getApplicationContext())));
		httpParams.add(new JsonParam("page", String.valueOf(page)));
		httpParams.add(new JsonParam("keyword", searchQueryString));
		// The first load runs without a progress dialog, so pd is still null and readTask skips
		// dismissing it.
		new readTask().execute((Object[]) null);

		addQuestionButton = (Button) findViewById(R.id.addQuestionButton);
		listQuestionButton = (Button) findViewById(R.id.listQuestionButton);
		myQuestionButton = (Button) findViewById(R.id.myQuestionButton);
		foodShowButton = (Button) findViewById(R.id.foodShowButton);

		addQuestionButton.setOnClickListener(new OnAddQuestionButtonTouch());
		listQuestionButton.setOnClickListener(new OnListQuestionButtonTouch());
		myQuestionButton.setOnClickListener(new OnMyQuestionButtonTouch());
		foodShowButton.setOnClickListener(new OnFoodShowButtonTouch());

		refreshButton = (Button) findViewById(R.id.refreshButton);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 加载中对话框
				pd = new BaseHandler(QuestionSearch.this)
						.progressDlg("加载中，请稍后。");
				// 刷新从第一页读起
				page = 1;
				// The old page entry is removed before page 1 is added, and readTask then rebuilds
				// the adapter, so rows appended by earlier scrolling are dropped.
				JsonParam.removeParam(httpParams, "page");
				httpParams.add(new JsonParam("page", String.valueOf(page)));
				new readTask().execute((Object[]) null);
			}
		});

		// 加载底部菜单
		BottomMenuHandler bbh = new BottomMenuHandler(this, 2);
		bbh.BindEvent();
	}

	/**
	 * Builds the footer row, a spinner and a "加载中..." label centred side by side; readTask
	 * attaches it and it is removed once no more pages are expected.
	 */
	public void setLoadingLayout() {
		// 插入加载中文字
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		// ProgressBar
		ProgressBar progressBar = new ProgressBar(this);
		progressBar.setPadding(0, 0, 15, 0);
		layout.addView(progressBar);

		// TextView
		TextView textView = new TextView(this);
		textView.setText("加载中...");
		textView.setGravity(Gravity.CENTER_VERTICAL);
		layout.addView(textView);

		layout.setGravity(Gravity.CENTER);
		loadingLayout = new LinearLayout(this);

		// add view
		loadingLayout.addView(layout);
		loadingLayout.setGravity(Gravity.CENTER);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		try {
			// Rows built by MyAdapter carry a ViewHolder tag; the footer has none, so tapping it
			// throws inside this try, the exception is swallowed and nothing opens.
			ViewHolder hvHolder = (ViewHolder) v.getTag();
			Bundle mybundle = new Bundle();
			mybundle.putString("tid", hvHolder.tid);
			Intent myintent = new Intent(QuestionSearch.this,
					QuestionContent.class);
			myintent.putExtras(mybundle);
			startActivity(myintent);
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		new BaseHandler(this).createQuestionMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		new BaseHandler(this).createQuestionMenuAction(item);
		return true;
	}

	private final class MyAdapter extends ArrayAdapter<Object> {

		/**
		 * Caches one inflated row per position for the adapter's lifetime; convertView is not
		 * used, so a row is built once and returned again when scrolled back into view.
		 */
		private Map<Integer, View> viewMap = new HashMap<Integer, View>();

		public MyAdapter(Activity context, LinkedList<Object> fmList) {
			super(context, 0, fmList);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A cached row is returned as it is, without being rebound to the data.
			View rowView = viewMap.get(position);
			if (rowView == null) {
				// Every item in fmList is assumed to be a Question_Module.
				Question_Module fm = (Question_Module) fmList.get(position);
				LayoutInflater inflater = ((Activity) getContext())
						.getLayoutInflater();
				ViewHolder holder = new ViewHolder();
				rowView = inflater.inflate(R.layout.questionhome_item, null);

				holder.faceImageView = (ImageView) rowView
						.findViewById(R.id.faceImageView);
				holder.usernameTextView = (TextView) rowView
						.findViewById(R.id.usernameTextView);
				holder.datetimeTextView = (TextView) rowView
						.findViewById(R.id.datetimeTextView);
				holder.messageTextView = (TextView) rowView
						.findViewById(R.id.messageTextView);
				holder.replyTextView = (TextView) rowView
						.findViewById(R.id.replyTextView);
				holder.viewTextView = (TextView) rowView
						.findViewById(R.id.viewTextView);
				holder.titleTextView = (TextView) rowView
						.findViewById(R.id.titleTextView);
				// 变量初始化
				holder.tid = fm.Tid;

				rowView.setTag(holder);

				// 填入数值
				holder.usernameTextView.setText(fm.Username);
				holder.datetimeTextView.setText(fm.Datetime);
				holder.messageTextView.setText(Html.fromHtml(fm.Message));
				holder.replyTextView.setText("回复：" + fm.Replies);
				holder.viewTextView.setText("人气：" + fm.Views);
				holder.titleTextView.setText(fm.Title);

				// 读取头像
				if (!holder.faceImageView.isDrawingCacheEnabled()) {
					// The avatar URL joins the face-image base URL, the MD5.md5 result for the
					// username and ".jpg", and is stored as the image view's tag.
					String faceString = ApplicationState.getFaceImageUrl()
							+ MD5.md5(fm.Username, 32) + ".jpg";
					holder.faceImageView.setTag(faceString);
					downImageFaceTask task = new downImageFaceTask();
					task.execute(holder.faceImageView, QuestionSearch.this, 1);
					holder.faceImageView.setDrawingCacheEnabled(true);
				}

				viewMap.put(position, rowView);
			} else {
				ViewHolder tag = (ViewHolder) rowView.getTag();
			}

			return rowView;
		}
	}

	/**
	 * Row views plus the thread id, kept as the row's tag so onListItemClick can read tid.
	 */
	public class ViewHolder {
		public ImageView faceImageView;
		public TextView usernameTextView;
		public TextView datetimeTextView;
		public TextView messageTextView;
		public TextView replyTextView;
		public TextView viewTextView;
		public TextView titleTextView;
		public String tid;
	}

	/**
	 * Fetches the page named in httpParams and replaces fmList with the result.
	 */
	public class readTask extends AsyncTask<Object, Void, Void> {
		protected Void doInBackground(Object... params) {
			try {
				// POST获取资料
				fmList = new JsonHandler(QuestionSearch.this).getJsonFromUrl(
						httpParams,
						new TypeToken<LinkedList<Question_Module>>() {
						}.getType(), jsonString);
			} catch (Exception e) {
				// If the fetch throws, fmList keeps its previous value: null on the first load,
				// which leads to the toast below, or the old list after a refresh.
				errorText = e.getMessage();
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			// 关闭加载中对话框
			if (pd != null) {
				pd.dismiss();
			}

			// 加入资料并且刷新
			if (fmList != null) {
				// 查无资料
				if (fmList.size() == 0) {
					// An empty result shows the noneText view; the footer is still attached, but
					// the first onScroll removes it because the count is 0.
					TextView noneTextView = (TextView) findViewById(R.id.noneText);
					noneTextView.setVisibility(View.VISIBLE);
				}

				// 绑定列表
				listView.removeFooterView(loadingLayout);
				listView.addFooterView(loadingLayout);
				mMyAdapter = new MyAdapter(QuestionSearch.this, fmList);
				listView.setAdapter(mMyAdapter);
				listView.setOnScrollListener(new scrollListener());

				// 移除加载中文字
				TextView Loading = (TextView) findViewById(R.id.Loading);
				Loading.setVisibility(View.GONE);
			} else {
				Toast.makeText(getApplicationContext(), errorText,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private class scrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Paging stops at 1000 rows, at 0 rows, or when the count is not a multiple of 10: a
			// count of 23 is taken as a short final page, while 20 keeps paging.
			if (mMyAdapter.getCount() >= 1000 || mMyAdapter.getCount() % 10 > 0
					|| mMyAdapter.getCount() == 0) {
				listView.removeFooterView(loadingLayout);
				listView.setOnScrollListener(null);
			}
			// The footer occupies the position after the last row, so with 20 rows a first visible
			// position of 15 and 6 visible items give 20, which equals the count and means the
			// footer is on screen.
			lastItem = firstVisibleItem + visibleItemCount - 1;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads the next page only when the footer is visible, no load is running, and the
			// list is idle or flinging.
			if (lastItem >= mMyAdapter.getCount() && startRead == 0) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					startRead = 1;
					scrollTask task = new scrollTask();
					task.execute((Object[]) null);
				}
			}
		}
	}

	public class scrollTask extends AsyncTask<Object, Void, Void> {
		/**
		 * Starts empty, so if the fetch throws, onPostExecute appends nothing.
		 */
		LinkedList<Object> tempList = new LinkedList<Object>();

		protected Void doInBackground(Object... params) {
			try {
				// Reset so j counts only the rows added by this run.
				j = 0;
				errorText = "";
				// 修改Page参数
				JsonParam.removeParam(httpParams, "page");
				// Requests page + 1 while page is left unchanged until the fetch succeeds, so a
				// failed request asks for the same page next time.
				httpParams
						.add(new JsonParam("page", String.valueOf(page + 1)));

				// POST获取资料
				JsonHandler loader = new JsonHandler(QuestionSearch.this);
				tempList = loader.getJsonFromUrl(httpParams,
						new TypeToken<LinkedList<Question_Module>>() {
						}.getType(), jsonString);
				page++;
			} catch (Exception e) {
				errorText = e.getMessage();
			}
			return null;
		}

		/**
		 * Clears startRead first so a later scroll can load another page.
		 */
		protected void onPostExecute(Void result) {
			// 已经读取过
			startRead = 0;
			// 加入fmList
			Iterator<Object> iter = tempList.iterator();
			Question_Module fm;
			while (iter.hasNext()) {
				fm = (Question_Module) iter.next();
				// This appends to the list backing the adapter on the UI thread, right before
				// the adapter is told of the change.
				fmList.add(fm);
				j++;
			}
			// 判断是否全部加入
			if (errorText != "") {
				// An error is reported by toast; without an error, j == 0 means the page was
				// empty, so the footer is removed.
				Toast.makeText(getApplicationContext(), errorText,
						Toast.LENGTH_SHORT).show();
			} else if (j == 0) {
				listView.removeFooterView(loadingLayout);
			}
			// Called after the appends so the adapter redraws with the new rows.
			mMyAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Asking a question requires login; otherwise the login screen opens with a notice.
	 */
	private class OnAddQuestionButtonTouch implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (!ApplicationState.checkLogin(QuestionSearch.this)) {
				OpenActivity.open(QuestionSearch.this, new LoginActivity());
				Toast.makeText(QuestionSearch.this, "您需要登录以后才能提问。",
						Toast.LENGTH_SHORT).show();
			} else {
				OpenActivity.open(QuestionSearch.this, new QuestionAdd());
			}
		}
	}

	/**
	 * These listeners simply open the food show, question list and my-questions screens.
	 */
	private class OnFoodShowButtonTouch implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			OpenActivity.open(QuestionSearch.this, new FoodShowHome());
		}
	}

	private class OnListQuestionButtonTouch implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			OpenActivity.open(QuestionSearch.this, new QuestionHome());
		}
	}

	private class OnMyQuestionButtonTouch implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			OpenActivity.open(QuestionSearch.this, new QuestionMy());
		}
	}
}
