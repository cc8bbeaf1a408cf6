/*
 * Holds the client's process-wide state as static members: server endpoint URLs built from one
 * base address, VIP date fields and flags that other classes assign, and helpers that read the
 * saved login through SharedUtility. IsVipDateTime and IsVipEndDateTime compare the static VIP
 * dates with yesterday's midnight. HeatUnit and checkVipDatetime_DateInput build on
 * IsVipEndDateTime, so the VIP dates must be assigned before their answers mean anything.
 * checkLogin recomputes a hash from the stored username and password and compares it with the
 * stored login hash. getPasswordParams packs a password into a POST parameter list. Everything is
 * static, so every caller shares and can overwrite the same values.
 */
package COM.Valvavel.Module;

import COM.Valvavel.FunctionUtility.MD5;
import COM.Valvavel.FunctionUtility.SharedUtility;

import android.content.Context;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ApplicationState {
	public static final double VERSION = 3.45;
	/**
	 * Base address; every URL constant below is concatenated from it once, when the class
	 * initialises, and those constants are final, so they keep that value.
	 */
	private static String url = "http://www.foodapp.example";
	/**
	 * Free-form shared value written by setState and read by getState; it stays null until the
	 * first setState call.
	 */
	private static String myState = null;
	/**
	 * The image paths end in a slash, and the face path ends in a fixed file prefix, so a caller
	 * appends only the rest of the file name.
	 */
	private static final String imageUrl = url+"/food/images/foodpic/";
	private static final String foodShowImageUrl = url+"/upimages/foodshow/";
	private static final String sportsImageUrl = url+"/food/images/sportspic/";
	private static final String faceImageUrl = url+"/blog/userimages/face/s_";
	private static final String foodSearchUrl = url+"/httphandle/mobile/foodsearch.ashx";
	private static final String foodFavAddUrl = url+"/httphandle/mobile/foodfavadd.ashx";
	private static final String foodFavListUrl = url+"/httphandle/mobile/foodfavlist.ashx";
	private static final String foodFavDelUrl = url+"/httphandle/mobile/foodfavdel.ashx";
	private static final String foodRecordUrl = url+"/httphandle/mobile/foodrecord.ashx";
	private static final String foodRecordContentUrl = url+"/httphandle/mobile/foodrecordcontent.ashx";
	private static final String foodClassUrl = url+"/httphandle/mobile/foodclass.ashx";
	private static final String foodContentUrl = url+"/httphandle/mobile/foodcontent_pro.ashx";
	private static final String sportsClassUrl = url+"/httphandle/mobile/sportsclass.ashx";
	private static final String sportsSearchUrl = url+"/httphandle/mobile/sportssearch.ashx";
	private static final String sportsRecordContentUrl = url+"/httphandle/mobile/sportsrecordcontent.ashx";
	private static final String registerUrl = url+"/httphandle/mobile/register.ashx";
	private static final String loginUrl = url+"/httphandle/mobile/login.ashx";
	private static final String recordListUrl = url+"/httphandle/mobile/recordlist.ashx";
	private static final String recordContentDel = url+"/httphandle/mobile/recorddel.ashx";
	private static final String weightRecordList = url+"/httphandle/mobile/weightrecordlist.ashx";
	private static final String weightRecordAdd = url+"/httphandle/mobile/weightrecordadd.ashx";
	private static final String checkVersionUrl = url+"/httphandle/mobile/checkversionurl.ashx";
	private static final String readUserinfoUrl = url+"/httphandle/mobile/readuserinfo.ashx";
	private static final String chartsUrl = url+"/httphandle/mobile/charts.ashx";
	private static final String editPasswordUrl = url+"/httphandle/mobile/editpassword.ashx";
	private static final String editUserinfoUrl = url+"/httphandle/mobile/edituserinfo.ashx";
	private static final String uploadImageUrl = url+"/httphandle/mobile/uploadimage.ashx";
	private static final String uploadImageHandlerUrl = url+"/httphandle/mobile/uploadimagehandler.ashx";
	private static final String foodSportsFavAddUrl = url+"/httphandle/mobile/foodsportsfavadd.ashx";
	private static final String foodSportsFavAddToFoodmy = url+"/httphandle/mobile/foodsportsfavaddtofoodmy.ashx";
	private static final String foodSportsFavDel = url+"/httphandle/mobile/foodsportsfavdel.ashx";
	private static final String foodSportsFavList = url+"/httphandle/mobile/foodsportsfavlist.ashx";
	private static final String foodShowAddUrl = url+"/httphandle/mobile/foodshow/foodshowadd.ashx";
	private static final String foodShowUrl = url+"/httphandle/mobile/foodshow/foodshow.ashx";
	private static final String foodShowRecordListUrl = url+"/httphandle/mobile/foodshow/foodshowrecordlist.ashx";
	private static final String foodShowCommentAddUrl = url+"/httphandle/mobile/foodshow/foodshowcommentadd.ashx";
	private static final String foodShowCommentUrl = url+"/httphandle/mobile/foodshow/foodshowcomment.ashx";
	private static final String foodShowContentUrl = url+"/httphandle/mobile/foodshow/foodshowcontent.ashx";
	private static final String foodShowDelUrl = url+"/httphandle/mobile/foodshow/foodshowdel.ashx";
	private static final String foodShowEditUrl = url+"/httphandle/mobile/foodshow/foodshowedit.ashx";
	private static final String editSnsUrl = url+"/httphandle/mobile/editsns.ashx";
	private static final String foodShowNoticeUrl = url+"/httphandle/mobile/foodshow/foodshownotice.ashx";
	private static final String questionUrl = url+"/httphandle/mobile/question/question.ashx";
	private static final String questionAddUrl = url+"/httphandle/mobile/question/questionadd.ashx";
	private static final String questionContentUrl = url+"/httphandle/mobile/question/questioncontent.ashx";
	private static final String questionMyUrl = url+"/httphandle/mobile/question/questionmy.ashx";
	private static final String questionReplyUrl = url+"/httphandle/mobile/question/questionreply.ashx";
	private static final String questionNoticeUrl = url+"/httphandle/mobile/question/questionnotice.ashx";
	private static final String questionSearchUrl = url+"/httphandle/mobile/question/questionsearch.ashx";
	private static final String vipDatetimeUrl = url+"/httphandle/mobile/vipdatetime.ashx";
	private static final String vipRecordTiJiaoUrl = url+"/httphandle/mobile/viprecordtijiao.ashx";
	private static final String saleTalkSendUrl = url+"/httphandle/mobile/talk/sendmessage.ashx";
	private static final String saleTalkReadUrl = url+"/httphandle/mobile/talk/readmessage.ashx";
	private static final String saleTalkStateUrl = url+"/httphandle/mobile/talk/userloginstate.ashx";
	private static final String guwenTalkSendUrl = url+"/httphandle/mobile/talk/guwen/sendmessage.ashx";
	private static final String guwenTalkReadUrl = url+"/httphandle/mobile/talk/guwen/readmessage.ashx";
	private static final String guwenTalkStateUrl = url+"/httphandle/mobile/talk/guwen/userloginstate.ashx";
	private static final String vipPriceListUrl = url+"/httphandle/mobile/pay/vippricelist.ashx";
	private static final String vipPayUrl = url+"/httphandle/mobile/pay/vippay.ashx";
	private static final String adGuestbookUrl = url+"/httphandle/mobile/ad/guestbooklist.ashx";
	private static final String adGuestbookAddUrl = url+"/httphandle/mobile/ad/guestbookadd.ashx";
	private static final String adYuyueAddUrl = url+"/httphandle/mobile/ad/yuyueadd.ashx";
	/**
	 * The public static fields below are shared by the whole process and written directly by other
	 * classes, with no locking around reads or writes.
	 */
	public static Boolean clickok = true;//动作控制
	public static String jumpHome = ""; //登录后的跳转
	/**
	 * The deprecated Date(int,int,int) counts years from 1900 and months from 0, so this is a day
	 * early in 1911; being long past, it makes both VIP checks return false until real dates are
	 * assigned.
	 */
	public static Date VipDateTime = new Date(11,1,1);//后台时间
	public static Date VipEndDateTime = new Date(11,1,1);//后台时间
	public static Date VipStartDateTime = new Date(11,1,1);//后台时间
	public static int VipType = 0;//vip类型
	public static String GuwenUsername = "0";//用于记录会员订阅的会员名
	/**
	 * This and SelectFoodType start as null until some caller assigns them.
	 */
	public static String RecordDatetime;//饮食记录日期
	public static String SelectFoodType;//选择饮食
	public static Boolean IsFirst = true;//判断是否第一次使用应用
	public static String SaleGuwen = "salesadvisor";//销售顾问的用户名
	//效验临时用户
	public static String getTempUsername(Context context){
		String tmpun = getUsername(context);
		if(tmpun.equals("")){
			tmpun = new SharedUtility(context).read("TempUsername");
			if(tmpun==null || tmpun.equals("")) tmpun = "临时访客";
		}
		return tmpun;
	}
	//热量单位，是千卡还是步点
	public static String HeatUnit(){
		// Defaults to 步点 and switches to 千卡 only when IsVipEndDateTime is false, that is, when
		// VipEndDateTime is not after yesterday's midnight.
		String result = "步点";
		if(!IsVipEndDateTime()) result = "千卡";
		return result;
	}
	//到期时间,是否过期
	public static Boolean IsVipDateTime(){
		// Builds yesterday's midnight: the calendar steps back one day of the year, and a lenient
		// Calendar rolls day 1 back to the previous year's last day; formatting and reparsing with
		// a date-only pattern then drops the time of day.
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-M-d");
		int d = calendar.get(Calendar.DAY_OF_YEAR);
		calendar.set(Calendar.DAY_OF_YEAR, d - 1);
		String now = df.format(calendar.getTime());
		Boolean result = false;
		try {
			// Strictly after: a VipDateTime of exactly yesterday 00:00 gives false, while any
			// later moment, even later on yesterday, gives true.
			if(VipDateTime.after(df.parse(now))){ 
				result = true;
			}
		} catch (ParseException e) {
			// Format and parse use the same pattern, so this branch only keeps false as the
			// fallback.
			result = false;
		}
		return result;
	}
	
	//到期时间,是否到期
	public static Boolean IsVipEndDateTime(){
		// Same computation as IsVipDateTime, applied to VipEndDateTime; HeatUnit and
		// checkVipDatetime_DateInput both depend on this result.
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-M-d");
		int d = calendar.get(Calendar.DAY_OF_YEAR);
		calendar.set(Calendar.DAY_OF_YEAR, d - 1);
		String now = df.format(calendar.getTime());
		Boolean result = false;
		try {
			if(VipEndDateTime.after(df.parse(now))){ 
				result = true;
			}
		} catch (ParseException e) {
			result = false;
		}
		return result;
	}
	//录入日期判断是否是在会员时间范围内的
	public static Boolean checkVipDatetime_DateInput(Context context,String datestring){
		// The range check runs only while the VIP end date is still ahead; otherwise the method
		// returns true for any input without parsing it.
		if(ApplicationState.IsVipEndDateTime()){
			try{
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
					// The parsed date lies at midnight, so the comparison works by day when the
					// VIP dates are also midnights.
					Date bdate = formatter.parse(datestring);
					// Inclusive at both ends: with a start on day 1 and an end on day 7, days 1
					// through 7 pass and day 8 is rejected.
					if(!ApplicationState.VipStartDateTime.after(bdate) && !ApplicationState.VipEndDateTime.before(bdate)){
						//正常不配打印
					}else{
						// On rejection the method shows a short toast on the given context and
						// returns false.
						Toast.makeText(context, "无法选择不是本周期内的日期。", Toast.LENGTH_SHORT).show();
						return false;
					}
        		}catch(ParseException e){
        		
        			// An unparseable string is only logged, and control then falls through to the
        			// final return true.
        			e.printStackTrace();
        	}
		}
		return true;
	}
	
	/**
	 * Each getter below returns its final URL constant unchanged.
	 */
	public static String getQuestionSearchUrl(){
		return questionSearchUrl;
	}
	public static String getQuestionNoticeUrl(){
		return questionNoticeUrl;
	}
	public static String getQuestionReplyUrl(){
		return questionReplyUrl;
	}
	public static String getQuestionMyUrl(){
		return questionMyUrl;
	}
	public static String getQuestionContentUrl(){
		return questionContentUrl;
	}
	public static String getQuestionAddUrl(){
		return questionAddUrl;
	}
	public static String getFoodShowNoticeUrl(){
		return foodShowNoticeUrl;
	}
	public static String getQuestionUrl(){
		return questionUrl;
	}
	public static String getEditSnsUrl(){
		return editSnsUrl;
	}
	public static String getFoodShowEditUrl(){
		return foodShowEditUrl;
	}
	public static String getFoodShowDelUrl(){
		return foodShowDelUrl;
	}
	public static String getFoodShowContentUrl(){
		return foodShowContentUrl;
	}
	public static String getFoodShowCommentUrl(){
		return foodShowCommentUrl;
	}
	public static String getFoodShowCommentAddUrl(){
		return foodShowCommentAddUrl;
	}
	public static String getFoodShowRecordListUrl(){
		return foodShowRecordListUrl;
	}
	public static String getFoodShowImageUrl(){
		return foodShowImageUrl;
	}
	public static String getFoodShowUrl(){
		return foodShowUrl;
	}
	public static String getFoodShowAddUrl(){
		return foodShowAddUrl;
	}
	public static String getFoodSportsFavAddUrl(){
		return foodSportsFavAddUrl;
	}
	public static String getFoodSportsFavAddToFoodmy(){
		return foodSportsFavAddToFoodmy;
	}
	public static String getFoodSportsFavDel(){
		return foodSportsFavDel;
	}
	public static String getFoodSportsFavList(){
		return foodSportsFavList;
	}
	public static String getUploadImageHandlerUrl(){
		return uploadImageHandlerUrl;
	}
	public static String getUploadImageUrl(){
		return uploadImageUrl;
	}
	public static String getFaceImageUrl(){
		return faceImageUrl;
	}
	public static String getEditUserinfoUrl(){
		return editUserinfoUrl;
	}
	public static String getEditPasswordUrl(){
		return editPasswordUrl;
	}
	public static String getChartsUrl(){
		return chartsUrl;
	}
	public static String getReadUserinfoUrl(){
		return readUserinfoUrl;
	}
	public static String getCheckVersionUrl(){
		return checkVersionUrl;
	}
	public static String getWeightRecordList(){
		return weightRecordList;
	}
	public static String getWeightRecordAdd(){
		return weightRecordAdd;
	}
	public static String getRecordContentDel(){
		return recordContentDel;
	}
	public static String getSportsRecordContentUrl(){
		return sportsRecordContentUrl;
	}
	public static String getFoodRecordContentUrl(){
		return foodRecordContentUrl;
	}
	public static String getRecordListUrl(){
		return recordListUrl;
	}
	public static String getFoodRecordUrl(){
		return foodRecordUrl;
	}
	public static String getUsername(Context context){
		// A missing entry comes back as "" instead of null; getPassword and getLoginMD5 follow the
		// same rule, each creating its own SharedUtility.
		SharedUtility shared = new SharedUtility(context);
		String result = shared.read("username");
		if(result==null) result = "";
		return result;
	}
	public static String getPassword(Context context){
		SharedUtility shared = new SharedUtility(context);
		String result = shared.read("password");
		if(result==null) result = "";
		return result;
	}
	/** 密码作为POST正文的参数，不放进URL */
	public static List<NameValuePair> getPasswordParams(Context context){
		// Looks up the stored password and delegates, so a missing password is sent as an empty
		// value.
		return getPasswordParams(getPassword(context));
	}
	public static List<NameValuePair> getPasswordParams(String password){
		// Builds a fresh single-entry list on every call, so callers can append their own
		// parameters to it.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("password", password));
		return params;
	}
	public static String getLoginMD5(Context context){
		SharedUtility shared = new SharedUtility(context);
		String result = shared.read("loginmd5");
		if(result==null) result = "";
		return result;
	}
	//效验记录
	public static Boolean checkLogin(Context context){//如果登陆，则返回true,否则返回false
		// Stays false unless all three stored values are present and the recomputed hash matches.
		Boolean result = false;
		String username = getUsername(context);
		String password = getPassword(context);
		String loginmd5 = getLoginMD5(context);
		if(username!="" && password!="" && loginmd5!=""){
			// The helper is called with length 32 on the password, and that output is appended
			// after the username and the fixed literal; the whole string is hashed again the same
			// way and must equal the stored loginmd5 exactly, letter case included.
			String l = MD5.md5(username+"LOGIN_SALT_PLACEHOLDER"+MD5.md5(password, 32),32);
			if(l.equals(loginmd5))
				result = true;
		}
		return result;
	}
	public static String getLoginUrl(){
		return loginUrl;
	}
	public static String getRegisterUrl(){
		return registerUrl;
	}
	public static String getState(){
		return myState;
	}
	public static void setState(String s){
		myState = s;
	}
	public static String getImageUrl(){
		return imageUrl;
	}
	public static String getSportsImageUrl(){
		return sportsImageUrl;
	}
	public static String getFoodSearchUrl(){
		return foodSearchUrl;
	}
	public static String getFoodClassUrl(){
		return foodClassUrl;
	}
	public static String getFoodContentUrl(){
		return foodContentUrl;
	}
	public static String getSportsClassUrl(){
		return sportsClassUrl;
	}
	public static String getSportsSearchUrl(){
		return sportsSearchUrl;
	}
	public static String getFoodFavAddUrl(){
		return foodFavAddUrl;
	}
	public static String getFoodFavListUrl(){
		return foodFavListUrl;
	}
	public static String getFoodFavDelUrl(){
		return foodFavDelUrl;
	}
	/**
	 * Despite its name, this returns the vipdatetime handler URL, not the VipDateTime field.
	 */
	public static String getVipDateTime(){
		return vipDatetimeUrl;
	}
	public static String getVipRecordTiJiaoUrl(){
		return vipRecordTiJiaoUrl;
	}
	public static String getSaleTalkSendUrl(){
		return saleTalkSendUrl;
	}
	public static String getSaleTalkReadUrl(){
		return saleTalkReadUrl;
	}
	public static String getSaleTalkStateUrl(){
		return saleTalkStateUrl;
	}
	public static String getGuwenTalkSendUrl(){
		return guwenTalkSendUrl;
	}
	public static String getGuwenTalkReadUrl(){
		return guwenTalkReadUrl;
	}
	public static String getGuwenTalkStateUrl(){
		return guwenTalkStateUrl;
	}
	public static String getVipPriceListUrl(){
		return vipPriceListUrl;
	}
	public static String getVipPayUrl(){
		return vipPayUrl;
	}
	public static String getAdGuestbookUrl(){
		return adGuestbookUrl;
	}
	public static String getAdGuestbookAddUrl(){
		return adGuestbookAddUrl;
	}
	public static String getYuyueAddUrl(){
		return adYuyueAddUrl;
	}
}
