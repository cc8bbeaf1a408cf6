/*
 * Opens an event web page for logged-in users. Without a recorded login it sends the user to the
 * login screen and closes; otherwise it posts the stored username, password and loginmd5 as a form
 * body to a fixed page inside a WebView with JavaScript enabled. Links tapped in the page keep
 * loading in that same WebView.
 */
package COM.Valvavel.FitMiss;

import COM.Valvavel.FunctionUtility.OpenActivity;
import COM.Valvavel.FunctionUtility.SharedUtility;
import COM.Valvavel.Handler.BaseActivity;
import COM.Valvavel.Handler.BottomMenuHandler;
import COM.Valvavel.Handler.TopMenuHandler;
import COM.Valvavel.Module.ApplicationState;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.net.URLEncoder;

@SuppressLint("SetJavaScriptEnabled")
public class MeSizeActivity  extends BaseActivity{
	private WebView webView=null;
	@Override
	protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mesize_activity);
        // finish() does not end onCreate, so the return is what stops the rest of the method from
        // still setting up and loading the page.
        if(!ApplicationState.checkLogin(getApplicationContext())) 
        {
        	OpenActivity.open(this,new LoginActivity());
        	Toast.makeText(getApplicationContext(),"您尚未登录无法参与活动。", Toast.LENGTH_SHORT).show();
        	finish();
        	return;
        }
        webView=(WebView)findViewById(R.id.mesizeWebView);
        // Loading the URL here and returning true keeps navigation inside this WebView; the empty
        // onReceivedError means load failures show no message.
        webView.setWebViewClient(new WebViewClient(){
        	@Override
        	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) { }  
            @Override 
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                    view.loadUrl(url);  
                    return true;  
            } 
        });
        webView.getSettings().setJavaScriptEnabled(true);
        String url="http://www.fitness-site.example/mesizeqian/default.aspx?device=android&ver=3.45&ios=0";
        // Each value is URL-encoded so the body is valid form-urlencoded data, which postUrl sends
        // unchanged.
        String login="username="
        		+URLEncoder.encode(new SharedUtility(getApplicationContext()).read("username"))+"&password="
        		+URLEncoder.encode(new SharedUtility(getApplicationContext()).read("password"))+"&loginmd5="
        		+URLEncoder.encode(new SharedUtility(getApplicationContext()).read("loginmd5"));
        webView.postUrl(url, login.getBytes());
        BottomMenuHandler bbh=new BottomMenuHandler(this,1);
        bbh.BindEvent(); 
	}
	@Override
	public void onResume()
	{
		super.onResume();
		TopMenuHandler tmh=new TopMenuHandler(this,"活动");
		tmh.BindEvent();
	}
}
