// 令牌服务器的替身（stand-in），只供本地运行和测试使用，不是真正的令牌服务器。
// A stand-in for the token server, for runs and tests: loopback HTTP, tokens kept in memory.
// Base URL http://127.0.0.1:PORT/service/ (the app's server-address setting), serving
// online/onlineActive.do, manual/manualActive.do, updateVersion/updateNewVersion.do and files/*.
package tokenserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zaldalia.alan.util.CryptUtils;
import com.zaldalia.alan.util.Des;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers each request inside a block synchronized on the server object, so the token map, the
 * file map and the update fields stay consistent between HTTP threads and callers of setUpdate,
 * issueManual and seedOf. Online activation first checks the SHA-1 PackageMac over the request
 * fields. Package type 1 then creates a new serial number. Types 2 and 3 require a known serial
 * whose stored service code matches the DES-decrypted one. A successful activation stores a random
 * 20-byte seed with a new 16-digit service code, and each online reply carries its own SHA-1 over
 * its fields in order. Manual activation reads the query string, or the body when there is none.
 * It stores SHA-1 of the serial plus a 6-digit code as the seed, and appends six digits taken from
 * that hash to form the activation code. The update reply reports code 2 when neither an apk nor
 * images are set, otherwise 0. Each setUpdate call replaces all served files.
 */
public class TokenServer {

	record Token(String sc, byte[] seed) {
	}

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	// 序列号 -> {服务码, 种子}
	private final Map<String, Token> tokens = new HashMap<String, Token>();
	// 路径(files/...) -> 文件
	private final Map<String, File> files = new HashMap<String, File>();
	private long clockOffsetSeconds = 0;
	private String phoneVersion = "";
	private String phoneVersionUrl = "";
	private String picVersionUrl = "";

	private TokenServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/service/", this::handle);
		server.start();
	}

	/** port 0: any free port */
	public static TokenServer start(int port) throws IOException {
		return new TokenServer(port);
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/service/";
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void setClockOffsetSeconds(long seconds) {
		clockOffsetSeconds = seconds;
	}

	/**
	 * 更新信息：版本号（与 versionCode 比较，如 "2"），apk 文件（null 表示没有新版本），
	 * 广告图片 "图片文件,链接"。URL 都是基础地址下的相对路径，客户端会在前面加上服务地址。
	 */
	public synchronized void setUpdate(String version, File apk, String... imageFileAndLink) {
		files.clear();
		phoneVersion = apk == null ? "" : version;
		phoneVersionUrl = "";
		if (apk != null) {
			// 客户端从最后一个 "/" 到 ".apk" 取文件名
			phoneVersionUrl = "files/zaldaliaMobileToken.apk";
			files.put(phoneVersionUrl, apk);
		}
		StringBuilder sb = new StringBuilder();
		for (String pair : imageFileAndLink) {
			int comma = pair.indexOf(',');
			File img = new File(pair.substring(0, comma));
			String path = "files/" + img.getName();
			files.put(path, img);
			sb.append(path).append(',').append(pair.substring(comma + 1)).append(';');
		}
		picVersionUrl = sb.toString();
	}

	/** 序列号的种子（在线激活或手动激活码得到的），未知时为 null */
	public synchronized byte[] seedOf(String sn) {
		Token t = tokens.get(sn);
		return t == null ? null : t.seed();
	}

	/**
	 * 手动激活：sn 为 null 时发一个新令牌，否则为已知令牌（须服务码相符）发新的激活码。
	 * 返回 {sn, sc, 激活码, 二维码文本}；序列号未知或服务码不符时返回 null。
	 */
	public synchronized String[] issueManual(String sn, String sc) {
		if (sn == null) {
			sn = newSn();
			sc = digits(16);
		} else if (check(sn, sc) != 0) {
			return null;
		}
		String activeCode = digits(6);
		byte[] h = sha1(sn + activeCode);
		int v = ((h[0] & 0xff) << 24 | (h[1] & 0xff) << 16 | (h[2] & 0xff) << 8 | (h[3] & 0xff)) & 0x7fffffff;
		String ac = activeCode + String.format("%06d", v % 1000000);
		tokens.put(sn, new Token(sc, h));
		return new String[] { sn, sc, ac, "zaldalia:" + sn + "," + sc + "," + ac };
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/service/".length());
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 200;
		byte[] out;
		String log;
		synchronized (this) {
			if (path.equals("online/onlineActive.do")) {
				out = online(body).getBytes(StandardCharsets.UTF_8);
				log = "PackageType " + tag(body, "PackageType") + " -> " + tag(new String(out, StandardCharsets.UTF_8), "ResponseCode");
			} else if (path.equals("manual/manualActive.do")) {
				out = manual(ex.getRequestURI().getRawQuery() != null ? ex.getRequestURI().getRawQuery() : body).getBytes(StandardCharsets.UTF_8);
				log = "-> " + tag(new String(out, StandardCharsets.UTF_8), "ResponseCode");
			} else if (path.equals("updateVersion/updateNewVersion.do")) {
				String code = phoneVersionUrl.isEmpty() && picVersionUrl.isEmpty() ? "2" : "0";
				out = ("<?xml version='1.0' encoding='utf-8'?><TokenProtocol><Version>1.0</Version><PackageType>"
						+ tag(body, "PackageType") + "</PackageType><PhoneVersion>" + phoneVersion
						+ "</PhoneVersion><PhoneVersionUrl>" + phoneVersionUrl + "</PhoneVersionUrl><PicVersionUrl>"
						+ picVersionUrl + "</PicVersionUrl><ResponseCode>" + code + "</ResponseCode></TokenProtocol>")
						.getBytes(StandardCharsets.UTF_8);
				log = "-> " + code;
			} else if (files.containsKey(path)) {
				out = Files.readAllBytes(files.get(path).toPath());
				log = out.length + " bytes";
			} else {
				status = 404;
				out = new byte[0];
				log = "404";
			}
		}
		System.out.println("[tokenserver] " + ex.getRequestMethod() + " /service/" + path + " " + log);
		ex.getResponseHeaders().set("Content-Type", path.endsWith(".do") ? "text/xml; charset=utf-8" : "application/octet-stream");
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private String online(String body) throws IOException {
		String version = tag(body, "Version"), pt = tag(body, "PackageType"), mt = tag(body, "MobileType");
		String kdf = tag(body, "KeyDisperseFactor"), sn = tag(body, "TokenSN"), esc = tag(body, "TokenServiceCode");
		// PackageMac = SHA-1(Version;PackageType;MobileType[;KeyDisperseFactor][;TokenSN;TokenServiceCode])
		StringBuilder mac = new StringBuilder(version + ";" + pt + ";" + mt);
		for (String name : new String[] { "KeyDisperseFactor", "TokenSN", "TokenServiceCode" }) {
			if (body.contains("<" + name + ">")) {
				mac.append(';').append(tag(body, name));
			}
		}
		if (!CryptUtils.encryptToSHA(mac.toString()).equalsIgnoreCase(tag(body, "PackageMac"))) {
			return reply(version, pt, mt, "", kdf, "", "", "", "10");
		}
		String time = LocalDateTime.now().plusSeconds(clockOffsetSeconds).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		if (pt.equals("4")) {
			return reply(version, pt, mt, "", "", "", "", time, "0");
		}
		if (pt.equals("1")) {
			sn = newSn();
		} else if (pt.equals("2") || pt.equals("3")) {
			int code = check(sn, Des.decrypt(kdf, esc, 16));
			if (code != 0) {
				return reply(version, pt, mt, sn, kdf, "", "", time, String.valueOf(code));
			}
		} else {
			return reply(version, pt, mt, sn, kdf, "", "", time, "2");
		}
		byte[] seed = new byte[20];
		random.nextBytes(seed);
		String sc = digits(16);
		tokens.put(sn, new Token(sc, seed));
		return reply(version, pt, mt, sn, kdf, Des.encrypt(kdf, Des.BASE64encode(Des.bytesToHexString(seed))),
				Des.encrypt(kdf, sc), time, "0");
	}

	private String manual(String query) {
		Map<String, String> p = new HashMap<String, String>();
		for (String kv : query.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0) {
				p.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String sn = p.get("sn");
		if (sn != null && sn.isEmpty()) {
			sn = null;
		}
		int code = sn == null ? 0 : check(sn, p.get("sc"));
		if (code != 0) {
			return "<?xml version='1.0' encoding='utf-8'?><TokenProtocol><ResponseCode>" + code + "</ResponseCode></TokenProtocol>";
		}
		String[] r = issueManual(sn, p.get("sc"));
		return "<?xml version='1.0' encoding='utf-8'?><TokenProtocol><TokenSN>" + r[0] + "</TokenSN><TokenServiceCode>" + r[1]
				+ "</TokenServiceCode><TokenActivityCode>" + r[2] + "</TokenActivityCode><QRText>" + r[3]
				+ "</QRText><ResponseCode>0</ResponseCode></TokenProtocol>";
	}

	// 104 序列号未知，110 服务码错误
	private int check(String sn, String sc) {
		Token t = tokens.get(sn);
		if (t == null) {
			return 104;
		}
		return t.sc().equals(sc) ? 0 : 110;
	}

	private String reply(String version, String pt, String mt, String sn, String kdf, String seed, String sc,
			String time, String code) {
		// 与 HttpClientUtil 校验时的顺序一致
		String mac = CryptUtils.encryptToSHA(version + ";" + pt + ";" + mt + ";" + sn + ";" + kdf + ";" + seed + ";" + sc
				+ ";" + time + ";" + code);
		return "<?xml version='1.0' encoding='utf-8'?><TokenProtocol><Version>" + version + "</Version><PackageType>" + pt
				+ "</PackageType><MobileType>" + mt + "</MobileType><TokenSN>" + sn + "</TokenSN><KeyDisperseFactor>" + kdf
				+ "</KeyDisperseFactor><TokenSeed>" + seed + "</TokenSeed><TokenServiceCode>" + sc
				+ "</TokenServiceCode><DCServerTime>" + time + "</DCServerTime><ResponseCode>" + code
				+ "</ResponseCode><PackageMac>" + mac + "</PackageMac></TokenProtocol>";
	}

	private static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1).trim() : "";
	}

	private String newSn() {
		String sn;
		do {
			sn = String.valueOf(1000000000L + (long) (random.nextDouble() * 9000000000L));
		} while (tokens.containsKey(sn));
		return sn;
	}

	private String digits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

	private static byte[] sha1(String s) {
		try {
			return MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** --port N (8090) --offset SECONDS --version V --apk FILE --img FILE,LINK (可重复) */
	public static void main(String[] args) throws Exception {
		int port = 8090;
		long offset = 0;
		String version = "2";
		File apk = null;
		List<String> imgs = new ArrayList<String>();
		for (int i = 0; i < args.length; i += 2) {
			switch (args[i]) {
			case "--port" -> port = Integer.parseInt(args[i + 1]);
			case "--offset" -> offset = Long.parseLong(args[i + 1]);
			case "--version" -> version = args[i + 1];
			case "--apk" -> apk = new File(args[i + 1]);
			case "--img" -> imgs.add(args[i + 1]);
			default -> throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		TokenServer ts = start(port);
		ts.setClockOffsetSeconds(offset);
		ts.setUpdate(version, apk, imgs.toArray(new String[0]));
		System.out.println("token server stand-in: " + ts.baseUrl());
		Thread.currentThread().join();
	}
}
