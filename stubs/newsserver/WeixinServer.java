/*
 * Stand-in for WeChat's sign-in (OAuth) service api.weixin.qq.com, which can't be had here. It runs in-process on
 * 127.0.0.1:443 over HTTPS with the self-signed certificate for api.weixin.qq.com in weixin.p12 beside this file
 * (made once with keytool; test JVMs trust it through surefire's argLine); stubs/hosts points the name at this machine.
 * NewsServer.start() and stop() start and stop it with the news server.
 *
 * The WeChat app's stand-in (WXAPIFactory) takes a one-time authorization code from issueCode(appid). Then:
 *   GET /sns/oauth2/access_token?appid=&secret=&code=&grant_type=authorization_code
 *       a code issued for that appid, once: access_token, refresh_token, openid
 *   GET /sns/oauth2/refresh_token?appid=&grant_type=refresh_token&refresh_token=
 *       a refresh_token issued for that appid: a fresh access_token for its openid
 *   GET /sns/userinfo?access_token=&openid=
 *       an access_token issued for that openid: the user (openid, nickname, headimgurl), derived from the openid
 * The device's WeChat user has one openid per app, derived from the appid. A request it can't match answers WeChat's
 * error shape {"errcode":..., "errmsg":...}. A path put in unavailable is answered 503, as the service answers when it
 * is down, until stop().
 */
package newsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WeixinServer {

	public static final int PORT = 443;
	static final String KEYSTORE = "stubs/newsserver/weixin.p12";
	static final char[] KEYSTORE_PASSWORD = "weixin-stand-in".toCharArray();

	private static HttpsServer server;
	/** Issued codes, refresh tokens and access tokens: code → appid, refresh_token → {appid, openid}, access_token → openid. */
	private static final Map<String, String> codes = new HashMap<>();
	private static final Map<String, String[]> refreshTokens = new HashMap<>();
	private static final Map<String, String> accessTokens = new HashMap<>();
	public static final Set<String> unavailable = Collections.synchronizedSet(new HashSet<String>());

	static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		try {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(new File(System.getProperty("basedir", "."), KEYSTORE))) {
				keys.load(in, KEYSTORE_PASSWORD);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, KEYSTORE_PASSWORD);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			server = HttpsServer.create(new InetSocketAddress(NewsServer.HOST, PORT), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		server.createContext("/", WeixinServer::handle);
		server.start();
	}

	static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
		synchronized (codes) {
			codes.clear();
			refreshTokens.clear();
			accessTokens.clear();
		}
		unavailable.clear();
	}

	/** A fresh one-time authorization code for the device's user in the app with this appid. */
	public static String issueCode(String appId) {
		String code = token();
		synchronized (codes) {
			codes.put(code, appId);
		}
		return code;
	}

	/** The device user's openid in the app with this appid. */
	public static String openId(String appId) {
		return "o" + NewsServer.md5(appId.getBytes(StandardCharsets.UTF_8)).substring(0, 27);
	}

	private static void handle(HttpExchange ex) throws IOException {
		if (unavailable.contains(ex.getRequestURI().getPath())) {
			NewsServer.send(ex, 503, "text/plain", "service unavailable".getBytes(StandardCharsets.UTF_8));
			return;
		}
		JSONObject answer;
		try {
			answer = answer(ex.getRequestURI().getPath(), ex);
		} catch (JSONException e) {
			answer = new JSONObject();
		}
		NewsServer.send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static JSONObject answer(String path, HttpExchange ex) throws IOException, JSONException {
		String appId = NewsServer.query(ex, "appid");
		synchronized (codes) {
			switch (path) {
				case "/sns/oauth2/access_token": {
					String code = NewsServer.query(ex, "code");
					// Any non-empty secret passes here, while WeChat rejects a secret that does
					// not belong to the appid.
					if (!"authorization_code".equals(NewsServer.query(ex, "grant_type")) || NewsServer.query(ex, "secret").isEmpty()) {
						return error(40002, "invalid grant_type or secret");
					}
					if (!appId.equals(codes.remove(code))) {
						return error(40029, "invalid code");
					}
					String refresh = token();
					refreshTokens.put(refresh, new String[] {appId, openId(appId)});
					return tokens(refresh, openId(appId));
				}
				case "/sns/oauth2/refresh_token": {
					// Refresh tokens never expire in this stub and are cleared only by stop().
					// WeChat's refresh tokens stop working after 30 days.
					String[] owner = refreshTokens.get(NewsServer.query(ex, "refresh_token"));
					if (!"refresh_token".equals(NewsServer.query(ex, "grant_type")) || owner == null || !owner[0].equals(appId)) {
						return error(40030, "invalid refresh_token");
					}
					return tokens(NewsServer.query(ex, "refresh_token"), owner[1]);
				}
				case "/sns/userinfo": {
					String openId = NewsServer.query(ex, "openid");
					if (!openId.equals(accessTokens.get(NewsServer.query(ex, "access_token")))) {
						return error(40001, "invalid credential, access_token is invalid or not latest");
					}
					String hash = NewsServer.md5(openId.getBytes(StandardCharsets.UTF_8));
					// Only openid, nickname and headimgurl come back, while WeChat's userinfo also
					// carries fields such as sex, province, city, country and privilege.
					return new JSONObject().put("openid", openId).put("nickname", "微信用户" + hash.substring(0, 4))
							.put("headimgurl", NewsServer.IMG_HOST + "/img/" + hash.substring(0, 6) + "-head-0.png");
				}
				default:
					return error(40066, "invalid url");
			}
		}
	}

	/** A fresh access_token for the openid, with the refresh_token it came from. */
	private static JSONObject tokens(String refresh, String openId) throws JSONException {
		String access = token();
		accessTokens.put(access, openId);
		// expires_in reports 7200 seconds, but this stub never expires an access_token; only
		// stop() clears them. WeChat rejects an access_token once that time has passed.
		return new JSONObject().put("access_token", access).put("expires_in", 7200).put("refresh_token", refresh)
				.put("openid", openId).put("scope", "snsapi_userinfo");
	}

	private static JSONObject error(int code, String message) throws JSONException {
		return new JSONObject().put("errcode", code).put("errmsg", message);
	}

	private static String token() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
