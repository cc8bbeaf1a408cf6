/*
 * Shows one food-show post with its comment thread and lets the user reply. onCreate reads the
 * post and info ids from the intent extras, builds the request parameters and starts
 * readContentTask, which loads the post header and then chains readTask to load the first comment
 * page into fmList. A scroll listener then fetches further pages through scrollTask, which appends
 * to the same fmList that the adapter wraps. Replying, either to the post or to a chosen comment,
 * opens FoodShowCommentAdd with the same extras. The progress dialog opened in onCreate is closed
 * by whichever task ends the chain.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.FunctionUtility.MD5;
import COM.Valvavel.Handler.BaseHandler;
import COM.Valvavel.Handler.BaseListActivity;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Json.JsonHandler;
import COM.Valvavel.Module.ApplicationState;
import COM.Valvavel.Module.FoodShowComment_Module;
import COM.Valvavel.Module.FoodShow_Module;
import COM.Valvavel.Module.JsonParam;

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
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class FoodShowComment extends BaseListActivity {
	private ListView listView = null;
	private MyAdapter mMyAdapter;
	/**
	 * Comment rows shared by the adapter and scrollTask; scrollTask appends to this same list, so
	 * notifyDataSetChanged shows new pages without building a new adapter.
	 */
	private LinkedList<Object> fmList = null;
	/**
	 * Result of the post-content request; only its first element fills the header, and it stays
	 * null when that request throws.
	 */
	private LinkedList<Object> fmList2 = null;
	private String jsonString = null;
	/**
	 * Parameters for the comment list request; the "page" entry is replaced before each further
	 * page so only one page value is sent.
	 */
	private ArrayList<JsonParam> httpParams = new ArrayList<JsonParam>();
	private ArrayList<JsonParam> httpParams2 = new ArrayList<JsonParam>();
	/**
	 * Number of the last comment page fetched; it starts at 1 for the first request and is raised
	 * only after a later page returns without an exception.
	 */
	private int page = 1;
	/**
	 * Index of the last visible row, footer included, as of the latest onScroll call.
	 */
	private int lastItem = 0;
	/**
	 * Set to 1 while a scrollTask runs and back to 0 when it posts, so one scroll gesture can't
	 * start two page loads.
	 */
	private int startRead = 0;
	/**
	 * Message of the last exception from any task, shown as a toast when a load fails.
	 */
	private String errorText = "";
	private LinearLayout loadingLayout = null;
	private String foodshowid;
	private String infoid;
	private String blogUsername;
	private ProgressDialog pd = null;
	private Button submitButton = null;

	private TextView usernameTextView = null;
	private TextView datetimeTextView = null;
	private TextView messageTextView = null;
	private TextView fromTextView = null;
	private TextView infodatetimeTextView = null;

	private RatingBar ratingBar = null;

	private ImageView faceImageView = null;
	private LinearLayout foodshowTopContentLayout = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.foodshowcomment_activity);
		listView = getListView();
		setLoadingLayout();
		Bundle mydatas = getIntent().getExtras();
		foodshowid = mydatas.getString("foodshowid");
		infoid = mydatas.getString("infoId");
		blogUsername = mydatas.getString("blogUsername");
		jsonString = ApplicationState.getFoodShowCommentUrl();
		// The first request always asks for page 1; scrollTask later swaps this entry.
		httpParams.add(new JsonParam("page", String.valueOf(page)));
		httpParams.add(new JsonParam("infoid", infoid));
		httpParams.add(new JsonParam("username", ApplicationState.getUsername(FoodShowComment.this)));
		httpParams2.add(new JsonParam("id", foodshowid));
		
		submitButton = (Button) findViewById(R.id.submitBtn);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle mybundle = new Bundle();
				mybundle.putString("foodshowid", foodshowid);
				mybundle.putString("infoId", infoid);
				mybundle.putString("MessagebelongId", "0");
				mybundle.putString("blogUsername", blogUsername);
				Intent myintent = new Intent(FoodShowComment.this,
						FoodShowCommentAdd.class);
				myintent.putExtras(mybundle);
				FoodShowComment.this.startActivity(myintent);
			}
		});
		usernameTextView = (TextView) findViewById(R.id.usernameTextView);
		datetimeTextView = (TextView) findViewById(R.id.datetimeTextView);
		messageTextView = (TextView) findViewById(R.id.messageTextView);
		fromTextView = (TextView) findViewById(R.id.fromTextView);
		infodatetimeTextView = (TextView) findViewById(R.id.infodatetimeTextView);
		ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		faceImageView = (ImageView) findViewById(R.id.faceImageView);
		foodshowTopContentLayout =(LinearLayout) findViewById(R.id.foodshowTopContent);
		foodshowTopContentLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Bundle mybundle = new Bundle();
				mybundle.putString("Infoid", infoid);
				mybundle.putString("fromurl", "true");
				Intent myintent = new Intent(FoodShowComment.this,FoodShowContent.class);
				myintent.putExtras(mybundle);
				FoodShowComment.this.startActivity(myintent);
			}
		
		});
		pd = new BaseHandler(this).progressDlg("加载中，请稍后。");
		// The header load runs first and readTask is started only from its onPostExecute, so
		// comments are never requested before the header result is in.
		new readContentTask().execute((Object[]) null);
		BottomMenuHandler bbh = new BottomMenuHandler(this, 2);
		bbh.BindEvent();
	}

	/**
	 * Builds the footer row shown below the comments while more pages may exist; readTask attaches
	 * it and the paging code removes it when loading ends.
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

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (v.getTag() == null) return; // 加载中的底部行没有数据
		// Any failure while opening the dialog is ignored, so the click simply has no effect.
		try {
			final ViewHolder hvHolder = (ViewHolder) v.getTag();
			onCreateRecordDialog(hvHolder);
		} catch (Exception ex) {
		}
	}

	/**
	 * Offers reply actions for one comment; the first item opens the add screen with this
	 * comment's messageId as MessagebelongId, whereas the top submit button always passes "0".
	 */
	protected void onCreateRecordDialog(final ViewHolder hvHolder) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择操作方式");
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
				case 0:
					Bundle mybundle = new Bundle();
					mybundle.putString("foodshowid", foodshowid);
					mybundle.putString("infoId", infoid);
					mybundle.putString("MessagebelongId", hvHolder.messageId);
					mybundle.putString("blogUsername", blogUsername);
					Intent myintent = new Intent(FoodShowComment.this,
							FoodShowCommentAdd.class);
					myintent.putExtras(mybundle);
					startActivity(myintent);
					break;
				}
			}
		};
		builder.setItems(R.array.foodshowReply, listener);
		builder.create().show();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		new BaseHandler(this).createFoodShowMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		new BaseHandler(this).createFoodShowMenuAction(item);
		return true;
	}

	/**
	 * Caches each built row by position in viewMap and ignores convertView, so every row is
	 * inflated and filled once and later calls return the same view. Because scrollTask only
	 * appends to fmList, positions stay stable and cached rows keep matching their data.
	 */
	private final class MyAdapter extends ArrayAdapter<Object> {
		private Map<Integer, View> viewMap = new HashMap<Integer, View>();

		public MyAdapter(Activity context, LinkedList<Object> objects) {
			super(context, 0, objects);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = viewMap.get(position);
			if (rowView == null) {
				FoodShowComment_Module fm = (FoodShowComment_Module) fmList
						.get(position);
				LayoutInflater inflater = ((Activity) getContext())
						.getLayoutInflater();
				ViewHolder holder = new ViewHolder();
				rowView = inflater.inflate(R.layout.foodshowcomment_item, null);
				holder.faceImageView = (ImageView) rowView
						.findViewById(R.id.faceImageView);
				holder.ratingBar = (RatingBar) rowView
						.findViewById(R.id.ratingBar);
				holder.usernameTextView = (TextView) rowView
						.findViewById(R.id.usernameTextView);
				holder.datetimeTextView = (TextView) rowView
						.findViewById(R.id.datetimeTextView);
				holder.messageTextView = (TextView) rowView
						.findViewById(R.id.messageTextView);
				holder.fromTextView = (TextView) rowView
						.findViewById(R.id.fromTextView);
				holder.id = fm.Id;
				holder.foodshowId = fm.Foodshowid;
				holder.messageId = fm.Messageid;
				rowView.setTag(holder);
				// A rating of "0" hides the stars; any other value is parsed below, and an
				// unparsable one falls back to zero.
				if (fm.Rating.equals("0")) {
					holder.ratingBar.setVisibility(View.GONE);
				}
				holder.usernameTextView.setText(fm.Username);
				holder.datetimeTextView.setText(fm.Datetime);
				holder.messageTextView.setText(Html.fromHtml(fm.Message));
				holder.fromTextView.setText("来自：" + fm.From);
				// The drawing-cache flag marks that a face download was already started for this
				// view, so it runs once per row. The URL is the face base URL plus MD5.md5 of the
				// username with 32 plus ".jpg", stored as the view's tag before the view goes to
				// downImageFaceTask.
				if (!holder.faceImageView.isDrawingCacheEnabled()) {
					String faceString = ApplicationState.getFaceImageUrl() + MD5.md5(fm.Username, 32) + ".jpg";
					holder.faceImageView.setTag(faceString);
					new downImageFaceTask().execute(holder.faceImageView,
							FoodShowComment.this, 1);
					holder.faceImageView.setDrawingCacheEnabled(true);
				}
				try {
					holder.ratingBar.setRating(Float.parseFloat(fm.Rating));
				} catch (Exception ex) {
					holder.ratingBar.setRating(0);
				}
				viewMap.put(position, rowView);
			} else {
				ViewHolder tag = (ViewHolder) rowView.getTag();
			}
			return rowView;
		}
	}

	public class ViewHolder {
		public ImageView faceImageView;
		public RatingBar ratingBar;
		public TextView usernameTextView;
		public TextView datetimeTextView;
		public TextView messageTextView;
		public TextView fromTextView;
		public String id;
		public String foodshowId;
		public String messageId;
	}

	/**
	 * Loads the post by its id to fill the header, then hands off to readTask.
	 */
	public class readContentTask extends AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... arg0) {
			try {
				fmList2 = new JsonHandler(FoodShowComment.this).getJsonFromUrl(
						httpParams2,
						new TypeToken<LinkedList<FoodShow_Module>>() {
						}.getType(), ApplicationState.getFoodShowContentUrl());
			} catch (Exception ex) {
				errorText = ex.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A null list means the request threw; the dialog is closed here because readTask,
			// which normally closes it, is not started.
			if (fmList2 != null) {
				if (fmList2.size() > 0) {
					FoodShow_Module fc = (FoodShow_Module) fmList2.get(0);
					usernameTextView.setText("楼主：" + fc.Username);
					datetimeTextView.setText(fc.Datetime);
					messageTextView.setText(Html.fromHtml(fc.Message));
					fromTextView.setText("来自：" + fc.From);
					infodatetimeTextView.setText(fc.Infodatetime + "的减肥食谱：");
					if (!faceImageView.isDrawingCacheEnabled()) {
						String faceString = ApplicationState.getFaceImageUrl() + MD5.md5(fc.Username, 32) + ".jpg";
						faceImageView.setTag(faceString);
						new downImageFaceTask().execute(faceImageView,
								FoodShowComment.this, 1);
						faceImageView.setDrawingCacheEnabled(true);
					}
					try {
						ratingBar.setRating(Float.parseFloat(fc.Rating));
					} catch (Exception ex) {
						ratingBar.setRating(0);
					}
				} else {
					// With no matching post, foodshowid becomes "0", which later replies carry;
					// the comment list is still loaded.
					foodshowid = "0";
				}
				new readTask().execute((Object[]) null);
			} else {
				if (pd != null) {
					pd.dismiss();
				}
				Toast.makeText(getApplicationContext(), errorText,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	public class readTask extends AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... arg0) {
			try {
				fmList = new JsonHandler(FoodShowComment.this).getJsonFromUrl(
						httpParams,
						new TypeToken<LinkedList<FoodShowComment_Module>>() {
						}.getType(), jsonString);
			} catch (Exception ex) {
				errorText = ex.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (pd != null) {
				pd.dismiss();
			}
			// On success the footer is added before setAdapter and the scroll listener is
			// attached. An empty first page shows noneText, and onScroll then drops the footer on
			// its first call since the count is zero.
			if (fmList != null) {
				if (fmList.size() == 0) {
					((TextView) findViewById(R.id.noneText))
							.setVisibility(View.VISIBLE);
				}
				listView.addFooterView(loadingLayout);
				mMyAdapter = new MyAdapter(FoodShowComment.this, fmList);
				listView.setAdapter(mMyAdapter);
				listView.setOnScrollListener(new scrollListener());
				((TextView) findViewById(R.id.Loading))
						.setVisibility(View.GONE);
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
			// Paging stops when the list reaches 1000 rows, is empty, or has a count that is not a
			// multiple of 10; for example 23 rows is taken as a short final page, so the footer
			// and this listener are removed.
			if (mMyAdapter.getCount() >= 1000
					|| mMyAdapter.getCount() % 10 > 0
					|| mMyAdapter.getCount() == 0) {
				listView.removeFooterView(loadingLayout);
				listView.setOnScrollListener(null);
			}
			// This index includes the footer: with 10 comments and the footer visible it is 10,
			// equal to getCount(), which lets onScrollStateChanged start a load.
			lastItem = firstVisibleItem + visibleItemCount - 1;

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// A load starts only once scrolling is idle or flinging, and startRead blocks a second
			// request until the current one posts.
			if (lastItem >= mMyAdapter.getCount() && startRead == 0
					&& (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
							|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)) {
				startRead = 1;
				new scrollTask().execute((Object[]) null);
			}
		}
	}

	/**
	 * Rows appended by the latest scrollTask; reset at the start of each one.
	 */
	int addedCount = 0;

	public class scrollTask extends AsyncTask<Object, Void, Void> {
		private LinkedList<Object> fmList_add = new LinkedList<Object>();

		@Override
		protected Void doInBackground(Object... arg0) {
			// count only the items loaded by this page request
			addedCount = 0;
			try {
				// The old page entry is removed first so the request carries only the next page
				// number; page itself is raised only after the fetch returns, so a failure asks
				// for the same page on the next scroll.
				JsonParam.removeParam(httpParams, "page");
				httpParams.add(new JsonParam("page", String.valueOf(page + 1)));
				fmList_add = new JsonHandler(
						FoodShowComment.this).getJsonFromUrl(
						httpParams,
						new TypeToken<LinkedList<FoodShowComment_Module>>() {
						}.getType(), jsonString);
				page++;
			} catch (Exception ex) {
				errorText = ex.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// startRead is cleared before the append so the next scroll can request again; after a
			// failure fmList_add keeps its empty initial list and nothing is added.
			startRead = 0;
			Iterator<Object> fmIterator = fmList_add.iterator();
			while (fmIterator.hasNext()) {
				FoodShowComment_Module fm = (FoodShowComment_Module) fmIterator
						.next();
				fmList.add(fm);
				addedCount++;
			}
			// A page that brought no rows removes the footer.
			if (addedCount == 0)
				listView.removeFooterView(loadingLayout);
			mMyAdapter.notifyDataSetChanged();
		}
	}
}
