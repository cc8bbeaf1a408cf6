/*
 * Part of the stand-in server (see FoodAppServer): accounts. Registration, login, the profile and
 * its edits, the password, picture uploads (kept in memory under the generated name until
 * uploadimagehandler uses them), face pictures, and the Sina Weibo keys.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AccountApi {
	static final String AUTH_FAILED = "用户验证失败，请重新登录。";

	public static void register(FoodAppServer s) {
		Map<String, byte[]> uploads = new ConcurrentHashMap<String, byte[]>();
		AtomicInteger uploadCount = new AtomicInteger();

		s.on(FoodAppServer.API + "register.ashx", r -> {
			String name = r.p("username").trim();
			if (name.isEmpty())
				return "用户名不能为空。";
			if (r.p("password").isEmpty())
				return "密码不能为空。";
			String bad = checkProfile(r);
			if (bad != null)
				return bad;
			Store.User u = new Store.User();
			u.username = name;
			u.password = r.p("password");
			u.email = r.p("email");
			setProfile(u, r);
			if (s.store.users.putIfAbsent(name, u) != null)
				return "该用户名已被注册。";
			return "success";
		});

		s.on(FoodAppServer.API + "login.ashx", r -> {
			Store.User u = s.store.users.get(r.p("username"));
			if (u == null || !u.password.equals(r.p("password")))
				return "用户名或密码错误。";
			return "success|" + Store.loginMd5(u.username, u.password) + "|" + u.username + "|" + u.sinaKey + "|" + u.sinaSecret + "|"
					+ s.store.vipFields(u);
		});

		s.on(FoodAppServer.API + "readuserinfo.ashx", r -> {
			Store.User u = s.store.auth(r);
			if (u == null)
				return AUTH_FAILED;
			return Store.json(java.util.Collections.singletonList(new Object[] { "Username", u.username, "Height", u.height,
					"Weight", DiaryApi.weightToday(u), "Email", u.email, "Sex", u.sex, "Age", age(u.birthday), "Area1", u.area1, "Area2", u.area2,
					"Qishitizhong", u.sweight, "Mubiaotizhong", u.dweight, "Birthday", u.birthday }));
		});

		s.on(FoodAppServer.API + "edituserinfo.ashx", r -> {
			Store.User u = s.store.auth(r);
			if (u == null)
				return AUTH_FAILED;
			String bad = checkProfile(r);
			if (bad != null)
				return bad;
			setProfile(u, r);
			return "success";
		});

		// No password parameter: the old password and the token made from it identify the user.
		s.on(FoodAppServer.API + "editpassword.ashx", r -> {
			Store.User u = s.store.users.get(r.p("username"));
			if (u == null || !Store.loginMd5(u.username, u.password).equals(r.p("loginmd5")))
				return AUTH_FAILED;
			if (!u.password.equals(r.p("oldpassword")))
				return "原密码不正确。";
			if (r.p("newpassword").isEmpty())
				return "新密码不能为空。";
			u.password = r.p("newpassword");
			return "success";
		});

		// multipart/form-data with a part named "file"; the reply is the name it is kept under.
		s.on(FoodAppServer.API + "uploadimage.ashx", r -> {
			byte[] file = filePart(r);
			if (file == null || file.length == 0)
				return "error";
			String name = "up" + System.currentTimeMillis() + "_" + uploadCount.incrementAndGet() + ".jpg";
			uploads.put(name, file);
			return name;
		});

		s.on(FoodAppServer.API + "uploadimagehandler.ashx", r -> {
			Store.User u = s.store.auth(r);
			if (u == null)
				return AUTH_FAILED;
			byte[] file = uploads.remove(r.p("filename"));
			if (file == null)
				return "找不到上传的图片，请重新上传。";
			if (r.p("type").equals("face")) {
				u.face = file;
				return "success";
			}
			if (r.p("type").equals("foodshow"))
				return FeedApi.handleUpload(s, r, u, file);
			return "未知的图片类型。";
		});

		// Binds (keys given) or unbinds (keys empty) Sina Weibo; login.ashx returns the keys.
		s.on(FoodAppServer.API + "editsns.ashx", r -> {
			Store.User u = s.store.auth(r);
			if (u == null)
				return AUTH_FAILED;
			if (!r.p("type").equals("sina"))
				return "不支持的类型。";
			u.sinaKey = r.p("sina_key");
			u.sinaSecret = r.p("sina_secret");
			u.sinaUser = r.p("sinausername");
			return "success";
		});

		// Face pictures: /blog/userimages/face/s_<md5(username)>.jpg
		s.under("/blog/userimages/face/", r -> {
			String file = r.path.substring(r.path.lastIndexOf('/') + 1).toLowerCase();
			for (Store.User u : s.store.users.values())
				if (u.face != null && file.equals("s_" + Store.md5(u.username) + ".jpg"))
					return new FoodAppServer.Reply(200, "image/jpeg", u.face);
			return FoodAppServer.Reply.notFound();
		});
	}

	/** An error text for bad profile values, or null. */
	private static String checkProfile(FoodAppServer.Req r) {
		if (!r.p("sex").equals("男") && !r.p("sex").equals("女"))
			return "请选择性别。";
		try {
			if (Float.parseFloat(r.p("height")) <= 0 || Float.parseFloat(r.p("sweight")) <= 0 || Float.parseFloat(r.p("dweight")) <= 0)
				return "身高和体重必须大于0。";
		} catch (NumberFormatException e) {
			return "身高和体重请填写数字。";
		}
		LocalDate birthday = date(r.p("birthday"));
		if (birthday == null || birthday.isAfter(LocalDate.now()))
			return "生日格式不正确。";
		return null;
	}

	private static void setProfile(Store.User u, FoodAppServer.Req r) {
		u.sex = r.p("sex");
		u.birthday = DiaryApi.day(r.p("birthday"));
		u.height = r.p("height");
		u.sweight = r.p("sweight");
		u.dweight = r.p("dweight");
		u.area1 = r.p("area1");
		u.area2 = r.p("area2");
	}

	/** "yyyy-M-d" (or with leading zeros), or null. */
	static LocalDate date(String s) {
		try {
			String[] p = s.trim().split("-");
			return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
		} catch (Exception e) {
			return null;
		}
	}

	static String age(String birthday) {
		LocalDate d = date(birthday);
		return d == null ? "0" : String.valueOf(Period.between(d, LocalDate.now()).getYears());
	}

	/** The bytes of the part named "file" of a multipart body, or null. */
	static byte[] filePart(FoodAppServer.Req r) {
		int b = r.contentType.indexOf("boundary=");
		if (!r.contentType.startsWith("multipart/form-data") || b < 0)
			return null;
		String boundary = "--" + r.contentType.substring(b + 9).replace("\"", "").trim();
		String body = new String(r.body, StandardCharsets.ISO_8859_1); // one char a byte, so indices are byte offsets
		for (int at = body.indexOf(boundary); at >= 0;) {
			int next = body.indexOf("\r\n" + boundary, at + boundary.length());
			int head = body.indexOf("\r\n\r\n", at);
			if (next < 0 || head < 0 || head > next)
				return null;
			if (body.substring(at, head).contains("name=\"file\""))
				return java.util.Arrays.copyOfRange(r.body, head + 4, next);
			at = next + 2;
		}
		return null;
	}
}
