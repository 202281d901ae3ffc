// Stand-in for the platform's request context factory: makes the current thread's RequestContext from a session.
package kd.bos.context;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.lang.Lang;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionKeys;
import kd.bos.session.SessionManager;
import kd.bos.util.RevProxyUtil;

public final class RequestContextCreator {

	private RequestContextCreator() {
	}

	/** The context of the session globalSessionId for the request, made current. */
	public static RequestContext create(HttpServletRequest request, String globalSessionId, SessionInfo si) {
		return createForOnlySesssion(globalSessionId, si, si == null ? null : si.getClient());
	}

	/**
	 * The context of a request that no session is known for yet (the launcher makes it when a request starts): the
	 * request's tenant and its data center (parameter accountId, else the default one), no user; made current. When
	 * the request carries the tenant's session cookie of a live session, that session's context instead; else, when it
	 * carries a live access token (parameter or header access_token, e.g. from api/login.do), the token's user with the
	 * global session id "-1" (signed in without a web session).
	 */
	public static RequestContext createForRequest(HttpServletRequest request) {
		String sessionId = SessionManager.getCookieDataByName(request,
				SessionKeys.getGlobalCookieSessionkey(RevProxyUtil.getTenantCode(request)));
		SessionInfo session = sessionId == null ? null : sessionInfo(sessionId);
		if (session != null) {
			return createForOnlySesssion(sessionId, session, null);
		}
		String token = request.getParameter("access_token") != null ? request.getParameter("access_token") : request.getHeader("access_token");
		session = token == null ? null : sessionInfo(token);
		if (session != null) {
			return createForOnlySesssion("-1", session, null);
		}
		RequestContext rc = createForOnlySesssion(null, null, null);
		rc.tenantId = RevProxyUtil.getTenantCode(request);
		Account account = AccountUtils.getCorrectAccount(request.getParameter("accountId"), rc.tenantId);
		if (account == null) {
			account = AccountUtils.getCorrectAccount(null, rc.tenantId);
		}
		rc.accountId = account == null ? null : account.getAccountId();
		return rc;
	}

	/** The live session's user data; null when there is no such session or no user in it. */
	private static SessionInfo sessionInfo(String sessionId) {
		Map<String, String> values = SessionDAOFactory.getSessionDAO(sessionId).getAttributesAsMap(new String[] {
				"tenantId", "accountId", "userId", "userName", "userOpenId", "userType", "uid", "orgId", "language", "client" });
		if (values.get("userId") == null) {
			return null;
		}
		SessionInfo si = new SessionInfo();
		si.setTenantId(values.get("tenantId"));
		si.setAccountId(values.get("accountId"));
		si.setUserId(values.get("userId"));
		si.setUserName(values.get("userName"));
		si.setUserOpenId(values.get("userOpenId"));
		si.setUserType(values.get("userType"));
		si.setUid(values.get("uid"));
		si.setOrgId(values.get("orgId"));
		si.setLanguage(values.get("language"));
		si.setClient(values.get("client"));
		return si;
	}

	/** The context of the session, made current; client as given (null: the session's). */
	public static RequestContext createForOnlySesssion(String globalSessionId, SessionInfo si, String client) {
		RequestContext rc = new RequestContext();
		rc.globalSessionId = globalSessionId;
		if (si != null) {
			rc.tenantId = si.getTenantId();
			rc.accountId = si.getAccountId();
			rc.userId = si.getUserId();
			rc.userName = si.getUserName();
			rc.userOpenId = si.getUserOpenId();
			rc.userType = si.getUserType();
			rc.uid = si.getUid();
			rc.orgId = toLong(si.getOrgId());
			rc.lang = Lang.from(si.getLanguage());
			rc.client = client != null ? client : si.getClient();
		} else {
			rc.tenantId = System.getProperty("tenant.id", "kd_tenant");
			rc.accountId = System.getProperty("datacenter.id", "1001");
			rc.lang = Lang.defaultLang();
			rc.client = client;
		}
		RequestContext.set(rc);
		return rc;
	}

	private static long toLong(Object value) {
		if (value == null) {
			return 0L;
		}
		try {
			return Long.parseLong(String.valueOf(value).trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}
}
