/*
 * Help page that fills three text views with fixed numbered lists through Html.fromHtml, so each
 * <br> becomes a line break, then binds the bottom menu with index 1, the VIP page's index.
 * onResume rebinds the top bar with the common-questions title on every resume.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.Handler.BaseActivity;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Handler.TopMenuHandler;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

public class VipHelpActivity extends BaseActivity {
	
	private TextView helpFangan = null;
	private TextView helpWeb = null;
	private TextView helpFitMiss = null; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 加载页面
		setContentView(R.layout.viphelp_activity);
		
		// 获取界面元素
		helpFangan = (TextView) findViewById(R.id.helpFangan);
		helpWeb = (TextView) findViewById(R.id.helpWeb);
		helpFitMiss = (TextView) findViewById(R.id.helpFitMiss);
		
		// 设置内容
		helpFangan.setText(Html.fromHtml("1.用电脑访问示例网：www.slimhelp.example<br>"+
				"2.登录自己的帐号。<br>"+
				"3.在线完成减肥问卷调查。<br>"+
				"4.一个工作日后，再次访问示例网登录您的帐号，即可看到您的减肥顾问将会为您订制的减肥方案和减肥计划。"));
		helpWeb.setText(Html.fromHtml("1.完成减肥问卷。<br>"+
				"2.获取减肥方案。<br>"+
				"3.查看饮食建议。（包括减肥食谱）<br>"+
				"4.查看运动处方。"));
		
		helpFitMiss.setText(Html.fromHtml("1.记录饮食运动情况。<br>"+
				"2.记录每日体重。<br>"+
				"3.咨询减肥顾问。<br>"+
				"4.充值续费。"));
		
		// 底部菜单
		BottomMenuHandler bbh = new BottomMenuHandler(this,1);
		// Index 1 keeps this page under the same bottom-menu entry as the VIP page that opens it.
		bbh.BindEvent();
	}
	
	
	@Override
	public void onResume(){
		super.onResume();

		// 顶部菜单
		TopMenuHandler tmh = new TopMenuHandler(this,	"常见问题");
		tmh.BindEvent();
	}
	
}
