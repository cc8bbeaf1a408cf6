/*
 * Part of the stand-in server (see FoodAppServer): the food-show feed. Users share a day's record
 * (kept by DiaryApi) with a star rating, a message and an optional picture; others comment on it,
 * and the owner gets notices of those comments. Data in memory.
 */
package standin;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class FeedApi {
	static final String FOODSHOW = FoodAppServer.API + "foodshow/";
	static final String BACK = "登录信息有误，请重新登录。|back";

	static class Share {
		int id;
		String owner, recordId, recordDate, star, message, pic, from, datetime;
		int comments;
	}

	static class Comment {
		int id, root, shareId;
		String username, datetime, rating, message, from;
	}

	static class Notice {
		String to;
		Comment comment;
		Share share;
		boolean read;
	}

	static final List<Share> shares = new ArrayList<Share>();
	static final List<Comment> comments = new ArrayList<Comment>();
	static final List<Notice> notices = new ArrayList<Notice>();
	/** Published pictures by file name (s_... and o_...). */
	static final Map<String, byte[]> pictures = new ConcurrentHashMap<String, byte[]>();
	static int lastId;

	public static void register(FoodAppServer s) {
		s.on(FOODSHOW + "foodshow.ashx", r -> list(s, r));
		s.on(FOODSHOW + "foodshowcontent.ashx", r -> content(s, r));
		s.on(FOODSHOW + "foodshowrecordlist.ashx", r -> recordList(s, r));
		s.on(FOODSHOW + "foodshowadd.ashx", r -> save(s, r, false));
		s.on(FOODSHOW + "foodshowedit.ashx", r -> save(s, r, true));
		s.on(FOODSHOW + "foodshowdel.ashx", r -> delete(s, r));
		s.on(FOODSHOW + "foodshowcomment.ashx", r -> commentList(r));
		s.on(FOODSHOW + "foodshowcommentadd.ashx", r -> commentAdd(s, r));
		s.on(FOODSHOW + "foodshownotice.ashx", r -> notice(s, r));
		s.under("/upimages/foodshow/", r -> {
			byte[] b = pictures.get(r.path.substring(r.path.lastIndexOf('/') + 1));
			return b == null ? FoodAppServer.Reply.notFound() : new FoodAppServer.Reply(200, "image/jpeg", b);
		});
	}

	/** uploadimagehandler.ashx with type=foodshow: publishes the uploaded picture as s_<name> (small) and o_<name>. */
	static String handleUpload(FoodAppServer s, FoodAppServer.Req r, Store.User u, byte[] picture) {
		String name = r.p("filename");
		if (picture == null || name.isEmpty())
			return "图片不存在，请重新上传。";
		pictures.put("o_" + name, picture);
		pictures.put("s_" + name, scaled(picture, 100));
		return "success";
	}

	static String now() {
		return new SimpleDateFormat("yyyy-M-d H:mm").format(new Date());
	}

	static Share byRecord(String recordId) {
		for (Share sh : shares)
			if (sh.recordId.equals(recordId))
				return sh;
		return null;
	}

	static Share byId(String id) {
		for (Share sh : shares)
			if (String.valueOf(sh.id).equals(id))
				return sh;
		return null;
	}

	/** The entries of the shared day, as DiaryApi keeps them now. */
	static List<DiaryApi.Rec> records(FoodAppServer s, Share sh) {
		Store.User u = s.store.users.get(sh.owner);
		return u == null ? new ArrayList<DiaryApi.Rec>() : DiaryApi.records(u, sh.recordDate);
	}

	static Object[] row(FoodAppServer s, Share sh, String dpcountLabel) {
		Store.User u = s.store.users.get(sh.owner);
		double food = 0, sports = 0;
		for (DiaryApi.Rec rec : records(s, sh))
			if (rec.types.equals("5"))
				sports += rec.kcal;
			else
				food += rec.kcal;
		return new Object[] { "Username", sh.owner, "Datetime", sh.datetime, "Gongxian", u == null ? 0 : u.gongxian,
				"Meili", u == null ? 0 : u.meili, "Rating", sh.star, "Dpcount", dpcountLabel + sh.comments, "Food", DiaryApi.heat(food, false),
				"Sports", DiaryApi.heat(sports, false), "Message", sh.message, "Pic", sh.pic, "From", sh.from, "Id", sh.id,
				"Infoid", sh.recordId, "Infodatetime", sh.recordDate };
	}

	/** foodshow: every share newest first, or one user's (username). */
	static synchronized String list(FoodAppServer s, FoodAppServer.Req r) {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (int i = shares.size() - 1; i >= 0; i--)
			if (r.p("username").isEmpty() || shares.get(i).owner.equals(r.p("username")))
				rows.add(row(s, shares.get(i), "点评数："));
		return Store.json(Store.page(rows, r.p("page")));
	}

	/** foodshowcontent: the share of a record (belongid) or with an id, as a list of 0 or 1. */
	static synchronized String content(FoodAppServer s, FoodAppServer.Req r) {
		Share sh = r.p("belongid").isEmpty() ? byId(r.p("id")) : byRecord(r.p("belongid"));
		List<Object[]> rows = new ArrayList<Object[]>();
		if (sh != null)
			rows.add(row(s, sh, "")); // the detail labels the count itself
		return Store.json(rows);
	}

	/** foodshowrecordlist: the items of a shared record (belongid). */
	static synchronized String recordList(FoodAppServer s, FoodAppServer.Req r) {
		List<Object[]> rows = new ArrayList<Object[]>();
		Share sh = byRecord(r.p("belongid"));
		if (sh != null)
			for (DiaryApi.Rec rec : records(s, sh))
				rows.add(new Object[] { "Datetime", rec.date, "Heat", DiaryApi.heat(rec.kcal, false), "Types", rec.types,
						"Weight", rec.amount, "Title", rec.title, "Id", rec.id, "Spath", "" });
		return Store.json(rows);
	}

	/** foodshowadd / foodshowedit: success|<record id>. */
	static synchronized String save(FoodAppServer s, FoodAppServer.Req r, boolean edit) {
		Store.User u = s.store.auth(r);
		if (u == null)
			return BACK;
		Share sh;
		if (edit) {
			sh = byId(r.p("foodshowid"));
			if (sh == null || !sh.owner.equals(u.username))
				return "该食谱不存在或已不再分享。";
		} else {
			String date = DiaryApi.dateOfDay(u, r.p("belongid"));
			if (date == null)
				return "该食谱不存在。";
			if (byRecord(r.p("belongid")) != null)
				return "该食谱已经分享过了。";
			sh = new Share();
			sh.id = ++lastId;
			sh.owner = u.username;
			sh.recordId = r.p("belongid");
			sh.recordDate = date;
			sh.pic = "";
			sh.from = r.p("from");
			shares.add(sh);
			DiaryApi.share(u, date, String.valueOf(sh.id));
			u.meili++;
			u.gongxian++;
		}
		sh.star = r.p("star");
		sh.message = r.p("message");
		if (!r.p("pic").isEmpty())
			sh.pic = r.p("pic");
		sh.datetime = now();
		return "success|" + sh.recordId;
	}

	/** foodshowdel: stops sharing (the owner only). */
	static synchronized String delete(FoodAppServer s, FoodAppServer.Req r) {
		Store.User u = s.store.auth(r);
		if (u == null)
			return BACK;
		Share sh = byId(r.p("foodshowid"));
		if (sh == null || !sh.owner.equals(u.username))
			return "该食谱不存在或已不再分享。";
		shares.remove(sh);
		DiaryApi.share(u, sh.recordDate, "0");
		return "success";
	}

	/** foodshowcomment: the comments on the share of a record (infoid), newest first. */
	static synchronized String commentList(FoodAppServer.Req r) {
		Share sh = byRecord(r.p("infoid"));
		List<Object[]> rows = new ArrayList<Object[]>();
		for (int i = comments.size() - 1; i >= 0; i--) {
			Comment c = comments.get(i);
			if (sh != null && c.shareId == sh.id)
				rows.add(new Object[] { "Username", c.username, "Datetime", c.datetime, "Rating", c.rating, "Message", c.message,
						"From", c.from, "Id", c.id, "Foodshowid", c.shareId, "Messageid", c.root });
		}
		return Store.json(Store.page(rows, r.p("page")));
	}

	/** foodshowcommentadd: a comment, or a reply to a comment (messagebelongid); notices the owner and the replied-to author. */
	static synchronized String commentAdd(FoodAppServer s, FoodAppServer.Req r) {
		Store.User u = s.store.auth(r);
		if (u == null)
			return BACK;
		Share sh = byId(r.p("foodshowid"));
		if (sh == null)
			sh = byRecord(r.p("infoid"));
		if (sh == null)
			return "该食谱已不再分享。";
		if (r.p("message").trim().isEmpty())
			return "点评内容不能为空。";
		Comment c = new Comment();
		c.id = ++lastId;
		c.shareId = sh.id;
		c.username = u.username;
		c.datetime = now();
		c.rating = r.p("star").isEmpty() || Float.parseFloat(r.p("star")) == 0 ? "0" : r.p("star");
		c.message = r.p("message");
		c.from = r.p("from");
		c.root = c.id;
		Comment replied = null;
		for (Comment o : comments)
			if (String.valueOf(o.id).equals(r.p("messagebelongid")) && o.shareId == sh.id)
				replied = o;
		if (replied != null)
			c.root = replied.root;
		comments.add(c);
		sh.comments++;
		u.gongxian++;
		List<String> to = new ArrayList<String>();
		to.add(sh.owner);
		if (replied != null && !to.contains(replied.username))
			to.add(replied.username);
		for (String name : to)
			if (!name.equals(u.username)) {
				Notice n = new Notice();
				n.to = name;
				n.comment = c;
				n.share = sh;
				notices.add(n);
			}
		return "success";
	}

	/** foodshownotice: with count=1 the number of unread notices; else the list, newest first (page 1 marks them read). */
	static synchronized String notice(FoodAppServer s, FoodAppServer.Req r) {
		Store.User u = s.store.auth(r);
		if (u == null)
			return r.p("count").equals("1") ? "0" : BACK;
		List<Notice> mine = new ArrayList<Notice>();
		for (int i = notices.size() - 1; i >= 0; i--)
			if (notices.get(i).to.equals(u.username))
				mine.add(notices.get(i));
		if (r.p("count").equals("1")) {
			int unread = 0;
			for (Notice n : mine)
				if (!n.read)
					unread++;
			return String.valueOf(unread);
		}
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Notice n : Store.page(mine, r.p("page")))
			rows.add(new Object[] { "Messageid", n.comment.root, "Userlist", "", "Datetime", n.comment.datetime, "Blogusername",
					n.share.owner, "Infoid", n.share.recordId, "Foodshowid", n.share.id, "From", n.comment.from, "Message",
					n.comment.message, "Username", n.comment.username });
		if (r.p("page").isEmpty() || r.p("page").equals("1"))
			for (Notice n : mine)
				n.read = true;
		return Store.json(rows);
	}

	/** A JPEG copy of a picture scaled to the given width (the bytes as given if they are no picture). */
	static byte[] scaled(byte[] picture, int width) {
		try {
			BufferedImage in = ImageIO.read(new ByteArrayInputStream(picture));
			if (in == null)
				return picture;
			int height = Math.max(1, in.getHeight() * width / in.getWidth());
			BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			out.getGraphics().drawImage(in.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ImageIO.write(out, "jpg", b);
			return b.toByteArray();
		} catch (Exception e) {
			return picture;
		}
	}
}
