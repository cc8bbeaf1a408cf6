/*
 * Part of the stand-in server (see FoodAppServer): the 活动 page of www.fitness-site.example that
 * MeSizeActivity opens in its WebView (stubs/hosts points that name here too). A small HTML page
 * built from the request: it greets the user whose login it was given, or asks a guest to log in.
 */
package standin;

import java.nio.charset.StandardCharsets;

public class ToolApi {
	public static void register(FoodAppServer s) {
		s.on("/mesizeqian/default.aspx", r -> {
			Store.User u = s.store.auth(r);
			String body = u == null ? "<p>请先登录再参加活动。</p>"
					: "<p>" + html(u.username) + "，欢迎参加活动！</p><p>身高 " + html(u.height) + " 厘米，目标体重 " + html(u.dweight) + " 公斤。</p>";
			String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>活动</title></head><body><h3>晒身材活动</h3>" + body
					+ "<p>设备：" + html(r.p("device")) + " 版本：" + html(r.p("ver")) + "</p></body></html>";
			return new FoodAppServer.Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
		});
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
