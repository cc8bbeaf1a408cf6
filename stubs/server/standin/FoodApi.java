/*
 * Part of the stand-in server (see FoodAppServer): the food and sports database (seed kinds "food" and
 * "sport" in stubs/seed.txt), favourite foods, saved sports lists, and the food and sports pictures.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class FoodApi {
	/** A VIP sees energy in 步点: one 步点 is this many 千卡. */
	public static final double KCAL_PER_POINT = 10;

	/** A saved sports list: title and items {sport id, minutes}. */
	static class SportsList {
		final String id, title;
		final List<String[]> items;

		SportsList(String id, String title, List<String[]> items) {
			this.id = id;
			this.title = title;
			this.items = items;
		}
	}

	/** Favourite food ids and saved sports lists, by user name. */
	static final Map<String, List<String>> favs = new ConcurrentHashMap<String, List<String>>();
	static final Map<String, List<SportsList>> sportsLists = new ConcurrentHashMap<String, List<SportsList>>();
	static final AtomicInteger listIds = new AtomicInteger(1);
	static final String BACK = "您尚未登录或登录已过期，请重新登录。|back";

	/** The seed row of a food (stubs/seed.txt kind "food", without that column), or null. */
	public static String[] food(Store store, String id) {
		for (String[] row : store.seed("food"))
			if (row[0].equals(id))
				return row;
		return null;
	}

	/** The seed row of a sport (kind "sport"), or null. */
	public static String[] sport(Store store, String id) {
		for (String[] row : store.seed("sport"))
			if (row[0].equals(id))
				return row;
		return null;
	}

	/** Energy in the user's unit: kcal, or 步点 for a VIP (isvip "true"). */
	public static String heat(double kcal, String isvip) {
		return new java.text.DecimalFormat("0.#").format("true".equals(isvip) ? kcal / KCAL_PER_POINT : kcal);
	}

	/** FoodList_Module of a food row; with the text sections as well for FoodContent_Module. */
	static Object[] foodJson(String[] f, String isvip, boolean content) {
		Object[] list = { "Id", f[0], "Title", f[2], "Heat", heat(Double.parseDouble(f[5]), isvip), "Weight", "100",
				"Pic", f[6], "Classtitle1", f[7], "Classtitle2", f[8], "Cal", f[5] };
		if (!content)
			return list;
		String[] names = { "Jieshao", "Yyjz", "Syxg", "Syrq", "Gongxiao", "Yuanliao", "Zhuliao", "Fuliao", "Tiaoliao", "Tag", "Kouwei", "Swzf" };
		Object[] row = java.util.Arrays.copyOf(list, list.length + 2 + names.length * 2);
		row[list.length] = "Anothername";
		row[list.length + 1] = f[3];
		for (int i = 0; i < names.length; i++) {
			row[list.length + 2 + i * 2] = names[i];
			row[list.length + 3 + i * 2] = f[9 + i];
		}
		return row;
	}

	static Object[] sportJson(String[] s, String isvip) {
		return new Object[] { "Id", s[0], "Title", s[2], "Heat", heat(Double.parseDouble(s[4]), isvip), "Weight", "60", "Pic", s[5] };
	}

	static boolean matches(String keyword, String... fields) {
		String k = keyword.trim().toLowerCase();
		for (String f : fields)
			if (!k.isEmpty() && f.toLowerCase().contains(k))
				return true;
		return false;
	}

	static List<String> favsOf(Store.User u) {
		return favs.computeIfAbsent(u.username, k -> new CopyOnWriteArrayList<String>());
	}

	static List<SportsList> listsOf(Store.User u) {
		return sportsLists.computeIfAbsent(u.username, k -> new CopyOnWriteArrayList<SportsList>());
	}

	static SportsList findList(Store.User u, String id) {
		for (SportsList l : listsOf(u))
			if (l.id.equals(id))
				return l;
		return null;
	}

	/** The day's sports records (DiaryApi keeps them) as {sport id, minutes}. */
	static List<String[]> daySports(Store.User u, String datetime) {
		List<String[]> items = new ArrayList<String[]>();
		for (DiaryApi.Rec rec : DiaryApi.records(u, datetime))
			if (rec.types.equals("5"))
				items.add(new String[] { rec.itemId, rec.amount });
		return items;
	}

	/** A small plain PNG of one colour. */
	static FoodAppServer.Reply picture(Color c, int size) throws Exception {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, size, size);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new FoodAppServer.Reply(200, "image/png", out.toByteArray());
	}

	public static void register(FoodAppServer s) {
		Store store = s.store;
		String api = FoodAppServer.API;

		s.on(api + "foodclass.ashx", r -> {
			List<Object[]> rows = new ArrayList<Object[]>();
			for (String[] f : store.seed("food"))
				if (f[1].equals(r.p("classid")))
					rows.add(foodJson(f, r.p("isvip"), false));
			return Store.json(Store.page(rows, r.p("page")));
		});
		s.on(api + "foodsearch.ashx", r -> {
			List<Object[]> rows = new ArrayList<Object[]>();
			for (String[] f : store.seed("food"))
				if (matches(r.p("keyword"), f[2], f[3], f[4]))
					rows.add(foodJson(f, r.p("isvip"), false));
			return Store.json(Store.page(rows, r.p("page")));
		});
		s.on(api + "foodcontent_pro.ashx", r -> {
			List<Object[]> rows = new ArrayList<Object[]>();
			String[] f = food(store, r.p("id"));
			if (f != null)
				rows.add(foodJson(f, r.p("isvip"), true));
			return Store.json(rows);
		});
		s.on(api + "foodfavadd.ashx", r -> {
			Store.User u = store.auth(r);
			if (u == null)
				return BACK;
			if (food(store, r.p("belongid")) == null)
				return "没有找到这个食物。";
			synchronized (favsOf(u)) {
				if (favsOf(u).contains(r.p("belongid")))
					return "您已经收藏过这个食物了。";
				favsOf(u).add(0, r.p("belongid"));
			}
			return "success";
		});
		s.on(api + "foodfavdel.ashx", r -> {
			Store.User u = store.auth(r);
			if (u == null)
				return BACK;
			return favsOf(u).remove(r.p("belongid")) ? "success" : "没有找到这条收藏。";
		});
		s.on(api + "foodfavlist.ashx", r -> {
			Store.User u = store.auth(r);
			List<Object[]> rows = new ArrayList<Object[]>();
			if (u != null)
				for (String id : favsOf(u))
					rows.add(foodJson(food(store, id), r.p("isvip"), false));
			return Store.json(Store.page(rows, r.p("page")));
		});

		s.on(api + "sportsclass.ashx", r -> {
			List<Object[]> rows = new ArrayList<Object[]>();
			for (String[] sp : store.seed("sport"))
				if (sp[1].equals(r.p("classid")))
					rows.add(sportJson(sp, r.p("isvip")));
			return Store.json(Store.page(rows, r.p("page")));
		});
		s.on(api + "sportssearch.ashx", r -> {
			List<Object[]> rows = new ArrayList<Object[]>();
			for (String[] sp : store.seed("sport"))
				if (matches(r.p("keyword"), sp[2], sp[3]))
					rows.add(sportJson(sp, r.p("isvip")));
			return Store.json(Store.page(rows, r.p("page")));
		});

		// Saved sports lists: a snapshot of one day's sports records, copied back into a day later.
		s.on(api + "foodsportsfavadd.ashx", r -> {
			Store.User u = store.auth(r);
			if (u == null)
				return BACK;
			if (r.p("title").trim().isEmpty())
				return "运动列表标题不能为空。";
			List<String[]> items = daySports(u, r.p("datetime"));
			if (items.isEmpty())
				return "当天还没有运动记录，无法保存。";
			listsOf(u).add(0, new SportsList(String.valueOf(listIds.getAndIncrement()), r.p("title").trim(), items));
			return "success";
		});
		s.on(api + "foodsportsfavlist.ashx", r -> {
			Store.User u = store.auth(r);
			List<Object[]> rows = new ArrayList<Object[]>();
			if (u != null)
				for (SportsList l : listsOf(u))
					rows.add(new Object[] { "Id", l.id, "Title", l.title });
			return Store.json(Store.page(rows, r.p("page")));
		});
		s.on(api + "foodsportsfavaddtofoodmy.ashx", r -> {
			Store.User u = store.auth(r);
			if (u == null)
				return BACK;
			SportsList l = findList(u, r.p("favid"));
			if (l == null)
				return "没有找到这个运动列表。";
			for (String[] item : l.items)
				DiaryApi.addSports(store, u, r.p("datetime"), item[0], item[1]);
			return "success";
		});
		s.on(api + "foodsportsfavdel.ashx", r -> {
			Store.User u = store.auth(r);
			if (u == null)
				return BACK;
			SportsList l = findList(u, r.p("favid"));
			if (l == null)
				return "没有找到这个运动列表。";
			listsOf(u).remove(l);
			return "success";
		});

		// Pictures: a plain placeholder for each seed picture; foods are asked for as b_<Pic>.
		s.under("/food/images/", r -> {
			String path = r.path.toLowerCase();
			String name = path.substring(path.lastIndexOf('/') + 1);
			if (path.startsWith("/food/images/foodpic/b_"))
				for (String[] f : store.seed("food"))
					if (("b_" + f[6]).equalsIgnoreCase(name))
						return picture(new Color(0x8BC34A), 100);
			if (path.startsWith("/food/images/sportspic/"))
				for (String[] sp : store.seed("sport"))
					if (sp[5].equalsIgnoreCase(name))
						return picture(new Color(0x42A5F5), 43);
			return FoodAppServer.Reply.notFound();
		});
	}
}
