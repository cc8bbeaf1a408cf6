/*
 * Shows the logged-in user's notices as a paged list and loads further pages as the user scrolls
 * to the bottom. onCreate checks the login, builds the request parameters with page 1 and starts
 * readTask, whose result list fmList is wrapped by MyAdapter. scrollListener watches for the
 * loading footer; when it comes into view, scrollTask asks for the next page and appends the items
 * to that same fmList, so the adapter only needs a notify. The startRead flag keeps a second page
 * load from starting while one is running. Tapping a row opens FoodShowComment for its notice.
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
import COM.Valvavel.Module.FoodShowNotice_Module;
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

public class FoodShowNotice extends BaseListActivity{
	
	private MyAdapter mMyAdapter;
	private ListView listView = null;
	/**
	 * Holds every loaded notice and is the list the adapter wraps, so items scrollTask appends
	 * here show in the list after notifyDataSetChanged.
	 */
	private LinkedList<Object> fmList = null;
	//链接字符串
	private String jsonString = null;
	//连接参数
	private ArrayList <JsonParam> httpParams = new ArrayList <JsonParam>();
	//页码 
	private int page = 1;
	//最后一条信息的序号
	private int lastItem = 0;
	//是否开始读取信息标识
	private int startRead = 0;
	//发生错误提示
	private String errorText = "";
	//更多布局
	private LinearLayout loadingLayout = null;
	//进度条
	private ProgressDialog pd = null;
	//问号按钮
	private Button questionButton = null;
	//本次下拉读取到的信息条数
	int j = 0;
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        setContentView(R.layout.foodshownotice_activity);
        // Without a login the screen opens the login activity, shows a toast and closes itself;
        // nothing in the other branch is set up.
        if (!ApplicationState.checkLogin(getApplicationContext())){
        	OpenActivity.open(this, new LoginActivity());
			Toast.makeText(getApplicationContext(),"您尚未登录无法查看通知。", Toast.LENGTH_SHORT).show();
        	finish();
        }
        else{
	        listView=getListView();
	        setLoadingLayout();
	        questionButton = (Button)findViewById(R.id.questionButton);
	        questionButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
		        	OpenActivity.open(FoodShowNotice.this, new QuestionNotice());
				}
	        });
	        // The same parameter list is reused for every page request; scrollTask swaps only the
	        // page entry.
	        jsonString = ApplicationState.getFoodShowNoticeUrl();
	        httpParams.add(new JsonParam("username",ApplicationState.getUsername(getApplicationContext())));
	        httpParams.add(new JsonParam("password",ApplicationState.getPassword(getApplicationContext())));
	        httpParams.add(new JsonParam("loginmd5",ApplicationState.getLoginMD5(getApplicationContext())));
	        httpParams.add(new JsonParam("page",String.valueOf(page)));
	        // The first page loads off the main thread; the footer, adapter and scroll listener
	        // are attached only when it returns.
	        new readTask().execute((Object[]) null);
	        TimerCheck.clearFoodShowNotify();
	        BottomMenuHandler bbh = new BottomMenuHandler(this, 2);
	        bbh.BindEvent();
        }
    }
    /**
     * Builds the footer row shown under the list while more notices may exist: a spinner and a
     * loading label centred in a wrapper layout. It is only created here; readTask adds it to the
     * list and the scroll code removes it.
     */
    public void setLoadingLayout(){
    	LinearLayout Layout = new LinearLayout(this);
    	Layout.setOrientation(LinearLayout.HORIZONTAL);
    	ProgressBar pb = new ProgressBar(this);
    	pb.setPadding(0, 0, 15, 0);
    	Layout.addView(pb);
    	TextView t = new TextView(this);
    	t.setText("加载中...");
    	t.setGravity(Gravity.CENTER_VERTICAL);
    	Layout.addView(t);
    	Layout.setGravity(Gravity.CENTER);
    	loadingLayout = new LinearLayout(this);
    	loadingLayout.addView(Layout);
    	loadingLayout.setGravity(Gravity.CENTER);
    }
    /**
     * Passes the tapped notice's ids to FoodShowComment, with MessagebelongId fixed at "0". Rows
     * built by MyAdapter carry a ViewHolder tag; the loading footer has none, so tapping it gives
     * a null holder, the field read throws and the catch ignores the tap.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {  
    	super.onListItemClick(l, v, position, id);  
    	try{
	    	//获取控件信息
	    	ViewHolder hvHolder = (ViewHolder) v.getTag();
	    	//设置传输数据
	    	Bundle mybundle = new Bundle();
	    	mybundle.putString("foodshowid", hvHolder.foodshowId);
	    	mybundle.putString("infoId", hvHolder.infoId);
	    	mybundle.putString("MessagebelongId", "0");
	    	mybundle.putString("blogUsername", hvHolder.blogUsername);
	    	//跳转
	        Intent myintent = new Intent(this, FoodShowComment.class); 
	        myintent.putExtras(mybundle); 
	        startActivity(myintent);
    	}
    	catch(Exception e){
    		;
    	}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		BaseHandler bh = new BaseHandler(this);
		bh.createFoodShowMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		BaseHandler bh = new BaseHandler(this);
		bh.createFoodShowMenuAction(item);
		// Every item is reported as handled, so the superclass never sees it.
		return true;
	}
	/********************************自定义数据绑定类*****************************************/
    /**
     * 自定义ArrayAdapter
     */
	private final class MyAdapter extends ArrayAdapter<Object> {
		
		/**
		 * Caches each row view by position, so a position is inflated and filled once and
		 * convertView is never reused.
		 */
		private Map<Integer,View> viewMap = new HashMap<Integer,View>();  
		public MyAdapter(Activity context, LinkedList<Object> list) {  
			super(context, 0, list);
		}
	    public View getView(int position, View convertView,ViewGroup parent) { 
	    	View rowView = viewMap.get(position);  
	        if (rowView == null) {  
			 	//获取信息
			 	FoodShowNotice_Module fm = (FoodShowNotice_Module)fmList.get(position);
			    LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
			    ViewHolder holder = new ViewHolder();
			    rowView = inflater.inflate(R.layout.foodshownotice_item, null);
	            holder.faceImageView = (ImageView) rowView.findViewById(R.id.faceImageView); 
	            holder.usernameTextView = (TextView) rowView.findViewById(R.id.usernameTextView); 
	            holder.datetimeTextView = (TextView) rowView.findViewById(R.id.datetimeTextView);  
	            holder.messageTextView = (TextView) rowView.findViewById(R.id.messageTextView);  
	            holder.fromTextView = (TextView) rowView.findViewById(R.id.fromTextView);  
	            holder.foodshowId = fm.Foodshowid;
	            holder.messageId = fm.Messageid;
	            holder.infoId = fm.Infoid;
	            holder.blogUsername = fm.Blogusername;
	            rowView.setTag(holder);
	            
	            holder.usernameTextView.setText(fm.Username);
	            holder.datetimeTextView.setText(fm.Datetime);
				// Messages are treated as HTML, so markup in them is rendered rather than shown as
				// text.
				holder.messageTextView.setText(Html.fromHtml(fm.Message));
				holder.fromTextView.setText("来自："+ fm.From);
				//下载头像图片
	            if(!(holder.faceImageView.isDrawingCacheEnabled())){
		            // The avatar address is the face-image base URL, then MD5.md5 of the username
		            // with argument 32, then ".jpg".
		            String faceString = ApplicationState.getFaceImageUrl() + MD5.md5(fm.Username,32) + ".jpg";           
			    	holder.faceImageView.setTag(faceString); 
					new downImageFaceTask().execute(holder.faceImageView,FoodShowNotice.this,1);
	                holder.faceImageView.setDrawingCacheEnabled(true);//标记已开始下载
	            }
	            viewMap.put(position, rowView);  
	        } else {  
	            ViewHolder tag = (ViewHolder) rowView.getTag();  
	        }  
	        return rowView;
	    }
	}
    /**
     * ViewHolder类目
     */
	public class ViewHolder {
		public ImageView faceImageView;
		public TextView usernameTextView;  
		public TextView datetimeTextView;  
		public TextView messageTextView; 
		public TextView fromTextView;
		public String foodshowId;
		public String messageId;
		public String infoId;
		public String blogUsername;
	}
	/********************************异步获取信息*****************************************/
	/**
	 * 获取通知信息
	 * 线程
	 */
	public class readTask extends AsyncTask<Object,Void,Void>{	
		@Override   
		protected Void doInBackground(Object... params){
			// Any failure leaves fmList null and keeps the exception message for the toast in
			// onPostExecute.
			try{
				/*获取网络信息*/
				//获取信息
		    	fmList = new JsonHandler(FoodShowNotice.this).getJsonFromUrl(httpParams, new TypeToken<LinkedList<FoodShowNotice_Module>>() {}.getType(), jsonString);
			}
			catch(Exception e){
				errorText = e.getMessage();
			}
	        return null;   
	    } 
		@Override   
	    protected void onPostExecute(Void result){
			//关闭进度条
	        if (pd != null){
	        	pd.dismiss();
	        }
	        // A null list means the load failed; an empty list still gets the footer and adapter,
	        // and the scroll listener then drops the footer because the count is 0.
	        if (fmList != null){
	        	//处理无通知
		        if (fmList.size() ==0){
		        	((TextView)findViewById(R.id.noneText)).setVisibility(View.VISIBLE);
		        }
		        /*给listView绑定信息*/
		        //添加更多布局
		    	listView.addFooterView(loadingLayout);
				//绑定到ListView
		        mMyAdapter = new MyAdapter(FoodShowNotice.this, fmList);
		        listView.setAdapter(mMyAdapter);
		        //绑定监听器
		        listView.setOnScrollListener(new scrollListener());
                //去除加载中
                ((TextView)findViewById(R.id.Loading)).setVisibility(View.GONE);
	        }
	        else{//如果出错则提示
	        	Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
	        }
	    }
	}
	/********************************下拉读取*****************************************/
    /**
     * 添加scrollListener监听滑动条对象类
     */
	private class scrollListener implements AbsListView.OnScrollListener{
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			//当全部信息读取完成，取消“更多”布局
			if (mMyAdapter.getCount() >=1000 || mMyAdapter.getCount()%10>0 || mMyAdapter.getCount()==0){
				listView.removeFooterView(loadingLayout);
				listView.setOnScrollListener(null);
			}
			//得到最后一条信息的序号
			lastItem = firstVisibleItem + visibleItemCount - 1;
		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			//如果滑动到最后一条
			if (lastItem >= mMyAdapter.getCount() && startRead==0 && (scrollState==SCROLL_STATE_IDLE || scrollState==SCROLL_STATE_FLING)){
				//设置为开始读取状态
				startRead = 1;
				new scrollTask().execute((Object[]) null);
			}
		}
		
	}
    /**
     * 读取信息
     * 线程
     */
	public class scrollTask extends AsyncTask<Object,Void,Void>{	
		//本次读取到的信息
		private LinkedList<Object> fmListNext = new LinkedList<Object>();
		@Override   
	    protected Void doInBackground(Object... params){   
			// j counts only the items appended by this load.
			j = 0;
			try{
				/*获取网络信息*/
				//设置页码
				JsonParam.removeParam(httpParams, "page");
		        httpParams.add(new JsonParam("page",String.valueOf(page+1)));
				//获取信息
		    	fmListNext = new JsonHandler(FoodShowNotice.this).getJsonFromUrl(httpParams, new TypeToken<LinkedList<FoodShowNotice_Module>>() {}.getType(), jsonString);
				// page advances only after the fetch returns, so a failed request asks for the
				// same page next time; fmListNext then stays the empty list it started as.
				page += 1;
			}
			catch(Exception e){
				errorText = e.getMessage();
			}
	        return null;   
	    } 
		@Override   
	    protected void onPostExecute(Void result){
			// Clearing the flag lets the next scroll to the footer start another load.
			startRead = 0;
			//添加信息
			Iterator<Object> iterator = fmListNext.iterator();
			while(iterator.hasNext()){
				FoodShowNotice_Module f = (FoodShowNotice_Module)iterator.next();
				fmList.add(f);
				j++;
			}
			//如果没有更多信息了，去掉下拉条。
			if (j==0){
				listView.removeFooterView(loadingLayout);
			}
        	// Rows appended above appear only after this notify.
        	mMyAdapter.notifyDataSetChanged();
	    }
	}
}
