/*
 * Shows one food-show entry in an activity, with its meal and exercise records. When the launching
 * extras contain "fromurl", readContentTask fetches the entry from the server. Otherwise the
 * entry's values come from the extras themselves. Either way the values are written to the text
 * views, and then readPicAndFoodList starts the image downloads and readTask. readTask fetches the
 * record rows and adds each row to one of five layouts, chosen by Types. The two tasks share state
 * with the activity: lists and errorText are written in background and read in onPostExecute on
 * the UI thread.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.FunctionUtility.MD5;
import COM.Valvavel.Handler.BaseActivity;
import COM.Valvavel.Handler.BaseHandler;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Json.JsonHandler;
import COM.Valvavel.Module.ApplicationState;
import COM.Valvavel.Module.FoodShow_Module;
import COM.Valvavel.Module.JsonParam;
import COM.Valvavel.Module.RecordContent_Module;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedList;

public class FoodShowContent extends BaseActivity
{	
	/**
	 * Holds the large-image popup; createPicDialog replaces it on every picture click.
	 */
	private PopupWindow popupWindow;	
	
	/**
	 * Entry values. They are filled either from the intent extras in onCreate or from the server
	 * reply in readContentTask. The comment buttons and readPicAndFoodList read them.
	 */
	private String Foodshowid = null;
	private String Username = null;
	private String Datetime = null;
	private String Meili = null;
	private String Gongxian = null;
	private float Rating = 0;
	private String Dpcount = null;
	private String Food = null;
	private String Sports = null;
	private String Message = null;
	/**
	 * Small-image address; createPicDialog relies on it starting with getFoodShowImageUrl()
	 * followed by "s_".
	 */
	private String Pic = null;
	private String From = null;
	/**
	 * Read from the extras on every launch and sent as "belongid" in both server queries.
	 */
	private String Infoid = null;	
	private String infodatetime = null;
		
	// 得到布局文件对应的控件
	private TextView usernameTextView = null;
	private TextView datetimeTextView = null;	
	private TextView meiliTextView = null;
	private TextView gongxianTextView = null;
	private TextView dpCountTextView = null;
	private TextView foodTextView = null;
	private TextView sportsTextView =null;
	private TextView messageTextView = null;
	private TextView fromTextView = null;	
	private RatingBar ratingBar = null;
	private ImageView picImageView = null;
	private ImageView faceImageView = null;
	private Button addCommentButton = null;
	private Button showCommentButton = null;
	private Button addCommentButton2 = null;
	private Button showCommentButton2 = null;
	
	/**
	 * Holds a single "belongid" parameter, shared by readTask and readContentTask.
	 */
	private ArrayList<JsonParam> httpParams = new ArrayList<JsonParam>();	
	/**
	 * fmList is written by readTask in background; fcList by readContentTask; each is then read in
	 * the matching onPostExecute.
	 */
	private LinkedList<Object> fmList = null;
	private LinkedList<Object> fcList  = null;
	
	/**
	 * Message of the last exception caught by either task; stays null when no exception occurred,
	 * so a toast may then show no text.
	 */
	private String errorText = null;	
	/**
	 * Address of the record-list query used by readTask.
	 */
	private String jsonString = ApplicationState.getFoodShowRecordListUrl();	
	
	/**
	 * Only created on the "fromurl" path, so it is null otherwise and checked before dismissing.
	 */
	private ProgressDialog pd = null; 
	
	private TextView infodatetimeTextView = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call below, or every lookup returns null.
		setContentView(R.layout.foodshowcontent_activity);
		
		// 绑定控件
		this.usernameTextView = (TextView)this.findViewById(R.id.usernameTextView);
		this.datetimeTextView = (TextView)this.findViewById(R.id.datetimeTextView);		
		this.meiliTextView = (TextView)this.findViewById(R.id.meiliTextView);
		this.gongxianTextView = (TextView)this.findViewById(R.id.gongxianTextView);
		this.dpCountTextView = (TextView)this.findViewById(R.id.dpCountTextView);
		this.foodTextView = (TextView)this.findViewById(R.id.foodTextView);
		this.sportsTextView = (TextView)this.findViewById(R.id.sportsTextView);
		this.messageTextView = (TextView)this.findViewById(R.id.messageTextView);
		this.fromTextView = (TextView)this.findViewById(R.id.fromTextView);		
		this.ratingBar = (RatingBar)this.findViewById(R.id.ratingBar);
		this.picImageView = (ImageView)this.findViewById(R.id.picImageView);
		this.faceImageView = (ImageView)this.findViewById(R.id.faceImageView);
		this.infodatetimeTextView = (TextView)this.findViewById(R.id.infodatetimeTextView); 		
		
		// 接收变量
		Bundle mydatas = this.getIntent().getExtras();
		this.Infoid = mydatas.getString("Infoid");		
		
		// 参数信息
		this.httpParams.add(new JsonParam("belongid", this.Infoid));

		// 带有fromurl参数时，从服务器读取内容
		if(mydatas.getString("fromurl") != null)
		{
			BaseHandler bah = new BaseHandler(this);
			// This dialog is dismissed in readContentTask.onPostExecute.
			this.pd = bah.progressDlg("加载中，请稍后。");

			// 启动线程
			new readContentTask().execute((Object[])null);
		}
		else
		{
			this.Foodshowid = mydatas.getString("Foodshowid");
			this.Username = mydatas.getString("Username");
			this.Datetime = mydatas.getString("Datetime");
			this.Meili = mydatas.getString("Meili");
			this.Gongxian = mydatas.getString("Gongxian");		
			this.Rating = mydatas.getFloat("Rating");
			this.Dpcount = mydatas.getString("Dpcount");
			this.Food = mydatas.getString("Food");
			this.Sports = mydatas.getString("Sports");
			this.Message = mydatas.getString("Message");
			this.Pic = mydatas.getString("Pic");
			this.From =  mydatas.getString("From");		
			this.infodatetime =	mydatas.getString("infoDatetime");
			
			// 修饰信息
			this.usernameTextView.setText(this.Username);
			this.datetimeTextView.setText(this.Datetime);
			this.meiliTextView.setText(this.Meili);
			this.gongxianTextView.setText(this.Gongxian);
			this.dpCountTextView.setText(this.Dpcount);
			this.foodTextView.setText(this.Food);
			this.sportsTextView.setText(this.Sports);
			// Message is parsed as HTML, so markup in it is rendered rather than shown as text.
			this.messageTextView.setText(Html.fromHtml(this.Message));
			this.fromTextView.setText(this.From);			
			this.ratingBar.setRating(this.Rating);
			// The same suffix is appended in readContentTask, so both paths show the date the same
			// way.
			this.infodatetimeTextView.setText(this.infodatetime + "食谱的");
			
			// 读取列表
			this.readPicAndFoodList();
		}
		
		// 绑定点击事件
		this.addCommentButton = (Button)this.findViewById(R.id.addCommentButton);
		this.showCommentButton = (Button)this.findViewById(R.id.showCommentButton);
		this.addCommentButton2 = (Button)this.findViewById(R.id.addCommentButton2);
		this.showCommentButton2 = (Button)this.findViewById(R.id.showCommentButton2);
		

		// Both button pairs share one behaviour. The values are read at click time, so on the
		// "fromurl" path Foodshowid and Username are null until readContentTask has filled them.
		this.addCommentButton.setOnClickListener(new OnAddCommentButton());
		this.addCommentButton2.setOnClickListener(new OnAddCommentButton());
		this.showCommentButton.setOnClickListener(new OnShowCommentButton());
		this.showCommentButton2.setOnClickListener(new OnShowCommentButton());
		
		// 下边Menu 栏
		BottomMenuHandler bbh = new BottomMenuHandler(this,2);
		bbh.BindEvent();
	}
	
	
	/**
	 * Starts the avatar download and either the picture download or hides the picture, then starts
	 * readTask. Requires Username and Pic to be set.
	 */
	private void readPicAndFoodList()
	{
		// 设置头像信息
		this.faceImageView.setTag(ApplicationState.getFaceImageUrl()
				+ MD5.md5(this.Username, 32) + ".jpg"); 			
		new downImageFaceTask().execute(this.faceImageView, this,1);
		
		// 设置图片信息
		if(!this.Pic.equals(ApplicationState.getFoodShowImageUrl() + "s_") && 
				!this.Pic.equals(""))
		{
			this.picImageView.setTag(this.Pic);
			new downImageFoodShowTask().execute(this.picImageView, this);
		}
		else
		{
			// 隐藏掉图片
			this.picImageView.setVisibility(View.GONE);
		}
		
		// 绑定图片点击事件
		this.picImageView.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				createPicDialog();
			}
		});
		
		// 读取并创建列表
		new readTask().execute((Object[])null);
	}
	
	/**
	 * 弹出大图页面.
	 */
	private void createPicDialog()
	{
		// Inflates a full-screen popup, centres it over scroll_View, then downloads the large
		// image into it.
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		ViewGroup popView = (ViewGroup) inflater.inflate(R.layout.foodshowpic_pop, null,true);
		this.popupWindow = new PopupWindow(popView,  LayoutParams.FILL_PARENT,  LayoutParams.FILL_PARENT,  true);
		// Giving the popup a background drawable lets it close on an outside touch or the back
		// key.
		this.popupWindow.setBackgroundDrawable(new BitmapDrawable());
		this.popupWindow.setAnimationStyle(R.style.PopupAnimation);
		this.popupWindow.showAtLocation((View) this.findViewById(R.id.scroll_View), Gravity.CENTER, 0, 0);
		this.popupWindow.update();
		
		// 设置图片
		ImageView foodShowPicImageView = (ImageView)popView.findViewById(R.id.foodShowPicImageView);
		// Derives the large image address from the small one, e.g. ".../s_12.jpg" becomes
		// ".../o_12.jpg". Only the "s_" right after the image base address is swapped.
		foodShowPicImageView.setTag(ApplicationState.getFoodShowImageUrl() + "o_" + this.Pic.substring(ApplicationState.getFoodShowImageUrl().length() + 2));
		new downImageFoodShowBigTask().execute(foodShowPicImageView, this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Menu creation is handed to BaseHandler.
		BaseHandler bah = new BaseHandler(this);
		bah.createFoodShowMenu(menu);
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{	
		BaseHandler bah = new BaseHandler(this);
		bah.createFoodShowMenuAction(item); 			
		// Always returns true, so every item selection counts as handled here.
		return true;
	}
	
	/**
	 * 按钮事件. 创建增加评论页面
	 *
	 */
	private class OnAddCommentButton implements OnClickListener
	{
		/**
		 * Sends the same bundle as OnShowCommentButton; only the target activity differs.
		 */
		public void onClick(View v)
		{
			Bundle mybundle = new Bundle();
			mybundle.putString("foodshowid", FoodShowContent.this.Foodshowid);
			mybundle.putString("infoId", FoodShowContent.this.Infoid);
			// Always sent as "0".
			mybundle.putString("MessagebelongId", "0");
			mybundle.putString("blogUsername", FoodShowContent.this.Username);
			
			// 创建跳转类
			Intent myintent = new Intent(FoodShowContent.this,FoodShowCommentAdd.class);
			myintent.putExtras(mybundle);		
			
			// 跳转
			FoodShowContent.this.startActivity(myintent);
		}	
	}
	
	/**
	 * 按钮事件.创建显示评论页面
	 *
	 */
	private class OnShowCommentButton implements OnClickListener
	{
		/**
		 * Opens FoodShowComment with the current Foodshowid, Infoid and Username.
		 */
		public void onClick(View v)
		{
			Bundle mybundle = new Bundle();
			mybundle.putString("foodshowid", FoodShowContent.this.Foodshowid);
			mybundle.putString("infoId", FoodShowContent.this.Infoid);
			mybundle.putString("MessagebelongId", "0");
			mybundle.putString("blogUsername", FoodShowContent.this.Username);
			
			// 创建跳转类
			Intent myintent = new Intent(FoodShowContent.this,FoodShowComment.class);		
			myintent.putExtras(mybundle);		
			
			// 跳转
			FoodShowContent.this.startActivity(myintent);
		}	
	}
	
	/**
	 * 线程读取异步数据.
	 *
	 */
	public class readTask extends AsyncTask<Object, Void, Void>
	{	
		/**
		 * Runs off the UI thread. An exception leaves fmList unchanged and stores its message in
		 * errorText.
		 */
		@Override
		protected Void doInBackground(Object... arg0)
		{	
			// 读取Json数据
			try
			{
				// 获取食谱明细
				JsonHandler jh = new JsonHandler(FoodShowContent.this);
				// The type token makes JsonHandler deserialize the reply as a list of
				// RecordContent_Module.
				FoodShowContent.this.fmList = jh.getJsonFromUrl(FoodShowContent.this.httpParams,	
						new TypeToken<LinkedList<RecordContent_Module>>(){}.getType(),
						FoodShowContent.this.jsonString);
			}
			catch (Exception e)
			{
				// 写入错误消息
				FoodShowContent.this.errorText = e.getMessage();
			}
			
			return null;
		}
		
		@Override
	    protected void onPostExecute(Void result)
		{
			// A null or empty list shows errorText instead; an empty reply without an exception
			// gives a toast with null text.
			if(FoodShowContent.this.fmList != null && FoodShowContent.this.fmList.size() > 0)
			{			
				// Copies and casts each element so setLayout gets typed rows.
				ArrayList<RecordContent_Module> rmList = new ArrayList<RecordContent_Module>();
				for(Object om : FoodShowContent.this.fmList)
				{
					rmList.add((RecordContent_Module)om);
				}						
				
				// 绑定Layout
				LinearLayout zaocanLayout = (LinearLayout)FoodShowContent.this.findViewById(R.id.zaocanLayout);
				LinearLayout wucanLayout = (LinearLayout)FoodShowContent.this.findViewById(R.id.wucanLayout);
				LinearLayout wancanLayout = (LinearLayout)FoodShowContent.this.findViewById(R.id.wancanLayout);
				LinearLayout jiacanLayout = (LinearLayout)FoodShowContent.this.findViewById(R.id.jiacanLayout);
				LinearLayout yundongLayout = (LinearLayout)FoodShowContent.this.findViewById(R.id.yundongLayout);	
				
				// Types "1" to "4" go to the four meal layouts with unit "克", and "5" goes to the
				// exercise layout with unit "分钟". Any other value is skipped. A matched layout is
				// made visible and rows are appended in list order; two rows with Types "2" both
				// land in wucanLayout.
				for(RecordContent_Module rm : rmList)
				{					
					if(rm.Types.equals("1")){
						this.setLayout(rm, zaocanLayout,"克");
						zaocanLayout.setVisibility(View.VISIBLE);
					}					
					else if(rm.Types.equals("2")){
						this.setLayout(rm, wucanLayout,"克");
						wucanLayout.setVisibility(View.VISIBLE);
					}
					else if(rm.Types.equals("3")){
						this.setLayout(rm, wancanLayout,"克");
						wancanLayout.setVisibility(View.VISIBLE);
					}
					else if(rm.Types.equals("4")){
						this.setLayout(rm, jiacanLayout,"克");
						jiacanLayout.setVisibility(View.VISIBLE);
					}
					else if(rm.Types.equals("5")){
						this.setLayout(rm, yundongLayout,"分钟");
						yundongLayout.setVisibility(View.VISIBLE);
					}
				}											
			}
			else
			{
				// 弹出提示消息
				Toast.makeText(FoodShowContent.this.getApplicationContext(), 
						FoodShowContent.this.errorText, Toast.LENGTH_SHORT).show();
			}			
		}
		
		/**
		 * Inflates one row template into a new wrapper layout, fills title, weight with unit and
		 * heat with ApplicationState.HeatUnit(), and appends it. For example, Weight "150" with
		 * "克" shows "150克".
		 */
		private void setLayout(RecordContent_Module rm,LinearLayout layout,String unitName)
		{
			LinearLayout templayout = new LinearLayout(FoodShowContent.this);
			
			// 绑定实例
			View tempView = View.inflate(FoodShowContent.this, R.layout.foodshowlist_content, null);
			
			templayout.addView(tempView);
			TextView titleTextView = (TextView)templayout.findViewById(R.id.titleTextView);
			TextView weightTextView = (TextView)templayout.findViewById(R.id.weightTextView);
			TextView heatTextView = (TextView)templayout.findViewById(R.id.heatTextView);
			
			// 增加数据
			titleTextView.setText(rm.Title);
			weightTextView.setText(rm.Weight + unitName);
			heatTextView.setText(rm.Heat + ApplicationState.HeatUnit());
			
			// 使其能支持单行滚动显示
			titleTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
			
			layout.addView(templayout);
		}
	}	
	
	/**
	 * 线程读取异步数据.
	 *
	 */
	public class readContentTask extends AsyncTask<Object, Void, Void>
	{	
		/**
		 * Fetches the entry itself from getFoodShowContentUrl with the same "belongid" parameter.
		 */
		@Override
		protected Void doInBackground(Object... arg0)
		{	
			// 读取Json数据
			try
			{
				// 获取食谱内容
				JsonHandler jh = new JsonHandler(FoodShowContent.this);
				FoodShowContent.this.fcList = jh.getJsonFromUrl(FoodShowContent.this.httpParams,	
						new TypeToken<LinkedList<FoodShow_Module>>(){}.getType(),
						ApplicationState.getFoodShowContentUrl());
			}
			catch (Exception e)
			{
				// 写入错误消息
				FoodShowContent.this.errorText = e.getMessage();
			}
			
			return null;
		}

		@Override
	    protected void onPostExecute(Void result)
		{
			// The dialog is dismissed before any outcome is handled, so it closes on success, on
			// an empty reply and on failure alike.
			if(FoodShowContent.this.pd != null)
			{
				FoodShowContent.this.pd.dismiss();
			}	
			
			// 判断结果
			if(FoodShowContent.this.fcList != null)
			{
				// An empty reply gets a fixed retry message; a null list (exception) gets
				// errorText.
				if(FoodShowContent.this.fcList.size() == 0)
				{
					Toast.makeText(FoodShowContent.this, "无法读取数据，请重试。",Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Only the first element is used; any further ones are ignored.
					FoodShow_Module fc = (FoodShow_Module)FoodShowContent.this.fcList.get(0);
					
					// 将值赋值给变量
					FoodShowContent.this.Foodshowid = fc.Id;
					FoodShowContent.this.Username = fc.Username;
					FoodShowContent.this.Datetime = fc.Datetime;
					// Labels are prefixed here, whereas the extras path shows its values
					// unchanged.
					FoodShowContent.this.Meili = "魅力：" + fc.Meili;
					FoodShowContent.this.Gongxian = "贡献：" + fc.Gongxian;
					// The rating arrives as text and is parsed here, for example "3.5" becomes
					// 3.5f.
					FoodShowContent.this.Rating = Float.parseFloat(fc.Rating);
					FoodShowContent.this.Dpcount = "点评数：" + fc.Dpcount;
					FoodShowContent.this.Food = "饮食：" + fc.Food;
					FoodShowContent.this.Sports = "运动：" + fc.Sports;
					FoodShowContent.this.Message = fc.Message;
					// Rebuilt into the full small-image address that readPicAndFoodList and
					// createPicDialog expect.
					FoodShowContent.this.Pic = ApplicationState.getFoodShowImageUrl() + "s_" + fc.Pic;
					FoodShowContent.this.From = "来自：" + fc.From;	
					FoodShowContent.this.infodatetime = fc.Infodatetime + "食谱的";
					
					// 修饰信息
					FoodShowContent.this.usernameTextView.setText(FoodShowContent.this.Username);
					FoodShowContent.this.datetimeTextView.setText(FoodShowContent.this.Datetime);
					FoodShowContent.this.meiliTextView.setText(FoodShowContent.this.Meili);
					FoodShowContent.this.gongxianTextView.setText(FoodShowContent.this.Gongxian);
					FoodShowContent.this.dpCountTextView.setText(FoodShowContent.this.Dpcount);
					FoodShowContent.this.foodTextView.setText(FoodShowContent.this.Food);
					FoodShowContent.this.sportsTextView.setText(FoodShowContent.this.Sports);
					FoodShowContent.this.messageTextView.setText(Html.fromHtml(FoodShowContent.this.Message));
					FoodShowContent.this.fromTextView.setText(FoodShowContent.this.From);			
					FoodShowContent.this.ratingBar.setRating(FoodShowContent.this.Rating);
					FoodShowContent.this.infodatetimeTextView.setText(FoodShowContent.this.infodatetime);
					
					// 读取列表
					FoodShowContent.this.readPicAndFoodList();
				}
			}
			else
			{
				// 弹出提示消息
				Toast.makeText(FoodShowContent.this.getApplicationContext(), 
						FoodShowContent.this.errorText, Toast.LENGTH_SHORT).show();
			}			
		}
		
		
	}	

}
