/*
 * Menu screen of tool buttons. onCreate binds nine buttons to nine listener classes, each of which
 * passes ToolHome.this and a new instance of its target activity to OpenActivity.open.
 * setSmallScreen then tightens three table rows on one exact display size, and the bottom menu is
 * bound with index 3, the index the individual tool screens also use. onResume rebinds the top bar
 * with the slimming-tools title every time the screen comes back.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.FunctionUtility.OpenActivity;
import COM.Valvavel.Handler.BaseActivity;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Handler.TopMenuHandler;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;

public class ToolHome extends BaseActivity {
	
	/**
	 * Each field holds one button from toolhome_activity and is used only in onCreate to attach
	 * its listener.
	 */
	private Button toolImageView = null;
	private Button bmiImageView = null;
	private Button bmrImageView = null;
	private Button fatImageView = null;
	private Button healthweightImageView = null;
	private Button cal2kgImageView = null;
	private Button biaozhunWeightBtn = null;
	private Button anquanqiBtn = null;
	private Button shengcaiBtn = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		// 设置画面
		super.onCreate(savedInstanceState);
	 	setContentView(R.layout.toolhome_activity);
	 	
		// 绑定按钮
	 	toolImageView = (Button) findViewById(R.id.toolBtn);
		bmiImageView = (Button) findViewById(R.id.bmiBtn);
		bmrImageView = (Button) findViewById(R.id.bmrBtn);
		fatImageView = (Button) findViewById(R.id.fatBtn);
		healthweightImageView = (Button) findViewById(R.id.healthweightBtn);
		cal2kgImageView = (Button) findViewById(R.id.cal2kgBtn);
		biaozhunWeightBtn = (Button) findViewById(R.id.biaozhunWeightBtn);
		anquanqiBtn = (Button) findViewById(R.id.anquanqiBtn);
		shengcaiBtn = (Button) findViewById(R.id.shengcaiBtn);
		
		// onClick注册
		toolImageView.setOnClickListener(new ToolBtnTouch());
		bmiImageView.setOnClickListener(new BmiBtnTouch());
		bmrImageView.setOnClickListener(new BmrBtnTouch());
		fatImageView.setOnClickListener(new FatBtnTouch());
		healthweightImageView.setOnClickListener(new HealthweightBtnTouch());
		cal2kgImageView.setOnClickListener(new Cal2kgBtnTouch());
		biaozhunWeightBtn.setOnClickListener(new BiaozhunWeightBtnTouch());
		anquanqiBtn.setOnClickListener(new AnQuanQiBtnTouch());
		shengcaiBtn.setOnClickListener(new ShengcaiBtnTouch());
		
		// 处理小屏
		setSmallScreen();
		
		// 底部菜单
		BottomMenuHandler bbh = new BottomMenuHandler(this,3);
		bbh.BindEvent();
	}
	
	/*
	 * 功能标题显示
	 */
	@Override
	public void onResume(){
		super.onResume();

		// 顶部菜单是文字
		TopMenuHandler tmh = new TopMenuHandler(this,	"瘦身工具");
		// Rebound on each resume, so the title is restored after returning from any tool screen.
		tmh.BindEvent();
	}
	
	/**
	 * Opens HealthActivity rather than one of the Tool classes; it is the only target here without
	 * the Tool prefix.
	 */
	public class ToolBtnTouch implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			OpenActivity.open(ToolHome.this,new HealthActivity());
		}

	}
	
	/**
	 * Each listener below follows the same pattern, differing only in the activity class it
	 * passes.
	 */
	public class BmiBtnTouch implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// BMI 
			OpenActivity.open(ToolHome.this,new ToolBMIActivity());
		}

	}

	public class BmrBtnTouch implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// 基础代谢
			OpenActivity.open(ToolHome.this,new ToolBMRActivity());
		}

	}

	public class FatBtnTouch implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// 燃脂心率
			OpenActivity.open(ToolHome.this,new ToolFATActivity());
		}

	}
	
	public class HealthweightBtnTouch implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// 健康体重
			OpenActivity.open(ToolHome.this,new ToolHealthWeightActivity());
		}

	}
	
	public class Cal2kgBtnTouch implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// 热量公斤转换
			OpenActivity.open(ToolHome.this,new ToolCal2kgActivity());
		}

	}

	public class BiaozhunWeightBtnTouch implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// 标准体重计算
			OpenActivity.open(ToolHome.this,new ToolBiaoZhunWeightActivity());
		}

	}
	
	/**
	 * Opens ToolAnQuanQiActivity.
	 */
	public class AnQuanQiBtnTouch implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			OpenActivity.open(ToolHome.this,new ToolAnQuanQiActivity());
		}

	}
	
	public class ShengcaiBtnTouch implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// 身材尺寸
			OpenActivity.open(ToolHome.this,new ToolShengcaiActivity());
		}

	}

	/**
	 * Reads the default display's metrics and, only when the height is exactly 320 and the width
	 * exactly 240, sets 5 pixels of top and bottom padding on tablerow1 to tablerow3. A display
	 * reporting 240 high and 320 wide does not match, and any other size keeps the padding from
	 * the layout.
	 */
	public void setSmallScreen(){
		// 屏幕处理，如果是320*240，就缩小行间距
		DisplayMetrics dm = new DisplayMetrics();
		// getMetrics fills dm in place with the current pixel sizes.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		if( dm.heightPixels == 320 && dm.widthPixels == 240 ){
			TableRow tr = (TableRow) findViewById(R.id.tablerow1);
			tr.setPadding(0, 5, 0, 5);
			tr = (TableRow) findViewById(R.id.tablerow2);
			tr.setPadding(0, 5, 0, 5);
			tr = (TableRow) findViewById(R.id.tablerow3);
			tr.setPadding(0, 5, 0, 5);
		}
	}
	
}
