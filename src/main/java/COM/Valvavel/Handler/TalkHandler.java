/*
 * Runs a one-to-one chat screen: it adds message rows to a LinearLayout inside a ScrollView and
 * talks to three server URLs through AsyncTasks. bind() starts one online-state query and the
 * first message read. When each read finishes, it posts readMessageHandler again after 3000 ms, so
 * reads repeat while that handler is not paused. sendBtnClick() shows the typed text locally
 * before sendMessageTask posts it, so the local row never waits for the server. doInBackground
 * only fills fields such as fmList, errorText and result; the matching onPostExecute reads them on
 * the UI thread to update views, then resets them.
 */
package COM.Valvavel.Handler;

import COM.Valvavel.FunctionUtility.HttpPostGet;
import COM.Valvavel.Json.JsonHandler;
import COM.Valvavel.Module.ApplicationState;
import COM.Valvavel.Module.JsonParam;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TalkHandler {
	private Activity activity;
	/**
	 * Sent as first=yes by the first read and first=no after that; it is cleared inside
	 * doInBackground, so only the first readMessageTask of this instance sends yes.
	 */
	private Boolean isFirst = true;
	/**
	 * Every readMessageTask reuses this one list and clears it before filling it, so parameters
	 * never pile up across polls.
	 */
	private ArrayList<JsonParam> httpParams = new ArrayList<JsonParam>();
	/**
	 * doInBackground of the read task writes the parsed Talk_Module list here, and onPostExecute
	 * sets it back to null after rendering it; a null here at post time means the fetch returned
	 * nothing.
	 */
	private LinkedList<Object> fmList = null;
	private LinearLayout listBody = null;
	private ScrollView listScrollView = null;
	private TextView onlineStateTextView = null;
	private String GuwenShowname = "";
	private EditText messageEditText = null;
	private String sendUrlString = "";
	private String readUrlString = "";
	private String stateUrlString = "";
	private String usernameString = "";
	private String Guwenusername = "";
	String messageString = "";
	
	public TalkHandler(Activity _activity, LinearLayout _listBody, ScrollView _listScrollView, 
			TextView _onlineStateTextView, EditText _messageEditText,
			String _GuwenShowname, String _Guwenusername,
			String _sendUrlString, String _readUrlString, String _stateUrlString,
			String _usernameString) {
		activity = _activity;
		listBody = _listBody;
		listScrollView = _listScrollView;
		onlineStateTextView = _onlineStateTextView;
		messageEditText = _messageEditText;
		GuwenShowname = _GuwenShowname;
		sendUrlString = _sendUrlString;
		readUrlString = _readUrlString;
		stateUrlString = _stateUrlString;
		usernameString = _usernameString;
		Guwenusername = _Guwenusername;
	}
	
	/**
	 * Call this once: every readMessageTask schedules the next one, so each extra call starts
	 * another independent polling chain.
	 */
	public void bind() {
		new readStateTask().execute();
		new readMessageTask().execute();
	}
	
	/**
	 * Shows the trimmed text in a row labelled "我" with the current HH:mm:ss time, clears the
	 * input, scrolls, and only then posts the text in the background. Text that is empty after
	 * trimming is still shown and sent.
	 */
	public void sendBtnClick() {
		messageString = messageEditText.getText().toString().trim();
		 SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		 setText("我", sdf.format(new Date()), messageString);
		 messageEditText.setText("");
		 scrollToBottom(listScrollView, listBody);
		 new sendMessageTask().execute(messageString);
	}

	/**
	 * Builds one message row and appends it to listBody. The name sits on the left and the time on
	 * the right in a RelativeLayout, with the content below and a 1 px grey divider last, all
	 * stacked in a vertical LinearLayout. The name is green when it equals "我", which sendBtnClick
	 * uses for the local user, and red for anything else.
	 */
	private void setText(String username, String datetime, String content) {
		String colorString;
		if(username.equals("我")) {
			colorString = "#008000";
		} else {
			colorString = "#ff0000";
		}
		
		LayoutParams usernameParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		usernameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		TextView usernameTextView = new TextView(activity.getApplicationContext());
		usernameTextView.setLayoutParams(usernameParams);
		usernameTextView.setText(username);
		usernameTextView.setTextSize(16);
		usernameTextView.setTextColor(Color.parseColor(colorString));
		
		LayoutParams datetimeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		datetimeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		TextView datetimeTextView = new TextView(activity.getApplicationContext());
		datetimeTextView.setLayoutParams(datetimeParams);
		datetimeTextView.setText(datetime);
		datetimeTextView.setTextSize(14);
		datetimeTextView.setTextColor(Color.parseColor("#cccccc"));
		
		LinearLayout.LayoutParams relativeLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		RelativeLayout relativeLayout = new RelativeLayout(activity.getApplicationContext());
		relativeLayout.setLayoutParams(relativeLayoutParams);
		
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		TextView contentTextView = new TextView(activity.getApplicationContext());
		contentTextView.setLayoutParams(contentParams);
		contentTextView.setText(content);
		contentTextView.setTextSize(14);
		contentTextView.setTextColor(Color.parseColor("#333333"));
		
		
		LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 1);
		lineParams.topMargin = 6;
		// datetimeParams is the same object already given to datetimeTextView, so this margin
		// still applies when the row is laid out.
		datetimeParams.bottomMargin  = 6;
		View view = new View(activity.getApplicationContext());
		view.setLayoutParams(lineParams);
		view.setBackgroundColor(Color.parseColor("#aaaaaa"));
		
		
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout linearLayout = new LinearLayout(activity.getApplicationContext());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(linearLayoutParams);
		
		
		relativeLayout.addView(usernameTextView);
		relativeLayout.addView(datetimeTextView);
		linearLayout.addView(relativeLayout);
		linearLayout.addView(contentTextView);
		linearLayout.addView(view);
		
		listBody.addView(linearLayout);
	}
	
	/**
	 * Runnable posted between polls. While paused, a run that comes due sets missed instead of
	 * starting a read. resume() then starts that skipped read at once, so polling restarts without
	 * waiting for another delay. If no run came due during the pause, resume() only re-enables
	 * reads, and the callback already posted carries on.
	 */
	public class readMessageHandler implements Runnable{
		private boolean isContinue = true;
		private boolean missed = false;
		public void pause(){
			isContinue = false;
		}
		
		public void resume() {
			isContinue = true;
			if(missed) {
				missed = false;
				run();
			}
		}
	    @Override  
	    public void run() {  
			if(isContinue) {
				new readMessageTask().execute();
			} else {
				missed = true;
			}
	    }  
	};  
	/**
	 * A single shared instance, so pause() and resume() affect whichever callback is currently
	 * posted.
	 */
	public readMessageHandler rmh = new readMessageHandler();
	/**
	 * Posts rmh on a new Handler tied to the calling thread's Looper. It is only called from
	 * onPostExecute, so the next read starts from the UI thread.
	 */
	private void run(int delay){
         Handler handler = new Handler();  
         handler.postDelayed(rmh, delay);  
    } 

    /**
     * Reads new messages from readUrlString. The peer is sent as sendname and this user as
     * receivename, together with the stored username, password and loginmd5.
     */
    private class readMessageTask extends AsyncTask<Object, Void, Void> {
    	String errorText = "";
    	@Override
        protected Void doInBackground(Object... args) {
    		try {  
				String jsonString = readUrlString;
				httpParams.clear();
				httpParams.add(new JsonParam ("sendname", Guwenusername));
				httpParams.add(new JsonParam ("receivename", usernameString));
				httpParams.add(new JsonParam ("username", ApplicationState.getUsername(activity.getApplicationContext())));
            	httpParams.add(new JsonParam ("password", ApplicationState.getPassword(activity.getApplicationContext())));
            	httpParams.add(new JsonParam ("loginmd5", ApplicationState.getLoginMD5(activity.getApplicationContext())));
            	if(isFirst) {
    				httpParams.add(new JsonParam ("first", "yes"));
    			} else {
    				httpParams.add(new JsonParam ("first", "no"));
    			}
            	isFirst = false;
            	// The anonymous TypeToken keeps the generic type LinkedList<Talk_Module>, so
            	// JsonHandler can build typed elements that can be cast to Talk_Module below.
            	fmList = new JsonHandler(activity)
					.getJsonFromUrl(httpParams, new TypeToken<LinkedList<Talk_Module>>(){}.getType(), jsonString);
			} catch (Exception e) {
				errorText = e.getMessage();
    		}
    		return null;  
    	}
    	
        @Override
        protected void onPostExecute(Void results) {
            // A failed fetch is shown as a toast. Either way, run(3000) at the end schedules the
            // next read, so a network error never stops polling.
            if(errorText != "") {
            	Toast.makeText(activity.getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
            } else {
            	if(fmList != null) {
                	if(fmList.size() > 0) {
            			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
                        for (Object fm : fmList) {
                        	Talk_Module f = (Talk_Module) fm;
                        	try {
    							// The server's yyyy-MM-dd HH:mm:ss DateTime is reduced to its
    							// HH:mm:ss part. A value that fails to parse skips only that row
    							// and toasts the parse message.
    							setText(GuwenShowname, sdf2.format(sdf.parse(f.DateTime)), f.Content);
    						} catch (ParseException e) {
    	                    	Toast.makeText(activity.getApplicationContext(), 
    	                    			e.getMessage(), Toast.LENGTH_LONG).show();
    						}
            			}
            		}
                	scrollToBottom(listScrollView, listBody);
                	fmList = null;
                } else {
                	// Reached when getJsonFromUrl returned null without throwing, so errorText is
                	// still empty here.
                	Toast.makeText(activity.getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
                }
            }
            errorText = "";
            run(3000);
        }
    }
    
    /**
     * One-time query of stateUrlString with loginAccount set to this user; the reply text sets the
     * online label.
     */
    private class readStateTask extends AsyncTask<Object, Void, Void> {
    	String result = "";
    	String errorText = "";
    	@Override
        protected Void doInBackground(Object... args) {
    		try {  
				String Url = stateUrlString;
				List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
				httpParams.add(new BasicNameValuePair ("loginAccount", usernameString));
				result = new HttpPostGet(Url).Post(httpParams, activity);
			} catch (Exception e) {
				errorText = e.getMessage();
    		}
    		return null;  
    	}
    	
        @Override
        protected void onPostExecute(Void results) {
            if(errorText != "") {
            	Toast.makeText(activity.getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
            } else {
            	// A reply with no "&" is shown as a toast as it is. Otherwise "&&" separates
            	// fields, and the peer counts as online when the first field contains
            	// Guwenusername. Example: "u1,u2&&x" splits into ["u1,u2", "x"], and a
            	// Guwenusername of "u2" gives 在线.
            	int isourobligeIndex = result.indexOf("&");
            	if(isourobligeIndex==-1) {
        			Toast.makeText(activity.getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            	} else {
            		// split takes a regex, so "&&" is first turned into "$" and then split on the
            		// escaped literal "\\$". Any "$" already in the reply also splits.
            		result = result.replace("&&", "$");
            		String[] tempArr = result.split("\\$");
            		// This length is 0 only when every field is empty. Example: the reply "&&"
            		// becomes "$", which splits into an empty array, so the label reads 离线.
            		if(tempArr.length > 0) {
            			if(tempArr[0].indexOf(Guwenusername) > -1) {
                			onlineStateTextView.setText("在线");
                		} else {
                			onlineStateTextView.setText("离线");
                		}	
            		} else {
            			onlineStateTextView.setText("离线");
            		}
                }
            }
            result = "";
            errorText = "";
        }
    }
    
    /**
     * Posts the text passed to execute() as content, from this user to the peer, with the stored
     * credentials. A reply that lacks "ok" is shown as a toast; the local row was already added by
     * sendBtnClick whatever the outcome.
     */
    private class sendMessageTask extends AsyncTask<Object, Void, Void> {
    	String result = "";
    	String errorText = "";
    	@Override
        protected Void doInBackground(Object... args) {
    		try {  
				String Url = sendUrlString;
				List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
				httpParams.add(new BasicNameValuePair ("sendname", usernameString));
				httpParams.add(new BasicNameValuePair ("receivename", Guwenusername));
				httpParams.add(new BasicNameValuePair ("content", (String) args[0]));
            	httpParams.add(new BasicNameValuePair ("username", ApplicationState.getUsername(activity.getApplicationContext())));
            	httpParams.add(new BasicNameValuePair ("password", ApplicationState.getPassword(activity.getApplicationContext())));
            	httpParams.add(new BasicNameValuePair ("loginmd5", ApplicationState.getLoginMD5(activity.getApplicationContext())));
				result = new HttpPostGet(Url).Post(httpParams, activity);
			} catch (Exception e) {
				errorText = e.getMessage();
    		}
    		return null;  
    	}
    	
        @Override
        protected void onPostExecute(Void results) {
            if(errorText != "") {
            	Toast.makeText(activity.getApplicationContext(), errorText, Toast.LENGTH_SHORT).show();
            } else {
            	int isokIndex = result.indexOf("ok");
            	if(isokIndex==-1) {
        			Toast.makeText(activity.getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            	}
            }
            result = "";
            errorText = "";
        }
    }
    
    /**
     * Gson target for one message. Gson matches JSON keys to these field names by default, so
     * renaming a field loses its value. Only Content and DateTime are read here.
     */
    private class Talk_Module {
    	public String Content;
	    public String DateTime;
	    public String IsReadReceiver;
	    public String IsReadSender;
	    public String ReceiveName;
	    public String SendName;
	}
    
	/**
	 * Posted to the message queue, so it runs after the current call returns and the rows just
	 * added can be measured first. It scrolls by content height minus viewport height and clamps
	 * at 0 when the content is shorter. Example: inner 1200 and scroll 800 give scrollTo(0, 400);
	 * inner 500 gives 0.
	 */
	private void scrollToBottom(final View scroll, final View inner) {
		 
		Handler  mHandler  =  new  Handler();
		mHandler.post(  new  Runnable()  {
			@Override
		    public  void  run()  {
		        if  (scroll  ==  null  ||
		            inner  ==  null)  {
		            return;
		        }
		 
		        int  offset  =  inner.getMeasuredHeight()  - 
		                        scroll.getHeight();
		 
		        if  (offset  <  0)  {
		            offset  =  0;
		        }
		 
		        scroll.scrollTo(0,  offset);
		    }
		});
	}
}
