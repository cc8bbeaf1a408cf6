/*
 * Links the app's account to Sina Weibo through OAuth and posts status updates with the stored
 * token. Login happens in two phases. login fetches a request token, keeps it in the OAuthConstant
 * singleton and opens the authorization page in a browser. LoginSuccess then exchanges the
 * callback's verifier for an access token and saves it. The sina_ values in SharedUtility are
 * shared by isLogin, Send and updateTask, and both LoginSuccess and loginOut end by pushing them
 * to the server.
 */
package COM.Valvavel.Handler;

import COM.Valvavel.FitMiss.OAuthConstant;
import COM.Valvavel.FunctionUtility.HttpPostGet;
import COM.Valvavel.FunctionUtility.SharedUtility;
import COM.Valvavel.Module.ApplicationState;
import COM.Valvavel.Module.CallBackInterface;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import weibo4android.Weibo;
import weibo4android.WeiboException;
import weibo4android.http.AccessToken;
import weibo4android.http.RequestToken;

public class SnsSinaHandler extends SnsHandler{
	private Activity activity = null;
	private String result = null;
	private String errorText = "";
	private ProgressDialog pd = null;
	private CallBackInterface cbi = null;
	private Weibo weibo = new Weibo();
	private RequestToken requestToken;
	private SharedUtility su = null;
	
	public SnsSinaHandler(Activity a){
		activity = a;
		errorText = "";
		init();
	}
	
	public SnsSinaHandler(Activity a, ProgressDialog pd2, CallBackInterface callbackInterface) {
		activity = a;
		pd = pd2;
		cbi= callbackInterface;
		errorText = "";
		init();
	}
	/**
	 * Publishes the consumer key and secret as system properties for the weibo4android client.
	 */
	private void init(){
		su = new SharedUtility(activity);
		System.setProperty("weibo4j.oauth.consumerKey", Weibo.CONSUMER_KEY);
		System.setProperty("weibo4j.oauth.consumerSecret",Weibo.CONSUMER_SECRET);
	}
	/**
	 * True only when the app itself is logged in and both the Sina key and secret are stored and
	 * non-empty.
	 */
	public Boolean isLogin(){
		if(ApplicationState.checkLogin(activity)==false){
			return false;
		}
		
		if( su.read("sina_key") != null&&
		   !su.read("sina_key").equals("")&&
		   su.read("sina_secret")!=null&&
		   !su.read("sina_secret").equals("")
		   )
			return true;
		return false;
	}
	public void login(){
		try {
			// The browser returns to this URI after authorization. The request token is read back
			// from the singleton in LoginSuccess rather than from this field.
			requestToken = weibo.getOAuthRequestToken("weiboforsina://OAuthActivity");
			Uri uri = Uri.parse(requestToken.getAuthenticationURL()+"&from=xweibo");
			OAuthConstant.getInstance().setRequestToken(requestToken);
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			if(pd!=null)
				pd.dismiss();
		} catch (WeiboException e) {
			e.printStackTrace();
			if(pd!=null)
				pd.dismiss();
			Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Stored values are blanked rather than removed, so isLogin returns false, and updateTask
	 * sends the empty values to the server.
	 */
	public void loginOut(){
		su.add("sina_key","");
		su.add("sina_secret", "");
		su.add("sina_userid","");
		new updateTask().execute((Void)null);
	}
	
	public void Send(String message){
		if(isLogin()){
			try {
				// Failures stay silent: nothing is posted when not logged in, and a WeiboException
				// is only printed.
				weibo.setToken(su.read("sina_key").toString(),su.read("sina_secret").toString());
				weibo.updateStatus(message);
				
			} catch (WeiboException e) {
				
				e.printStackTrace();
			}
		}
	}
	
	public void LoginSuccess(){
		// Expects this activity to have been opened by the OAuth callback URI, with an
		// oauth_verifier query parameter.
		Uri uri = activity.getIntent().getData();
		try {
			RequestToken requestToken = OAuthConstant.getInstance().getRequestToken();
			AccessToken accessToken = requestToken.getAccessToken(uri.getQueryParameter("oauth_verifier"));
			OAuthConstant.getInstance().setAccessToken(accessToken);
			su.add("sina_key", accessToken.getToken());
			su.add("sina_secret", accessToken.getTokenSecret());
			su.add("sina_userid",accessToken.getUserId()+"");
			new updateTask().execute((Void) null);
		} catch (WeiboException e) {
			e.printStackTrace();
		}
	}
	
	
	// Sends the stored Sina credentials to the server for the current user
	public class updateTask extends AsyncTask<Object, Void, Void> {
		
		@Override
		protected Void doInBackground(Object... arg0) {
			try {
				String Url = ApplicationState.getEditSnsUrl()+
				"?username="+ URLEncoder.encode(new SharedUtility(activity.getApplicationContext()).read("username")) +
				"&loginmd5="+ URLEncoder.encode(new SharedUtility(activity.getApplicationContext()).read("loginmd5"))+
				"&type="+"sina"+
				"&sinausername"+"="+URLEncoder.encode(su.read("sina_userid"));
				// 密码和新浪授权密钥放在POST正文里
				List<NameValuePair> httpParams = ApplicationState.getPasswordParams(activity.getApplicationContext());
				httpParams.add(new BasicNameValuePair("sina_key", su.read("sina_key")));
				httpParams.add(new BasicNameValuePair("sina_secret", su.read("sina_secret")));
				result = new HttpPostGet(Url).Post(httpParams, activity);
			} catch (Exception e) {
				errorText = e.getMessage();
				
			}
			return null;
		}

		/**
		 * Exception text is shown first. Otherwise a response lacking "success" is shown as a
		 * toast, and only a successful response reaches the callback.
		 */
		protected void onPostExecute(Void results) {
			if(pd!=null){
				pd.dismiss();
			}
			if(errorText != ""){
				Toast.makeText(activity, errorText,Toast.LENGTH_SHORT).show();
				return;
			}else if(result.indexOf("success")==-1){
				Toast.makeText(activity, result,Toast.LENGTH_SHORT).show();
				return;
			}else {
				if(cbi!=null)
					cbi.doCallBack();
			}
		}
	}
}
