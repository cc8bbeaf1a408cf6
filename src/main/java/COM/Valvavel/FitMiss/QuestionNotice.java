/*
 * Shows the signed-in user's question notifications as a single list without paging. onCreate
 * checks the login, builds the request parameters, starts readTask and clears the question
 * notification through TimerCheck. readTask fetches the whole list into fmList and binds
 * MyAdapter; clicking a row opens QuestionContent for that row's tid. The adapter reads fmList
 * directly by position, so fmList must be filled before the adapter is created.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.FunctionUtility.MD5;
import COM.Valvavel.FunctionUtility.OpenActivity;
import COM.Valvavel.Handler.BaseHandler;
import COM.Valvavel.Handler.BaseListActivity;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Handler.TimerCheck;
import COM.Valvavel.Json.JsonHandler;
import COM.Valvavel.Module.ApplicationState;
import COM.Valvavel.Module.JsonParam;
import COM.Valvavel.Module.QuestionNotice_Module;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class QuestionNotice extends BaseListActivity
{
	private ListView listView = null;
	private MyAdapter mMyAdapter;
	/**
	 * Set only by readTask; stays null if the fetch throws, and the adapter is then never created.
	 */
	private LinkedList<Object> fmList = null;
	private String jsonString = null;
	/**
	 * Sent with the single request; it carries the login values but no page number, because this
	 * list is fetched all at once.
	 */
	private ArrayList<JsonParam> httpParams = new ArrayList<JsonParam>();
	private String errorText = "";
	private ProgressDialog pd = null;

	private Button foodshowButton = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.questionnotice_activity);

		// Without a login, the login screen opens and this activity ends before any request is
		// made or the notification is cleared.
		if (!ApplicationState.checkLogin(getApplicationContext()))
		{
			OpenActivity.open(this, new LoginActivity());
			Toast.makeText(getApplicationContext(), "您尚未登录无法查看通知。", Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}

		// 各按钮事件
		listView = getListView();
		foodshowButton = (Button) findViewById(R.id.foodShowButton);
		this.foodshowButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				OpenActivity.open(QuestionNotice.this, new FoodShowNotice());
			}
		});

		// 通知url
		this.jsonString = ApplicationState.getQuestionNoticeUrl();
		this.httpParams.add(new JsonParam("username", ApplicationState.getUsername(getApplicationContext())));
		this.httpParams.add(new JsonParam("password", ApplicationState.getPassword(getApplicationContext())));
		this.httpParams.add(new JsonParam("loginmd5", ApplicationState.getLoginMD5(getApplicationContext())));

		// The fetch runs in the background, so the notification below is cleared just after the
		// fetch starts, not after it succeeds.
		new readTask().execute((Object[]) null);

		// 清除问题通知
		TimerCheck.clearQuestionNotify();

		// 创建底部导航菜单
		BottomMenuHandler bbh = new BottomMenuHandler(this, 2);
		bbh.BindEvent();
	}

	// list行点击事件
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		// 列表对应的ViewHolder
		try
		{
			// Each row's tag is the ViewHolder set in getView; any failure reading it is
			// swallowed, and no screen opens.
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
		public String tid;
	}

	// 适配器, mMyAdapter
	private final class MyAdapter extends ArrayAdapter<Object>
	{
		/**
		 * Keeps one inflated row per position for this adapter's lifetime instead of reusing
		 * convertView; fmList is set only once here, so positions never shift.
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
				QuestionNotice_Module fm = (QuestionNotice_Module) QuestionNotice.this.fmList.get(position);
				LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
				ViewHolder holder = new ViewHolder();

				rowView = inflater.inflate(R.layout.questionnotice_item, null);

				holder.faceImageView = (ImageView) rowView.findViewById(R.id.faceImageView);
				holder.usernameTextView = (TextView) rowView.findViewById(R.id.usernameTextView);
				holder.datetimeTextView = (TextView) rowView.findViewById(R.id.datetimeTextView);
				holder.tid = fm.Tid;

				rowView.setTag(holder);

				// ================ 读取信息 ====================
				holder.usernameTextView.setText(fm.Username);
				holder.datetimeTextView.setText(fm.Datetime);

				if (!holder.faceImageView.isDrawingCacheEnabled())
				{
					// The face URL is the face base address, then the 32-character MD5 of the
					// username, then ".jpg". It is kept as the view's tag and passed with the view
					// to downImageFaceTask.
					String faceString = ApplicationState.getFaceImageUrl() + MD5.md5(fm.Username, 32) + ".jpg";
					holder.faceImageView.setTag(faceString);

					(new downImageFaceTask()).execute(holder.faceImageView, QuestionNotice.this, 1);

					// Enabling the drawing cache marks that the download has started, so the check
					// above never starts it a second time for this view.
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

	/************** readTask: 读取问题通知列表 *********************/
	public class readTask extends AsyncTask<Object, Void, Void>
	{
		@SuppressWarnings("unchecked")
		@Override
		protected Void doInBackground(Object... arg0)
		{
			try
			{
				// 下载并解析字符串
				QuestionNotice.this.fmList = (new JsonHandler(QuestionNotice.this))
						.getJsonFromUrl(QuestionNotice.this.httpParams, new TypeToken<LinkedList<QuestionNotice_Module>>()
						{}.getType(), QuestionNotice.this.jsonString);
			}
			catch (Exception e)
			{
				QuestionNotice.this.errorText = e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (QuestionNotice.this.pd != null)
				QuestionNotice.this.pd.dismiss();

			// A null list means the fetch threw, and errorText holds its message; an empty list
			// shows noneText but still binds an empty adapter.
			if (QuestionNotice.this.fmList != null)
			{
				if (QuestionNotice.this.fmList.size() == 0)
				{
					((TextView) findViewById(R.id.noneText)).setVisibility(View.VISIBLE);
				}

				QuestionNotice.this.mMyAdapter = new MyAdapter(QuestionNotice.this, QuestionNotice.this.fmList);
				QuestionNotice.this.listView.setAdapter(QuestionNotice.this.mMyAdapter);

				((TextView) findViewById(R.id.Loading)).setVisibility(View.GONE);

			}
			else
			{
				// The toast shows the exception message stored by doInBackground.
				Toast.makeText(getApplicationContext(), QuestionNotice.this.errorText, Toast.LENGTH_SHORT).show();
			}
		}
	}

}
