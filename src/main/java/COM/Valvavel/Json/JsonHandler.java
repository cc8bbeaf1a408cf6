package COM.Valvavel.Json;

import COM.Valvavel.FunctionUtility.HttpPostGet;
import COM.Valvavel.Module.ApplicationState;
import COM.Valvavel.Module.JsonParam;

import android.app.Activity;

import com.google.gson.Gson;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * @name Json操作相关的方法
 * @note  Json操作相关的方法
*  public
*/


public class JsonHandler {

	//================================Json用开始====================================	
	
	Activity activity = null;

	public JsonHandler(Activity act) {
		activity = act;
	}
	

	/**
	 * @name getJsonFromUrl
	 * @param param
	 *            :附加的URL参数，可为null
	 * @param listType
	 *            :解析目标类型
	 * @param urlJson
	 *            :请求地址
	 * @return 解析后的列表
	 */
	public LinkedList<Object> getJsonFromUrl(ArrayList<JsonParam> param,
			Type listType, String urlJson) throws Exception {

		// 生成请求URL
		String UrlhttpPostGetParam = urlJson + "?" + "1=1&" + "from=android"
				+ "&ver=" + ApplicationState.VERSION;

		// 附加参数（含密码）放在POST正文里，不进URL
		ArrayList<NameValuePair> httpParams = new ArrayList<NameValuePair>();
		if (param != null) {
			for (int i = 0; i < param.size(); i++) {
				httpParams.add(new BasicNameValuePair(param.get(i).Key, param.get(i).Value));
			}
		}

		// Kept outside the try so the catch can rethrow it; null if the request threw.
		String jsonData = null;
		Gson gson = new Gson();
		try {
			// POST取得JSON内容
			jsonData = new HttpPostGet(UrlhttpPostGetParam).Post(httpParams, activity);

			// listType must yield a LinkedList, or this cast fails; Gson returns null for empty
			// input, making the loop throw. Both end as the timeout message.
			LinkedList<Object> containerList = gson.fromJson(
					jsonData, listType);

			// containerList 转存到result
			LinkedList<Object> result = new LinkedList<Object>();
			for (Object container : containerList) {
				result.add(container);
			}
			return result;
		} catch (Exception e) {
			// The original exception is not chained; only messages containing 网络 pass the response
			// text on, or the exception's own message when the request itself threw.
			if (e.getMessage() != null && e.getMessage().indexOf("网络") > -1) {
				throw new Exception(jsonData != null ? jsonData : e.getMessage());
			} else {
				throw new Exception("网络超时，请重试。");
			}
		}
	}

	/**
	 * @name getJsonFromString
	 * @param listType
	 *            :解析目标类型
	 * @param stringJson
	 *            :JSON字符串
	 * @return 解析后的列表
	 */
	public LinkedList<Object> getJsonFromString(Type listType, String stringJson)
			throws Exception {

		String jsonData = stringJson;

		try {
			Gson gson = new Gson();
			LinkedList<Object> containerList = gson.fromJson(
					jsonData, listType);

			// containerList 转存到result
			LinkedList<Object> result = new LinkedList<Object>();
			for (Object container : containerList) {
				result.add(container);
			}
			return result;
		} catch (Exception e) {
			if (e.getMessage() != null && e.getMessage().indexOf("网络") > -1) {
				throw new Exception(e.getMessage());
			} else {
				throw new Exception("网络超时，请重试。");
			}

		}
	}
	//================================Json用结束====================================
}
