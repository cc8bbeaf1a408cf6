/* Part of the stand-in server (see FoodAppServer): the users and the helpers every area shares. */
package standin;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Store {
	/** The salt that ApplicationState.checkLogin uses. */
	public static final String SALT = "LOGIN_SALT_PLACEHOLDER";
	public static final String PAST = "2000-1-1";

	public static class User {
		public String username, password, email = "", sex = "男", birthday = "1990-1-1", area1 = "", area2 = "";
		public String height = "170", sweight = "70", dweight = "60";
		public String sinaKey = "", sinaSecret = "", sinaUser = "";
		public String vipDate = PAST, vipEnd = PAST, vipStart = PAST, vipType = "0", guwen = "0";
		public byte[] face;
		public int meili, gongxian; // points shown with the user's shares (FeedApi, QuestionApi)
	}

	public final Map<String, User> users = new ConcurrentHashMap<String, User>();
	private final List<String[]> seed = new ArrayList<String[]>();

	public Store(File seedFile) throws Exception {
		if (seedFile.exists())
			for (String line : Files.readAllLines(seedFile.toPath(), StandardCharsets.UTF_8))
				if (!line.isEmpty() && !line.startsWith("#"))
					seed.add(line.split("\t", -1));
	}

	/** The seed rows of one kind (first column), without that column. */
	public List<String[]> seed(String kind) {
		List<String[]> rows = new ArrayList<String[]>();
		for (String[] row : seed)
			if (row[0].equals(kind))
				rows.add(java.util.Arrays.copyOfRange(row, 1, row.length));
		return rows;
	}

	/** The user named by username, password and loginmd5, or null when they do not match. */
	public User auth(FoodAppServer.Req r) {
		User u = users.get(r.p("username"));
		if (u == null || !u.password.equals(r.p("password")) || !loginMd5(u.username, u.password).equals(r.p("loginmd5")))
			return null;
		return u;
	}

	/** VipDateTime|VipEndDateTime|VipStartDateTime|VipType|GuwenUsername; past dates for guests. */
	public String vipFields(User u) {
		if (u == null)
			return PAST + "|" + PAST + "|" + PAST + "|0|0";
		return u.vipDate + "|" + u.vipEnd + "|" + u.vipStart + "|" + u.vipType + "|" + u.guwen;
	}

	public static String loginMd5(String username, String password) {
		return md5(username + SALT + md5(password));
	}

	public static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A JSON array of objects, each given as name, value, name, value ...; values become strings. */
	public static String json(List<Object[]> rows) {
		StringBuilder sb = new StringBuilder("[");
		for (Object[] row : rows) {
			if (sb.length() > 1)
				sb.append(',');
			sb.append('{');
			for (int i = 0; i < row.length; i += 2) {
				if (i > 0)
					sb.append(',');
				sb.append(quote(String.valueOf(row[i]))).append(':').append(quote(String.valueOf(row[i + 1])));
			}
			sb.append('}');
		}
		return sb.append(']').toString();
	}

	public static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.append('"').toString();
	}

	/** One page of ten, page counted from 1 (an empty or bad page number is page 1). */
	public static <T> List<T> page(List<T> all, String page) {
		int p = 1;
		try {
			p = Math.max(1, Integer.parseInt(page));
		} catch (NumberFormatException e) {
		}
		int from = Math.min(all.size(), (p - 1) * 10);
		return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + 10)));
	}
}
