/*
 * VIP page that only builds its contents for a signed-in user. In onCreate, if
 * ApplicationState.checkLogin is false, it opens LoginActivity and finishes; otherwise it fills
 * the username and dates from ApplicationState, chooses which controls to show based on
 * IsVipEndDateTime, maps VipType to a label, and wires five buttons to other screens. The bottom
 * menu here uses index 1. onResume rebinds the top bar with the VIP title on every resume.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.FunctionUtility.OpenActivity;
import COM.Valvavel.Handler.BaseActivity;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Handler.TopMenuHandler;
import COM.Valvavel.Module.ApplicationState;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;

public class VipActivity extends BaseActivity {
	
	/**
	 * Bound only in the signed-in branch of onCreate; after the login redirect they all stay null.
	 */
	private TextView usernameTextView = null;
	private TextView vipdatetimeTextView = null;
	private TextView vipenddatetimeTextView = null;
	private TextView vipstartdatetimeTextView = null;
	private TextView viptypeTextView = null;
	private Button getFanganBtn1 = null;
	private Button getFanganBtn2 = null;
	private Button guwenBtn = null;
	private Button payBtn = null;
	private Button questionBtn = null;
	private TextView shoumingTextView = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		// 设置页面
		setContentView(R.layout.vip_activity);
                
		// 判断是否为登陆状态
		if( !(ApplicationState.checkLogin(this.getApplicationContext())) ){
			// 如果为未登陆，需要登陆
			OpenActivity.open(VipActivity.this, new LoginActivity());
			// Closes this screen so that going back from login does not return to an empty VIP
			// page.
			finish();
		} else { 
			// 如果为已登陆，显示登陆信息

			// 获取界面元素
			usernameTextView = (TextView) findViewById(R.id.usernameTextView);
			vipdatetimeTextView = (TextView) findViewById(R.id.VipDatetimeTextView);
			vipenddatetimeTextView = (TextView) findViewById(R.id.VipEndDatetimeTextView);
			vipstartdatetimeTextView = (TextView) findViewById(R.id.VipStartDatetimeTextView);

			viptypeTextView = (TextView) findViewById(R.id.VipTypeTextView);

			getFanganBtn1 = (Button) findViewById(R.id.getFanganBtn1);
			getFanganBtn2 = (Button) findViewById(R.id.getFanganBtn2);
			guwenBtn = (Button) findViewById(R.id.guwenBtn);
			payBtn = (Button) findViewById(R.id.payBtn);
			questionBtn = (Button) findViewById(R.id.questionBtn);
			shoumingTextView = (TextView) findViewById(R.id.shoumingTextView);
			
			// 显示已登陆的Username
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");  
			usernameTextView.setText(ApplicationState.getUsername(this.getApplicationContext()));
			// Reads the shared static ApplicationState.VipDateTime, which must already be set when
			// the user is signed in, since SimpleDateFormat.format does not accept null.
			vipdatetimeTextView.setText(sdf.format(ApplicationState.VipDateTime));
			
			// 判断是什么VIP，是否过期，显示功能
			if( ApplicationState.IsVipEndDateTime() ){
				vipenddatetimeTextView.setText(sdf.format(ApplicationState.VipEndDateTime));
				vipstartdatetimeTextView.setText(sdf.format(ApplicationState.VipStartDateTime));
				
				// 是否可以获得方案
				getFanganBtn1.setVisibility(View.GONE);
				getFanganBtn2.setVisibility(View.GONE);
				shoumingTextView.setVisibility(View.GONE);
			} else {
				// Placeholder dashes replace the start and end dates; the two getFanganBtn buttons
				// keep their layout visibility and the explanatory text is shown.
				vipenddatetimeTextView.setText("----");
				vipstartdatetimeTextView.setText("----");
				
				shoumingTextView.setVisibility(View.VISIBLE);
			}
			// Values 1, 2 and 3 map to junior, intermediate and senior VIP labels; 0, negatives
			// and anything above 3 all fall through to the other-VIP label.
			if( ApplicationState.VipType == 1 ){
				viptypeTextView.setText("初级VIP会员");
			} else if( ApplicationState.VipType == 2 ){
				viptypeTextView.setText("中级VIP会员");
			} else if( ApplicationState.VipType == 3 ){
				viptypeTextView.setText("高级VIP会员");
			} else {
				viptypeTextView.setText("其他VIP会员");
			}
			
			// Opens GuwenActivity for choosing a counsellor.
			guwenBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 打开选择顾问窗口
					// 进行选择
					OpenActivity.open(VipActivity.this, new GuwenActivity());
				}
			});
			
			// Opens AlipayActivity for topping up.
			payBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 充值功能
					OpenActivity.open(VipActivity.this, new AlipayActivity());
				}
			});
			
			questionBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 常见问题
					OpenActivity.open(VipActivity.this, new VipHelpActivity());
				}
			});
			
			// getFanganBtn1, getFanganBtn2 and questionBtn all open the same VipHelpActivity.
			getFanganBtn1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 获取方案的方法
					OpenActivity.open(VipActivity.this, new VipHelpActivity());
				}
			});
			
			getFanganBtn2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// 获取方案的方法
					OpenActivity.open(VipActivity.this, new VipHelpActivity());
				}
			});
			
			
			// 底部菜单
			BottomMenuHandler bbh = new BottomMenuHandler(this,1);
			// Bound only in the signed-in branch, like the rest of this page.
			bbh.BindEvent();
		}
	}

	@Override
	public void onResume(){
		super.onResume();

		// 顶部菜单
		TopMenuHandler tmh = new TopMenuHandler(this,	"VIP专区");
		tmh.BindEvent();
	}
}
