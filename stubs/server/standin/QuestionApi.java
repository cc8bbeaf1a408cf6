/*
 * Part of the stand-in server (see FoodAppServer): the question board. Threads (seeded from
 * stubs/seed.txt kinds "question" and "questionreply", then what users post), replies, and the
 * reply notices each thread's author gets when someone else replies.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

public class QuestionApi {
	static final String Q = FoodAppServer.API + "question/";

	static class Post {
		String username, message, datetime, from, quotemessage = "";
	}

	static class Thread {
		int tid;
		String title, sort;
		Post first;
		int views;
		final List<Post> replies = new ArrayList<Post>();
	}

	static class Notice {
		String owner, replier, datetime;
		int tid;
		boolean unread = true;
	}

	/** Oldest first; lists show them newest first. */
	static final List<Thread> threads = new ArrayList<Thread>();
	static final List<Notice> notices = new ArrayList<Notice>();

	public static void register(FoodAppServer s) {
		for (String[] row : s.store.seed("question")) // username, sort, title, message, datetime, views
			addThread(row[0], row[1], row[2], row[3], row[4], "网站").views = Integer.parseInt(row[5]);
		for (String[] row : s.store.seed("questionreply")) // thread number in seed order, username, message, datetime
			threads.get(Integer.parseInt(row[0]) - 1).replies.add(post(row[1], row[2], row[3], "网站"));

		s.on(Q + "question.ashx", r -> {
			synchronized (threads) {
				List<Thread> found = new ArrayList<Thread>();
				for (Thread t : threads)
					if (r.p("sort").isEmpty() || t.sort.equals(r.p("sort")))
						found.add(0, t);
				return rows(found, r);
			}
		});
		s.on(Q + "questionmy.ashx", r -> {
			Store.User u = s.store.auth(r);
			if (u == null)
				return "用户名或密码错误，请重新登录。|back";
			synchronized (threads) {
				List<Thread> found = new ArrayList<Thread>();
				for (Thread t : threads)
					if (t.first.username.equals(u.username))
						found.add(0, t);
				return rows(found, r);
			}
		});
		s.on(Q + "questionsearch.ashx", r -> {
			String[] words = r.p("keyword").trim().split("\\s+");
			synchronized (threads) {
				List<Thread> found = new ArrayList<Thread>();
				for (Thread t : threads) {
					boolean all = !words[0].isEmpty();
					for (String w : words)
						all &= t.title.contains(w) || t.first.message.contains(w);
					if (all)
						found.add(0, t);
				}
				return rows(found, r);
			}
		});
		s.on(Q + "questionadd.ashx", r -> {
			Store.User u = s.store.auth(r);
			if (u == null)
				return "用户名或密码错误，请重新登录。|back";
			if (r.p("title").isEmpty() || r.p("message").isEmpty())
				return "标题和内容不能为空。";
			synchronized (threads) {
				Thread t = addThread(u.username, r.p("sort"), r.p("title"), r.p("message"), FeedApi.now(), r.p("from"));
				u.meili++;
				u.gongxian++;
				return "success|" + t.tid;
			}
		});
		s.on(Q + "questioncontent.ashx", r -> {
			synchronized (threads) {
				Thread t = find(r.p("tid"));
				if (t == null)
					return "[]";
				if (r.p("page").equals("1") || r.p("page").isEmpty())
					t.views++; // each opening of the thread is one more view
				List<Object[]> rows = new ArrayList<Object[]>();
				rows.add(row(t, t.first));
				for (Post p : t.replies)
					rows.add(row(t, p));
				return Store.json(Store.page(rows, r.p("page")));
			}
		});
		s.on(Q + "questionreply.ashx", r -> {
			Store.User u = s.store.auth(r);
			if (u == null)
				return "用户名或密码错误，请重新登录。|back";
			if (r.p("message").isEmpty())
				return "回复内容不能为空。";
			synchronized (threads) {
				Thread t = find(r.p("tid"));
				if (t == null)
					return "该贴子不存在或已被删除。";
				Post p = post(u.username, r.p("message"), FeedApi.now(), r.p("from"));
				p.quotemessage = r.p("quotemessage");
				t.replies.add(p);
				u.gongxian++;
				if (!u.username.equals(t.first.username)) {
					Notice n = new Notice();
					n.owner = t.first.username;
					n.replier = u.username;
					n.datetime = p.datetime;
					n.tid = t.tid;
					notices.add(n);
				}
				return "success|" + t.tid;
			}
		});
		// count=1: the number of unread notices (TimerCheck); else the list, newest first, which marks them read
		s.on(Q + "questionnotice.ashx", r -> {
			Store.User u = s.store.auth(r);
			boolean count = r.p("count").equals("1");
			if (u == null)
				return count ? "0" : "用户名或密码错误，请重新登录。|back";
			synchronized (threads) {
				int unread = 0;
				List<Object[]> rows = new ArrayList<Object[]>();
				for (Notice n : notices)
					if (n.owner.equals(u.username)) {
						if (n.unread)
							unread++;
						if (!count) {
							n.unread = false;
							rows.add(0, new Object[] { "Tid", n.tid, "Datetime", n.datetime, "Username", n.replier });
						}
					}
				return count ? String.valueOf(unread) : Store.json(rows);
			}
		});
	}

	static Thread addThread(String username, String sort, String title, String message, String datetime, String from) {
		Thread t = new Thread();
		t.tid = threads.size() + 1;
		t.sort = sort;
		t.title = title;
		t.first = post(username, message, datetime, from);
		threads.add(t);
		return t;
	}

	static Post post(String username, String message, String datetime, String from) {
		Post p = new Post();
		p.username = username;
		p.message = message;
		p.datetime = datetime;
		p.from = from.isEmpty() ? "网站" : from;
		return p;
	}

	static Thread find(String tid) {
		for (Thread t : threads)
			if (String.valueOf(t.tid).equals(tid))
				return t;
		return null;
	}

	static Object[] row(Thread t, Post p) {
		return new Object[] { "Tid", t.tid, "Datetime", p.datetime, "Username", p.username, "Message", p.message, "Title", t.title,
				"Views", t.views, "Replies", t.replies.size(), "From", p.from };
	}

	/** One page of threads, each shown by its opening post. */
	static String rows(List<Thread> found, FoodAppServer.Req r) {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Thread t : Store.page(found, r.p("page")))
			rows.add(row(t, t.first));
		return Store.json(rows);
	}
}
