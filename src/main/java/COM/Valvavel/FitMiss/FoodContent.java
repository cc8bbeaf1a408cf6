/*
 * Shows the details of one food item and lets the user favourite it or record it. On creation it
 * reads the "Id" extra and sends it, with the username and VIP flag, to a content URL in a
 * background readTask. The first returned record then fills text views, a rating label and a
 * picture. Two matching rows of buttons share listeners: the fav buttons post the id through
 * favTask and show the reply as a toast, and the record buttons open FoodRecord with the food's
 * heat scaled to 100 grams. Background tasks write errorText, fmList and fm, UI callbacks read
 * them, and the record buttons read the fm that setData assigns.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.FunctionUtility.HttpPostGet;
import COM.Valvavel.FunctionUtility.OpenActivity;
import COM.Valvavel.Handler.BaseActivity;
import COM.Valvavel.Handler.BaseHandler;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Handler.TopMenuHandler;
import COM.Valvavel.Json.JsonHandler;
import COM.Valvavel.Module.ApplicationState;
import COM.Valvavel.Module.FoodContent_Module;
import COM.Valvavel.Module.JsonParam;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;

public class FoodContent extends BaseActivity {
	
	/**
	 * Holds the message of the last exception caught by either background task; onPostExecute
	 * shows it when a request produced no result.
	 */
	private String errorText;
	/**
	 * Holds the food content URL from ApplicationState, not JSON text; readTask fetches from it.
	 */
	private String jsonString = null;
	/**
	 * Base URL for adding a favourite; favTask appends its query string to it.
	 */
	private String jsonFoodFavAdd = null;
	/**
	 * Request parameters (id, username, isvip) that onCreate builds before readTask starts, so the
	 * background thread only reads them.
	 */
	private ArrayList<JsonParam> httpParams = new ArrayList<JsonParam>();
	/**
	 * Stays null until readTask parses a reply; onPostExecute uses a non-null value as its success
	 * signal.
	 */
	private LinkedList<Object> fmList = null;
	
	private TextView foodTitle = null;
	private TextView foodAnothername = null;
	private TextView foodHeat = null;
	private TextView foodWeight = null;
	private TextView foodGongXiao = null;
	private TextView foodClass = null;
	private TextView foodJieShao = null;
	private TextView foodYYJZ = null;
	private TextView foodSYXG = null;
	private TextView foodSYRQ = null;
	private TextView foodGongxiao = null;
	private TextView foodYuanliao = null;
	private TextView foodZhuliao = null;
	private TextView foodFuliao = null;
	private TextView foodTiaoliao = null;
	private TextView foodTAG = null;
	private TextView foodKouwei = null;
	private TextView foodSWZF = null;
	
	private ImageView foodPic = null;
	/**
	 * Hidden unless the record has a non-empty Anothername.
	 */
	private LinearLayout foodAnothernameLayout = null;
	private LinearLayout foodButtonLayout = null;
	
	/**
	 * Each layout wraps one text section and is set to GONE when the matching raw field is empty.
	 */
	private LinearLayout layoutJieshao = null;
	private LinearLayout layoutYYJZ = null;
	private LinearLayout layoutSYXG = null;
	private LinearLayout layoutSYRQ = null;
	private LinearLayout layoutGongxiao = null;
	private LinearLayout layoutYuanliao = null;
	private LinearLayout layoutZhuliao = null;
	private LinearLayout layoutFuliao = null;
	private LinearLayout layoutTiaoliao = null;
	private LinearLayout layoutTAG = null;
	private LinearLayout layoutKouwei = null;
	private LinearLayout layoutSWZF = null;
	
	private Button favBtn = null;
	private Button zaocanBtn = null;
	private Button wucanBtn = null;
	private Button wancanBtn = null;
	private Button jiacanBtn = null;
	/**
	 * Buttons with the suffix 2 form a second row that mirrors the first, with the same tags and
	 * listener types.
	 */
	private Button favBtn2 = null;
	private Button zaocanBtn2 = null;
	private Button wucanBtn2 = null;
	private Button wancanBtn2 = null;
	private Button jiacanBtn2 = null;
	
	/**
	 * Food id taken from the launching Intent's extras; it is the "id" request parameter and the
	 * id posted as a favourite.
	 */
	private String Id = null;
	
	/**
	 * First record of fmList, assigned in setData; recordBtnClick reads its Title, Heat, Weight
	 * and Id.
	 */
	FoodContent_Module fm = null;
	
	private ProgressDialog pd = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below, or those calls find
        // nothing.
        setContentView(R.layout.foodcontent_activity);
        
        this.foodTitle = (TextView) this.findViewById(R.id.foodTitle);
        this.foodAnothername = (TextView) this.findViewById(R.id.foodAnothername);
        this.foodHeat = (TextView) this.findViewById(R.id.foodHeat);
        this.foodWeight = (TextView) this.findViewById(R.id.foodWeight);
        this.foodGongXiao = (TextView) this.findViewById(R.id.foodGongXiao);
        this.foodClass = (TextView) this.findViewById(R.id.foodClass);
        this.foodJieShao = (TextView) this.findViewById(R.id.foodJieShao);
        this.foodYYJZ = (TextView) this.findViewById(R.id.foodYYJZ);
        this.foodPic = (ImageView) this.findViewById(R.id.foodPic);
        this.foodAnothernameLayout = (LinearLayout) this.findViewById(R.id.foodAnothernameLayout);
        this.foodButtonLayout = (LinearLayout) this.findViewById(R.id.foodButtonLayout);
        this.foodSYXG = (TextView) this.findViewById(R.id.foodSYXG);
        this.foodSYRQ = (TextView) this.findViewById(R.id.foodSYRQ);
        this.foodGongxiao = (TextView) this.findViewById(R.id.foodGongxiao);
        this.foodYuanliao = (TextView) this.findViewById(R.id.foodYuanliao);
        this.foodZhuliao = (TextView) this.findViewById(R.id.foodZhuliao);
        this.foodFuliao = (TextView) this.findViewById(R.id.foodFuliao);
        this.foodTiaoliao = (TextView) this.findViewById(R.id.foodTiaoliao);
        this.foodTAG = (TextView) this.findViewById(R.id.foodTAG);
        this.foodKouwei = (TextView) this.findViewById(R.id.foodKouwei);
        this.foodSWZF = (TextView) this.findViewById(R.id.foodSWZF);
        
        this.layoutJieshao = (LinearLayout) this.findViewById(R.id.layoutJieshao);
        this.layoutYYJZ = (LinearLayout) this.findViewById(R.id.layoutYYJZ);
        this.layoutSYXG = (LinearLayout) this.findViewById(R.id.layoutSYXG);
        this.layoutSYRQ = (LinearLayout) this.findViewById(R.id.layoutSYRQ);
        this.layoutGongxiao = (LinearLayout) this.findViewById(R.id.layoutGongxiao);
        this.layoutYuanliao = (LinearLayout) this.findViewById(R.id.layoutYuanliao);
        this.layoutZhuliao = (LinearLayout) this.findViewById(R.id.layoutZhuliao);
        this.layoutFuliao = (LinearLayout) this.findViewById(R.id.layoutFuliao);
        this.layoutTiaoliao = (LinearLayout) this.findViewById(R.id.layoutTiaoliao);
        this.layoutTAG = (LinearLayout) this.findViewById(R.id.layoutTAG);
        this.layoutKouwei = (LinearLayout) this.findViewById(R.id.layoutKouwei);
        this.layoutSWZF = (LinearLayout) this.findViewById(R.id.layoutSWZF);
        
        // Runs before the highlighting at the end of onCreate, which needs these buttons already
        // looked up.
        this.setButton();
		
        // getExtras() must be non-null here, so this activity expects to be started with an "Id"
        // extra.
        this.Id = this.getIntent().getExtras().getString("Id");
        
        this.jsonString = ApplicationState.getFoodContentUrl();
        this.jsonFoodFavAdd = ApplicationState.getFoodFavAddUrl();
        
        this.httpParams.add(new JsonParam("id", this.Id));
        this.httpParams.add(new JsonParam("username", ApplicationState.getUsername(this.getApplicationContext())));
        this.httpParams.add(new JsonParam("isvip", ApplicationState.IsVipEndDateTime().toString()));
        
        BaseHandler bh = new BaseHandler(this);
		// The dialog is created before readTask starts, and the task dismisses it in onPostExecute
		// whatever the outcome.
		this.pd = bh.progressDlg("加载中，请稍后。");
        
        // Loads asynchronously; the views keep their layout defaults and the Loading text stays
        // visible until the reply arrives.
        new readTask().execute((Object[]) null);
        
        BottomMenuHandler bbh = new BottomMenuHandler(FoodContent.this, 0);
		bbh.BindEvent();
		
		// Marks in red both copies of the button whose name matches
		// ApplicationState.SelectFoodType; any other value leaves every button unmarked.
		if (ApplicationState.SelectFoodType.equals("zaocan"))
		{
			zaocanBtn.setTextColor(Color.RED);
			zaocanBtn2.setTextColor(Color.RED);
		}
		else if (ApplicationState.SelectFoodType.equals("wucan"))
		{
			wucanBtn.setTextColor(Color.RED);
			wucanBtn2.setTextColor(Color.RED);
		}
		else if (ApplicationState.SelectFoodType.equals("wancan"))
		{
			wancanBtn.setTextColor(Color.RED);
			wancanBtn2.setTextColor(Color.RED);
		}
		else if (ApplicationState.SelectFoodType.equals("jiacan"))
		{
			jiacanBtn.setTextColor(Color.RED);
			jiacanBtn2.setTextColor(Color.RED);
		}
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Rebinding on every resume keeps the top menu handler's events attached after the
        // activity returns to the foreground.
        TopMenuHandler tmh = new TopMenuHandler(FoodContent.this, "食物详情");
		tmh.BindEvent();
    }
    
    private void setButton() {
    	this.favBtn = (Button) this.findViewById(R.id.favBtn);
        this.zaocanBtn = (Button) this.findViewById(R.id.zaocanBtn);
        this.wucanBtn = (Button) this.findViewById(R.id.wucanBtn);
        this.wancanBtn = (Button) this.findViewById(R.id.wancanBtn);
        this.jiacanBtn = (Button) this.findViewById(R.id.jiacanBtn);
    	this.favBtn2 = (Button) this.findViewById(R.id.favBtn2);
        this.zaocanBtn2 = (Button) this.findViewById(R.id.zaocanBtn2);
        this.wucanBtn2 = (Button) this.findViewById(R.id.wucanBtn2);
        this.wancanBtn2 = (Button) this.findViewById(R.id.wancanBtn2);
        this.jiacanBtn2 = (Button) this.findViewById(R.id.jiacanBtn2);
        
        // Each tag is passed unchanged as the "types" extra to FoodRecord, so the two copies of a
        // button record the same way.
        this.zaocanBtn.setTag("1");
        this.wucanBtn.setTag("2");
        this.wancanBtn.setTag("3");
        this.jiacanBtn.setTag("4");
        this.zaocanBtn2.setTag("1");
        this.wucanBtn2.setTag("2");
        this.wancanBtn2.setTag("3");
        this.jiacanBtn2.setTag("4");
        
        this.zaocanBtn.setOnClickListener(new recordBtnClick());
        this.wucanBtn.setOnClickListener(new recordBtnClick());
        this.wancanBtn.setOnClickListener(new recordBtnClick());
        this.jiacanBtn.setOnClickListener(new recordBtnClick());
        this.favBtn.setOnClickListener(new OnFavBtn());
        this.zaocanBtn2.setOnClickListener(new recordBtnClick());
        this.wucanBtn2.setOnClickListener(new recordBtnClick());
        this.wancanBtn2.setOnClickListener(new recordBtnClick());
        this.jiacanBtn2.setOnClickListener(new recordBtnClick());
        this.favBtn2.setOnClickListener(new OnFavBtn());
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu creation and item handling are both delegated to BaseHandler; onOptionsItemSelected
		// always returns true, so every item counts as handled here.
		new BaseHandler(this).createFoodSearchMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		new BaseHandler(this).createFoodSearchMenuAction(item);
		return true;
	}
	
	private class OnFavBtn implements View.OnClickListener {

		public void onClick(View v) {
			// Passes the current Id as params[0]; favTask turns it into the belongid query value.
			new favTask().execute(Id);
		}
	}
    
    public class favTask extends AsyncTask<Object, String, String> {
    	
    	@Override
		protected String doInBackground(Object... params) {
			String response = null;
			try
			{
				// Builds a query string from username, loginmd5 and belongid, each URL-encoded
				// with the single-argument URLEncoder.encode, which uses the platform default
				// charset; the password parameters go in the POST body instead.
				String favURL = jsonFoodFavAdd + "?username=" + URLEncoder.encode(ApplicationState.getUsername(FoodContent.this.getApplicationContext()));
				favURL += "&loginmd5=" + URLEncoder.encode(ApplicationState.getLoginMD5(FoodContent.this.getApplicationContext()));
				favURL += "&belongid=" + URLEncoder.encode(String.valueOf(params[0]));
				
				HttpPostGet hp = new HttpPostGet(favURL);
				response = hp.Post(ApplicationState.getPasswordParams(getApplicationContext()), FoodContent.this);
			}
			catch (Exception e)
			{
				// Any failure leaves response null, which sends onPostExecute into its error toast
				// branch.
				errorText = e.getMessage();
			}
			
			return response;
		}
    	
    	@Override
		protected void onPostExecute(String result) {
    		// Handles three kinds of reply. "success" shows a fixed message. A reply containing
    		// "|back" has that marker removed, opens LoginActivity and shows the remaining text,
    		// so "msg|back" shows "msg". Any other non-empty text is shown as it is.
    		if (result != null && !result.equals(""))
			{
    			String showText = "";
    			
    			if (result.equals("success"))
    			{
    				showText = "收藏成功";
    			}
    			else if (result.indexOf("|back") >= 0)
    			{
    				showText = result.replace("|back", "");
    				OpenActivity.open(FoodContent.this, new LoginActivity());
    			}
    			else
    			{
    				showText = result;
    			}
    			Toast.makeText(FoodContent.this.getApplicationContext(), showText, Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(FoodContent.this.getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
			}
		}
    	
    }
    
    public class readTask extends AsyncTask<Object, Void, Void> {
    	
    	@Override
		protected Void doInBackground(Object... params) {
			try
			{
				JsonHandler jh = new JsonHandler(FoodContent.this);
		        // The TypeToken gives Gson the generic type LinkedList<FoodContent_Module>,
		        // because type erasure removes it from a plain class literal; the result is stored
		        // in the shared fmList field.
		        fmList = jh.getJsonFromUrl(httpParams, new TypeToken<LinkedList<FoodContent_Module>>() {}.getType(), jsonString);
			}
			catch (Exception e)
			{
				errorText = e.getMessage();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread, so the dialog is dismissed and the views are touched here
			// rather than in doInBackground.
			FoodContent.this.pd.dismiss();
			
			if (fmList != null)
			{
				this.setData();
				
				TextView Loading = (TextView) findViewById(R.id.Loading);
				Loading.setVisibility(View.GONE);
			}
			else
			{
				Toast.makeText(FoodContent.this.getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
			}
		}
		
		private void setData() {
			// Uses only the first record of the list; any others are ignored.
			fm = (FoodContent_Module)fmList.get(0);
			String starTextString = null;
			try
			{
				// The rating comes from Cal divided by Weight. For example, Cal 60 and Weight 100
				// give 0.6, which falls in (0.50, 0.90] and selects the four-star text. A ratio of
				// 0.50 or below selects five stars and one above 4.00 selects one star. If parsing
				// throws, the empty catch leaves starTextString null.
				Double weightCalDouble = Double.parseDouble(fm.Cal) / Double.parseDouble(fm.Weight);
				if (weightCalDouble <= 0.50)
				{
					starTextString = "五星减肥食物";
				}
				else if (weightCalDouble > 0.50 && weightCalDouble <= 0.90)
				{
					starTextString = "四星减肥食物";
				}
				else if (weightCalDouble > 0.90 && weightCalDouble <= 2.00)
				{
					starTextString = "三星减肥食物";
				}
				else if (weightCalDouble > 2.00 && weightCalDouble <= 4.00)
				{
					starTextString = "二星减肥食物";
				}
				else
				{
					starTextString = "一星减肥食物";
				}
			}
			catch (Exception e)
			{
				
			}
			
			foodTitle.setText(fm.Title + "的减肥功效");
			if (!fm.Anothername.equals(""))
			{
				foodAnothernameLayout.setVisibility(View.VISIBLE);
				foodAnothername.setText("别名：" + fm.Anothername);
			}
			foodButtonLayout.setVisibility(View.VISIBLE);
			foodHeat.setText("热量：" + fm.Heat + ApplicationState.HeatUnit());
			foodWeight.setText("重量：" + fm.Weight + "克");
			foodGongXiao.setText("功效：" + starTextString);
		    foodClass.setText("分类：" + fm.Classtitle1 + " » " + fm.Classtitle2);
			// Each section is rendered with Html.fromHtml. CRLF pairs become <br> so line breaks
			// survive HTML rendering, and U+3000 ideographic spaces are removed.
			foodJieShao.setText(Html.fromHtml(fm.Jieshao.replace("\r\n", "<br>").replace("\u3000", "")));
			foodYYJZ.setText(Html.fromHtml(fm.Yyjz.replace("\r\n", "<br>").replace("\u3000", "")));
			foodSYXG.setText(Html.fromHtml(fm.Syxg.replace("\r\n", "<br>").replace("\u3000", "")));
			foodSYRQ.setText(Html.fromHtml(fm.Syrq.replace("\r\n", "<br>").replace("\u3000", "")));
			foodGongxiao.setText(Html.fromHtml(fm.Gongxiao.replace("\r\n", "<br>").replace("\u3000", "")));
			foodYuanliao.setText(Html.fromHtml(fm.Yuanliao.replace("\r\n", "<br>").replace("\u3000", "")));
			foodZhuliao.setText(Html.fromHtml(fm.Zhuliao.replace("\r\n", "<br>").replace("\u3000", "")));
			foodFuliao.setText(Html.fromHtml(fm.Fuliao.replace("\r\n", "<br>").replace("\u3000", "")));
			foodTiaoliao.setText(Html.fromHtml(fm.Tiaoliao.replace("\r\n", "<br>").replace("\u3000", "")));
			foodTAG.setText(Html.fromHtml(fm.Tag.replace("\r\n", "<br>").replace("\u3000", "")));
			foodKouwei.setText(Html.fromHtml(fm.Kouwei.replace("\r\n", "<br>").replace("\u3000", "")));
			foodSWZF.setText(Html.fromHtml(fm.Swzf.replace("\r\n", "<br>").replace("\u3000", "")));
			
			// Visibility is decided from the raw field, not the rendered text, so a field that
			// holds only CRLF or U+3000 keeps its section visible.
			if (fm.Jieshao.equals(""))
			{
				layoutJieshao.setVisibility(View.GONE);
			}
			if (fm.Yyjz.equals(""))
			{
				layoutYYJZ.setVisibility(View.GONE);
			}
			if (fm.Syxg.equals(""))
			{
				layoutSYXG.setVisibility(View.GONE);
			}
			if (fm.Syrq.equals(""))
			{
				layoutSYRQ.setVisibility(View.GONE);
			}
			if (fm.Gongxiao.equals(""))
			{
				layoutGongxiao.setVisibility(View.GONE);
			}
			if (fm.Yuanliao.equals(""))
			{
				layoutYuanliao.setVisibility(View.GONE);
			}
			if (fm.Zhuliao.equals(""))
			{
				layoutZhuliao.setVisibility(View.GONE);
			}
			if (fm.Fuliao.equals(""))
			{
				layoutFuliao.setVisibility(View.GONE);
			}
			if (fm.Tiaoliao.equals(""))
			{
				layoutTiaoliao.setVisibility(View.GONE);
			}
			if (fm.Tag.equals(""))
			{
				layoutTAG.setVisibility(View.GONE);
			}
			if (fm.Kouwei.equals(""))
			{
				layoutKouwei.setVisibility(View.GONE);
			}
			if (fm.Swzf.equals(""))
			{
				layoutSWZF.setVisibility(View.GONE);
			}
			
			// The drawing cache flag works as a one-time guard: it is enabled right after the
			// download starts, so a later setData call does not fetch the picture again.
			if (!foodPic.isDrawingCacheEnabled())
			{
				// The "b_"-prefixed picture URL is stored in the view's tag before the view is
				// handed to downImageFoodTask together with this activity.
				foodPic.setTag(ApplicationState.getImageUrl() + "b_" + fm.Pic);
				downImageFoodTask task = new downImageFoodTask();
	        	task.execute(foodPic, FoodContent.this);
	        	foodPic.setDrawingCacheEnabled(true);
			}
		}
    	
    }
    
    public class recordBtnClick implements View.OnClickListener {

		public void onClick(View v) {
    		
		    Bundle mybundle = new Bundle();
            
            Calendar c = Calendar.getInstance();

            mybundle.putString("addOrEdit", "add");
            mybundle.putString("datetime", ApplicationState.RecordDatetime);
            // The tag of the clicked button, "1" to "4", becomes the "types" extra.
            mybundle.putString("types", v.getTag().toString());
            mybundle.putString("title", fm.Title);
            DecimalFormat df = new DecimalFormat("#.00");
            // Heat is normalised to 100 grams as Heat / Weight * 100 and formatted with "#.00".
            // For example, Heat 150 and Weight 300 give 50.00, while Heat 1 and Weight 200 give
            // .50 with no leading digit. That is why weight is always sent as "100".
            mybundle.putString("heat", df.format(Double.parseDouble(fm.Heat) / Double.parseDouble(fm.Weight) * 100));
            mybundle.putString("weight", "100");
            mybundle.putString("belongId", fm.Id);
            // The record screen opens in "add" mode with the date taken from
            // ApplicationState.RecordDatetime.
            Intent myintent = new Intent(FoodContent.this, FoodRecord.class);
            myintent.putExtras(mybundle);
            
            FoodContent.this.startActivity(myintent);
		}
	}
    
}
