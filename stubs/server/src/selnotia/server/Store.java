/*
 * Stand-in of the app's backend (stubs/server), written from the app's own calls: the state the server keeps
 * in memory while it runs. Shops, their services and the life items come from data/seed.json (what shop
 * owners entered); devices, sessions, accounts, addresses, collected shops, orders, call logs, position
 * corrections and messages are made by the app's calls and the tester's commands.
 * Every access is synchronized on the Store object.
 */
package selnotia.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

class Store {

	static class Device { long udid; String safeMd5; Map<String, String> info; }
	static class User { String phone, name, pwd; long udid; }
	static class Addr { long id, udid; String name, phone, address; double lat, lng; }
	static class Shop {
		long id, imgId; String name, notice, address, phone, service, desc, city, keywords; double lat, lng;
		List<Service> services = new ArrayList<Service>();
	}
	static class Service { long id, shopId, imgId; String name, price, unit, info; }
	static class Line { Service service; int number; }
	static class Order {
		long id, udid, shopId, saveMs, replyTime; int status; // 0 new (未处理), 1 accepted, 2 refused
		double money, lat, lng; String user, phone, address, note, locAddr;
		List<Line> lines = new ArrayList<Line>();
	}
	static class Msg { long id, shopId, udid, time; String from, text, via; }
	static class LifeItem { int lifeId, sortId, version; long imgId; String name, keywords, imgName; boolean del; }

	final Map<Long, Device> devices = new HashMap<Long, Device>();
	final Map<String, Long> sessions = new HashMap<String, Long>();       // session_id -> udid
	final Map<String, User> users = new LinkedHashMap<String, User>();    // phone -> account
	final Map<Long, User> userByUdid = new HashMap<Long, User>();         // the udid an account is bound to
	final Map<Long, Addr> addrs = new LinkedHashMap<Long, Addr>();
	final Map<Long, Shop> shops = new LinkedHashMap<Long, Shop>();
	final Map<Long, Service> services = new HashMap<Long, Service>();
	final Map<Long, Set<Long>> collects = new HashMap<Long, Set<Long>>(); // udid -> shop ids
	final TreeMap<Long, Order> orders = new TreeMap<Long, Order>();
	final List<Msg> msgs = new ArrayList<Msg>();                          // ascending msg id
	final List<Map<String, String>> phoneLogs = new ArrayList<Map<String, String>>();
	final List<Map<String, String>> gpsFixes = new ArrayList<Map<String, String>>();
	final List<LifeItem> lifeItems = new ArrayList<LifeItem>();
	final Set<Long> newMsgFor = new HashSet<Long>();       // udids with a shop message not yet reported by get_user_status
	final Set<Long> orderNoticeFor = new HashSet<Long>();  // udids with an order change not yet reported
	String newestVersion, updateUrl, readme;                // set by the "version" command
	long nextUdid = 100001, nextAddr = 1, nextOrder = 1001, nextMsg = 1, nextService = 1;

	Store(File seedFile) throws Exception {
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
		JSONArray arr = seed.getJSONArray("shops");
		for (int i = 0; i < arr.length(); i++) {
			JSONObject j = arr.getJSONObject(i);
			Shop s = new Shop();
			s.id = j.getLong("shop_id");
			s.name = j.getString("name");
			s.notice = j.optString("notice");
			s.address = j.optString("address");
			s.phone = j.optString("phone");
			s.service = j.optString("service");
			s.desc = j.optString("desc");
			s.city = j.optString("city");
			s.keywords = j.optString("keywords");
			s.lat = j.getDouble("gps_lat");
			s.lng = j.getDouble("gps_lng");
			s.imgId = j.optLong("img_id");
			JSONArray sv = j.optJSONArray("services");
			for (int k = 0; sv != null && k < sv.length(); k++) {
				JSONObject o = sv.getJSONObject(k);
				Service v = new Service();
				v.id = nextService++;
				v.shopId = s.id;
				v.name = o.getString("name");
				v.price = o.getString("price");
				Double.parseDouble(v.price);
				v.unit = o.getString("unit");
				v.info = o.isNull("info") ? null : o.getString("info"); // no description: sent as JSON null
				v.imgId = o.optLong("img_id");
				s.services.add(v);
				services.put(v.id, v);
			}
			shops.put(s.id, s);
		}
		arr = seed.getJSONArray("life_items");
		for (int i = 0; i < arr.length(); i++) {
			JSONObject j = arr.getJSONObject(i);
			LifeItem l = new LifeItem();
			l.lifeId = j.getInt("life_id");
			l.sortId = j.getInt("sort_id");
			l.name = j.getString("life_name");
			l.keywords = j.getString("keywords");
			l.imgId = j.optLong("img_id");
			l.imgName = j.optString("img_name");
			l.version = j.getInt("version");
			l.del = j.optBoolean("del");
			lifeItems.add(l);
		}
	}

	int maxLifeVersion() {
		int v = 0;
		for (LifeItem l : lifeItems) v = Math.max(v, l.version);
		return v;
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}
}
