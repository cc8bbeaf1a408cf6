/*
 * Builds the home screen. On create it starts a one-shot location fix or asks to turn location on,
 * may show a data-network tip, wires nine navigation buttons and the bottom menu, and creates
 * cache folders on the SD card. It also stamps today's date into ApplicationState and starts the
 * TimerCheck notification. The two location listeners store a fix in SharedUtility and unregister
 * themselves. onResume restarts them after the user returns from location settings, and onDestroy
 * unregisters them. The navigation listeners share the static ApplicationState.clickok flag, and
 * the back key asks before killing the process.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.FunctionUtility.IOFile;
import COM.Valvavel.FunctionUtility.LocationBool;
import COM.Valvavel.FunctionUtility.NetworkState;
import COM.Valvavel.FunctionUtility.OpenActivity;
import COM.Valvavel.FunctionUtility.SharedUtility;
import COM.Valvavel.Handler.BaseActivity;
import COM.Valvavel.Handler.BaseHandler;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Handler.TimerCheck;
import COM.Valvavel.Module.ApplicationState;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TableRow;

import java.io.File;
import java.util.Calendar;

public class FitMissMain extends BaseActivity {
	private Button calImageView = null ;
	private Button historyImageView = null ;
	private Button anaImageView = null ;
	private Button foodImageView = null ;
	private Button sportsImageView = null ;
	private Button toolImageView = null ;
	private Button profileImageView = null ;
	private Button adImageView = null ;
	private Button aboutImageView = null ;
	private Button searchImageView = null ;
	private TimerCheck timerCheck = null;
	private Button hohobutton=null;
	/**
	 * Set only when the user accepts the location-settings dialog; onResume checks it so location
	 * updates start once location has been switched on.
	 */
	private boolean isGpsSettingOpen=false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Either registers for location updates at once or shows a dialog; the dialog does not
		// block, so the rest of onCreate carries on without waiting for the answer.
		openGPSSettings();
		NetworkState nState = new NetworkState(this);
		// The tip is shown only when the network check passes and the value read for Gprspic
		// equals the empty string.
		if(nState.CheckNetwork()&&"".equals(new SharedUtility(this).read("Gprspic")))
		{
			nState.showGprsTips();
		}
		this.calImageView = (Button) findViewById(R.id.healthBtn);
		this.historyImageView = (Button) findViewById(R.id.addfoodBtn);
		this.anaImageView = (Button) findViewById(R.id.addsportsBtn);
		this.foodImageView=(Button) findViewById(R.id.foodBtn);
		this.sportsImageView=(Button) findViewById(R.id.sportsBtn);
		this.toolImageView = (Button) findViewById(R.id.toolBtn);
		this.profileImageView = (Button) findViewById(R.id.profileBtn);
		this.adImageView = (Button) findViewById(R.id.adBtn);
		this.aboutImageView = (Button) findViewById(R.id.aboutBtn);
		calImageView.setOnClickListener(new CalBtnTouch());
		historyImageView.setOnClickListener(new HistoryBtnTouch());
		anaImageView.setOnClickListener(new AnaBtnTouch());
		foodImageView.setOnClickListener(new FoodBtnTouch());
		sportsImageView.setOnClickListener(new SportsBtnTouch());
		toolImageView.setOnClickListener(new ToolBtnTouch());
		profileImageView.setOnClickListener(new ProfileBtnTouch());
		adImageView.setOnClickListener(new AdBtnTouch());
		aboutImageView.setOnClickListener(new AboutBtnTouch());
		// The background and click handler of searchImageView are set in onResume rather than
		// here, because they depend on login and VIP state, which is read again on every resume.
		searchImageView=(Button) findViewById(R.id.searchBtn);
		BottomMenuHandler bbh = new BottomMenuHandler(this,0);
		bbh.BindEvent();

		// Writes 3.45 under HistoryVersion when the key reads as null or holds any other value;
		// when it already holds 3.45 nothing is written.
		if (new SharedUtility(this).read("HistoryVersion")==null || !new SharedUtility(this).read("HistoryVersion").equals("3.45")) {
			new SharedUtility(this).add("HistoryVersion","3.45");
		}
		// Creates FitMissCache and its face subfolder; an exception is printed and startup
		// continues.
		if(IOFile.sdcardExist()){ // 有SD卡
			try{
				IOFile.createFolder(new File(IOFile.createSDCardPath("FitMissCache")));
				IOFile.createFolder(new File(IOFile.createSDCardPath("FitMissCache") + "face/"));
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}else{
			System.out.println("不存在sdcard");

		}
		Calendar cal = Calendar.getInstance();
		// Calendar.MONTH is zero-based, hence the +1, and no part is zero-padded, so month index 2
		// and day 7 end in "-3-7". HistoryBtnTouch and AnaBtnTouch rebuild the same format.
		ApplicationState.RecordDatetime = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH)+1) + "-" + cal.get(Calendar.DAY_OF_MONTH);
		// Clears any food type chosen earlier so later screens start without a selection.
		ApplicationState.SelectFoodType = "";
		setSmallScreen();
		BaseHandler bh = new BaseHandler(this);
		bh.checkVersion(false);
		// Kept in a field so quitDialog can stop its notification before the process is killed.
		timerCheck = new TimerCheck(FitMissMain.this,R.drawable.tubiao);
		timerCheck.setNotify();
	}
	//调整布局，分辨率<1.5
	public void setSmallScreen(){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float screenWidth = dm.widthPixels;
		float screenHeight = dm.heightPixels;
		// For a 480x800 screen the ratio is about 1.67 and the layout's padding stays. For 480x640
		// it is about 1.33, so the three rows get tighter padding: 20 on top of the first row, and
		// 5 elsewhere.
		if(screenHeight / screenWidth < 1.5){
			((TableRow)findViewById(R.id.tablerow1)).setPadding(0,20,0,5);
			((TableRow)findViewById(R.id.tablerow2)).setPadding(0, 5, 0, 5);
			((TableRow)findViewById(R.id.tablerow3)).setPadding(0, 5, 0, 5);
		}
		Log.v("debug", Float.toString(screenHeight/screenWidth));
	}

	/*按返回键，提示对话框*/
	protected void quitDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(FitMissMain.this);
		builder.setMessage("确定要退出吗?");
		builder.setTitle("提示");
		builder.setPositiveButton("确认",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Clears TimerCheck and stops its notification first, because killProcess ends the
				// app at once and nothing after it runs.
				if (timerCheck!=null) {
					TimerCheck.clearAll();
					timerCheck.stopNotify();
				}
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		BaseHandler bh = new BaseHandler(this);
		bh.createMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		BaseHandler bh = new BaseHandler(this);
		bh.createMenuSelected(item);
		return true;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
	    boolean ret = false; 
	    // The repeat-count check ignores auto-repeat events from a held key, so one press opens
	    // one dialog. Other keys return false without calling super.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { 
	    	quitDialog();
	        ret = true; 
	    } 
	    return ret; 
	} 

	/**
	 * On the first non-null fix, this stores longitude under jindu and latitude under weidu, then
	 * unregisters itself, so it saves at most one fix per registration.
	 */
	private final LocationListener GPSLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				new SharedUtility(getApplicationContext()).add("jindu", location.getLongitude()+"");
				new SharedUtility(getApplicationContext()).add("weidu", location.getLatitude()+"");
				Log.i("debug","GPS_Location changed : Lat: "+ location.getLatitude() + " Lng: " + location.getLongitude());
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				locationManager.removeUpdates(GPSLocationListener);
			}
		}
		@Override
		public void onProviderDisabled(String provider) {		}
		@Override
		public void onProviderEnabled(String provider) { 		}
		@Override
		public void onStatusChanged(String provider, int status,Bundle extras) { 	}
	};
	/**
	 * Works the same way as GPSLocationListener but is fed by the network provider; both write the
	 * same keys, so whichever reports later overwrites the other.
	 */
	private final LocationListener NetworkLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				new SharedUtility(getApplicationContext()).add("jindu", location.getLongitude()+"");
				new SharedUtility(getApplicationContext()).add("weidu", location.getLatitude()+"");
				Log.i("debug","Network_Location changed : Lat: "+ location.getLatitude() + " Lng: " + location.getLongitude());
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				locationManager.removeUpdates(NetworkLocationListener);
			}
		}
		@Override
		public void onProviderDisabled(String provider) {		}
		@Override
		public void onProviderEnabled(String provider) { 		}
		@Override
		public void onStatusChanged(String provider, int status,Bundle extras) { 	}
	};
	private void openGPSSettings() {
		if (LocationBool.isLocationOpen(FitMissMain.this)) {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// Minimum interval 1000 ms and minimum distance 0 m; both providers are registered,
			// and each listener removes only itself after its own fix.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, GPSLocationListener);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, NetworkLocationListener);
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(FitMissMain.this);
			builder.setMessage("是否打开GPS定位？");
			builder.setTitle("提示");
			builder.setPositiveButton("确认",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Lets onResume register the listeners once the user comes back from the
					// system settings screen with location on.
					isGpsSettingOpen=true;
					Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(myIntent);
				}
			});
			builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}
	@Override
	public void onDestroy()
	{
		// 定位未完成时也不再接收更新
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationManager.removeUpdates(GPSLocationListener);
		locationManager.removeUpdates(NetworkLocationListener);
		super.onDestroy();
	}
	@Override
	public void onResume()
	{
		super.onResume();
		// If location is still off after the settings screen, nothing is requested.
		if (isGpsSettingOpen&&LocationBool.isLocationOpen(FitMissMain.this)) {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, GPSLocationListener);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, NetworkLocationListener);
		}
		// The three branches differ only in the background: guest when not logged in, vipicon when
		// IsVipDateTime is true, and vipnormal otherwise. All three open AdHomeActivity.
		if(!ApplicationState.checkLogin(getApplicationContext()))
		{
			searchImageView.setBackgroundResource(R.xml.guest_selector);
			searchImageView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					OpenActivity.open(FitMissMain.this, new AdHomeActivity());
				}});
		}else if(ApplicationState.IsVipDateTime())
		{
			searchImageView.setBackgroundResource(R.xml.vipicon_selector);
			searchImageView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					OpenActivity.open(FitMissMain.this, new AdHomeActivity());
				}});
		}else{
			searchImageView.setBackgroundResource(R.xml.vipnormal_selector);
			searchImageView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					OpenActivity.open(FitMissMain.this, new AdHomeActivity());
				}});
		}
	}
	/*健康档案按钮被点事件*/
	public class CalBtnTouch implements OnClickListener{
		@Override
		public void onClick(View arg0) {
			// While clickok is false, a click only sets it to true and opens nothing. The flag is
			// static and shared by every button listener here, so after that any button navigates
			// on click.
			if(ApplicationState.clickok==false)
				ApplicationState.clickok=true;
			else
				OpenActivity.open(FitMissMain.this, new FoodRecordList());
		}
	}
	/*历史膳食按钮被点事件*/
	public class HistoryBtnTouch implements OnClickListener{
		@Override
		public void onClick(View arg0) {
			if(ApplicationState.clickok==false)
				ApplicationState.clickok=true;
			else
			{
				// Resets RecordDatetime to today before opening, since it is a shared static that
				// may have been changed after onCreate set it.
				Calendar cal = Calendar.getInstance();			
				ApplicationState.RecordDatetime = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH)+1) + "-" + cal.get(Calendar.DAY_OF_MONTH);
				Bundle mybundle = new Bundle();
				// This listener passes types "1" and AnaBtnTouch passes "5"; both open
				// FoodRecordContent and differ only in this extra.
				mybundle.putString("types", "1");
				Intent myintent = new Intent(FitMissMain.this,FoodRecordContent.class);
				myintent.putExtras(mybundle);
				startActivity(myintent);
			}
		}
	}
	/*动感健身按钮被点事件*/
	public class AnaBtnTouch implements OnClickListener{
		@Override
		public void onClick(View arg0) {
			if(ApplicationState.clickok==false)
				ApplicationState.clickok=true;
			else
			{
				Calendar cal = Calendar.getInstance();			
				ApplicationState.RecordDatetime = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH)+1) + "-" + cal.get(Calendar.DAY_OF_MONTH);
				Bundle mybundle = new Bundle();
				mybundle.putString("types", "5");
				Intent myintent = new Intent(FitMissMain.this,FoodRecordContent.class);
				myintent.putExtras(mybundle);
				startActivity(myintent);
			}
		}
	}
	/*食物营养按钮被点事件*/
	public class FoodBtnTouch implements OnClickListener{
		@Override
		public void onClick(View arg0) {
			if(ApplicationState.clickok==false)
				ApplicationState.clickok=true;
			else
				OpenActivity.open(FitMissMain.this, new FoodClassList());
		}
	}
	/*运动消耗按钮被点事件*/
	public class SportsBtnTouch implements OnClickListener{
		@Override
		public void onClick(View arg0) {
			if(ApplicationState.clickok==false)
				ApplicationState.clickok=true;
			else
				OpenActivity.open(FitMissMain.this, new SportsClassList());
		}
	}
	/*工具中心按钮被点事件*/
	public class ToolBtnTouch implements OnClickListener{
		@Override
		public void onClick(View arg0) {
			if(ApplicationState.clickok==false)
				ApplicationState.clickok=true;
			else
				OpenActivity.open(FitMissMain.this, new MeSizeActivity());
		}
	}	
	/*身体信息按钮被点事件*/
	public class ProfileBtnTouch implements OnClickListener{
		@Override
		public void onClick(View arg0) {
			if(ApplicationState.clickok==false)
				ApplicationState.clickok=true;
			else
				OpenActivity.open(FitMissMain.this, new WeightRecord());
		}
	}
	/*设置按钮被点事件*/
	public class AdBtnTouch implements OnClickListener{
		@Override
		public void onClick(View arg0) {
			if(ApplicationState.clickok==false)
				ApplicationState.clickok=true;
			else
			OpenActivity.open(FitMissMain.this, new SettingActivity());
		}		
	}
	public class AboutBtnTouch implements OnClickListener{
		@Override
		public void onClick(View arg0) {
			if(ApplicationState.clickok==false)
				ApplicationState.clickok=true;
			else
			OpenActivity.open(FitMissMain.this, new AnaActivity());
		}		
	}
}
