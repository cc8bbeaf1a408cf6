/*
 * Polls several server URLs on a background Timer, first after 10 s and then every 60 s, and turns
 * positive answers into system notifications. Each tick first clears every notification. For a
 * logged-in user it then checks food-show comments and question replies as numeric counts. Last,
 * it checks one chat-state URL: the Guwen one when ApplicationState reports VIP and login,
 * otherwise the sale one. Each check has its own try/catch, so a failure only skips that check for
 * that tick. Fixed ids 10000 to 10003 tie each check to its static clear method.
 */
package COM.Valvavel.Handler;

import COM.Valvavel.FitMiss.FoodShowNotice;
import COM.Valvavel.FitMiss.GuwenActivity;
import COM.Valvavel.FitMiss.QuestionNotice;
import COM.Valvavel.FitMiss.TalkActivity;
import COM.Valvavel.FunctionUtility.HttpPostGet;
import COM.Valvavel.FunctionUtility.SharedUtility;
import COM.Valvavel.Module.ApplicationState;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

public class TimerCheck {
	Activity activity = null;
	int icon = 0;
	Timer mTimer = new Timer(); 
	/**
	 * Static and set by each constructor call; the static clear methods read it, so a TimerCheck
	 * must be constructed before any of them runs.
	 */
	static NotificationManager notificationManager;
	
	public TimerCheck(Activity _activity, int _icon) {
		activity = _activity;
		icon = _icon;
		notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	
	
	/**
	 * Call this once per instance. After stopNotify() the Timer is cancelled, and scheduling on it
	 * again throws IllegalStateException.
	 */
	public void setNotify() {
		mTimer.schedule(new TimerTask() {      
			@Override
			public void run() {
	        	// Because everything is cleared at the start of each tick, a notification stays
	        	// visible only while the next check still reports news.
	        	notificationManager.cancelAll();
	        	String Url = "";
				int status = 0;
	        	if(ApplicationState.checkLogin(activity)) {
	        		// Puts the username and loginmd5 from SharedUtility in the query string, each
	        		// URL-encoded, plus count=1. The POST body carries getPasswordParams.
	        		Url = ApplicationState.getFoodShowNoticeUrl() +
			    			"?username=" + 
			        		URLEncoder.encode(new SharedUtility(activity.getApplicationContext()).read("username"))
			        		+ "&loginmd5=" +
			        		URLEncoder.encode(new SharedUtility(activity.getApplicationContext()).read("loginmd5")) +
			        		"&count=1";
	        		try {  
	    				// The reply must be a bare integer. Any other text makes parseInt throw,
	    				// and this check is skipped until the next tick. A count such as 3 appears
	    				// in both the ticker and the content text.
	    				status = Integer.parseInt(new HttpPostGet(Url).Post(ApplicationState.getPasswordParams(activity.getApplicationContext()), activity));
	    				if(status > 0) {
	    					Intent intent = new Intent(activity, FoodShowNotice.class);
	    				    PendingIntent pIntent = PendingIntent.getActivity(activity, 0, intent, 0);
	    				    // 构建Notification
	    				    Notification myNotification = new Notification();  
	    				    myNotification.icon = icon;  
	    				    myNotification.tickerText = "分享食谱有"+status+"条新的评论。";  
	    				    myNotification.defaults = Notification.DEFAULT_SOUND;  
	    				    // The plain Notification above only holds the icon, ticker and
	    				    // defaults that are copied into the Builder, and the built object
	    				    // replaces it. Tapping the notification opens FoodShowNotice.
	    				    myNotification = new Notification.Builder(activity).setSmallIcon(icon).setTicker(myNotification.tickerText).setDefaults(myNotification.defaults).setContentTitle("减肥小秘书").setContentText("分享食谱有"+status+"条新的评论。").setContentIntent(pIntent).build();  
	    				    NotificationManager notificationManager = (NotificationManager) activity
	    				                .getSystemService(Context.NOTIFICATION_SERVICE);
	    				    // Posting again with id 10000 replaces the earlier notification
	    				    // instead of adding a second one; clearFoodShowNotify cancels this id.
	    				    notificationManager.notify(10000, myNotification);
	    				}
	    			} catch (Exception e) {
	    				e.printStackTrace(); // 本次查询失败，下一次照常查询
	    			}
	        		
	        		// Same count check for question replies, with the stored jindu and weidu
	        		// values added to the query string; it uses id 10001 and opens QuestionNotice.
	        		Url = ApplicationState.getQuestionNoticeUrl() +
			    			"?username=" + 
			        		URLEncoder.encode(new SharedUtility(activity.getApplicationContext()).read("username"))
			        		+ "&loginmd5=" +
			        		URLEncoder.encode(new SharedUtility(activity.getApplicationContext()).read("loginmd5"))
			        		+ "&jindu=" +
			        		URLEncoder.encode(new SharedUtility(activity.getApplicationContext()).read("jindu"))
			        		+ "&weidu=" +
			        		URLEncoder.encode(new SharedUtility(activity.getApplicationContext()).read("weidu")) +
			        		"&count=1";
	        		try {  
		    			status = Integer.parseInt(new HttpPostGet(Url).Post(ApplicationState.getPasswordParams(activity.getApplicationContext()), activity));
		    			if(status > 0) {
		    				Intent intent = new Intent(activity, QuestionNotice.class);
		    				PendingIntent pIntent = PendingIntent.getActivity(activity, 0, intent, 0);
		    				// 构建Notification
		    				Notification myNotification = new Notification();  
		    				myNotification.icon = icon;  
		    				myNotification.tickerText = "问答有"+status+"条新的回复。"; 
		    				myNotification.defaults = Notification.DEFAULT_SOUND;  
		    				myNotification = new Notification.Builder(activity).setSmallIcon(icon).setTicker(myNotification.tickerText).setDefaults(myNotification.defaults).setContentTitle("减肥小秘书").setContentText("问答有"+status+"条新的回复。").setContentIntent(pIntent).build();  
		    				NotificationManager notificationManager = (NotificationManager) activity
		    						.getSystemService(Context.NOTIFICATION_SERVICE);
		    				notificationManager.notify(10001, myNotification);
		    			}
		    		} catch (Exception e) {
		    			e.printStackTrace(); // 本次查询失败，下一次照常查询
		    		}
	        	}
	        	
				// ApplicationState.IsFirst is shared and cleared here, so only the first tick
				// after it is set adds type=first to the state query.
				String firstString = "";
				if(ApplicationState.IsFirst) {
					firstString = "&type=first";
					ApplicationState.IsFirst = false;
				}
	        	if(ApplicationState.IsVipDateTime() && 
	        			ApplicationState.checkLogin(activity.getApplicationContext())) {
	        		Url = ApplicationState.getGuwenTalkStateUrl() +
			    			"?loginAccount=" + 
			        		URLEncoder.encode(ApplicationState.getUsername(activity.getApplicationContext())) + 
			        		firstString;
	        		try {  
	    				// A GET this time. After "&&" is split as above, the reply must have
	    				// exactly two fields, and the second must contain GuwenUsername. Example:
	    				// "a&&b,c" gives ["a", "b,c"], which raises a notification when
	    				// GuwenUsername is "b".
	    				String result = new HttpPostGet(Url).Get(activity);
		    			result = result.replace("&&", "$");
		        		String[] tempArr = result.split("\\$");
		        		if(tempArr.length == 2) {
		        			System.out.println(new StringBuilder(String.valueOf(tempArr.length)).toString());
		        			if(tempArr[1].indexOf(ApplicationState.GuwenUsername) > -1) {
		        				Intent intent = new Intent(activity, GuwenActivity.class);
		        				PendingIntent pIntent = PendingIntent.getActivity(activity, 0, intent, 0);
		        				// 构建Notification
		        				Notification myNotification = new Notification();  
		        				myNotification.icon = icon;  
		        				myNotification.tickerText = "VIP减肥顾问有新的回复。"; 
		        				myNotification.defaults = Notification.DEFAULT_SOUND;  
		        				myNotification = new Notification.Builder(activity).setSmallIcon(icon).setTicker(myNotification.tickerText).setDefaults(myNotification.defaults).setContentTitle("减肥小秘书").setContentText("VIP减肥顾问新的回复。").setContentIntent(pIntent).build();  
		        				NotificationManager notificationManager = (NotificationManager) activity
		        						.getSystemService(Context.NOTIFICATION_SERVICE);
		        				notificationManager.notify(10002, myNotification);
		        			}
		        		}
		    		} catch (Exception e) {
		    			e.printStackTrace(); // 本次查询失败，下一次照常查询
		    		}
	        	} else {
	        		// Used when the VIP or login test fails. It queries with the temporary
	        		// username and notifies with id 10003, opening TalkActivity, when the second
	        		// field contains SaleGuwen.
	        		Url = ApplicationState.getSaleTalkStateUrl() + 
			    			"?loginAccount=" + 
			        		URLEncoder.encode(ApplicationState.getTempUsername(activity.getApplicationContext())) + 
			        		firstString;
	        		try {  
	    				String result = new HttpPostGet(Url).Get(activity);
		    			result = result.replace("&&", "$");
		        		String[] tempArr = result.split("\\$");
		        		if(tempArr.length == 2) {
		        			System.out.println(new StringBuilder(String.valueOf(tempArr.length)).toString());
		        			if(tempArr[1].indexOf(ApplicationState.SaleGuwen) > -1) {
		        				Intent intent = new Intent(activity, TalkActivity.class);
		        				PendingIntent pIntent = PendingIntent.getActivity(activity, 0, intent, 0);
		        				// 构建Notification
		        				Notification myNotification = new Notification();  
		        				myNotification.icon = icon;  
		        				myNotification.tickerText = "VIP售前客服有新的回复。"; 
		        				myNotification.defaults = Notification.DEFAULT_SOUND;  
		        				myNotification = new Notification.Builder(activity).setSmallIcon(icon).setTicker(myNotification.tickerText).setDefaults(myNotification.defaults).setContentTitle("减肥小秘书").setContentText("VIP售前客服新的回复。").setContentIntent(pIntent).build();  
		        				NotificationManager notificationManager = (NotificationManager) activity
		        						.getSystemService(Context.NOTIFICATION_SERVICE);
		        				notificationManager.notify(10003, myNotification);
		        			}
		    			}
		    		} catch (Exception e) {
		    			e.printStackTrace(); // 本次查询失败，下一次照常查询
		    		}
	        	}
			}     
		}, 10000, 60000);// 设定指定的时间time,此处为10000毫秒  
		// purge only drops cancelled tasks from the timer queue; the task just scheduled stays.
		mTimer.purge();
	}
	
	/**
	 * Cancels the Timer and any pending tick; a tick that is already running still finishes.
	 */
	public void stopNotify() {
		mTimer.cancel();
	}
	
	public static void clearFoodShowNotify() {
	    notificationManager.cancel(10000);
	}
	
	public static void clearQuestionNotify() {
	    notificationManager.cancel(10001);
	}
	
	public static void clearGuwenTalkNotify() {
	    notificationManager.cancel(10002);
	}
	
	public static void clearSaleTalkNotify() {
	    notificationManager.cancel(10003);
	}
	/**
	 * Cancels only the four fixed ids, unlike the cancelAll at the start of each tick, so other
	 * notifications posted through this manager stay.
	 */
	public static void clearAll() {
		clearFoodShowNotify();
		clearQuestionNotify();
		clearGuwenTalkNotify();
		clearSaleTalkNotify();
	}
}
