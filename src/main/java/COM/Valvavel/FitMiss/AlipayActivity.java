/*
 * Lists the VIP packages a logged-in user can buy and starts a payment for the package tapped.
 * onCreate sends a visitor who is not logged in to LoginActivity and closes; otherwise readTask
 * fetches the price list as JSON into fcList, which MyAdapter displays. A tap reads the package
 * fields from the row's ViewHolder, builds a package code and a signed order string, and addTask
 * then records the order on the server with a GET. Only when the server answers with "success" is
 * the secure payer started with the signed string. These steps pass state to each other through
 * fields, so each task relies on the step before it having set them.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.Alipay.BaseHelper;
import COM.Valvavel.Alipay.MobileSecurePayHelper;
import COM.Valvavel.Alipay.MobileSecurePayer;
import COM.Valvavel.Alipay.Pay;
import COM.Valvavel.FunctionUtility.HttpPostGet;
import COM.Valvavel.FunctionUtility.OpenActivity;
import COM.Valvavel.Handler.BaseHandler;
import COM.Valvavel.Handler.BaseListActivity;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Handler.TopMenuHandler;
import COM.Valvavel.Json.JsonHandler;
import COM.Valvavel.Module.Alipay_Module;
import COM.Valvavel.Module.ApplicationState;
import COM.Valvavel.Module.JsonParam;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AlipayActivity extends BaseListActivity {
	private MyAdapter mMyAdapter;				//创建适配器MyAdapter对象
	private LinkedList<Object> fcList = null;						//创建列表fcList对象
	private String jsonString = null;									//json数据地址
	private ArrayList<JsonParam> httpParams = new ArrayList<JsonParam>();	//设置HTTP参数
	private String Url = null;
	private String result = "";
	private ProgressDialog pd = null;
	/**
	 * Generated on each tap by Pay.getOutTradeNo; it is sent to the server in addTask and also
	 * goes into the signed order.
	 */
	private String orderNumberString = "";
	private String errorText = "";
	/**
	 * Package code sent to the server, made of a level prefix plus the month count.
	 */
	private String taocan = "";
    private Pay pay = null;
    /**
     * Complete signed order string, handed to the payer once the server accepts the order.
     */
    private String info = "";
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alipay_activity);


		// After the login page is opened, this activity finishes, so none of the list loading
		// below runs for a visitor.
		if(!ApplicationState.checkLogin(getApplicationContext()))
		{			
			OpenActivity.open(this,new LoginActivity());
            Toast.makeText(getApplicationContext(), "您尚未登录无法购买VIP服务。", Toast.LENGTH_SHORT).show();
            finish();
		}
		else
		{
			jsonString = ApplicationState.getVipPriceListUrl();
	        //设定HTTP参数
	        httpParams.add(new JsonParam("username",ApplicationState.getUsername(getApplicationContext())));
			
			setData();
			// Static flag shared with Pay; set here so that a freshly opened list accepts a tap.
			Pay.clickEnable = true;
			BottomMenuHandler bbh = new BottomMenuHandler(this,0);		//底部菜单栏处理
			bbh.BindEvent();
		}
	}

	public void onResume() {
		super.onResume();
		TopMenuHandler tmh = new TopMenuHandler(this,"选择套餐");
		tmh.BindEvent();
	}
	
	/**
	 * The catch covers only the start of the task; failures during the download are reported
	 * through errorText in readTask.
	 */
	void setData()
	{
		try {
			new readTask().execute((Object[]) null);
		}
		catch (Exception e) {
			
		}
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		try{
			// The flag is cleared before any work, so repeated taps are ignored until onCreate or
			// the payer's result (Pay.mHandler) sets it back.
			if(Pay.clickEnable)
			{
				Pay.clickEnable = false;
				// MyAdapter.getView set this tag, so the row view carries its package fields.
				ViewHolder hvHolder = (ViewHolder) v.getTag();
				String titleString = hvHolder.vipTitleString;
				String priceString = hvHolder.vipPriceString;
				// Maps the package level to a prefix and appends the month count, for example type
				// "2" with time "6" gives "zhong6". An unlisted type leaves taocan as the previous
				// tap set it.
				if(hvHolder.vipTypeString.equals("1"))
				{
					taocan = "chu" + hvHolder.vipTimeString;
				}
				else if(hvHolder.vipTypeString.equals("2"))
				{
					taocan = "zhong" + hvHolder.vipTimeString;
				}
				else if(hvHolder.vipTypeString.equals("3"))
				{
					taocan = "gao" + hvHolder.vipTimeString;
				}
				
				MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(this);
				// 检测安全支付服务是否安装
				boolean isMobile_spExist = mspHelper.detectMobile_sp();
				// An order is prepared only when the secure-pay service is detected.
				if(isMobile_spExist)
				{
					orderNumberString = Pay.getOutTradeNo();
				    //商品名称，价格，订单号
				    pay = new Pay(this, titleString, priceString, orderNumberString);
				    
				    String orderInfo = pay.getOrderInfo(0);
				    String signType = pay.getSignType();
				    String strsign = pay.sign(signType, orderInfo);
				    // The signature is URL-encoded and wrapped in quotes, so info takes the shape
				    // orderInfo&sign="<encoded>"&<sign type text>.
				    strsign = URLEncoder.encode(strsign);
		            info = orderInfo + "&sign=" + "\"" + strsign + "\"" + "&" +pay.getSignType();
				    
				    //访问vip管理页添加购买记录
			        pd = new BaseHandler(this).progressDlg("订单成中，请稍候");
			        // This only records the order on the server; the payer is started later from
			        // addTask.onPostExecute.
			        new addTask().execute((Object[]) null);
				}
			}
		}
		catch(Exception e)
    	{
    		
    	}
	}
	
	//创建适配器MyAdapter类
	private final class MyAdapter extends ArrayAdapter<Object> {
		/**
		 * Keeps one inflated row per position, so convertView is never reused and each row is
		 * built only once; the map grows to the size of the list.
		 */
		private Map<Integer, View> viewMap = new HashMap<Integer, View>();
		public MyAdapter(Activity activity, List<Object> newsList) {
			super(activity, 0, newsList);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = viewMap.get(position);
			if (rowView == null) {
				Alipay_Module fc = (Alipay_Module) fcList.get(position);	//读入套餐
				LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();	//装载套餐列表项样式
				ViewHolder holder = new ViewHolder();
				rowView = inflater.inflate(R.layout.alipay_item, null);
				holder.alipayTitle = (TextView) rowView.findViewById(R.id.alipayTitle);
				holder.alipayTime = (TextView) rowView.findViewById(R.id.alipayTime);
				holder.alipayPrice = (TextView) rowView.findViewById(R.id.alipayPrice);
				rowView.setTag(holder);
				holder.alipayTitle.setText(fc.Title);
				holder.alipayTime.setText("时间：" + fc.Time + "个月");
				holder.alipayPrice.setText("价格：" + fc.Price + "元");
				// The raw strings are stored on the holder so onListItemClick can read the tapped
				// package without indexing fcList.
				holder.vipPriceString = fc.Price;
				holder.vipTimeString = fc.Time;
				holder.vipTitleString = fc.Title;
				holder.vipTypeString = fc.Viptype;
				viewMap.put(position, rowView);
			} else {
				ViewHolder tag = (ViewHolder) rowView.getTag();
			}
			return rowView;
		}
	}

	//http异步读取VIP套餐价格列表
	public class readTask extends AsyncTask<Object, Void, Void> {
		public readTask(){}
		protected Void doInBackground(Object... arg0) {
			try {
				// A null fcList after this call marks a failed download; onPostExecute uses that
				// to choose between showing the list and showing errorText.
				fcList = new JsonHandler(AlipayActivity.this).getJsonFromUrl(
						httpParams,
						new TypeToken<LinkedList<Alipay_Module>>() {
						}.getType(), jsonString);
			}
            catch (Exception e) {
            	errorText = e.getMessage();
        	}
			return null;
		}

		protected void onPostExecute(Void result) {
			if (fcList != null)// 如果fcList非空，则说明读取成功
			{
				// An empty list makes noneText visible, but the adapter is still installed and the
				// loading text is still hidden.
				if(fcList.size() == 0)
				{
					TextView NoneText = (TextView) AlipayActivity.this.findViewById(R.id.noneText);
					NoneText.setVisibility(View.VISIBLE);
				}
				mMyAdapter = new MyAdapter(AlipayActivity.this, fcList);		//生成适配器
	            setListAdapter(mMyAdapter);
				TextView LoadingText = (TextView) AlipayActivity.this.findViewById(R.id.Loading);
				LoadingText.setVisibility(View.GONE);
			} else {	// 否则提示错误信息
				// On failure the loading text stays visible and only the error message is shown.
				Toast.makeText(getApplicationContext(),errorText, Toast.LENGTH_SHORT).show();
			}	 
		}
	}
	
	public  class ViewHolder {
	        
	        public TextView alipayTitle;
	        public TextView alipayTime;
	        public TextView alipayPrice;
	        
	        public String vipTitleString;
	        public String vipTimeString;
	        public String vipPriceString;
	        public String vipTypeString;
    }

	public class addTask extends AsyncTask<Object, Void, Void> {
    	public addTask(){}
		@SuppressWarnings("deprecation")
		protected Void doInBackground(Object... arg0) {
			try {
				// Each value is URL-encoded before it goes into the query string, so characters
				// such as & or spaces in the username, order number or package code do not split
				// the parameters.
				Url = ApplicationState.getVipPayUrl() + "?username=" + URLEncoder.encode(ApplicationState.getUsername(getApplicationContext())) + "&ordernumber=" + URLEncoder.encode(orderNumberString)+ "&taocan=" + URLEncoder.encode(taocan);
				result = new HttpPostGet(Url).Get(AlipayActivity.this);
			} catch (Exception e) {
				errorText = e.getMessage();
			}
			return null;
		}
		
	    protected void onPostExecute(Void results) {
	    	pd.dismiss();
	    	if(errorText != "")
	    	{
	    		Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
	    	}
	    	else
	    	{
	    		// As in the other server calls, success means the response contains "success"
	    		// somewhere.
	    		if(result.indexOf("success") == -1)
	    		{
	    			Toast.makeText(getApplicationContext(), result, Toast.LENGTH_SHORT).show();
	    		}
	    		else
	    		{
	    			 try {
	    				 MobileSecurePayer msp = new MobileSecurePayer();
	    				 // 1 为支付请求标识
	     		         boolean bRet = msp.pay(info, pay.mHandler, 1, AlipayActivity.this);
	     		         if (bRet){
	     		              // When the request starts, any progress dialog held by pay is closed
	     		              // and replaced by the paying dialog, which is stored in
	     		              // pay.mProgress.
	     		              pay.closeProgress();
	     		              pay.mProgress = BaseHelper.showProgress(AlipayActivity.this, null, "正在支付", false,true);
	     		         }
	     		     }
	     		     catch (Exception e) {
	     		           Toast.makeText(AlipayActivity.this, R.string.remote_call_failed, Toast.LENGTH_SHORT).show();
	     		     }
	    		}
	    	}
	    }
	}
	
}
