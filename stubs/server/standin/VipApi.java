/*
 * Part of the stand-in server (see FoodAppServer): VIP packages and orders (never paid), the pre-sale
 * and adviser chats, the programme guestbooks and trial bookings. The /standin/ calls are for tests
 * only (the app never makes them): set a user's VIP state, send a message as an adviser, list orders.
 */
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class VipApi {
	static class Msg {
		String from, to, content, time;
		boolean delivered;
	}

	static final List<Msg> messages = new ArrayList<Msg>();
	/** Account -> last time it was seen (polled the chat state or, for an adviser, wrote). */
	static final Map<String, Long> seen = new ConcurrentHashMap<String, Long>();
	/** ordernumber, username, taocan, state ("unpaid"). */
	static final List<String[]> orders = new ArrayList<String[]>();
	/** type, Id, Name, Sex, Datetime, Question, Answer, From, phone; newest last. */
	static final List<String[]> guestbook = new ArrayList<String[]>();
	static final List<String[]> yuyue = new ArrayList<String[]>();
	static final long ONLINE_MS = 5 * 60 * 1000;

	public static void register(FoodAppServer s) {
		for (String[] g : s.store.seed("guestbook"))
			guestbook.add(new String[] { g[0], String.valueOf(guestbook.size() + 1), g[1], g[2], g[3], g[4], g[5], "web", "" });
		String pay = FoodAppServer.API + "pay/";
		s.on(pay + "vippricelist.ashx", r -> {
			List<Object[]> rows = new ArrayList<Object[]>();
			for (String[] p : s.store.seed("vipprice"))
				rows.add(new Object[] { "Title", p[0], "Price", p[1], "Time", p[2], "Content", p[3], "Viptype", p[4] });
			return Store.json(rows);
		});
		s.on(pay + "vippay.ashx", r -> {
			if (!s.store.users.containsKey(r.p("username")))
				return "用户不存在。";
			boolean known = false;
			for (String[] p : s.store.seed("vipprice"))
				known |= r.p("taocan").equals(new String[] { "", "chu", "zhong", "gao" }[Integer.parseInt(p[4])] + p[2]);
			if (!known)
				return "没有这个套餐。";
			synchronized (orders) {
				for (String[] o : orders)
					if (o[0].equals(r.p("ordernumber")))
						return "订单号重复。";
				if (r.p("ordernumber").isEmpty())
					return "订单号为空。";
				orders.add(new String[] { r.p("ordernumber"), r.p("username"), r.p("taocan"), "unpaid" });
			}
			return "success";
		});
		for (String talk : new String[] { "talk/", "talk/guwen/" }) {
			boolean guwen = talk.contains("guwen");
			s.on(FoodAppServer.API + talk + "sendmessage.ashx", r -> {
				Store.User u = s.store.auth(r);
				if (u == null || !u.username.equals(r.p("sendname")))
					return "请先登录。";
				if (guwen && !u.guwen.equals(r.p("receivename")))
					return "您还没有减肥顾问。";
				add(r.p("sendname"), r.p("receivename"), r.p("content"));
				return "ok";
			});
			s.on(FoodAppServer.API + talk + "readmessage.ashx", r -> {
				Store.User u = s.store.auth(r);
				if (u == null || !u.username.equals(r.p("receivename")))
					return "请先登录。";
				List<Object[]> rows = new ArrayList<Object[]>();
				synchronized (messages) {
					for (Msg m : messages)
						if (!m.delivered && m.from.equals(r.p("sendname")) && m.to.equals(u.username)) {
							m.delivered = true;
							rows.add(new Object[] { "Content", m.content, "DateTime", m.time, "IsReadReceiver", "1", "IsReadSender", "1",
									"ReceiveName", m.to, "SendName", m.from });
						}
				}
				return Store.json(rows);
			});
			s.on(FoodAppServer.API + talk + "userloginstate.ashx", r -> state(r.p("loginAccount")));
		}
		s.on(FoodAppServer.API + "ad/guestbooklist.ashx", r -> {
			List<Object[]> rows = new ArrayList<Object[]>();
			synchronized (guestbook) {
				for (int i = guestbook.size() - 1; i >= 0; i--) {
					String[] g = guestbook.get(i);
					if (g[0].equals(r.p("type")))
						rows.add(new Object[] { "Id", g[1], "Name", g[2], "Sex", g[3], "Datetime", g[4], "Question", g[5], "Answer", g[6], "From", g[7] });
				}
			}
			return Store.json(Store.page(rows, r.p("page")));
		});
		s.on(FoodAppServer.API + "ad/guestbookadd.ashx", r -> {
			if (r.p("name").isEmpty() || r.p("phone").isEmpty() || r.p("question").isEmpty())
				return "请填写姓名、联系方式和留言内容。";
			if (!r.p("sex").equals("男") && !r.p("sex").equals("女"))
				return "请选择性别。";
			if (!List.of("kaifangshi", "fengbishi", "xialingying").contains(r.p("type")))
				return "没有这个项目。";
			synchronized (guestbook) {
				guestbook.add(new String[] { r.p("type"), String.valueOf(guestbook.size() + 1), r.p("name"), r.p("sex"),
						new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()), r.p("question"), "", r.p("from"), r.p("phone") });
			}
			return "success";
		});
		s.on(FoodAppServer.API + "ad/yuyueadd.ashx", r -> {
			if (r.p("name").isEmpty() || r.p("phone").isEmpty())
				return "请填写姓名和联系方式。";
			synchronized (yuyue) {
				yuyue.add(new String[] { r.p("name"), r.p("phone"), new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()) });
			}
			return "success";
		});

		// Test-only calls.
		s.on("/standin/setvip", r -> {
			Store.User u = s.store.users.get(r.p("username"));
			if (u == null)
				return "no such user";
			if (!r.p("date").isEmpty())
				u.vipDate = r.p("date");
			if (!r.p("end").isEmpty())
				u.vipEnd = r.p("end");
			if (!r.p("start").isEmpty())
				u.vipStart = r.p("start");
			if (!r.p("type").isEmpty())
				u.vipType = r.p("type");
			if (!r.p("guwen").isEmpty())
				u.guwen = r.p("guwen");
			return s.store.vipFields(u);
		});
		s.on("/standin/sendmessage", r -> {
			add(r.p("sendname"), r.p("receivename"), r.p("content"));
			return "ok";
		});
		s.on("/standin/orders", r -> {
			StringBuilder sb = new StringBuilder();
			synchronized (orders) {
				for (String[] o : orders)
					if (o[1].equals(r.p("username")))
						sb.append(String.join("|", o)).append('\n');
			}
			return sb.toString();
		});
	}

	static void add(String from, String to, String content) {
		Msg m = new Msg();
		m.from = from;
		m.to = to;
		m.content = content;
		m.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		seen.put(from, System.currentTimeMillis());
		synchronized (messages) {
			messages.add(m);
		}
	}

	/** ONLINE&&UNREAD: the accounts seen lately, and the senders with undelivered messages to the account. */
	static String state(String account) {
		seen.put(account, System.currentTimeMillis());
		Set<String> online = new LinkedHashSet<String>(), unread = new LinkedHashSet<String>();
		for (Map.Entry<String, Long> e : seen.entrySet())
			if (System.currentTimeMillis() - e.getValue() < ONLINE_MS)
				online.add(e.getKey());
		synchronized (messages) {
			for (Msg m : messages)
				if (!m.delivered && m.to.equals(account))
					unread.add(m.from);
		}
		return String.join(",", online) + "&&" + String.join(",", unread);
	}
}
