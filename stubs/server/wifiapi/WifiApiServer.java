package wifiapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.UUID;

/**
 * REPLACEMENT for the app's WifiApi server, which cannot be had here: a small working server on the
 * JDK's HTTP server that does the work of every call the app makes, kept in its own memory
 * (accounts and tokens, SMS codes, hotspots, connections and their charges, balances and records,
 * withdrawals, messages; the payment provider's notice of a paid trade at /wifi_service/zhifubaopay
 * and /wifi_service/weixinpay credits the payer). The product, contact and version texts come from wifiapi.properties
 * beside this file; the version's download is served from files/.
 * SMS is a stand-in: what would be texted is printed on standard output and kept (lastText).
 * Run by itself: java -cp target/test-classes wifiapi.WifiApiServer [port]
 */
public class WifiApiServer {
	private static final String API = "/wifi_service/WifiApi/";
	private static final String FILES = "/wifi_service/files/";
	private static final String PAY = "/wifi_service/";
	private static final int WITHDRAW_TRIES_A_DAY = 3;

	static class User {
		String token = UUID.randomUUID().toString().replace("-", "");
		String phone, pwd, type = "0", clientId = "";
		double money, inMoney, outMoney;
		List<Map<String, Object>> ins = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> outs = new ArrayList<Map<String, Object>>();
		String triesDay = "";
		int tries;
	}

	static class Hotspot {
		String ssid, bssid, pwd = "", start = "00:00", end = "00:00", mac = "";
		double price;
		User manager;
		List<String> free = new ArrayList<String>();
	}

	static class Connection {
		User user;
		Hotspot hotspot;
	}

	static class Message {
		int idx;
		User user;
		String title, content;
		long time = now();
	}

	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, String> texts = new HashMap<String, String>();
	private final Map<String, Hotspot> hotspots = new LinkedHashMap<String, Hotspot>();
	private final List<Connection> connections = new ArrayList<Connection>();
	private final List<Message> messages = new ArrayList<Message>();
	private final Map<String, User> trades = new HashMap<String, User>();
	private final Properties data = new Properties();
	private final Random random = new Random();
	private int tradeCount = 0;
	private HttpServer http;
	private int port;
	private static volatile long clockOffset = 0;

	public static void main(String[] args) throws IOException {
		WifiApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("WifiApi replacement serving at " + server.url());
	}

	/** Starts serving on 127.0.0.1 at the port (0 takes a free one). */
	public static WifiApiServer start(int port) throws IOException {
		WifiApiServer server = new WifiApiServer();
		InputStreamReader reader = new InputStreamReader(
				WifiApiServer.class.getResourceAsStream("wifiapi.properties"), StandardCharsets.UTF_8);
		server.data.load(reader);
		reader.close();
		server.listen(port);
		return server;
	}

	private void listen(int onPort) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", onPort), 0);
		http.createContext("/", this::serve);
		http.start();
		port = http.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port;
	}

	/** Stops answering (as if the network were down) or serves again on the same port. */
	public void setOnline(boolean online) throws IOException {
		if (online) listen(port);
		else http.stop(0);
	}

	/** Sets the server's clock this far from the machine's (for tests of other days). */
	public synchronized void setClockOffset(long ms) {
		clockOffset = ms;
	}

	private static long now() {
		return System.currentTimeMillis() + clockOffset;
	}

	/** The push client id the phone's user last sent, or null for no such user. */
	public synchronized String clientId(String phone) {
		return users.containsKey(phone) ? users.get(phone).clientId : null;
	}

	/** The last text that would have been sent to the phone, or null. */
	public synchronized String lastText(String phone) {
		return texts.get(phone);
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body;
		int code = 200;
		String type = "application/json; charset=utf-8";
		if (path.startsWith(API)) {
			String answer = call(path.substring(API.length()), form(readAll(ex.getRequestBody())));
			body = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
			code = answer == null ? 404 : 200;
		} else if (path.equals(PAY + "zhifubaopay") || path.equals(PAY + "weixinpay")) {
			body = call("PayNotify", form(readAll(ex.getRequestBody()))).getBytes(StandardCharsets.UTF_8);
		} else if (path.startsWith(FILES) && !path.contains("..")
				&& WifiApiServer.class.getResource("files/" + path.substring(FILES.length())) != null) {
			body = readAll(WifiApiServer.class.getResourceAsStream("files/" + path.substring(FILES.length())));
			type = "application/octet-stream";
		} else {
			body = new byte[0];
			code = 404;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;) bos.write(buf, 0, n);
		in.close();
		return bos.toByteArray();
	}

	private static Map<String, String> form(byte[] body) throws IOException {
		Map<String, String> f = new HashMap<String, String>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			f.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return f;
	}

	/** Answers one WifiApi call with its form fields, as JSON text; null for an unknown call. */
	public synchronized String call(String name, Map<String, String> f) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		String status = answer(name, f, r);
		if (status == null) return null;
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("status", status);
		out.putAll(r);
		return json(out);
	}

	private String answer(String name, Map<String, String> f, Map<String, Object> r) {
		User user = tokenUser(f.get("oauthToken"));
		Hotspot hs = f.get("BSSID") == null ? null : hotspots.get(f.get("BSSID"));
		String phone = value(f, "phone");
		switch (name) {
		case "GetPhoneCode":
			if (!phone.matches("1[3578]\\d{9}")) return "-1";
			if (users.containsKey(phone)) return "0";
			String code = String.format("%06d", random.nextInt(1000000));
			codes.put(phone, code);
			text(phone, "您的激活码是" + code);
			return "1";
		case "PhoneRegister":
			if (phone.isEmpty() || value(f, "userPWD").isEmpty() || value(f, "confirmCode").isEmpty()) return "-1";
			if (users.containsKey(phone)) return "0";
			if (!value(f, "confirmCode").equals(codes.get(phone))) return "-2";
			codes.remove(phone);
			user = new User();
			user.phone = phone;
			user.pwd = f.get("userPWD");
			users.put(phone, user);
			message(user, "欢迎使用WiFi服务", "<p>注册成功，欢迎使用WiFi服务！</p><img src=\"/wifi_service/files/welcome.png\"/>");
			putUser(user, r);
			return "1";
		case "PhoneLogin":
			user = users.get(phone);
			if (user == null) return "-2";
			if (!user.pwd.equals(f.get("userPWD"))) return "-1";
			putUser(user, r);
			return "1";
		case "GetForgetPass":
			user = users.get(phone);
			if (user == null) return "-1";
			text(phone, "您的密码是" + user.pwd);
			return "1";
		case "PhoneChange":
			if (user == null || users.containsKey(phone) || phone.isEmpty()) return "-1";
			if (!value(f, "confirmCode").equals(codes.get(phone))) return "0";
			codes.remove(phone);
			users.remove(user.phone);
			user.phone = phone;
			users.put(phone, user);
			return "1";
		case "ChangePassword":
			if (user == null || value(f, "newPWD").isEmpty()) return "-1";
			if (!user.pwd.equals(f.get("oldPWD"))) return "0";
			user.pwd = f.get("newPWD");
			return "1";
		case "SetPushClientID":
			if (user == null) return "-1";
			user.clientId = value(f, "clientID");
			return "1";
		case "WifiRegister":
			if (user == null || value(f, "BSSID").isEmpty()) return "-1";
			if ("1".equals(f.get("isManager"))) {
				if (hs != null && hs.manager != null && hs.manager != user) return "-1";
				if (hs == null) hs = newHotspot(f);
				hs.ssid = value(f, "SSID");
				hs.pwd = value(f, "wifiPWD");
				hs.price = number(f.get("price"));
				hs.start = hhmm(f.get("startTime"));
				hs.end = hhmm(f.get("endTime"));
				hs.mac = value(f, "MAC");
				hs.free = new ArrayList<String>();
				for (String p : value(f, "freePhoneList").split(",")) if (!p.isEmpty()) hs.free.add(p);
				hs.manager = user;
				user.type = "1";
			} else if (hs == null) {
				newHotspot(f);
			}
			return "1";
		case "GetWifiInfoByManager":
			if (user == null || hs == null || hs.manager != user) return "-1";
			putHotspot(hs, user, r);
			r.put("price", hs.price);
			r.put("wifiPWD", hs.pwd);
			r.put("freePhoneList", String.join(",", hs.free));
			return "1";
		case "GetNearWifiListWithoutLogin":
		case "GetNearWifiListWithinLogin":
			boolean withLogin = name.endsWith("WithinLogin");
			if (withLogin && user == null) return "-1";
			List<Object> list = new ArrayList<Object>();
			for (String bssid : value(f, "BSSIDList").split(",")) {
				Hotspot near = hotspots.get(bssid);
				if (near == null) continue;
				Map<String, Object> w = new LinkedHashMap<String, Object>();
				if (withLogin) putHotspot(near, user, w);
				else {
					w.put("BSSID", near.bssid);
					w.put("SSID", near.ssid);
					w.put("price", near.price);
				}
				list.add(w);
			}
			r.put("wifiList", list);
			return "1";
		case "GetNowTime":
			r.put("time", now());
			return "1";
		case "ConnectWifi":
			if (user == null || hs == null) return "-1";
			double hours = number(f.get("useTime"));
			if (!hs.start.equals("00:00") || !hs.end.equals("00:00")) {
				long now = now();
				long end = today(hs.end) + (hs.end.equals("00:00") ? 24 * 3600000L : 0);
				if (now < today(hs.start) || now + hours * 3600000 > end) return "0";
			}
			double charge = priceFor(hs, user) * hours;
			if (charge > user.money) return "-1";
			if (charge > 0) {
				user.money -= charge;
				user.outMoney += charge;
				user.outs.add(record(charge));
				if (hs.manager != null) {
					hs.manager.money += charge;
					hs.manager.inMoney += charge;
					hs.manager.ins.add(record(charge));
					message(hs.manager, "热点收入" + charge + "元", "<p>" + user.phone + " 连接了 " + hs.ssid + "，您收入" + charge + "元。</p>");
				}
			}
			connect(user, hs);
			r.put("wifiPWD", hs.pwd);
			return "1";
		case "ConnectByFree":
			if (user == null) return "-1";
			if (hs == null) return "-2";
			if (hs.manager == null) return "-3";
			connect(user, hs);
			return "1";
		case "DisconnectWifi":
			if (user == null) return "-1";
			for (Iterator<Connection> it = connections.iterator(); it.hasNext();) {
				Connection c = it.next();
				if (c.user == user && c.hotspot == hs) {
					it.remove();
					return "1";
				}
			}
			return "-1";
		case "GetWifiAndConnectedPhoneList":
			if (user == null) return "-1";
			List<Object> managed = new ArrayList<Object>();
			for (Hotspot h : hotspots.values()) {
				if (h.manager != user) continue;
				List<Object> phones = new ArrayList<Object>();
				for (Connection c : connections) if (c.hotspot == h) phones.add(c.user.phone);
				Map<String, Object> w = new LinkedHashMap<String, Object>();
				w.put("SSID", h.ssid);
				w.put("BSSID", h.bssid);
				w.put("phoneList", phones);
				managed.add(w);
			}
			r.put("wifiList", managed);
			return "1";
		case "GetUserMoneyInfo":
			if (user == null) return "-1";
			r.put("money", user.money);
			return "1";
		case "GetPayAndIncomeState":
			if (user == null) return "-1";
			r.put("userMoney", user.money);
			r.put("inMoneyList", user.ins);
			r.put("outMoneyList", user.outs);
			return "1";
		case "GetTradeNum":
			if (user == null) return "-1";
			String tradeNum = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(now())) + value(f, "zhifuType") + (++tradeCount);
			trades.put(tradeNum, user);
			r.put("tradeNum", tradeNum);
			return "1";
		case "PayNotify":
			// the payment provider's notice of a paid trade: credits the trade's user once
			User payer = trades.remove(value(f, "out_trade_no"));
			if (payer == null || number(f.get("total_fee")) <= 0) return "-1";
			payer.money += number(f.get("total_fee"));
			return "1";
		case "RequestRecharge":
			if (user == null) return "-1";
			String day = new SimpleDateFormat("yyyyMMdd").format(new Date(now()));
			if (!day.equals(user.triesDay)) {
				user.triesDay = day;
				user.tries = WITHDRAW_TRIES_A_DAY;
			}
			if (user.tries <= 0) return "-2";
			if (!user.pwd.equals(f.get("userPWD"))) {
				r.put("remainCount", --user.tries);
				return "0";
			}
			double amount = number(f.get("money"));
			if (amount <= 0) return "-1";
			if (amount > user.money) return "-3";
			user.money -= amount;
			user.outMoney += amount;
			user.outs.add(record(amount));
			message(user, "提现" + amount + "元", "<p>已提现" + amount + "元到支付宝账号 " + value(f, "zhifuAccount") + "。</p>");
			return "1";
		case "GetMessageList":
			if (user == null) return "-1";
			List<Object> msgs = new ArrayList<Object>();
			for (Message m : messages) {
				if (m.user != user) continue;
				Map<String, Object> w = new LinkedHashMap<String, Object>();
				w.put("msgIdx", String.valueOf(m.idx));
				w.put("msgTitle", m.title);
				w.put("makeTime", m.time);
				msgs.add(w);
			}
			r.put("msgList", msgs);
			return "1";
		case "GetMessageDetail":
			for (Message m : messages) {
				if (String.valueOf(m.idx).equals(f.get("msgIdx"))) {
					r.put("msgTitle", m.title);
					r.put("msgContent", m.content);
					return "1";
				}
			}
			return "-1";
		case "GetIntroduce":
			r.put("introduce", data.getProperty("introduce"));
			return "1";
		case "GetRelativeWay":
			r.put("relative", data.getProperty("relative"));
			return "1";
		case "GetVersionInfo":
			r.put("version", data.getProperty("version"));
			r.put("versionDate", Long.parseLong(data.getProperty("versionDate")));
			r.put("upgradeContent", data.getProperty("upgradeContent"));
			r.put("size", data.getProperty("size"));
			r.put("downURL", url() + FILES + data.getProperty("downFile"));
			return "1";
		default:
			return null;
		}
	}

	private User tokenUser(String token) {
		for (User u : users.values()) if (u.token.equals(token)) return u;
		return null;
	}

	private static String value(Map<String, String> f, String key) {
		return f.get(key) == null ? "" : f.get(key);
	}

	private static double number(String s) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Nothing is actually texted. The text is stored per phone, replacing any earlier one, and
	 * printed, so tests read activation codes and passwords back through lastText.
	 */
	private void text(String phone, String text) {
		texts.put(phone, text);
		System.out.println("[SMS to " + phone + "] " + text);
	}

	private void message(User user, String title, String content) {
		Message m = new Message();
		m.idx = messages.size() + 1;
		m.user = user;
		m.title = title;
		m.content = content;
		messages.add(m);
	}

	private Hotspot newHotspot(Map<String, String> f) {
		Hotspot hs = new Hotspot();
		hs.bssid = f.get("BSSID");
		hs.ssid = value(f, "SSID");
		hs.pwd = value(f, "wifiPWD");
		hs.mac = value(f, "MAC");
		hotspots.put(hs.bssid, hs);
		return hs;
	}

	private void connect(User user, Hotspot hs) {
		for (Iterator<Connection> it = connections.iterator(); it.hasNext();) {
			if (it.next().user == user) it.remove();
		}
		Connection c = new Connection();
		c.user = user;
		c.hotspot = hs;
		connections.add(c);
	}

	private static double priceFor(Hotspot hs, User user) {
		return hs.manager == user || hs.free.contains(user.phone) ? 0 : hs.price;
	}

	private static void putUser(User u, Map<String, Object> r) {
		r.put("oauthToken", u.token);
		r.put("phone", u.phone);
		r.put("money", u.money);
		r.put("inMoney", u.inMoney);
		r.put("outMoney", u.outMoney);
		r.put("userType", u.type);
	}

	private static void putHotspot(Hotspot hs, User user, Map<String, Object> r) {
		r.put("BSSID", hs.bssid);
		r.put("SSID", hs.ssid);
		r.put("price", priceFor(hs, user));
		r.put("startTime", today(hs.start));
		r.put("endTime", today(hs.end));
	}

	private static Map<String, Object> record(double price) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("date", now());
		m.put("price", price);
		return m;
	}

	/** "HH:mm" as given, or "00:00" when it is not a time of day. */
	private static String hhmm(String s) {
		return s != null && s.matches("([01]\\d|2[0-3]):[0-5]\\d") ? s : "00:00";
	}

	/** Epoch milliseconds of today at the local HH:mm. */
	private static long today(String hhmm) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now());
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hhmm.substring(0, 2)));
		c.set(Calendar.MINUTE, Integer.parseInt(hhmm.substring(3)));
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	static String json(Object o) {
		if (o == null) return "null";
		if (o instanceof Number || o instanceof Boolean) return o.toString();
		if (o instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (sb.length() > 1) sb.append(',');
				sb.append(json(e.getKey().toString())).append(':').append(json(e.getValue()));
			}
			return sb.append('}').toString();
		}
		if (o instanceof List) {
			StringBuilder sb = new StringBuilder("[");
			for (Object item : (List<?>) o) {
				if (sb.length() > 1) sb.append(',');
				sb.append(json(item));
			}
			return sb.append(']').toString();
		}
		StringBuilder sb = new StringBuilder("\"");
		for (char ch : o.toString().toCharArray()) {
			if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
			else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
			else sb.append(ch);
		}
		return sb.append('"').toString();
	}
}
