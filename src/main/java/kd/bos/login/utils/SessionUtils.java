/*
 * Builds login sessions from a user-info map and an account, writes login logs, and, unless
 * exempt, kicks out a user's earlier session on the same client type. It tracks the latest session
 * id in a login cache keyed by tenant, account, user and client. The createNewSession overloads
 * fill a SessionInfo, let setApiClientContext add third-party app details, and let the private
 * getSessionInfo choose a business partner. They then hand off to getLastSessionId, which creates
 * the session, replaces any cached predecessor, stores the new id and runs configured post-login
 * handlers. Guest helpers build anonymous SessionInfo objects with user id "-1" for request
 * contexts that have no login, and checkSessionLimit compares the browser's session cookie with
 * the cached session.
 */
package kd.bos.login.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.SessionIdUtils;
import kd.bos.context.RequestContextCreator;
import kd.bos.context.api.ApiContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.instance.Instance;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.after.LoginAfterBase;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.login.user.LoginUserService;
import kd.bos.mservice.sysparam.SystemParamService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionKeys;
import kd.bos.session.SessionManager;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.resource.Resources;

public class SessionUtils {
	private static final String FORGID = "forgid";
	private static final String FTRUENAME = "ftruename";
	private static final String FOPENID = "fopenid";
	private static final String USER_TYPE = "userType";
	private static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
	private static final String SESSION_UTILS_0 = "SessionUtils_0";
	private static final String SESSION_UTILS_1 = "SessionUtils_1";
	private static final String BOS_LOGIN = "bos-login";
	/**
	 * Shared log text for both catch blocks that guard the relogin lock release in each
	 * getLastSessionId variant.
	 */
	private static final String LOGGER_NETWORK_MUTEX_RELS_FAIL = "网络互斥锁释放失败";

	private static final String SUCCESS = "success";

	private static Log logger = LogFactory.getLog(SessionUtils.class);

	/**
	 * Uses the tenant's session timeout from SessionDAO, and through the next overload always asks
	 * for the session to be copied to the client.
	 */
	public static String createNewSession(HttpServletRequest request, HttpServletResponse response, Account currentCenter, Lang lang, String IP,
			Map<String, String> mpUser, LoginClientEnum clientEnum) {
		return createNewSession(request, response, currentCenter, lang, IP, mpUser, clientEnum,
				SessionDAO.getSessionTimeout(currentCenter.getTenantId()));
	}

	public static String createNewSession(HttpServletRequest request, HttpServletResponse response, Account currentCenter, Lang lang, String IP,
			Map<String, String> mpUser, LoginClientEnum clientEnum, int timeOut) {

		return createNewSession(request, response, currentCenter, lang, IP, mpUser, clientEnum, timeOut, true);
	}

	/**
	 * Full builder. The map keys "fid", "forgid", "ftruename", "fopenid", "userType", "fuid" and
	 * "fbizpartnerid" supply the user fields. timeOut sets the new session's lifetime only when
	 * response is null, but it always sets the lifetime of the cache entry.
	 */
	public static String createNewSession(HttpServletRequest request, HttpServletResponse response, Account currentCenter, Lang lang, String IP,
			Map<String, String> mpUser, LoginClientEnum clientEnum, int timeOut, boolean copyToClient) {

		SessionInfo si = new SessionInfo();
		si.setTenantId(currentCenter.getTenantId());
		si.setOrgId(mpUser.get(FORGID));
		si.setUserId(mpUser.get("fid"));
		si.setUserName(mpUser.get(FTRUENAME));
		si.setUserOpenId(mpUser.get(FOPENID));
		si.setUserType(mpUser.get(USER_TYPE));
		si.setLoginIP(IP);
		si.setLanguage(lang.toString());
		si.setUid(mpUser.get("fuid"));
		si.setClient(getClientString(clientEnum));

		// Must follow setClient, because setApiClientContext decides from si.getClient() whether
		// this is an api or webservice login.
		setApiClientContext(si);
		si.setAccountId(currentCenter.getAccountId());
		SimpleDateFormat df = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS);
		si.setLoginTime(df.format(new Date()));
		String bizPartnerId = mpUser.get("fbizpartnerid");
		// Returns the same object, possibly with a business partner id added.
		si = getSessionInfo(currentCenter, si, bizPartnerId);

		// When response is null, copyToClient is not used.
		return getLastSessionId(request, response, clientEnum, si, timeOut, copyToClient);

	}

	/**
	 * Acts only when the public parameter enable_switch_bizpartner reads as true. It loads the
	 * user's partner ids and keeps the requested id only if it is in that list. Example with list
	 * [101, 102]: requested "102" gives 102; requested "999", "0" or empty gives 101. If the first
	 * listed id is 0 or the list is empty, nothing is set.
	 */
	private static SessionInfo getSessionInfo(Account currentCenter, SessionInfo si, String bizPartnerId) {
		SessionInfo sessionInfo = si;
		try {
			SystemParamService systemParamService = ServiceFactory.getService(SystemParamService.class);
			Object enableSwitchBizpartner = systemParamService.loadPublicParameterFromCache("enable_switch_bizpartner");
			if (enableSwitchBizpartner != null && Boolean.parseBoolean(enableSwitchBizpartner.toString())) {
				List<Long> bizPartnerIdList = UserServiceHelper.getBizPartnerByUserId(Long.parseLong(si.getUserId()));
				if (bizPartnerIdList != null && bizPartnerIdList.size() > 0 && bizPartnerIdList.get(0).longValue() != 0) {
					if (kd.bos.util.StringUtils.isNotEmpty(bizPartnerId) && !bizPartnerId.equals("0")) {
						if (bizPartnerIdList.contains(Long.parseLong(bizPartnerId))) {
							sessionInfo.setBizPartnerId(bizPartnerId);
						} else {
							sessionInfo.setBizPartnerId(bizPartnerIdList.get(0).toString());
						}
					} else {
						sessionInfo.setBizPartnerId(bizPartnerIdList.get(0).toString());// 默认取第一个合作伙伴ID
					}
				}
			}
		} catch (Exception e) {
			logger.error("调用获取商务合作伙伴异常" + e);
		}
		return sessionInfo;
	}

	/**
	 * 初始化api信息
	 * 
	 * @param si
	 */
	public static void setApiClientContext(SessionInfo si) {
		// Only the "api" and "webservice" client strings, as produced by getClientString, take app
		// details. When no ApiContext is bound to the thread, nothing is added.
		if ("api".equals(si.getClient()) || "webservice".equals(si.getClient())) {
			ApiContext context = ApiContext.get();
			if (context != null) {
				si.setApi3rdAppId(StringUtils.getStringValue(context.getAppId()));
				si.setApi3rdAppNum(context.getAppNum());
			}
		}
	}

	/**
	 * Creates the session, logs the login, then checks the login cache for this user's previous
	 * session on the same client type. It may kick that session, releases relogin data locks,
	 * records the new id and runs post-login handlers, in that order.
	 */
	private static String getLastSessionId(HttpServletRequest request, HttpServletResponse response, LoginClientEnum clientEnum, SessionInfo si,
			int timeOut, boolean copyToClient) {
		String sessionString;
		// With no response there is no cookie to write, so the session is created server-side with
		// the explicit timeout.
		if (response == null) {
			sessionString = SessionManager.newSession(si, timeOut);
		} else {
			sessionString = SessionManager.newSession(request, response, si, copyToClient);
		}
		// 创建sessionid后写入登录及退出日志
		Account currentCenter = AccountUtils.getCorrectAccount(si.getAccountId(), si.getTenantId());
		MLogUtils.addLog(currentCenter, si.getUserId(), si.getOrgId(), "登录", "登录成功", SESSION_UTILS_0, SESSION_UTILS_1, clientEnum, si.getLoginIP(),
				sessionString, si);

		// 从缓存取
		String cacheKey = getCachkeyByClient(si.getUserId(), si.getTenantId(), si.getAccountId(), clientEnum);
		String sessionId = CacheLoginData.getAttribute(getSessionKeyType(), cacheKey);

		if (sessionId != null) {
			// isNoNeed true means the old session is left alive.
			boolean isNoNeed = getIsNoNeed(si.getTenantId());

			if (LoginClientEnum.API == clientEnum || LoginClientEnum.WEBSERVICE == clientEnum) {
				// API、WebService类型不互踢
				isNoNeed = true;
			}

			// Guest-like user ids "-1" and "0" are never kicked, since many callers can share
			// them.
			if (!isNoNeed && ("-1".equals(si.getUserId()) || "0".equals(si.getUserId()))) {
				isNoNeed = true;
			}

			// Kicking removes the old session and stores a notice under the old id. The kicked
			// client can then read the notice through getLoginExitMessageBySessionId on its next
			// request.
			if (!isNoNeed) {
				// 踢出用户模块登录写入日志
				MLogUtils.addLog(currentCenter, si.getUserId(), si.getOrgId(), "退出", "踢出用户成功", "SessionUtils_8", "SessionUtils_3", clientEnum,
						si.getLoginIP(), sessionId, si);
				SessionManager.removeSession(sessionId);
				// 通知当前用户被请下线。
				String notifyMessage = String.format(
						Resources.getString("您的账户已于%s 在机器%s登录，您已被迫下线。若非本人操作，您的登录密码可能泄露，请及时修改。 ",
								"SessionUtils_4", BOS_LOGIN, new Object[0]),
						DateUtils.getDateTime(), si.getLoginIP());
				setLoginExitMessageBySessionId(sessionId, notifyMessage);
			}
			// Runs whenever a previous session id was cached, kicked or not. It binds a request
			// context to the new session before asking DataMutexService to release locks left by
			// the earlier login. Any Exception or Error is logged, so login still completes.
			try {
				RequestContextCreator.createForOnlySesssion(sessionString, si, clientEnum.toString());
				// 互斥数据删除
				DispatchServiceHelper.invokeBOSService("DataMutexService", "releaseByReLogin");

			} catch (Exception e) {
				// 互斥锁释放失败不影响后续主流程
				logger.error(LOGGER_NETWORK_MUTEX_RELS_FAIL, e);
			} catch (Error er) {
				// 捕获Error防止错误中断功能
				logger.error(LOGGER_NETWORK_MUTEX_RELS_FAIL, er);
			}
		}

		// Overwrites the key with the new id, so the next login of this user and client sees this
		// session as the one to replace.
		CacheLoginData.setAttribute(getSessionKeyType(), cacheKey, sessionString, timeOut);
		// Runs after the cache write. A failing handler removes the new session and rethrows, but
		// the cache entry written above stays.
		handleAfterLogin(request, si, sessionString);
		return sessionString;
	}

	/**
	 * Reads a comma-separated list of bean names for the request's tenant, trims each name,
	 * resolves it through BeanUtils and calls it as a LoginAfterBase, in list order. The first
	 * failure stops the remaining handlers.
	 */
	private static void handleAfterLogin(HttpServletRequest request, SessionInfo si, String sessionString) {
		// 读取 login.after.handle.classes 配置，多个类用逗号隔开
		String loginAfterClasses = SystemPropertyUtils.getProptyByTenant("login.after.handle.classes", RevProxyUtil.getTenantCode(request));
		if (kd.bos.util.StringUtils.isNotEmpty(loginAfterClasses)) {
			String[] classes = loginAfterClasses.split(",");
			for (String loginClass : classes) {
				try {
					LoginAfterBase loginHandler = (LoginAfterBase) BeanUtils.getBean(loginClass.trim());
					loginHandler.handling(request, si);
				} catch (Exception e) {
					logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
					try {
						SessionManager.removeSession(sessionString);
					} catch (Exception ex) {
						logger.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
					}
					throw e;
				}
			}
		}

	}

	/**
	 * Prefers the tenant property "<tenantId>_login.session.terminalLimit" and falls back to the
	 * global one. Any exception, including a null tenantId rejected by StringBuilder, yields
	 * false, which keeps kicking enabled.
	 */
	public static boolean getIsNoNeed(String tenantId) {
		boolean isNONeed = false;
		try {
			String needString = System.getProperty(new StringBuilder(tenantId).append("_").append("login.session.terminalLimit").toString());
			if (kd.bos.util.StringUtils.isEmpty(needString)) {
				needString = System.getProperty("login.session.terminalLimit");
			}
			isNONeed = StringUtils.getBooleanValue(needString);
		} catch (Exception e) {
			logger.error(e);
		}
		return isNONeed;
	}

	/**
	 * Cache type used by every per-user session key in this class; reads and writes must pass the
	 * same value for keys to match.
	 */
	public static String getSessionKeyType() {
		return "";
	}

	/**
	 * Callers here pass a user id as session. The key is tenantId + accountId + "_" + session +
	 * "_" + client, and it is null when clientEnum or session is null.
	 */
	public static String getCachkeyByClient(String session, String tenantId, String accountId, LoginClientEnum clientEnum) {
		String sessionId = null;
		if (clientEnum != null && session != null) {
			sessionId = tenantId + accountId + "_" + session + "_" + clientEnum;
		}
		return sessionId;
	}

	/**
	 * 扩展登录的native登录，增加yzjAppId等扩展字段
	 * 
	 * @param request
	 * @param response
	 * @param currentCenter
	 * @param lang
	 * @param IP
	 * @param mpUser
	 * @param appLoginInfo
	 * @param clientEnum
	 * @return
	 */
	public static String createNewSession(HttpServletRequest request, HttpServletResponse response, Account currentCenter, Lang lang, String IP,
			Map<String, String> mpUser, Map<String, String> appLoginInfo, LoginClientEnum clientEnum) {
		return createNewSession(request, response, currentCenter, lang, IP, mpUser, appLoginInfo, clientEnum,
				SessionDAO.getSessionTimeout(currentCenter.getTenantId()));
	}

	/**
	 * Same flow as the main builder, but it also copies yzjAppId and yzjAppTicket from
	 * appLoginInfo and always asks for client copying.
	 */
	public static String createNewSession(HttpServletRequest request, HttpServletResponse response, Account currentCenter, Lang lang, String IP,
			Map<String, String> mpUser, Map<String, String> appLoginInfo, LoginClientEnum clientEnum, int timeOut) {

		SessionInfo si = new SessionInfo();
		si.setTenantId(currentCenter.getTenantId());
		si.setOrgId(mpUser.get(FORGID));
		si.setUserId(mpUser.get("fid"));
		si.setUserName(mpUser.get(FTRUENAME));
		si.setUserOpenId(mpUser.get(FOPENID));
		si.setUserType(mpUser.get(USER_TYPE));
		si.setLoginIP(IP);
		si.setLanguage(lang.toString());
		si.setClient(getClientString(clientEnum));
		si.setUid(mpUser.get("fuid"));
		si.setAccountId(currentCenter.getAccountId());
		SimpleDateFormat df = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS);
		si.setLoginTime(df.format(new Date()));

		si.setYzjAppId(appLoginInfo.get("yzjAppId"));
		si.setYzjAppTicket(appLoginInfo.get("yzjAppTicket"));
		// api信息设置
		setApiClientContext(si);
		String bizPartnerId = mpUser.get("fbizpartnerid");
		si = getSessionInfo(currentCenter, si, bizPartnerId);
		return getLastSessionId(request, response, clientEnum, si, timeOut, true);

	}

	/**
	 * 校验cookie中的sessionid是否属于请求地址对应的租户
	 * 
	 * @param request
	 * @param globalSessionId
	 * @return
	 */
	public static boolean verifyCookieSession(HttpServletRequest request, String globalSessionId) {
		// An empty id fails. A request without a tenant code passes unchecked. Otherwise the
		// session's stored tenantId must equal the tenant code ignoring case, and a missing stored
		// tenantId fails.
		if (kd.bos.util.StringUtils.isEmpty(globalSessionId)) {
			return false;
		}
		String reqTenantNo = RevProxyUtil.getTenantCode(request);
		if (!kd.bos.util.StringUtils.isEmpty(reqTenantNo)) {
			SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
			String sessionTenantId = (String) sessionDAO.getAttribute("tenantId");
			return reqTenantNo.equalsIgnoreCase(sessionTenantId);
		}

		return true;
	}

	/**
	 * Compares the enum's string case-insensitively; API gives "api", MOBILE gives "mobile",
	 * WEBSERVICE gives "webservice", and null or any other value gives "web".
	 */
	public static String getClientString(LoginClientEnum clientEnum) {
		String returnString = "web";
		if (clientEnum != null) {
			if (clientEnum.toString().equalsIgnoreCase("api")) {
				returnString = "api";
			}
			if (clientEnum.toString().equalsIgnoreCase("mobile")) {
				returnString = "mobile";
			}
			if (clientEnum.toString().equalsIgnoreCase("webservice")) {
				returnString = "webservice";
			}
		}
		return returnString;
	}

	/**
	 * Returns a one-element array whose element is null when nothing is cached for the user and
	 * client.
	 */
	public static String[] getGlobalSessionByUserId(String userId, String tenantId, String accountId, LoginClientEnum clientEnum) {
		String cacheKey = getCachkeyByClient(userId, tenantId, accountId, clientEnum);
		String sessionId = CacheLoginData.getAttribute(getSessionKeyType(), cacheKey);
		return new String[] { sessionId };
	}

	/**
	 * 根据原sessionid设置存在标志
	 * 
	 * @param sessionId
	 * @param notifyMessage
	 */
	public static void setLoginExitMessageBySessionId(String sessionId, String notifyMessage) {
		// The notice lives as long as the timeout SessionIdUtils derives from the kicked session
		// id.
		setLoginExitMessageBySessionId(sessionId, notifyMessage, SessionIdUtils.getTimeout(sessionId));
	}

	public static void setLoginExitMessageBySessionId(String sessionId, String notifyMessage, int timeOut) {
		// Keyed through LoginUtils.getExistsCachkey, so the reader must pass the same session id
		// used here.
		CacheLoginData.setAttribute("", LoginUtils.getExistsCachkey(sessionId), notifyMessage, timeOut);
	}

	/**
	 * 根据sessionid获取退出提示信息
	 */
	public static String getLoginExitMessageBySessionId(String sessionId) {
		return CacheLoginData.getAttribute("", LoginUtils.getExistsCachkey(sessionId));
	}

	/**
	 * 为WebService创建会话
	 * 
	 * @param currentCenter
	 * @param lang
	 * @param IP
	 * @param mpUser
	 * @param clientEnum
	 * @param timeOut
	 * @return
	 */
	public static String createNewSession4WS(Account currentCenter, Lang lang, String IP, Map<String, String> mpUser, LoginClientEnum clientEnum,
			int timeOut) {

		SessionInfo si = new SessionInfo();
		si.setTenantId(currentCenter.getTenantId());
		si.setOrgId(mpUser.get(FORGID));
		si.setUserId(mpUser.get("fid"));
		si.setUserName(mpUser.get(FTRUENAME));
		si.setUserOpenId(mpUser.get(FOPENID));
		si.setUserType(mpUser.get(USER_TYPE));
		si.setLoginIP(IP);
		si.setLanguage(lang.toString());
		si.setUid(mpUser.get("fuid"));
		si.setClient(getClientString(clientEnum));
		setApiClientContext(si);
		si.setAccountId(currentCenter.getAccountId());
		SimpleDateFormat df = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS);
		si.setLoginTime(df.format(new Date()));
		si.setAccCompany(mpUser.get("accCompanyId"));
		String bizPartnerId = mpUser.get("fbizpartnerid");
		si = getSessionInfo(currentCenter, si, bizPartnerId);
		return getLastSessionId(clientEnum, si, timeOut);

	}

	/**
	 * Like the servlet variant, but it always creates the session with the explicit timeout,
	 * writes no log entry for a kick and runs no post-login handlers.
	 */
	private static String getLastSessionId(LoginClientEnum clientEnum, SessionInfo si, int timeOut) {
		String sessionString = SessionManager.newSession(si, timeOut);
		// 创建sessionid后写入登录及退出日志
		Account currentCenter = AccountUtils.getCorrectAccount(si.getAccountId(), si.getTenantId());
		MLogUtils.addLog(currentCenter, si.getUserId(), si.getOrgId(), "登录", "登录成功", SESSION_UTILS_0, SESSION_UTILS_1, clientEnum, si.getLoginIP(),
				sessionString, si);

		// 从缓存取
		String cacheKey = getCachkeyByClient(si.getUserId(), si.getTenantId(), si.getAccountId(), clientEnum);
		String sessionId = CacheLoginData.getAttribute(getSessionKeyType(), cacheKey);

		if (sessionId != null) {
			boolean isNoNeed = getIsNoNeed(si.getTenantId());

			if (LoginClientEnum.API == clientEnum || LoginClientEnum.WEBSERVICE == clientEnum) {
				// API、WebService类型不互踢
				isNoNeed = true;
			}

			// User ids "-1" and "0" are exempt here as well.
			if (!isNoNeed && ("-1".equals(si.getUserId()) || "0".equals(si.getUserId()))) {
				isNoNeed = true;
			}

			if (!isNoNeed) {
				SessionManager.removeSession(sessionId);
				// 通知当前用户被请下线。
				String notifyMessage = String.format(
						Resources.getString(
								"您的账户已于%s 在机器%s登录，您已被迫下线。\n若非本人操作，您的登录密码可能泄露，请及时修改。 ",
								"SessionUtils_4", BOS_LOGIN, new Object[0]),
						DateUtils.getDateTime(), si.getLoginIP());
				setLoginExitMessageBySessionId(sessionId, notifyMessage);
			}
			// Lock release failures, including Errors, are logged and do not abort the login.
			try {
				RequestContextCreator.createForOnlySesssion(sessionString, si, clientEnum.toString());
				// 互斥数据删除
				DispatchServiceHelper.invokeBOSService("DataMutexService", "releaseByReLogin");

			} catch (Exception e) {
				// 互斥锁释放失败不影响后续主流程
				logger.error(LOGGER_NETWORK_MUTEX_RELS_FAIL, e);
			} catch (Error er) {
				// 捕获Error防止错误中断功能
				logger.error(LOGGER_NETWORK_MUTEX_RELS_FAIL, er);
			}
		}

		// Records the new session as the user's latest for this client.
		CacheLoginData.setAttribute(getSessionKeyType(), cacheKey, sessionString, timeOut);

		return sessionString;
	}

	/**
	 * 添加访问资源时的临时登录线程上下文
	 * 
	 * @param request
	 * @param accountId
	 * @param loginType
	 */
	public static void createDefaultRequestContext(HttpServletRequest request, String accountId, String loginType) {

		// Binds guest data for the given account and login type into the request context; no
		// session is created or cached.
		SessionInfo si = getGuestSessionData(request, accountId, loginType);

		RequestContextCreator.create(request, "", si);
	}

	/**
	 * Guest profile: user id and uid "-1", which getLastSessionId exempts from kicking, and login
	 * org "0". loginType is stored as the client string exactly as given, without getClientString.
	 */
	private static SessionInfo getGuestSessionData(HttpServletRequest request, String accountId, String loginType) {

		SessionInfo si = new SessionInfo();
		String tenantId = RevProxyUtil.getTenantCode(request);
		si.setTenantId(tenantId);
		si.setSandboxId("");
		si.setUserId("-1");
		si.setUserName("Guest");
		si.setUserOpenId("");
		si.setUserType("1");
		si.setYzjAppId("");
		si.setYzjAppTicket("");
		si.setLanguage(LoginLangUtils.getLoginLanguage(request).toString());

		si.setUid("-1");

		si.setAccountId(accountId);

		si.setClient(loginType);

		si.setLoginOrg("0");

		return si;
	}

	/**
	 * success starts true and is set false only when the terminal limit is active and a cached web
	 * session exists that differs from the cookie. Example: cached "s1" with cookie "s1" gives
	 * true; cookie "s2" or no cookie gives false; nothing cached gives true.
	 */
	public static Map<String, Object> checkSessionLimit(HttpServletRequest request, Account currentCenter, String userId, Lang lang) {

		Map<String, Object> result = new HashMap<>(8);
		result.put(SUCCESS, true);
		try {
			if (!getIsNoNeed(currentCenter.getTenantId())) {
				String globalSessionId = null;
				Cookie[] cookies = request.getCookies();
				if (cookies != null) {
					for (Cookie cookie : cookies) {
						// The tenant-specific cookie name is checked first; the old global name is
						// tried only when no usable value was found.
						if (cookie.getName().equals(SessionKeys.getGlobalCookieSessionkey(currentCenter.getTenantId()))) {
							globalSessionId = cookie.getValue();
							break;
						}
					}
					if (kd.bos.util.StringUtils.isEmpty(globalSessionId)) {
						for (Cookie cookie : cookies) {
							if (cookie.getName().equals(SessionKeys.getOldGlobalCookieSessionkey())) {
								globalSessionId = cookie.getValue();
								break;
							}
						}
					}
				}

				// The cache key uses the "fid" returned by the user service, not the userId
				// argument, and always the WEB client.
				Map<String, String> userInfo = LoginUserService.getErpUserInfoByUserId(currentCenter, userId, lang.name());
				String cacheKey = getCachkeyByClient(userInfo.get("fid"), currentCenter.getTenantId(), currentCenter.getAccountId(),
						LoginClientEnum.WEB);
				String sessionId = CacheLoginData.getAttribute(getSessionKeyType(), cacheKey);
				if (kd.bos.util.StringUtils.isNotEmpty(sessionId)) {
					if (kd.bos.util.StringUtils.isNotEmpty(globalSessionId) && globalSessionId.equals(sessionId)) {
						result.put(SUCCESS, true);
					} else {
						result.put(SUCCESS, false);
					}
				}
			}
		} catch (Exception e) {
			// On any exception the check is skipped and success keeps its current value.
			logger.error("checkSessionLimit异常：" + e);
		}
		result.put("userId", userId);
		return result;
	}

	/**
	 * 初始化访客session上下文
	 * 
	 * @param request
	 * @param response
	 * @param isAPI
	 */
	public static void getGuestSessionRequestContext(HttpServletRequest request, HttpServletResponse response, boolean isAPI) {

		// Uses the cluster name as sandbox id and takes the global session id from LoginUtils.
		SessionInfo si = getGuestSessionData(request, Instance.getClusterName());

		String globalSessionId = LoginUtils.getGuestGloalSessionId(request, response, isAPI);
		RequestContextCreator.create(request, globalSessionId, si);
	}

	/**
	 * The account comes from the "accountId" request parameter, resolved through AccountUtils. A
	 * "logintype" of mobile, in any case, gives client "mobile"; anything else gives "web".
	 */
	private static SessionInfo getGuestSessionData(HttpServletRequest request, String sandboxId) {

		SessionInfo si = new SessionInfo();
		String tenantId = RevProxyUtil.getTenantCode(request);
		si.setTenantId(tenantId);
		si.setSandboxId(sandboxId);
		si.setUserId("-1");
		si.setUserName("Guest");
		si.setUserOpenId("");
		si.setUserType("1");
		si.setYzjAppId("");
		si.setYzjAppTicket("");
		si.setLanguage(LoginLangUtils.getLoginLanguage(request).toString());

		si.setUid("-1");

		String accountIdParameter = request.getParameter("accountId");

		Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);
		si.setAccountId(currentCenter.getAccountId());
		String loginType = request.getParameter("logintype");
		String lType = "web";
		if ("mobile".equalsIgnoreCase(loginType)) {
			lType = "mobile";
		}
		si.setClient(lType);

		si.setLoginOrg("0");

		return si;
	}

	/**
	 * Request-free guest builder: the account is resolved from accountId and tenantId, and the
	 * client is always "web".
	 */
	public static SessionInfo getGuestSessionData(String sandboxId, String tenantId, String accountId, Lang lang) {

		SessionInfo si = new SessionInfo();

		si.setTenantId(tenantId);
		si.setSandboxId(sandboxId);
		si.setUserId("-1");
		si.setUserName("Guest");
		si.setUserOpenId("");
		si.setUserType("1");
		si.setYzjAppId("");
		si.setYzjAppTicket("");
		si.setLanguage(lang.toString());

		si.setUid("-1");

		Account currentCenter = AccountUtils.getCorrectAccount(accountId, tenantId);
		si.setAccountId(currentCenter.getAccountId());

		String lType = "web";

		si.setClient(lType);

		si.setLoginOrg("0");

		return si;
	}

	public static Map<String, String> getSessionInfo(SessionDAO sessionDAO, String globalSessionId) {
		// The DAO is looked up from globalSessionId, and the sixteen listed attributes are read
		// into a map; login IP and login time are not included.
		sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
		Map<String, String> sessionInfo = sessionDAO
				.getAttributesAsMap(new String[] { "tenantId", "sandboxId", "language", "userId", "userName", "userOpenId", "orgId", "userType",
						"yzjAppId", "yzjAppTicket", "accountId", "uid", "loginOrg", "client", "api3rdAppId", "api3rdAppNum" });
		return sessionInfo;
	}

	/**
	 * Builds the same SessionInfo as createNewSession4WS, including accounting company and
	 * business partner, without creating a session or touching the login cache.
	 */
	public static SessionInfo createSessionInfo(Account currentCenter, Lang lang, Map<String, String> userInfo, String ip, LoginClientEnum clientEnum) {
		SessionInfo si = new SessionInfo();
		si.setTenantId(currentCenter.getTenantId());
		si.setOrgId(userInfo.get(FORGID));
		si.setUserId(userInfo.get("fid"));
		si.setUserName(userInfo.get(FTRUENAME));
		si.setUserOpenId(userInfo.get(FOPENID));
		si.setUserType(userInfo.get(USER_TYPE));
		si.setLoginIP(ip);
		si.setLanguage(lang.toString());
		si.setUid(userInfo.get("fuid"));
		si.setClient(getClientString(clientEnum));
		// api信息设置
		setApiClientContext(si);
		si.setAccountId(currentCenter.getAccountId());
		SimpleDateFormat df = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS);
		si.setLoginTime(df.format(new Date()));
		// 会计公司
		si.setAccCompany(userInfo.get("accCompanyId"));
		String bizPartnerId = userInfo.get("fbizpartnerid");
		si = getSessionInfo(currentCenter, si, bizPartnerId);
		return si;
	}

}
