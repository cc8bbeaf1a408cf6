/*
 * Builds the about screen: onCreate inflates the layout, underlines the update link, fills in a
 * fixed HTML description and a version label, and makes the link start a version check. The bottom
 * menu is bound once in onCreate, while the top menu is rebuilt on every resume.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.Handler.BaseActivity;
import COM.Valvavel.Handler.BaseHandler;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Handler.TopMenuHandler;
import COM.Valvavel.Module.ApplicationState;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

public class AboutActivity extends BaseActivity {
	
	private TextView updateLink = null;
	private TextView infoText = null;
	private TextView verTextView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        
        updateLink = (TextView) findViewById(R.id.updateLink);
        infoText = (TextView)findViewById(R.id.infoText);
        verTextView = (TextView)findViewById(R.id.verTextView);
        
        // Wraps the link's existing text in u tags so it renders underlined. The view must be
        // looked up first, or this line throws.
        updateLink.setText(Html.fromHtml("<u>" + updateLink.getText() + "</u>"));
        infoText.setText(Html.fromHtml("　　减肥小秘书是一款基于手机安卓操作系统下的女性减肥生活软件，她内含三万多种食物的热量和减肥功效介绍。用户可以随时随地查询各种食物或运动的热量，同时提供每日饮食记录、运动消耗记录以及体重记录等功能，让用户清楚的知道自己每天的饮食摄入和运动消耗比例是否能让自己减肥。减肥小秘书让你从此吃多吃少随心掌控，绝对是减肥时必不可少的贴心应用。<br>　　减肥小秘书是由示例公司旗下网站示例网(site.example)团队开发的一款掌上减肥应用。依托领先的减肥社区示例网(site.example)为手机用户提供便捷的减肥服务。"));
        verTextView.setText("版本：v" + String.valueOf(ApplicationState.VERSION));
        updateLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap creates a new handler and passes true to checkVersion.
				new BaseHandler(AboutActivity.this).checkVersion(true);
			}
		});
        
        BottomMenuHandler bbh = new BottomMenuHandler(this, -1);
		bbh.BindEvent();
    }
    
    @Override  
    public void onResume() { 
    	super.onResume(); 
    	// Runs on every resume, so the titled top menu and its events are bound again each time
    	// the screen returns.
    	TopMenuHandler tmh = new TopMenuHandler(this, "关于我们");
    	tmh.BindEvent();
    }
}
