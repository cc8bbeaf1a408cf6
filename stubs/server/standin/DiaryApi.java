/*
 * Part of the stand-in server (see FoodAppServer): each user's diaries. Food and sports entries,
 * weights by day, the history list with its daily sums, the charts, and days submitted to the
 * advisor. Foods and sports are the seed rows (FoodApi.food / FoodApi.sport).
 */
package standin;

import COM.Valvavel.FunctionUtility.Health;
import COM.Valvavel.Module.User;

import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class DiaryApi {
	/** One entry: a food (types 1-4 = meal, amount in grams) or a sport (types 5, amount in minutes); kcal as recorded. */
	public static class Rec {
		public int id;
		public String date, types, itemId, title, amount;
		public double kcal;
	}

	/** A user's diary. Dates are "yyyy-M-d". */
	static class Diary {
		final List<Rec> recs = new ArrayList<Rec>();
		final Map<String, String> weights = new HashMap<String, String>();
		final Map<String, Integer> dayIds = new HashMap<String, Integer>();
		final Set<String> submitted = new HashSet<String>();
		final Map<String, String> shared = new HashMap<String, String>();
	}

	private static final Map<Store.User, Diary> diaries = new HashMap<Store.User, Diary>();
	private static int nextId = 1;
	static final String BACK = "您的登录信息已失效，请重新登录。|back";

	private static Diary diary(Store.User u) {
		return diaries.computeIfAbsent(u, k -> new Diary());
	}

	/** "2012-03-05" or "2012-3-5" as "2012-3-5"; null when it is no date. */
	static String day(String s) {
		try {
			LocalDate d = date(s);
			return d.getYear() + "-" + d.getMonthValue() + "-" + d.getDayOfMonth();
		} catch (Exception e) {
			return null;
		}
	}

	static LocalDate date(String s) {
		String[] p = s.trim().split("-");
		return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
	}

	/** Energy as the client shows it: kcal, or 步点 when the client shows points. */
	static String heat(double kcal, boolean points) {
		return FoodApi.heat(kcal, String.valueOf(points));
	}

	/** Points unless the client asked for the kcal view (isvip=true and showcal not "true"). */
	static boolean points(FoodAppServer.Req r) {
		return r.p("isvip").equals("true") && !r.p("showcal").equals("true");
	}

	/** kcal of an amount of a seed food (per 100 g) or sport (per 60 min); -1 when the item is unknown. */
	private static double kcal(Store store, String types, String itemId, double amount, String[] title) {
		String[] row = types.equals("5") ? FoodApi.sport(store, itemId) : FoodApi.food(store, itemId);
		if (row == null)
			return -1;
		title[0] = row[2];
		return types.equals("5") ? Double.parseDouble(row[4]) * amount / 60 : Double.parseDouble(row[5]) * amount / 100;
	}

	private static Rec add(Store store, Store.User u, String date, String types, String itemId, double amount) {
		String[] title = new String[1];
		double k = kcal(store, types, itemId, amount, title);
		if (k < 0)
			return null;
		Rec rec = new Rec();
		rec.id = nextId++;
		rec.date = date;
		rec.types = types;
		rec.itemId = itemId;
		rec.title = title[0];
		rec.amount = new DecimalFormat("0.##").format(amount);
		rec.kcal = k;
		diary(u).recs.add(rec);
		dayId(diary(u), date);
		return rec;
	}

	private static int dayId(Diary d, String date) {
		return d.dayIds.computeIfAbsent(date, k -> nextId++);
	}

	/** Adds a sport to a user's day (the food area copies a saved sports list with it); false if the sport or minutes are bad. */
	public static synchronized boolean addSports(Store store, Store.User u, String date, String sportsId, String minutes) {
		try {
			String day = day(date);
			double m = Double.parseDouble(minutes);
			return day != null && m > 0 && add(store, u, day, "5", sportsId, m) != null;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** A user's entries of one day (copies), meals 1-4 then sports, in the order recorded. */
	public static synchronized List<Rec> records(Store.User u, String date) {
		List<Rec> out = new ArrayList<Rec>();
		for (Rec r : diary(u).recs)
			if (r.date.equals(day(date)))
				out.add(copy(r));
		out.sort(Comparator.comparing(r -> r.types));
		return out;
	}

	/** The per-day Id that recordlist sends (FoodShowAdd's id), or "0" when the day has nothing. */
	public static synchronized String dayId(Store.User u, String date) {
		Integer id = diary(u).dayIds.get(day(date));
		return id == null ? "0" : String.valueOf(id);
	}

	/** The date of a per-day Id, or null. */
	public static synchronized String dateOfDay(Store.User u, String dayId) {
		for (Map.Entry<String, Integer> e : diary(u).dayIds.entrySet())
			if (String.valueOf(e.getValue()).equals(dayId))
				return e.getKey();
		return null;
	}

	/** Marks a day as shared to the feed: recordlist then sends this Fsid for it (outside the VIP view). */
	public static synchronized void share(Store.User u, String date, String fsid) {
		diary(u).shared.put(day(date), fsid);
	}

	private static Rec copy(Rec r) {
		Rec c = new Rec();
		c.id = r.id;
		c.date = r.date;
		c.types = r.types;
		c.itemId = r.itemId;
		c.title = r.title;
		c.amount = r.amount;
		c.kcal = r.kcal;
		return c;
	}

	private static double sum(Diary d, String date, boolean sports) {
		double s = 0;
		for (Rec r : d.recs)
			if (r.date.equals(date) && r.types.equals("5") == sports)
				s += r.kcal;
		return s;
	}

	/** The weight of the day, else the last one before it, else the profile's starting weight. */
	private static double weightOn(Store.User u, Diary d, String date) {
		LocalDate best = null;
		String w = u.sweight;
		for (Map.Entry<String, String> e : d.weights.entrySet())
			if (!date(e.getKey()).isAfter(date(date)) && (best == null || date(e.getKey()).isAfter(best))) {
				best = date(e.getKey());
				w = e.getValue();
			}
		try {
			return Double.parseDouble(w);
		} catch (Exception e) {
			return 60;
		}
	}

	/** Today's weight for the profile (readuserinfo): the last one recorded, else the starting weight. */
	static synchronized String weightToday(Store.User u) {
		return new DecimalFormat("0.##").format(weightOn(u, diary(u), LocalDate.now().toString()));
	}

	/** BMR with the app's own formula: profile sex, age on that day and height, and the day's weight. */
	private static double bmr(Store.User u, Diary d, String date) {
		int age = 30;
		try {
			age = Period.between(date(u.birthday), date(date)).getYears();
		} catch (Exception e) {
		}
		float height = 170;
		try {
			height = Float.parseFloat(u.height);
		} catch (Exception e) {
		}
		return Health.calBMR(new User(!"女".equals(u.sex), age, (float) weightOn(u, d, date), height));
	}

	private static List<String> days(Diary d) {
		Set<String> set = new TreeSet<String>(Comparator.comparing(DiaryApi::date).reversed());
		for (Rec r : d.recs)
			set.add(r.date);
		set.addAll(d.weights.keySet());
		return new ArrayList<String>(set);
	}

	public static void register(FoodAppServer s) {
		Store store = s.store;

		// Add an entry (belongid = food or sport id), or edit one (belongid = entry Id).
		s.on(FoodAppServer.API + "foodrecord.ashx", r -> {
			synchronized (DiaryApi.class) {
				Store.User u = store.auth(r);
				if (u == null)
					return BACK;
				String date = day(r.p("datetime")), types = r.p("types");
				double amount;
				try {
					amount = Double.parseDouble(r.p("weight"));
				} catch (NumberFormatException e) {
					return "数量必须为数字。";
				}
				if (date == null)
					return "日期有误。";
				if (!types.matches("[1-5]") || amount <= 0)
					return "记录内容有误。";
				if (r.p("addoredit").equals("edit")) {
					for (Rec rec : diary(u).recs)
						if (String.valueOf(rec.id).equals(r.p("belongid"))) {
							String[] title = new String[1];
							double k = kcal(store, rec.types.equals("5") ? "5" : types, rec.itemId, amount, title);
							if (k < 0)
								return "找不到该项目。";
							rec.types = rec.types.equals("5") ? "5" : types;
							rec.date = date;
							rec.amount = new DecimalFormat("0.##").format(amount);
							rec.kcal = k;
							dayId(diary(u), date);
							return "success";
						}
					return "该记录不存在。";
				}
				return add(store, u, date, types, r.p("belongid"), amount) == null ? "找不到该项目。" : "success";
			}
		});

		FoodAppServer.Endpoint content = r -> {
			synchronized (DiaryApi.class) {
				Store.User u = store.auth(r);
				if (u == null)
					return BACK;
				boolean sports = r.path.toLowerCase().contains("sportsrecordcontent");
				List<Object[]> rows = new ArrayList<Object[]>();
				for (Rec rec : records(u, r.p("datetime")))
					if (sports ? rec.types.equals("5") : rec.types.equals(r.p("types")) && !rec.types.equals("5"))
						rows.add(new Object[] { "Datetime", rec.date, "Heat", heat(rec.kcal, points(r)), "Types", rec.types,
								"Weight", rec.amount, "Title", rec.title, "Id", rec.id, "Spath", "" });
				return Store.json(rows);
			}
		};
		s.on(FoodAppServer.API + "foodrecordcontent.ashx", content);
		s.on(FoodAppServer.API + "sportsrecordcontent.ashx", content);

		s.on(FoodAppServer.API + "recorddel.ashx", r -> {
			synchronized (DiaryApi.class) {
				Store.User u = store.auth(r);
				if (u == null)
					return BACK;
				return diary(u).recs.removeIf(rec -> String.valueOf(rec.id).equals(r.p("belongid"))) ? "success" : "该记录不存在。";
			}
		});

		// One row per day with any entry or weight, newest first, ten a page.
		s.on(FoodAppServer.API + "recordlist.ashx", r -> {
			synchronized (DiaryApi.class) {
				Store.User u = store.auth(r);
				if (u == null)
					return BACK;
				Diary d = diary(u);
				boolean pts = points(r);
				List<Object[]> rows = new ArrayList<Object[]>();
				for (String date : Store.page(days(d), r.p("page"))) {
					double food = sum(d, date, false), sports = sum(d, date, true), bmr = bmr(u, d, date);
					String fsid = pts ? (d.submitted.contains(date) ? String.valueOf(dayId(d, date)) : "0") : d.shared.getOrDefault(date, "0");
					rows.add(new Object[] { "Datetime", date, "Food", heat(food, pts), "Sports", heat(sports, pts),
							"Weight", d.weights.getOrDefault(date, "0"), "BMR", heat(bmr, pts), "KK", heat(bmr + sports - food, pts),
							"Id", dayId(d, date), "Fsid", fsid });
				}
				return Store.json(rows);
			}
		});

		s.on(FoodAppServer.API + "weightrecordlist.ashx", r -> {
			synchronized (DiaryApi.class) {
				Store.User u = store.auth(r);
				if (u == null)
					return BACK;
				return diary(u).weights.getOrDefault(day(r.p("datetime")), "0");
			}
		});

		s.on(FoodAppServer.API + "weightrecordadd.ashx", r -> {
			synchronized (DiaryApi.class) {
				Store.User u = store.auth(r);
				if (u == null)
					return BACK;
				String date = day(r.p("datetime"));
				double w;
				try {
					w = Double.parseDouble(r.p("weight"));
				} catch (NumberFormatException e) {
					return "体重必须为数字。";
				}
				if (date == null)
					return "日期有误。";
				if (w < 20 || w > 300)
					return "体重必须在20到300公斤之间。";
				diary(u).weights.put(date, new DecimalFormat("0.##").format(w));
				dayId(diary(u), date);
				return "success";
			}
		});

		// Daily values of one kind (type = heat | sports | weight) for the last 30 days that have one, oldest first.
		s.on(FoodAppServer.API + "charts.ashx", r -> {
			synchronized (DiaryApi.class) {
				Store.User u = store.auth(r);
				if (u == null)
					return BACK;
				Diary d = diary(u);
				String type = r.p("type");
				boolean pts = r.p("isvip").equals("true");
				List<Object[]> rows = new ArrayList<Object[]>();
				for (String date : days(d)) {
					String v;
					if (type.equals("weight"))
						v = d.weights.get(date);
					else {
						double k = sum(d, date, type.equals("sports"));
						v = k > 0 ? heat(k, pts) : null;
					}
					if (v != null && rows.size() < 30)
						rows.add(0, new Object[] { "Datetime", date, "Value", v });
				}
				return Store.json(rows);
			}
		});

		// A VIP hands a day to the advisor (no password is sent); recordlist then shows it as submitted.
		s.on(FoodAppServer.API + "viprecordtijiao.ashx", r -> {
			synchronized (DiaryApi.class) {
				Store.User u = store.users.get(r.p("username"));
				if (u == null)
					return "用户不存在。";
				LocalDate end = null;
				try {
					end = date(u.vipEnd);
				} catch (Exception e) {
				}
				if (end == null || end.isBefore(LocalDate.now()))
					return "您还不是VIP会员，无法提交给顾问。";
				String date = day(r.p("datetime"));
				if (date == null || !days(diary(u)).contains(date))
					return "当天没有记录，无法提交。";
				diary(u).submitted.add(date);
				return "success";
			}
		});
	}
}
