/*
 * Shows the logged-in user's own shared food records as a paged list loaded from a JSON URL, and
 * lets the user open, edit or stop sharing an entry. onCreate builds the request parameters (page
 * and username) and starts readTask, which fills fmList and installs MyAdapter, a loading footer
 * and scrollListener. Scrolling down to the footer starts scrollTask, which requests page + 1 and
 * appends the results. A long press copies the row's ids into fields that onContextItemSelected
 * reads afterwards, so the menu action depends on that earlier long click. Stopping sharing posts
 * a delete request, then clears fmList and resets page so readTask reloads from page 1.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.FunctionUtility.HttpPostGet;
import COM.Valvavel.FunctionUtility.MD5;
import COM.Valvavel.FunctionUtility.OpenActivity;
import COM.Valvavel.Handler.BaseHandler;
import COM.Valvavel.Handler.BaseListActivity;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class FoodShowMy extends BaseListActivity {
	Button questionButton = null;
	Button allFoodShowButton = null;
	Button addFoodShowButton = null;
	private MyAdapter mMyAdapter;
	private ListView listView = null;
	/**
	 * Null until readTask loads the first page; readTask fetches only while this is null, so a
	 * reload must set it back to null first.
	 */
	private LinkedList<Object> fmList = null;
	private String jsonString = null;
	private ArrayList<JsonParam> httpParams = new ArrayList<JsonParam>();
	/**
	 * Number of the last page loaded; scrollTask asks for page + 1 and increments it only after a
	 * fetch that does not throw.
	 */
	private int page = 1;
	/**
	 * Position of the last visible row, written by onScroll and read by onScrollStateChanged to
	 * tell whether the footer is on screen.
	 */
	private int lastItem = 0;
	/**
	 * Set to 1 while a scrollTask is running and back to 0 in its onPostExecute, so only one page
	 * load is in flight at a time.
	 */
	private int startRead = 0;
	private String errorText = "";
	private LinearLayout loadingLayout = null;
	private ProgressDialog pd = null;
	private ViewHolder hvHolder = null;
	/**
	 * These three ids are set by the long-click listener from the pressed row and used by the
	 * context menu actions.
	 */
	private String foodshowid = null;
	private String infoid = null;
	private String recorddatetime = null;
	private String username = null;
	int appendedCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.foodshowmy_activity);
		// When not logged in, no listeners or loads are set up; the activity hands over to the
		// login screen and closes itself.
		if (ApplicationState.checkLogin(getApplicationContext()) == false) {
			OpenActivity.open(this, new LoginActivity());
			Toast.makeText(getApplicationContext(), "您尚未登录无法查看自己分享的食谱。", Toast.LENGTH_SHORT).show();
			this.finish();
		} else {
			listView = getListView();
			listView.setOnItemClickListener(new OnItemClickListener());
			listView.setOnItemLongClickListener(new onListItemLongClick());
			listView.setOnCreateContextMenuListener(new onListItemContextMenu());
			// The starting intent must carry extras with a username; both the list request and the
			// delete request are scoped to this name.
			username = getIntent().getExtras().getString("username");
			jsonString = ApplicationState.getFoodShowUrl();
			// Any earlier page parameter is dropped before page 1 is added, so the request never
			// carries two page values.
			httpParams = JsonParam.removeParam(httpParams, "page");
			httpParams.add(new JsonParam("page", String.valueOf(page)));
			httpParams.add(new JsonParam("username", username));
			// The footer view must exist before readTask runs, because its onPostExecute attaches
			// it to the list.
			setLoadingLayout();
			new readTask().execute((Object[]) null);
			addFoodShowButton = (Button) this.findViewById(R.id.addFoodShowButton);
			allFoodShowButton = (Button) this.findViewById(R.id.allFoodShowButton);
			addFoodShowButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					OpenActivity.open(FoodShowMy.this, new FoodRecordList());
				}
			});
			allFoodShowButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					OpenActivity.open(FoodShowMy.this, new FoodShowHome());
				}
			});
			questionButton = (Button) this.findViewById(R.id.questionButton);
			questionButton.setOnClickListener(new QuestionButtonTouch());
			BottomMenuHandler bbh = new BottomMenuHandler(this, 2);
			bbh.BindEvent();
		}

	}

	private class QuestionButtonTouch implements View.OnClickListener {
		public void onClick(View v) {
			Bundle mybundle = new Bundle();
			// The question screen receives the logged-in user's name from ApplicationState, not
			// the username passed to this list.
			mybundle.putString("username", ApplicationState.getUsername(FoodShowMy.this));
			Intent myintent = new Intent(FoodShowMy.this, QuestionHome.class);
			myintent.putExtras(mybundle);
			FoodShowMy.this.startActivity(myintent);
		}

	}

	private class onListItemContextMenu implements View.OnCreateContextMenuListener {
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menu.setHeaderTitle("快捷操作");
			// The item ids 0 and 1 are the cases handled in onContextItemSelected.
			menu.add(0, 0, 0, "修改食谱的自我评价");
			menu.add(0, 1, 0, "不再分享本食谱");
		}
	}

	/**
	 * Builds a centred spinner with a loading label; it is used as the list footer, and seeing it
	 * on screen is what triggers the next page load.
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

	public boolean onContextItemSelected(MenuItem item) {
		Bundle mybundle = new Bundle();
		Intent myintent;
		switch (item.getItemId()) {
		// Opens the edit screen for the record chosen by the last long press, passing its info id
		// and record time.
		case 0:
			mybundle.putString("id", infoid);
			mybundle.putString("recorddatetime", recorddatetime);
			myintent = new Intent(this, FoodShowAdd.class);
			myintent.putExtras(mybundle);
			startActivity(myintent);
			break;
		case 1:
			String urlString = ApplicationState.getFoodShowDelUrl();
			// The delete request identifies the user by name and login hash and the entry by
			// foodshowid, all URL-encoded into the query string.
			urlString += "?username=" + URLEncoder.encode(username);
			urlString += "&loginmd5=" + URLEncoder.encode(ApplicationState.getLoginMD5(getApplicationContext()));
			urlString += "&foodshowid=" + URLEncoder.encode(foodshowid);
			new AsyncTask<String, Void, String>() {
				@Override
				protected String doInBackground(String... url) {
					try {
						return new HttpPostGet(url[0]).Post(ApplicationState.getPasswordParams(getApplicationContext()), FoodShowMy.this);
					} catch (Exception e) {
						return e.toString(); // 删除失败时提示出错信息
					}
				}

				@Override
				protected void onPostExecute(String result) {
					String showText = "";
					page = 1; // the reload reads the list again from its first page
					// The reload begins before the result is checked, so the list is reread even
					// when the delete failed.
					JsonParam.removeParam(httpParams, "page");
					httpParams.add(new JsonParam("page", String.valueOf(page)));
					fmList = null;
					new readTask().execute((Object[]) null);
					// The server replies "success" on a delete; a reply containing "|back" shows
					// the rest of the text and sends the user to log in again; any other text,
					// including an exception message, is shown as it is.
					if (result.equals("success")) {
						showText = "删除成功";
					} else if (result.indexOf("|back") >= 0) {
						showText = result.replace("|back", "");
						OpenActivity.open(FoodShowMy.this, new LoginActivity());
					} else {
						showText = result;
					}
					Toast.makeText(getApplicationContext(), showText, Toast.LENGTH_SHORT).show();
				}
			}.execute(urlString);
			break;
		}
		return false;
	}

	private class onListItemLongClick implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
			if (v.getTag() == null) return true; // 加载中的底部行没有数据
			hvHolder = (ViewHolder) v.getTag();
			foodshowid = hvHolder.id;
			infoid = hvHolder.infoid;
			recorddatetime = hvHolder.infoDatetime;
			// Returning false leaves the long click unconsumed so the list goes on to show the
			// context menu; the footer row returns true, which suppresses the menu.
			return false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		BaseHandler bsh = new BaseHandler(this);
		bsh.createFoodShowMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		BaseHandler bsh = new BaseHandler(this);
		bsh.createFoodShowMenuAction(item);
		return true;
	}

	/**
	 * Holds a row's record ids alongside its views; it is stored as the row view's tag so the
	 * click handlers can read both.
	 */
	public class ViewHolder {
		public String id;
		public String infoid;
		public String infoDatetime;
		public TextView usernameTextView;
		public TextView datetimeTextView;
		public TextView meiliTextView;
		public TextView gongxianTextView;
		public TextView dpCountTextView;
		public ImageView faceImageView;
		public ImageView picImageView;
		public RatingBar ratingBar;
		public TextView foodTextView;
		public TextView sportsTextView;
		public TextView messageTextView;
		public TextView fromTextView;

	}

	private final class MyAdapter extends ArrayAdapter<Object> {
		/**
		 * Caches each built row by position; convertView is ignored, so every row is inflated once
		 * and then reused from this map for the adapter's lifetime.
		 */
		private Map<Integer, View> viewMap = new HashMap<Integer, View>();

		public MyAdapter(Activity context, LinkedList<Object> fmList) {
			super(context, 0, fmList);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = viewMap.get(position);
			if (rowView == null) {
				// Items are cast to FoodShow_Module, so fmList must hold only that type.
				FoodShow_Module fm = (FoodShow_Module) getItem(position);
				LayoutInflater inflater = ((Activity) this.getContext()).getLayoutInflater();

				ViewHolder holder = new ViewHolder();
				rowView = inflater.inflate(R.layout.foodshowhome_item, null);
				holder.faceImageView = (ImageView) rowView.findViewById(R.id.faceImageView);
				holder.picImageView = (ImageView) rowView.findViewById(R.id.picImageView);
				holder.ratingBar = (RatingBar) rowView.findViewById(R.id.ratingBar);
				holder.usernameTextView = (TextView) rowView.findViewById(R.id.usernameTextView);
				holder.datetimeTextView = (TextView) rowView.findViewById(R.id.datetimeTextView);
				holder.gongxianTextView = (TextView) rowView.findViewById(R.id.gongxianTextView);
				holder.meiliTextView = (TextView) rowView.findViewById(R.id.meiliTextView);
				holder.dpCountTextView = (TextView) rowView.findViewById(R.id.dpCountTextView);
				holder.foodTextView = (TextView) rowView.findViewById(R.id.foodTextView);
				holder.sportsTextView = (TextView) rowView.findViewById(R.id.sportsTextView);
				holder.messageTextView = (TextView) rowView.findViewById(R.id.messageTextView);
				holder.fromTextView = (TextView) rowView.findViewById(R.id.fromTextView);
				holder.id = fm.Id;
				holder.infoid = fm.Infoid;
				holder.infoDatetime = fm.Infodatetime;
				rowView.setTag(holder);

				holder.usernameTextView.setText(fm.Username);
				holder.datetimeTextView.setText(fm.Datetime);
				holder.gongxianTextView.setText("贡献：" + fm.Gongxian);
				holder.meiliTextView.setText("魅力：" + fm.Meili);
				holder.dpCountTextView.setText(fm.Dpcount);
				holder.foodTextView.setText("饮食：" + fm.Food + "千卡");
				holder.sportsTextView.setText("运动：" + fm.Sports + "千卡");
				// The message is parsed as HTML, so tags in it are rendered rather than shown as
				// text.
				holder.messageTextView.setText(Html.fromHtml(fm.Message));
				holder.fromTextView.setText("来自：" + fm.From);
				// The drawing-cache flag marks that a face download has already been started for
				// this view, so it is not started twice.
				if (holder.faceImageView.isDrawingCacheEnabled() == false) {
					String faceString = ApplicationState.getFaceImageUrl();
					// The face image URL is the face base URL plus the 32-character MD5 of the
					// username and ".jpg"; it is stored as the view's tag before the download task
					// starts.
					faceString += MD5.md5(fm.Username, 32) + ".jpg";
					holder.faceImageView.setTag(faceString);
					new downImageFaceTask().execute(holder.faceImageView, FoodShowMy.this, 1);
					holder.faceImageView.setDrawingCacheEnabled(true);
				}

				// An empty picture name hides the image; the tag then stays unset, which the click
				// handler turns into an empty Pic value.
				if (fm.Pic.equals("")) {
					holder.picImageView.setVisibility(View.GONE);
				} else {
					if (holder.picImageView.isDrawingCacheEnabled() == false) {
						String picString = ApplicationState.getFoodShowImageUrl();
						// The "s_" prefix is added to the stored picture name, and this full URL
						// becomes the tag that the click handler passes on as Pic.
						picString += "s_" + fm.Pic;
						holder.picImageView.setTag(picString);
						new downImageFoodShowTask().execute(holder.picImageView, FoodShowMy.this);
						holder.picImageView.setDrawingCacheEnabled(true);
					}
				}
				try {
					// A rating that is not a valid number, or is null, shows as zero stars.
					holder.ratingBar.setRating(Float.parseFloat(fm.Rating));
				} catch (Exception e) {
					holder.ratingBar.setRating(0);
				}

				viewMap.put(position, rowView);
			} else {
				ViewHolder tag = (ViewHolder) rowView.getTag();
			}
			return rowView;
		}
	}

	private class scrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Pages hold 10 items, so a count that is zero, not a multiple of 10 or at least 1000
			// means there is nothing more to load; for example 23 items gives 23 % 10 = 3, the
			// footer is removed and scrolling stops triggering loads.
			if (mMyAdapter.getCount() >= 1000 || mMyAdapter.getCount() % 10 > 0 || mMyAdapter.getCount() == 0) {
				listView.removeFooterView(loadingLayout);
				listView.setOnScrollListener(null);
			}
			// The footer sits at position getCount(), so lastItem reaches the count only when the
			// footer is visible; for example 10 items with first visible 5 and 6 visible gives 5 +
			// 6 - 1 = 10.
			lastItem = firstVisibleItem + visibleItemCount - 1;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// A new page is loaded only when the footer is visible, no load is running, and the
			// list is idle or flinging.
			if (lastItem >= mMyAdapter.getCount() && startRead == 0) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					startRead = 1;
					new scrollTask().execute((Object[]) null);
				}
			}
		}
	}

	private class OnItemClickListener implements android.widget.AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			try {
				ViewHolder hvHolder = (ViewHolder) v.getTag();
				// ApplicationState.clickok is shared state: while it is false a click only sets it
				// back to true and opens nothing.
				if (ApplicationState.clickok == false) {
					ApplicationState.clickok = true;
				} else {
					Bundle mybundle = new Bundle();
					mybundle.putString("Foodshowid", hvHolder.id);
					mybundle.putString("Infoid", hvHolder.infoid);
					// These values are the displayed texts, so prefixes such as the contribution
					// and food labels are included in what the detail screen receives.
					mybundle.putString("Username", hvHolder.usernameTextView.getText().toString());
					mybundle.putString("Datetime", hvHolder.datetimeTextView.getText().toString());
					mybundle.putString("Meili", hvHolder.meiliTextView.getText().toString());
					mybundle.putString("Gongxian", hvHolder.gongxianTextView.getText().toString());
					mybundle.putFloat("Rating", hvHolder.ratingBar.getRating());
					mybundle.putString("Dpcount", hvHolder.dpCountTextView.getText().toString());
					mybundle.putString("Food", hvHolder.foodTextView.getText().toString());
					mybundle.putString("Sports", hvHolder.sportsTextView.getText().toString());
					mybundle.putString("Message", hvHolder.messageTextView.getText().toString());
					mybundle.putString("infoDatetime", hvHolder.infoDatetime);
					if (hvHolder.picImageView.getTag() == null) {
						mybundle.putString("Pic", "");
					} else {
						mybundle.putString("Pic", hvHolder.picImageView.getTag().toString());
					}
					mybundle.putString("From", hvHolder.fromTextView.getText().toString());
					Intent myintent = new Intent(FoodShowMy.this, FoodShowContent.class);
					myintent.putExtras(mybundle);
					FoodShowMy.this.startActivity(myintent);

				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Loads the next page in the background and appends it to fmList on the UI thread, where the
	 * adapter is notified.
	 */
	public class scrollTask extends AsyncTask<Object, Void, Void> {
		private LinkedList<Object> fmList_add = new LinkedList<Object>();

		@Override
		protected Void doInBackground(Object... arg0) {
			appendedCount = 0; // count only the items appended by this load
			try {
				JsonParam.removeParam(httpParams, "page");
				httpParams.add(new JsonParam("page", String.valueOf(page + 1)));
				// On an exception fmList_add keeps its initial empty list, so onPostExecute
				// appends nothing and removes the footer.
				fmList_add = new JsonHandler(FoodShowMy.this).getJsonFromUrl(httpParams,
						new TypeToken<LinkedList<FoodShow_Module>>() {
						}.getType(), jsonString);
				page++;

			} catch (Exception e) {
				errorText = e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Cleared before appending so the scroll listener can start the next load.
			startRead = 0;
			for (Object object : fmList_add) {
				fmList.add((FoodShow_Module) object);
				appendedCount++;
			}
			// A page with no items ends paging by removing the footer, so lastItem can no longer
			// reach the count.
			if (appendedCount == 0) {
				listView.removeFooterView(loadingLayout);
			}
			mMyAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Loads the first page only when fmList is null, then sets up a fresh adapter, footer and
	 * scroll listener on the UI thread.
	 */
	public class readTask extends AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... arg0) {
			try {
				if (fmList == null) {
					fmList = new JsonHandler(FoodShowMy.this).getJsonFromUrl(httpParams,
							new TypeToken<LinkedList<FoodShow_Module>>() {
							}.getType(), jsonString);
				}
			} catch (Exception e) {
				errorText = e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// pd is only dismissed if it has been set.
			if (pd != null) {
				pd.dismiss();
			}
			if (fmList != null) {
				// An empty first page shows the "none" text, but the list and footer are still set
				// up.
				if (fmList.size() == 0) {
					TextView noneTextView = ((TextView) findViewById(R.id.noneText));
					noneTextView.setVisibility(View.VISIBLE);
				}
				listView.removeFooterView(loadingLayout); // a reload must not add a second one
				// The footer is added before setAdapter, which older Android versions require.
				listView.addFooterView(loadingLayout);
				// A new adapter is created on each load, so the row cache of the old adapter is
				// dropped with it.
				mMyAdapter = new MyAdapter(FoodShowMy.this, fmList);
				listView.setAdapter(mMyAdapter);
				listView.setOnScrollListener(new scrollListener());
				((TextView) findViewById(R.id.Loading)).setVisibility(View.GONE);
			} else {
				// A null fmList means the first fetch failed; the stored exception message is
				// shown instead of the list.
				Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
