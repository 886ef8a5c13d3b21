/*
 * Stand-in of the app's backend (stubs/server), written from the app's own calls (shared/notes/server-api.md):
 * the HTTP endpoints under /api/<name> and the tester's one-line commands. Every answer is a JSON object;
 * a refusal is {"ret":false,"msg":<reason>}, and a call whose s_id/s_udid is not a live session gets
 * {"ret":false,"msg":"session_error"}.
 */
package selnotia.server;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

class Api {

	/** A refusal: answered as {"ret":false,"msg":message}. */
	static class Fail extends Exception {
		Fail(String msg) { super(msg); }
	}

	/** Calls made without a session (the client sends none, or asks for one). */
	static final Set<String> NO_SESSION = new HashSet<String>(java.util.Arrays.asList(
			"phone_user_udid", "get_sessionid", "phone_user_login", "shop_show_img"));

	static final long POLL_MILLIS = 25000; // get_user_status hold; MsgCenterService reads with a 300 s timeout, HttpAsyn's default is 30 s

	final Store s;
	MsgService msgService;
	boolean stopped;
	final SecureRandom random = new SecureRandom();

	Api(Store s) {
		this.s = s;
	}

	static final Set<String> CALLS = new HashSet<String>(java.util.Arrays.asList(
			"phone_user_udid", "get_sessionid", "phone_user_regist", "phone_user_login", "mod_user_info",
			"mod_user_pwd", "save_user_addr", "get_user_addrs", "del_user_addr", "shop_info", "update_client",
			"shop_nearby", "phone_user_shop", "shop_service_list", "shop_order", "in_phone_log", "collect_shop",
			"cancel_collect_shop", "mod_shop_gps", "phone_user_order", "phone_user_order_info", "get_last_order",
			"user_shop_msg", "user_msg_list", "history_msg_list", "save_im_msg", "get_user_msg", "get_user_status",
			"life_item_list_v2"));

	/** Answers /api/<name>; null when there is no such call. */
	JSONObject call(String name, Map<String, String> p) throws Exception {
		if (!CALLS.contains(name)) return null;
		if (name.equals("get_user_status")) return userStatus(p);
		synchronized (s) {
			// MsgShopActivity.updateMsgList sends get_user_msg without any session parameter
			boolean bare = name.equals("get_user_msg") && !p.containsKey("s_id") && !p.containsKey("s_udid");
			if (!NO_SESSION.contains(name) && !bare) checkSession(p);
			switch (name) {
			case "phone_user_udid": return newUdid(p);
			case "get_sessionid": return getSession(p);
			case "phone_user_regist": return regist(p);
			case "phone_user_login": return login(p);
			case "mod_user_info": return modUserInfo(p);
			case "mod_user_pwd": return modUserPwd(p);
			case "save_user_addr": return saveAddr(p);
			case "get_user_addrs": return getAddrs(p);
			case "del_user_addr": return delAddr(p);
			case "shop_info": return shopInfo(p);
			case "update_client": return updateClient(p);
			case "shop_nearby": return shopNearby(p);
			case "phone_user_shop": return userShops(p);
			case "shop_service_list": return serviceList(p);
			case "shop_order": return shopOrder(p);
			case "in_phone_log": return phoneLog(p);
			case "collect_shop": return collect(p, true);
			case "cancel_collect_shop": return collect(p, false);
			case "mod_shop_gps": return modShopGps(p);
			case "phone_user_order": return orderList(p);
			case "phone_user_order_info": return orderInfo(p);
			case "get_last_order": return lastOrders(p);
			case "user_shop_msg": return userShopMsg(p);
			case "user_msg_list": return msgList(p, false);
			case "history_msg_list": return msgList(p, true);
			case "save_im_msg": return saveImMsg(p);
			case "get_user_msg": return getUserMsg(p);
			case "life_item_list_v2": return lifeItems(p);
			default: return null;
			}
		}
	}

	// ---------------------------------------------------------------- parameters

	static JSONObject ok() throws Exception {
		return new JSONObject().put("ret", true);
	}

	/** The parameter as text; missing or the text "null" (a Java null sent by the client) gives "". */
	static String str(Map<String, String> p, String k) {
		String v = p.get(k);
		return v == null || v.equals("null") ? "" : v.trim();
	}

	static long num(Map<String, String> p, String k) throws Fail {
		try {
			return Long.parseLong(str(p, k));
		} catch (NumberFormatException e) {
			throw new Fail("参数错误：" + k);
		}
	}

	static long numOr(Map<String, String> p, String k, long def) {
		try {
			return (long) Double.parseDouble(str(p, k));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static double dbl(Map<String, String> p, String k) {
		try {
			return Double.parseDouble(str(p, k));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The user of a call: phone_uid when numeric, else the session's udid. */
	static long uid(Map<String, String> p) throws Fail {
		return str(p, "phone_uid").matches("\\d+") ? num(p, "phone_uid") : num(p, "s_udid");
	}

	void checkSession(Map<String, String> p) throws Fail {
		Long u = s.sessions.get(str(p, "s_id"));
		if (u == null || !String.valueOf(u).equals(str(p, "s_udid"))) throw new Fail("session_error");
	}

	String newSession(long udid) {
		String sid = md5(udid + ":" + random.nextLong() + ":" + System.nanoTime());
		s.sessions.put(sid, udid);
		return sid;
	}

	static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static boolean isPhone(String v) {
		return v.matches("\\d{11,12}");
	}

	Store.Shop shop(Map<String, String> p) throws Fail {
		Store.Shop sh = s.shops.get(numOr(p, "shop_id", -1));
		if (sh == null) throw new Fail("商家不存在");
		return sh;
	}

	Store.User account(Map<String, String> p) throws Fail {
		Store.User u = s.userByUdid.get(uid(p));
		if (u == null) throw new Fail("用户未登录");
		return u;
	}

	static void log(String line) {
		System.out.println("[stub-server] " + line);
	}

	// ---------------------------------------------------------------- device, session, account

	JSONObject newUdid(Map<String, String> p) throws Exception {
		Store.Device d = new Store.Device();
		d.udid = s.nextUdid++;
		d.safeMd5 = md5(d.udid + ":" + random.nextLong());
		d.info = new HashMap<String, String>(p);
		d.info.remove("testcode");
		s.devices.put(d.udid, d);
		return ok().put("udid", "" + d.udid).put("safe_md5", d.safeMd5);
	}

	JSONObject getSession(Map<String, String> p) throws Exception {
		// "session_error" here makes the client drop its udid and register a new one (server-api.md §2.3)
		Store.Device d = s.devices.get(numOr(p, "udid", -1));
		if (d == null || !d.safeMd5.equals(str(p, "safe_md5"))) throw new Fail("session_error");
		return ok().put("session_id", newSession(d.udid));
	}

	JSONObject regist(Map<String, String> p) throws Exception {
		String phone = str(p, "phone"), name = str(p, "name"), pwd = str(p, "pwd").toLowerCase();
		if (!isPhone(phone)) throw new Fail("手机号码格式不正确");
		if (name.length() == 0) throw new Fail("用户名不能为空");
		if (!pwd.matches("[0-9a-f]{32}")) throw new Fail("密码格式不正确");
		if (s.users.containsKey(phone)) throw new Fail("该手机号已注册");
		long udid = uid(p);
		if (!s.devices.containsKey(udid)) throw new Fail("设备未注册");
		if (s.userByUdid.containsKey(udid)) throw new Fail("该设备已绑定其他帐号");
		Store.User u = new Store.User();
		u.phone = phone;
		u.name = name;
		u.pwd = pwd;
		u.udid = udid;
		s.users.put(phone, u);
		s.userByUdid.put(udid, u);
		return ok().put("session_id", str(p, "s_id")).put("phone_uid", "" + udid);
	}

	JSONObject login(Map<String, String> p) throws Exception {
		Store.User u = s.users.get(str(p, "phone"));
		if (u == null) throw new Fail("该手机号未注册");
		if (!u.pwd.equalsIgnoreCase(str(p, "pwd"))) throw new Fail("密码错误");
		return ok().put("user_name", u.name).put("session_id", newSession(u.udid)).put("phone_uid", "" + u.udid)
				.put("safe_md5", s.devices.get(u.udid).safeMd5).put("phone", u.phone);
	}

	JSONObject modUserInfo(Map<String, String> p) throws Exception {
		Store.User u = account(p);
		String phone = str(p, "phone"), name = str(p, "name");
		if (!isPhone(phone)) throw new Fail("手机号码格式不正确");
		if (name.length() == 0) throw new Fail("用户名不能为空");
		if (!phone.equals(u.phone)) {
			if (s.users.containsKey(phone)) throw new Fail("该手机号已注册");
			s.users.remove(u.phone);
			u.phone = phone;
			s.users.put(phone, u);
		}
		u.name = name;
		return ok();
	}

	JSONObject modUserPwd(Map<String, String> p) throws Exception {
		Store.User u = account(p);
		if (!u.pwd.equalsIgnoreCase(str(p, "pwd"))) throw new Fail("原密码错误");
		String np = str(p, "new_pwd").toLowerCase();
		if (!np.matches("[0-9a-f]{32}")) throw new Fail("新密码格式不正确");
		u.pwd = np;
		return ok();
	}

	// ---------------------------------------------------------------- recipient addresses

	JSONObject saveAddr(Map<String, String> p) throws Exception {
		Store.Addr a = new Store.Addr();
		a.udid = uid(p);
		a.name = str(p, "name");
		a.phone = str(p, "phone");
		a.address = str(p, "address");
		if (a.name.length() < 2) throw new Fail("收货人姓名至少两个字");
		if (!isPhone(a.phone)) throw new Fail("收货人电话格式不正确");
		if (a.address.length() < 3) throw new Fail("收货地址至少三个字");
		a.lat = dbl(p, "gps_lat");
		a.lng = dbl(p, "gps_lng");
		a.id = s.nextAddr++;
		s.addrs.put(a.id, a);
		return ok().put("addr_id", "" + a.id);
	}

	JSONObject getAddrs(Map<String, String> p) throws Exception {
		long u = uid(p);
		JSONArray list = new JSONArray();
		for (Store.Addr a : s.addrs.values()) {
			if (a.udid != u) continue;
			list.put(new JSONObject().put("addr_id", "" + a.id).put("name", a.name).put("phone", a.phone)
					.put("address", a.address).put("gps_lat", a.lat).put("gps_lng", a.lng));
		}
		return ok().put("list", list);
	}

	JSONObject delAddr(Map<String, String> p) throws Exception {
		Store.Addr a = s.addrs.get(numOr(p, "addr_id", -1));
		if (a == null || a.udid != uid(p)) throw new Fail("收货地址不存在");
		s.addrs.remove(a.id);
		return ok();
	}

	// ---------------------------------------------------------------- shops

	boolean collected(long udid, long shopId) {
		Set<Long> c = s.collects.get(udid);
		return c != null && c.contains(shopId);
	}

	JSONObject shopInfo(Map<String, String> p) throws Exception {
		Store.Shop sh = shop(p);
		return ok().put("shop_id", sh.id).put("name", sh.name).put("notice", sh.notice).put("address", sh.address)
				.put("phone", sh.phone).put("service", sh.service).put("img_id", "" + sh.imgId).put("desc", sh.desc)
				.put("collect", collected(uid(p), sh.id)).put("gps_lng", sh.lng).put("gps_lat", sh.lat)
				.put("city", sh.city).put("keywords", sh.keywords);
	}

	/** Metres between two points (haversine). */
	static int distance(double lat1, double lng1, double lat2, double lng2) {
		double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return (int) Math.round(2 * r * Math.asin(Math.min(1, Math.sqrt(a))));
	}

	static List<String> words(String text) {
		List<String> w = new ArrayList<String>();
		for (String t : text.split("[\\s,;，；、]+")) if (t.length() > 0) w.add(t);
		return w;
	}

	/** A listed shop: any of the asked keywords is one of the shop's keywords or in its name. */
	static boolean matches(Store.Shop sh, List<String> asked) {
		List<String> own = words(sh.keywords);
		if (own.isEmpty()) return false;
		if (asked.isEmpty()) return true;
		for (String w : asked) if (own.contains(w) || sh.name.contains(w)) return true;
		return false;
	}

	/** The rows of shop_nearby and phone_user_shop, nearest first. */
	JSONArray shopRows(List<Store.Shop> list, final double lat, final double lng, long udid, double maxDist,
			long begin, long count) throws Exception {
		List<Store.Shop> sorted = new ArrayList<Store.Shop>(list);
		Collections.sort(sorted, new Comparator<Store.Shop>() {
			public int compare(Store.Shop a, Store.Shop b) {
				return Integer.compare(distance(lat, lng, a.lat, a.lng), distance(lat, lng, b.lat, b.lng));
			}
		});
		JSONArray rows = new JSONArray();
		long i = 0;
		for (Store.Shop sh : sorted) {
			int d = distance(lat, lng, sh.lat, sh.lng);
			if (d > maxDist) break;
			if (i++ < begin) continue;
			if (rows.length() >= count) break;
			rows.put(new JSONObject().put("distance", d).put("shop_id", sh.id).put("img_id", "" + sh.imgId)
					.put("name", sh.name).put("shop_notice", sh.notice).put("phone", sh.phone)
					.put("address", sh.address).put("collect", collected(udid, sh.id)));
		}
		return rows;
	}

	JSONObject shopNearby(Map<String, String> p) throws Exception {
		List<String> asked = words(str(p, "keywords"));
		List<Store.Shop> found = new ArrayList<Store.Shop>();
		for (Store.Shop sh : s.shops.values()) if (matches(sh, asked)) found.add(sh);
		long plen = Math.min(Math.max(numOr(p, "plen", 9), 1), 100);
		double maxDist = p.containsKey("max_len") ? dbl(p, "max_len") : Double.MAX_VALUE; // metres
		return ok().put("list", shopRows(found, dbl(p, "gps_lat"), dbl(p, "gps_lng"), uid(p), maxDist,
				Math.max(numOr(p, "begin", 0), 0), plen));
	}

	JSONObject userShops(Map<String, String> p) throws Exception {
		long u = str(p, "udid").matches("\\d+") ? num(p, "udid") : uid(p);
		Set<Long> ids = new LinkedHashSet<Long>();
		if (s.collects.containsKey(u)) ids.addAll(s.collects.get(u));
		for (Store.Order o : s.orders.values()) if (o.udid == u) ids.add(o.shopId);
		List<Store.Shop> list = new ArrayList<Store.Shop>();
		for (Long id : ids) list.add(s.shops.get(id));
		// max_len (1000 from UserShopActivity) caps the rows: the user's own shops show at any distance
		return ok().put("list", shopRows(list, dbl(p, "gps_lat"), dbl(p, "gps_lng"), u, Double.MAX_VALUE, 0,
				numOr(p, "max_len", 1000)));
	}

	JSONObject serviceList(Map<String, String> p) throws Exception {
		JSONArray list = new JSONArray();
		for (Store.Service v : shop(p).services) {
			list.put(new JSONObject().put("service_id", v.id).put("name", v.name).put("price", v.price)
					.put("unit", v.unit).put("img_id", "" + v.imgId).put("info", v.info == null ? JSONObject.NULL : v.info));
		}
		return ok().put("list", list);
	}

	JSONObject collect(Map<String, String> p, boolean add) throws Exception {
		Store.Shop sh = shop(p);
		long u = uid(p);
		Set<Long> c = s.collects.get(u);
		if (c == null) s.collects.put(u, c = new LinkedHashSet<Long>());
		if (add && !c.add(sh.id)) throw new Fail("已经收藏过该商家");
		if (!add && !c.remove(sh.id)) throw new Fail("尚未收藏该商家");
		return ok();
	}

	Map<String, String> record(Map<String, String> p) {
		Map<String, String> r = new LinkedHashMap<String, String>(p);
		r.remove("testcode");
		r.remove("s_id");
		r.put("time", "" + Store.now());
		return r;
	}

	JSONObject phoneLog(Map<String, String> p) throws Exception {
		shop(p);
		s.phoneLogs.add(record(p));
		return ok();
	}

	JSONObject modShopGps(Map<String, String> p) throws Exception {
		shop(p);
		if (dbl(p, "new_lat") == 0 || dbl(p, "new_lng") == 0) throw new Fail("纠错位置无效");
		s.gpsFixes.add(record(p));
		log("position correction for shop " + str(p, "shop_id") + ": " + str(p, "new_lat") + "," + str(p, "new_lng"));
		return ok();
	}

	// ---------------------------------------------------------------- orders

	JSONObject shopOrder(Map<String, String> p) throws Exception {
		JSONObject info;
		try {
			info = new JSONObject(str(p, "order_info"));
		} catch (Exception e) {
			throw new Fail("订单信息格式错误");
		}
		Store.Order o = new Store.Order();
		Store.Shop sh = s.shops.get(info.optLong("shop_id", -1));
		if (sh == null) throw new Fail("商家不存在");
		o.shopId = sh.id;
		o.udid = str(p, "phone_uid").matches("\\d+") ? num(p, "phone_uid")
				: info.optString("udid").matches("\\d+") ? Long.parseLong(info.optString("udid")) : num(p, "s_udid");
		o.user = info.optString("user").trim();
		o.phone = info.optString("phone").trim();
		o.address = info.optString("address").trim();
		o.note = info.optString("note");
		if (o.user.length() == 0 || o.phone.length() == 0 || o.address.length() == 0) throw new Fail("收货人信息不完整");
		JSONArray lines = info.optJSONArray("list");
		double money = 0;
		for (int i = 0; lines != null && i < lines.length(); i++) {
			JSONObject j = lines.getJSONObject(i);
			Store.Service v = s.services.get(j.optLong("service_id", -1));
			if (v == null || v.shopId != sh.id) throw new Fail("商品不存在：" + j.opt("service_id"));
			int n = j.optInt("number");
			if (n <= 0) continue;
			Store.Line l = new Store.Line();
			l.service = v;
			l.number = n;
			o.lines.add(l);
			money += Double.parseDouble(v.price) * n;
		}
		if (o.lines.isEmpty()) throw new Fail("请选择商品");
		o.money = Math.round(money * 100) / 100.0;
		o.lat = dbl(p, "gps_lat");
		o.lng = dbl(p, "gps_lng");
		o.locAddr = str(p, "loc_addr");
		o.saveMs = System.currentTimeMillis();
		o.id = s.nextOrder++;
		s.orders.put(o.id, o);
		log("new order " + o.id + " from " + o.udid + " to shop " + sh.id + " " + sh.name + " ￥" + o.money
				+ " (accept " + o.id + " / refuse " + o.id + ")");
		return ok().put("order_id", "" + o.id).put("money", o.money);
	}

	JSONObject orderList(Map<String, String> p) throws Exception {
		long u = uid(p), min = numOr(p, "min_id", -1), plen = Math.min(Math.max(numOr(p, "plen", 20), 1), 100);
		JSONArray list = new JSONArray();
		for (Store.Order o : s.orders.descendingMap().values()) {
			if (o.udid != u || (min >= 0 && o.id >= min)) continue;
			if (list.length() >= plen) break;
			Store.Shop sh = s.shops.get(o.shopId);
			// save_time in milliseconds: MyOrderActivity hands it to TimeTool.getFriedlyTimeStr
			list.put(new JSONObject().put("order_id", o.id).put("shop_id", "" + o.shopId).put("shop_name", sh.name)
					.put("user", o.user).put("phone", o.phone).put("address", o.address).put("money", o.money)
					.put("reply_back", o.status != 0).put("refuse_back", o.status == 2).put("save_time", o.saveMs));
		}
		return ok().put("list", list);
	}

	JSONObject orderInfo(Map<String, String> p) throws Exception {
		Store.Order o = s.orders.get(numOr(p, "order_id", -1));
		if (o == null) throw new Fail("订单不存在");
		if (o.udid != uid(p)) throw new Fail("无权查看该订单");
		Store.Shop sh = s.shops.get(o.shopId);
		JSONArray list = new JSONArray();
		for (Store.Line l : o.lines) {
			list.put(new JSONObject().put("service_id", l.service.id).put("name", l.service.name)
					.put("price", l.service.price).put("unit", l.service.unit).put("number", l.number));
		}
		return ok().put("order_id", o.id).put("user", o.user).put("phone", o.phone).put("address", o.address)
				.put("shop_id", "" + sh.id).put("keywords", sh.keywords).put("shop_phone", sh.phone)
				.put("shop_name", sh.name).put("money", o.money).put("note", o.note)
				.put("reply", o.status != 0).put("refuse", o.status == 2)
				.put("save_time", o.saveMs / 1000).put("reply_time", o.replyTime).put("list", list);
	}

	JSONObject orderNotice(Store.Order o) throws Exception {
		return new JSONObject().put("order_id", "" + o.id).put("reply_time", o.replyTime).put("shop_id", "" + o.shopId)
				.put("refuse", o.status == 2).put("user", o.user).put("shop_name", s.shops.get(o.shopId).name)
				.put("money", o.money);
	}

	JSONObject lastOrders(Map<String, String> p) throws Exception {
		long u = uid(p), last = numOr(p, "last_time", 0);
		List<Store.Order> changed = new ArrayList<Store.Order>();
		for (Store.Order o : s.orders.values()) if (o.udid == u && o.status != 0 && o.replyTime > last) changed.add(o);
		Collections.sort(changed, new Comparator<Store.Order>() {
			public int compare(Store.Order a, Store.Order b) {
				return Long.compare(b.replyTime, a.replyTime);
			}
		});
		JSONArray list = new JSONArray();
		for (Store.Order o : changed) list.put(orderNotice(o));
		return ok().put("list", list);
	}

	// ---------------------------------------------------------------- messages

	JSONObject msgRow(Store.Msg m) throws Exception {
		return new JSONObject().put("msg_id", m.id).put("shop_id", "" + m.shopId).put("phone_uid", "" + m.udid)
				.put("from", m.from).put("msg", m.text).put("save_time", m.time);
	}

	Store.Msg addMsg(long shopId, long udid, String from, String text, String via) {
		Store.Msg m = new Store.Msg();
		m.id = s.nextMsg++;
		m.shopId = shopId;
		m.udid = udid;
		m.from = from;
		m.text = text;
		m.via = via;
		m.time = Store.now();
		s.msgs.add(m);
		return m;
	}

	JSONObject userShopMsg(Map<String, String> p) throws Exception {
		long u = uid(p);
		Map<Long, Store.Msg> last = new LinkedHashMap<Long, Store.Msg>();
		for (int i = s.msgs.size() - 1; i >= 0; i--) {
			Store.Msg m = s.msgs.get(i);
			if (m.udid == u && !last.containsKey(m.shopId)) last.put(m.shopId, m);
		}
		JSONArray list = new JSONArray();
		for (Store.Msg m : last.values()) {
			Store.Shop sh = s.shops.get(m.shopId);
			list.put(new JSONObject().put("shop_id", "" + sh.id).put("img_id", "" + sh.imgId).put("shop_name", sh.name)
					.put("msg", m.text).put("save_time", "" + m.time));
		}
		return ok().put("list", list);
	}

	/** First page (newest first) or, for history, the num messages just older than min_msgid, oldest first. */
	JSONObject msgList(Map<String, String> p, boolean history) throws Exception {
		long shopId = shop(p).id, u = uid(p), min = numOr(p, "min_msgid", -1);
		long num = Math.min(Math.max(numOr(p, "num", 20), 1), 100);
		List<Store.Msg> page = new ArrayList<Store.Msg>();
		for (int i = s.msgs.size() - 1; i >= 0 && page.size() < num; i--) {
			Store.Msg m = s.msgs.get(i);
			if (m.shopId == shopId && m.udid == u && (min < 0 || m.id < min)) page.add(m);
		}
		if (history) {
			if (page.isEmpty()) throw new Fail("没有更早的消息了");
			Collections.reverse(page);
		}
		JSONArray list = new JSONArray();
		for (Store.Msg m : page) list.put(msgRow(m));
		return ok().put("list", list);
	}

	JSONObject saveImMsg(Map<String, String> p) throws Exception {
		JSONObject info;
		try {
			info = new JSONObject(str(p, "json_info"));
		} catch (Exception e) {
			throw new Fail("消息格式错误");
		}
		String text = info.optString("msg").trim();
		if (text.length() == 0) throw new Fail("消息内容不能为空");
		Store.Shop sh = s.shops.get(info.optLong("shop_id", -1));
		if (sh == null) throw new Fail("商家不存在");
		String pu = info.optString("phone_uid");
		Store.Msg m = addMsg(sh.id, pu.matches("\\d+") ? Long.parseLong(pu) : uid(p), "user", text, "http");
		log("message " + m.id + " from " + m.udid + " to shop " + sh.id + " " + sh.name + ": " + text);
		return ok().put("msg_id", "" + m.id).put("save_time", "" + m.time);
	}

	JSONObject getUserMsg(Map<String, String> p) throws Exception {
		long u = uid(p), min = numOr(p, "min_msgid", 0);
		JSONArray list = new JSONArray();
		for (int i = s.msgs.size() - 1; i >= 0 && list.length() < 100; i--) {
			Store.Msg m = s.msgs.get(i);
			if (m.id <= min) break;
			if (m.udid == u) list.put(msgRow(m));
		}
		return ok().put("list", list);
	}

	/** Long poll: held until a shop message or an order change for phone_uid, or POLL_MILLIS. */
	JSONObject userStatus(Map<String, String> p) throws Exception {
		synchronized (s) {
			checkSession(p);
			long u = num(p, "phone_uid");
			long end = System.currentTimeMillis() + POLL_MILLIS;
			while (!stopped && !s.newMsgFor.contains(u) && !s.orderNoticeFor.contains(u)) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) break;
				s.wait(left);
			}
			boolean m = s.newMsgFor.remove(u), o = s.orderNoticeFor.remove(u);
			return ok().put("recv_msg", m).put("order_notice", o).put("msg", m || o ? "有新消息或订单状态变化" : "暂无新消息");
		}
	}

	/** A user's message that came over the TCP/UDP message service. */
	void userMessage(long udid, long shopId, String text, String via) {
		synchronized (s) {
			if (!s.shops.containsKey(shopId) || text == null || text.trim().length() == 0) {
				log(via + " message from " + udid + " dropped (unknown shop " + shopId + " or empty text)");
				return;
			}
			Store.Msg m = addMsg(shopId, udid, "user", text.trim(), via);
			log("message " + m.id + " (" + via + ") from " + udid + " to shop " + shopId + ": " + m.text);
		}
	}

	// ---------------------------------------------------------------- life items, client update

	JSONObject lifeItems(Map<String, String> p) throws Exception {
		long v = numOr(p, "version", 0);
		List<Store.LifeItem> items = new ArrayList<Store.LifeItem>(s.lifeItems);
		Collections.sort(items, new Comparator<Store.LifeItem>() {
			public int compare(Store.LifeItem a, Store.LifeItem b) {
				return a.sortId != b.sortId ? Integer.compare(a.sortId, b.sortId) : Integer.compare(a.lifeId, b.lifeId);
			}
		});
		JSONArray list = new JSONArray();
		for (Store.LifeItem l : items) {
			if (l.version <= v) continue;
			list.put(new JSONObject().put("life_id", l.lifeId).put("sort_id", l.sortId).put("life_name", l.name)
					.put("keywords", l.keywords).put("img_id", l.imgId).put("img_name", l.imgName)
					.put("version", l.version).put("del", l.del));
		}
		return ok().put("version", s.maxLifeVersion()).put("list", list);
	}

	/** Compares dotted versions ("1.2" < "1.10"); numbers only, missing parts count as 0. */
	static int compareVersion(String a, String b) {
		List<Long> x = new ArrayList<Long>(), y = new ArrayList<Long>();
		for (Matcher m = Pattern.compile("\\d+").matcher(a); m.find(); ) x.add(Long.parseLong(m.group()));
		for (Matcher m = Pattern.compile("\\d+").matcher(b); m.find(); ) y.add(Long.parseLong(m.group()));
		for (int i = 0; i < Math.max(x.size(), y.size()); i++) {
			long c = (i < x.size() ? x.get(i) : 0) - (i < y.size() ? y.get(i) : 0);
			if (c != 0) return c < 0 ? -1 : 1;
		}
		return 0;
	}

	JSONObject updateClient(Map<String, String> p) throws Exception {
		boolean older = s.newestVersion != null && compareVersion(str(p, "version"), s.newestVersion) < 0;
		JSONObject r = ok().put("update", older);
		if (older) r.put("update_url", s.updateUrl).put("readme_info", s.readme);
		return r;
	}

	// ---------------------------------------------------------------- tester commands

	static final String HELP = "commands:\n"
			+ "  accept <order_id>                      the shop accepts an order\n"
			+ "  refuse <order_id>                      the shop refuses an order\n"
			+ "  reply <shop_id> <phone_uid> <text>     a shop's chat reply (kept, pushed over TCP and UDP)\n"
			+ "  version <newest> <update_url> <readme> newest client version for update_client\n"
			+ "  lifedel <life_id>                      mark a life item deleted (new life item version)\n"
			+ "  expire                                 forget every session (devices and accounts stay)\n"
			+ "  list                                   accounts, orders, messages and TCP-connected phones\n"
			+ "  help";

	String command(String line) {
		String[] a = line.trim().split("\\s+", 4);
		try {
			synchronized (s) {
				switch (a[0]) {
				case "accept": case "refuse": return answerOrder(Long.parseLong(a[1]), a[0].equals("refuse"));
				case "reply": return reply(Long.parseLong(a[1]), Long.parseLong(a[2]), a[3]);
				case "version":
					s.newestVersion = a[1];
					s.updateUrl = a[2];
					s.readme = a[3];
					return "newest client version " + a[1];
				case "lifedel":
					for (Store.LifeItem l : s.lifeItems) {
						if (l.lifeId != Integer.parseInt(a[1])) continue;
						l.version = s.maxLifeVersion() + 1;
						l.del = true;
						return "life item " + l.lifeId + " deleted, version " + l.version;
					}
					return "no life item " + a[1];
				case "expire":
					int n = s.sessions.size();
					s.sessions.clear();
					return n + " sessions forgotten";
				case "list": return list();
				case "": case "help": return HELP;
				default: return "unknown command: " + a[0] + "\n" + HELP;
				}
			}
		} catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
			return "bad arguments: " + line + "\n" + HELP;
		} catch (Exception e) {
			return "failed: " + e;
		}
	}

	String answerOrder(long id, boolean refuse) throws Exception {
		Store.Order o = s.orders.get(id);
		if (o == null) return "no order " + id;
		if (o.status != 0) return "order " + id + " already " + (o.status == 2 ? "refused" : "accepted");
		o.status = refuse ? 2 : 1;
		o.replyTime = Store.now();
		s.orderNoticeFor.add(o.udid);
		s.notifyAll();
		boolean tcp = msgService != null && msgService.pushTcp(o.udid, orderNotice(o).put("kind", "shop_order_notice"));
		return "order " + id + (refuse ? " refused" : " accepted") + (tcp ? ", pushed over TCP" : "");
	}

	String reply(long shopId, long udid, String text) throws Exception {
		if (!s.shops.containsKey(shopId)) return "no shop " + shopId;
		Store.Msg m = addMsg(shopId, udid, "shop", text.trim(), "command");
		s.newMsgFor.add(udid);
		s.notifyAll();
		JSONObject push = msgRow(m).put("kind", "shop_im");
		boolean tcp = msgService != null && msgService.pushTcp(udid, push);
		boolean udp = msgService != null && msgService.pushUdp(udid, push);
		return "message " + m.id + " kept" + (tcp ? ", pushed over TCP" : "") + (udp ? ", sent over UDP" : "");
	}

	String list() {
		StringBuilder b = new StringBuilder();
		b.append("devices ").append(s.devices.size()).append(", sessions ").append(s.sessions.size())
				.append(", phone logs ").append(s.phoneLogs.size()).append(", position corrections ").append(s.gpsFixes.size()).append('\n');
		for (Store.User u : s.users.values()) b.append("account ").append(u.phone).append(' ').append(u.name).append(" udid ").append(u.udid).append('\n');
		for (Store.Order o : s.orders.values()) {
			b.append("order ").append(o.id).append(" udid ").append(o.udid).append(" shop ").append(o.shopId)
					.append(" ￥").append(o.money).append(' ').append(new String[] {"未处理", "已接受", "已拒绝"}[o.status]).append('\n');
		}
		for (int i = Math.max(0, s.msgs.size() - 10); i < s.msgs.size(); i++) {
			Store.Msg m = s.msgs.get(i);
			b.append("msg ").append(m.id).append(' ').append(m.from).append(" udid ").append(m.udid).append(" shop ")
					.append(m.shopId).append(": ").append(m.text.length() > 40 ? m.text.substring(0, 40) + "…" : m.text).append('\n');
		}
		if (msgService != null) for (Long u : msgService.conns.keySet()) b.append("tcp phone ").append(u).append(" connected\n");
		return b.toString().trim();
	}

	void stop() {
		synchronized (s) {
			stopped = true;
			s.notifyAll();
		}
	}
}
