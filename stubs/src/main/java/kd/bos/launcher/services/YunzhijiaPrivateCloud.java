// Stand-in for a Yunzhijia private cloud (the tenant's <tenant>.XtHost and <tenant>.WBHost): light apps, their access
// tokens and the tickets of users opening them, and the web site's password sign-in, all kept in memory.
package kd.bos.launcher.services;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;

import static kd.bos.launcher.services.StandInHttp.answer;
import static kd.bos.launcher.services.StandInHttp.error;
import static kd.bos.launcher.services.StandInHttp.newId;
import static kd.bos.launcher.services.StandInHttp.oauthSigned;
import static kd.bos.launcher.services.StandInHttp.pick;
import static kd.bos.launcher.services.StandInHttp.query;
import static kd.bos.launcher.services.StandInHttp.readBody;
import static kd.bos.launcher.services.StandInHttp.send;
import static kd.bos.launcher.services.StandInHttp.serve;
import static kd.bos.launcher.services.StandInHttp.setUnlessSet;

/**
 * Endpoints the code calls: GET openauth2/api/token?grant_type=client_credential&appid=&secret= and
 * GET openauth2/api/getcontext?ticket=&access_token= (XtHost: the user of a light app's ticket, flat JSON), and
 * POST snsapi/oauth/access_token (WBHost: x_auth_username, x_auth_password, OAuth-signed; answers
 * oauth_token=...&oauth_token_secret=... form-encoded, or an error). Parts outside the code: standin/app?appid=
 * (registers a light app: its secret), standin/ticket?appid=&openid=&mobile=&jobNo=&eid=&orgId= (a user opens the
 * app: a ticket) and standin/account?username=&password= (a user of the private cloud); the apps of the settings
 * <tenant.id>.AppSecrest.<appid> are registered with those secrets at the start. Sets <tenant.id>.XtHost and
 * <tenant.id>.WBHost to this server unless they are set. access_token must carry the OAuth 1.0a signature of the
 * consumer that YzjPrvCloudAuth signs as: the key YOUR_APP_ID (fixed in the code) and the secret of the setting
 * <tenant.id>_yzjPrvCloudAuth_AppSecret or yzjPrvCloudAuth_AppSecret, which the stand-in sets when neither is set.
 */
public class YunzhijiaPrivateCloud {

	private static final Map<String, String> SECRETS = new ConcurrentHashMap<>();
	/** access token -> appid */
	private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
	/** ticket -> the user (appid, openid, mobile, jobNo, eid, orgId) */
	private static final Map<String, Map<String, Object>> TICKETS = new ConcurrentHashMap<>();
	private static final Map<String, String> PASSWORDS = new ConcurrentHashMap<>();
	/** consumer key -> secret */
	private static final Map<String, String> CONSUMERS = new ConcurrentHashMap<>();

	public static int start(int port) throws IOException {
		int p = serve(port, "/", YunzhijiaPrivateCloud::handle);
		String tenant = System.getProperty("tenant.id", "kd_tenant");
		for (String key : System.getProperties().stringPropertyNames()) {
			if (key.startsWith(tenant + ".AppSecrest.")) {
				SECRETS.put(key.substring((tenant + ".AppSecrest.").length()), System.getProperty(key));
			}
		}
		String consumerSecret = System.getProperty(tenant + "_yzjPrvCloudAuth_AppSecret", "");
		if (consumerSecret.isEmpty()) {
			setUnlessSet("yzjPrvCloudAuth_AppSecret", newId());
			consumerSecret = System.getProperty("yzjPrvCloudAuth_AppSecret");
		}
		CONSUMERS.put("YOUR_APP_ID", consumerSecret);
		for (String key : new String[] {tenant + ".XtHost", tenant + ".WBHost"}) {
			setUnlessSet(key, "http://127.0.0.1:" + p);
		}
		return p;
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String body = readBody(ex);
		q.putAll(query(body));
		Map<String, Object> r = new LinkedHashMap<>();
		String text = null;
		if (path.endsWith("/standin/app")) {
			String secret = newId();
			SECRETS.put(q.get("appid"), secret);
			r.put("appsecret", secret);
		} else if (path.endsWith("/standin/ticket")) {
			Map<String, Object> user = pick(q, "appid", "openid", "mobile", "jobNo", "eid", "orgId");
			String ticket = newId();
			TICKETS.put(ticket, user);
			r.put("ticket", ticket);
		} else if (path.endsWith("/standin/account")) {
			PASSWORDS.put(q.get("username"), q.get("password"));
			r.put("success", true);
		} else if (path.endsWith("/openauth2/api/token")) {
			String secret = SECRETS.get(String.valueOf(q.get("appid")));
			if (secret == null || !secret.equals(q.get("secret")) || !"client_credential".equals(q.get("grant_type"))) {
				error(r, 40001, "invalid appid or secret");
			} else {
				String token = newId();
				TOKENS.put(token, q.get("appid"));
				r.put("access_token", token);
				r.put("expires_in", 7200);
			}
		} else if (path.endsWith("/openauth2/api/getcontext")) {
			String appId = TOKENS.get(String.valueOf(q.get("access_token")));
			Map<String, Object> user = q.get("ticket") == null ? null : TICKETS.remove(q.get("ticket"));
			if (appId == null) {
				error(r, 40014, "invalid access_token");
			} else if (user == null || !appId.equals(user.get("appid"))) {
				error(r, 40078, "invalid ticket");
			} else {
				r.putAll(user);
			}
		} else if (path.endsWith("/snsapi/oauth/access_token")) {
			String password = PASSWORDS.get(String.valueOf(q.get("x_auth_username")));
			if (!oauthSigned(ex, body, CONSUMERS, null) || !"client_auth".equals(q.get("x_auth_mode"))) {
				error(r, 401, "not signed by the consumer");
			} else if (password == null || !password.equals(q.get("x_auth_password"))) {
				error(r, 40301, "wrong user name or password");
			} else {
				text = "oauth_token=" + newId() + "&oauth_token_secret=" + newId();
			}
		} else {
			error(r, 404, "not found");
		}
		if (text != null) {
			send(ex, 200, "application/x-www-form-urlencoded", text.getBytes(StandardCharsets.UTF_8));
		} else {
			answer(ex, r);
		}
	}
}
