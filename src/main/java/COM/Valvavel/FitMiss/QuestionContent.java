/*
 * Shows the posts for the tid passed in the launching intent as a list that grows as the user
 * scrolls to its end. onCreate requests page 1 through readTask, which fills the shared fmList and
 * installs the adapter, footer and scroll listener. scrollListener then starts scrollTask for the
 * next page, which appends to the same fmList and refreshes the adapter. The page number, the
 * startRead flag and the errorText message are shared between these tasks and the listener.
 * Tapping a row or the add button opens QuestionReply with the tid and the user name taken from
 * the first row the adapter binds.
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
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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

public class QuestionContent extends BaseListActivity {
	private MyAdapter mMyAdapter;
	private android.widget.ListView listView = null;
	private LinkedList<Object> fmList = null;
	private String jsonString = null;
	private ArrayList<JsonParam> httpParams = new ArrayList<JsonParam>();
	/**
	 * page is the last page fetched successfully; lastItem is the last visible list index recorded
	 * by onScroll; startRead is 1 while a next-page load is running and 0 otherwise.
	 */
	private int page = 1, lastItem = 0, startRead = 0;
	private String errorText = "";
	private LinearLayout loadingLayout = null;
	private ProgressDialog pd = null;
	private Button addQuestionButton = null;

	private String tid = "", blogusername = "", username = "";
	/**
	 * i becomes 1 once blogusername has been taken from the first bound row; j counts the rows
	 * appended by the latest scrollTask.
	 */
	int i = 0, j = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.questioncontent_activity);
		listView = getListView();
		setLoadingLayout();

		// The launching intent must carry extras holding tid, otherwise getExtras() returns null
		// and this line throws.
		tid = getIntent().getExtras().getString("tid");

		jsonString = ApplicationState.getQuestionContentUrl();
		// The page parameter starts at 1; scrollTask replaces it with later page numbers in this
		// same list, so both tasks send the same tid.
		httpParams.add(new JsonParam("page", String.valueOf(page))); 
		httpParams.add(new JsonParam("tid", tid));
		pd = new BaseHandler(this).progressDlg("加载中，请稍后。");

		// The progress dialog created above is dismissed in readTask.onPostExecute, whether or not
		// the load succeeded.
		new readTask().execute((Object[]) null);
		
		//添加帖子地按钮
		addQuestionButton = (Button) findViewById(R.id.addQuestionButton);
		addQuestionButton.setOnClickListener(new OnAddQuestionButtonTouch());
		
		/* 设置底部菜单 */
		BottomMenuHandler bbh = new BottomMenuHandler(this, 2);
		bbh.BindEvent();
	}

	/**
	 * Builds the footer shown while more rows may exist: a spinner padded 15 px on its right
	 * beside a loading label, centred inside an outer layout that is later added to and removed
	 * from the list.
	 */
	public void setLoadingLayout() {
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

	public class readTask extends AsyncTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(Object... arg0) {
			try {
				// 解析Json
				fmList = new JsonHandler(QuestionContent.this).getJsonFromUrl(httpParams,
						new TypeToken<LinkedList<Question_Module>>() {
						}.getType(), jsonString);
			} catch (Exception e) {
				// On failure fmList stays null, so onPostExecute shows this message as a toast
				// instead of building the list.
				errorText = e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (pd != null)
				pd.dismiss();
			if (fmList != null) {
				if (fmList.size() == 0) {
					TextView NoneTextView = (TextView) findViewById(R.id.noneText);
					NoneTextView.setVisibility(View.VISIBLE);
				}
				// The footer is added before setAdapter, which older ListView versions require for
				// a footer to appear.
				listView.addFooterView(loadingLayout);
				mMyAdapter = new MyAdapter(QuestionContent.this, fmList);
				listView.setAdapter(mMyAdapter);
				listView.setOnScrollListener(new scrollListener());
				((TextView) findViewById(R.id.Loading)).setVisibility(View.GONE);
			} else
				Toast.makeText(getApplicationContext(), errorText,
						Toast.LENGTH_SHORT).show();

		}
	}

	/**
	 * Loads the page after the current one and appends its rows; it is started only by
	 * scrollListener, after it has seen the footer and set startRead.
	 */
	public class scrollTask extends AsyncTask<Object, Void, Void> {
		LinkedList<Object> fmList_add = new LinkedList<Object>();

		@Override
		protected Void doInBackground(Object... arg0) {
			// count only the rows added by this load
			j = 0;
			errorText = "";
			try {
				// The old page parameter is removed first so the request carries a single page
				// value.
				JsonParam.removeParam(httpParams, "page");
				httpParams.add(new JsonParam("page", String.valueOf(page + 1))); 
				fmList_add = new JsonHandler(QuestionContent.this)
						.getJsonFromUrl(
								httpParams,
								new TypeToken<LinkedList<Question_Module>>() {
								}.getType(), jsonString);
				// page advances only after the fetch returns, so a failed load asks for the same
				// page again on the next scroll.
				page += 1;

			} catch (Exception e) {
				errorText = e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Clearing startRead lets scrollListener start the next load.
			startRead = 0;
			for (Object o : fmList_add) {
				Question_Module fm = (Question_Module) o;
				fmList.add(fm);
				j++;
			}
			// A failed load shows its error and keeps the footer for the next scroll; a load that
			// added no rows means there is nothing more to fetch, so the loading footer is dropped.
			if (errorText != "") {
				Toast.makeText(getApplicationContext(), errorText,
						Toast.LENGTH_SHORT).show();
			} else if (j == 0) {
				listView.removeFooterView(loadingLayout);
			}
			mMyAdapter.notifyDataSetChanged();
		}
	}

	private final class MyAdapter extends ArrayAdapter<Object> {
		/**
		 * Keeps every row view by position, so each row is inflated and bound once and convertView
		 * is never reused.
		 */
		private Map<Integer, View> viewMap = new HashMap<Integer, View>();

		public MyAdapter(Activity parent, LinkedList<Object> fmList) {
			super(parent, 0, fmList);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View rowView = viewMap.get(position);
			ViewHolder holder;
			final Question_Module fm;
			if (rowView == null) {
				fm = (Question_Module) fmList.get(position);
				LayoutInflater inflater = ((Activity) getContext())
						.getLayoutInflater();
				holder = new ViewHolder();
				rowView = inflater.inflate(R.layout.questioncontent_item, null);
				holder.faceImageView = (ImageView) rowView
						.findViewById(R.id.faceImageView);
				holder.usernameTextView = (TextView) rowView
						.findViewById(R.id.usernameTextView);
				holder.datetimeTextView = (TextView) rowView
						.findViewById(R.id.datetimeTextView);
				holder.messageTextView = (TextView) rowView
						.findViewById(R.id.messageTextView);
				holder.fromTextView = (TextView) rowView
						.findViewById(R.id.fromTextView);
				
				holder.tid = fm.Tid;
				
				rowView.setTag(holder);
				holder.usernameTextView.setText(fm.Username);
				holder.datetimeTextView.setText(fm.Datetime);	
				holder.messageTextView.setText(Html.fromHtml(fm.Message));
				holder.fromTextView.setText("来自："+fm.From);
				// The drawing-cache flag marks that the avatar download was started for this view;
				// its tag is the face URL, built from the face base URL, the 32-character MD5 of
				// the user name and .jpg.
				if (!holder.faceImageView.isDrawingCacheEnabled()) {
					String faceString = ApplicationState.getFaceImageUrl()
							+ MD5.md5(fm.Username, 32) + ".jpg";
					holder.faceImageView.setTag(faceString);
					new downImageFaceTask().execute(holder.faceImageView,
							QuestionContent.this, 1);
					holder.faceImageView.setDrawingCacheEnabled(true);
				}
				viewMap.put(position, rowView);

				// Only the first row bound sets blogusername, since i is never reset; the add
				// button refuses to post until this has happened.
				if (i == 0) {
					blogusername = fm.Username;
					i++;
				}

			} else
				holder = (ViewHolder) rowView.getTag();

			return rowView;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		try {
			// The footer row carries no ViewHolder tag, so tapping it throws here and the empty
			// catch ignores the tap.
			ViewHolder hvHolder = (ViewHolder) v.getTag();
			username = hvHolder.usernameTextView.getText().toString();
			onCreateRecordDialog(hvHolder);
		} catch (Exception e) {
		}
	}

	/**
	 * Only the first item of the foodshowReply array is handled: it opens QuestionReply quoting
	 * the tapped row's message, with that row's user name and the thread's blogusername.
	 */
	protected void onCreateRecordDialog(final ViewHolder hvHolder) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择操作方式");
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
				case 0:
					Bundle mybundle = new Bundle();
					mybundle.putString("tid", tid);
					mybundle.putString("username",username);
					mybundle.putString("blogusername",blogusername);
					mybundle.putString("quotemessage", hvHolder.messageTextView.getText().toString());
					Intent myintent = new Intent(QuestionContent.this, QuestionReply.class);
					myintent.putExtras(mybundle);
					startActivity(myintent);
					break;
				}
			}
		};
		builder.setItems(R.array.foodshowReply, listener);
		builder.create().show();
	}

	public class ViewHolder {
		public TextView usernameTextView,datetimeTextView, messageTextView, fromTextView;
		public String tid;
		public ImageView faceImageView;
	}

	private class scrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Paging stops when the list is empty, holds 1000 or more rows, or its count is not a
			// multiple of 10; for example 23 rows gives 23 % 10 = 3, so the footer and this
			// listener are removed.
			if (mMyAdapter.getCount() >= 1000 || mMyAdapter.getCount() % 10 > 0
					|| mMyAdapter.getCount() == 0) {
				listView.removeFooterView(loadingLayout);
				listView.setOnScrollListener(null);
			}
			// Index of the last visible item, footer included: first 5 with 6 visible gives 10,
			// which equals a 10-row count and so means the footer is on screen.
			lastItem = firstVisibleItem + visibleItemCount - 1;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// startRead keeps a second scrollTask from starting while one is running; a load
			// begins when scrolling stops or a fling starts with the footer visible.
			if (lastItem >= mMyAdapter.getCount() && startRead == 0)
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					startRead = 1;
					new scrollTask().execute((Object[]) null);
				}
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
		// Always reports the item as handled, whatever BaseHandler does with it.
		return true;
	}
	
	private class OnAddQuestionButtonTouch implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Logged-out users are sent to LoginActivity; a new post also needs blogusername,
			// which stays empty until the adapter binds its first row.
			if (!(ApplicationState.checkLogin(QuestionContent.this))) {
				OpenActivity.open(QuestionContent.this,new LoginActivity());
				Toast.makeText(QuestionContent.this, "您需要登录以后才能回复。", Toast.LENGTH_SHORT).show();
			} else if (blogusername == null || blogusername.length() == 0) {
				Toast.makeText(QuestionContent.this, "贴子信息未读取完成，请返回重试。", Toast.LENGTH_SHORT).show();
			} else {
				Bundle mybundle = new Bundle();
				mybundle.putString("tid", tid);
				mybundle.putString("quotemessage", "");
				mybundle.putString("blogusername",blogusername);
				mybundle.putString("username","");
				Intent myintent = new Intent(QuestionContent.this, QuestionReply.class);
				myintent.putExtras(mybundle);
				startActivity(myintent);
			}
			
		}
	}
}
