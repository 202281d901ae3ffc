// Stand-in for the platform's session manager: an in-memory store of sessions with time-outs; the session cookie;
// the registered SessionListener is told of each session that times out.
package kd.bos.session;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.cache.CacheData;
import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.RevProxyUtil;

public class SessionManager {

	private static Log logger = LogFactory.getLog(SessionManager.class);

	private static final Map<String, Session> sessions = new ConcurrentHashMap<>();
	/**
	 * The cache type of each session's "userId,orgId,client,accountId,tenantId,loginIP" (in the platform's typed cache,
	 * CacheData, by session id), what the listener reads when the session times out; a logout clears it first.
	 */
	private static final String USER_CACHE_TYPE = "user_id";
	private static final SecureRandom random = new SecureRandom();
	private static volatile SessionListener sessionListener;

	/**
	 * One daemon thread looks for timed-out sessions every second and tells the listener of the sessions that end,
	 * so that the listener never runs on (and never changes the thread context of) a request's thread.
	 */
	private static final ScheduledExecutorService events = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "session-timeout");
		thread.setDaemon(true);
		return thread;
	});

	static {
		events.scheduleWithFixedDelay(SessionManager::expireTimedOut, 1, 1, TimeUnit.SECONDS);
	}

	static final class Session {
		final Map<String, String> attributes = new ConcurrentHashMap<>();
		final int timeout;
		volatile long lastAccess = System.currentTimeMillis();

		Session(int timeout) {
			this.timeout = timeout;
		}

		boolean isExpired(long now) {
			return now - lastAccess > timeout * 1000L;
		}
	}

	public static void setSessionListener(SessionListener listener) {
		sessionListener = listener;
	}

	public static SessionListener getSessionListener() {
		return sessionListener;
	}

	/**
	 * Creates a session that times out after timeOut seconds without use (the tenant's session.timeout when timeOut is
	 * not positive), with a CSRF token of its own, and answers its id. No cookie is written.
	 */
	public static String newSession(SessionInfo si, int timeOut) {
		if (timeOut <= 0) {
			timeOut = SessionDAO.getSessionTimeout(si.getTenantId());
		}
		String sessionId = randomHex(20);
		Session session = new Session(timeOut);
		putAttributes(session.attributes, si);
		// the session's CSRF token: later non-GET requests of a browser must carry it (header or parameter kdCsrfToken)
		session.attributes.put("kdCsrfToken", randomHex(20));
		CacheData.setAttribute(USER_CACHE_TYPE, sessionId, String.join(",", text(si.getUserId()), text(si.getOrgId()),
				text(si.getClient()), text(si.getAccountId()), text(si.getTenantId()), text(si.getLoginIP())), 0);
		sessions.put(sessionId, session);
		return sessionId;
	}

	/**
	 * Creates a session with the tenant's session.timeout; with copyToClient the session cookie carries its id back.
	 */
	public static String newSession(HttpServletRequest request, HttpServletResponse response, SessionInfo si, boolean copyToClient) {
		String sessionId = newSession(si, SessionDAO.getSessionTimeout(si.getTenantId()));
		if (copyToClient && response != null) {
			String tenantId = si.getTenantId();
			if (tenantId == null || tenantId.isEmpty()) {
				tenantId = RevProxyUtil.getTenantCode(request);
			}
			writeCookie(request, response, SessionKeys.getGlobalCookieSessionkey(tenantId), sessionId);
		}
		return sessionId;
	}

	/**
	 * Writes the session cookie of the request's tenant with the given session id; an empty id clears the cookie,
	 * a null id leaves it as it is.
	 */
	public static void copySession(HttpServletRequest request, HttpServletResponse response, String globalSessionId) {
		if (globalSessionId == null || response == null) {
			return;
		}
		writeCookie(request, response, SessionKeys.getGlobalCookieSessionkey(RevProxyUtil.getTenantCode(request)), globalSessionId);
	}

	/**
	 * Sets (or, with a null value, removes) one value of a live session.
	 */
	public static void editSessionValue(String sessionId, String key, String value) {
		Session session = getLiveSession(sessionId);
		if (session == null || key == null) {
			return;
		}
		if (value == null) {
			session.attributes.remove(key);
		} else {
			session.attributes.put(key, value);
		}
	}

	/**
	 * Sets the login organisation of the current request's session.
	 */
	public static void editLoginOrgSession(String loginOrg) {
		RequestContext context = RequestContext.get();
		if (context != null) {
			editSessionValue(context.getGlobalSessionId(), "loginOrg", loginOrg);
		}
	}

	public static String getCookieDataByName(HttpServletRequest request, String name) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(name)) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Writes a cookie under the context path; an empty value clears it.
	 */
	public static void writeCookieData(HttpServletRequest request, HttpServletResponse response, String name, String value) {
		writeCookie(request, response, name, value);
	}

	/**
	 * The cached "userId,orgId,client,accountId,tenantId,loginIP" of a session, until removeCacheValue.
	 */
	public static String getUserIdFromCach(String sessionId) {
		return sessionId == null ? null : CacheData.getAttribute(USER_CACHE_TYPE, sessionId);
	}

	public static void removeCacheValue(String sessionId) {
		if (sessionId != null) {
			CacheData.setAttribute(USER_CACHE_TYPE, sessionId, null, 0);
		}
	}

	/**
	 * Drops the session from the store without telling the listener (the listener itself calls this).
	 */
	public static void removeDBSession(Account account, String sessionId) {
		if (sessionId != null) {
			sessions.remove(sessionId);
		}
	}

	/**
	 * Ends the session and forgets its user data; the listener, which hears of time-outs only, is not told.
	 */
	public static void removeSession(String sessionId) {
		if (sessionId != null && sessions.remove(sessionId) != null) {
			removeCacheValue(sessionId);
		}
	}

	/**
	 * Ends the session and clears the session cookie of the request's tenant.
	 */
	public static void removeSession(HttpServletRequest request, HttpServletResponse response, String sessionId) {
		removeSession(sessionId);
		if (response != null) {
			writeCookie(request, response, SessionKeys.getGlobalCookieSessionkey(RevProxyUtil.getTenantCode(request)), "");
		}
	}

	/**
	 * The live session with this id, marked as used now; a timed-out one is ended here and answers null.
	 */
	static Session getLiveSession(String sessionId) {
		if (sessionId == null || sessionId.isEmpty()) {
			return null;
		}
		Session session = sessions.get(sessionId);
		if (session == null) {
			return null;
		}
		long now = System.currentTimeMillis();
		if (session.isExpired(now)) {
			end(sessionId, session);
			return null;
		}
		session.lastAccess = now;
		return session;
	}

	private static void expireTimedOut() {
		long now = System.currentTimeMillis();
		for (Map.Entry<String, Session> entry : sessions.entrySet()) {
			if (entry.getValue().isExpired(now)) {
				end(entry.getKey(), entry.getValue());
			}
		}
	}

	private static void end(String sessionId, Session session) {
		if (sessions.remove(sessionId, session)) {
			events.execute(() -> notifyListener(sessionId));
		}
	}

	private static void notifyListener(String sessionId) {
		try {
			SessionListener listener = sessionListener;
			if (listener != null) {
				listener.destroy(sessionId);
			}
		} catch (Throwable e) {
			logger.error("session listener failed for an ended session", e);
		} finally {
			removeCacheValue(sessionId);
		}
	}

	private static void putAttributes(Map<String, String> attributes, SessionInfo si) {
		put(attributes, "tenantId", si.getTenantId());
		put(attributes, "sandboxId", si.getSandboxId());
		put(attributes, "accountId", si.getAccountId());
		put(attributes, "userId", si.getUserId());
		put(attributes, "userName", si.getUserName());
		put(attributes, "userOpenId", si.getUserOpenId());
		put(attributes, "userType", si.getUserType());
		put(attributes, "uid", si.getUid());
		put(attributes, "orgId", si.getOrgId());
		put(attributes, "loginOrg", si.getLoginOrg());
		put(attributes, "language", si.getLanguage());
		put(attributes, "client", si.getClient());
		put(attributes, "loginIP", si.getLoginIP());
		put(attributes, "loginTime", si.getLoginTime());
		put(attributes, "yzjAppId", si.getYzjAppId());
		put(attributes, "yzjAppTicket", si.getYzjAppTicket());
		put(attributes, "api3rdAppId", si.getApi3rdAppId());
		put(attributes, "api3rdAppNum", si.getApi3rdAppNum());
		put(attributes, "accCompanyId", si.getAccCompany());
		put(attributes, "bizPartnerId", si.getBizPartnerId());
		put(attributes, "operationType", si.getOperationType());
	}

	private static void put(Map<String, String> attributes, String key, String value) {
		if (value != null) {
			attributes.put(key, value);
		}
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}

	/** n random bytes in hex. */
	static String randomHex(int n) {
		byte[] bytes = new byte[n];
		random.nextBytes(bytes);
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}

	private static void writeCookie(HttpServletRequest request, HttpServletResponse response, String name, String value) {
		Cookie cookie = new Cookie(name, value == null ? "" : value);
		String path = request == null ? null : request.getContextPath();
		cookie.setPath(path == null || path.isEmpty() ? "/" : path);
		cookie.setHttpOnly(true);
		if (request != null && request.isSecure()) {
			cookie.setSecure(true);
		}
		if (value == null || value.isEmpty()) {
			cookie.setMaxAge(0);
		}
		response.addCookie(cookie);
	}
}
