/*
 * Servlet filter that decides, for every request, whether it passes down the chain, gets a
 * template page, gets a JSON, SOAP or alert error, or is redirected to a login page. doFilter
 * looks for a global session id in a fixed order: URL access token, API header, cookie,
 * third-party app authenticators, encrypted file, SMS and token links, guest login, then
 * third-party SSO. It then loads that session's attributes, checks tenant, CSRF token and IP,
 * builds the request context and continues the chain. The instance field initloginType, set once
 * in init, chooses standalone or default login routing for doFilter, doLogout and isStandLone. The
 * private helpers walk the authenticators named in the authtication.apps system properties, build
 * error payloads and tear down sessions on logout.
 */
package kd.bos.login.filter;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.tenant.AccountType;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.framework.lifecycle.services.sessionmanager.SessionManagerListener;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.LoginType;
import kd.bos.login.actions.ApiInterfaceAction;
import kd.bos.login.actions.LoginAction;
import kd.bos.login.http.KDHttpServletRequestWrapper;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.login.thirdauth.AllSSOHandler;
import kd.bos.login.thirdauth.ThirdSSOAuthHandler;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.app.AppAuthResult;
import kd.bos.login.thirdauth.app.ThirdAppAuthtication;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.AgentUtil;
import kd.bos.login.utils.BeanUtils;
import kd.bos.login.utils.Constants;
import kd.bos.login.utils.HttpUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.MLogUtils;
import kd.bos.login.utils.SecurityUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.ThirdAPIAPPUtils;
import kd.bos.login.utils.URLUtils;
import kd.bos.login.yunzhijia.LightAppLogin;
import kd.bos.login.yunzhijia.YZJSpecialUtils;
import kd.bos.login.yunzhijia.lightapp.LingappVerifier;
import kd.bos.login.yunzhijia.lightapp.impl.YunzhijiaLightAppLoginImpl;
import kd.bos.login.yzjprivate.lightapp.impl.YzjpcdLightAppLoginImpl;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionInfo;
import kd.bos.session.SessionManager;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.resource.Resources;

/**
 * 登录过滤器
 */

public class LoginFilter implements Filter {

    private static final String REDIRECT = "redirect";
    /**
     * Name of the request parameter holding a ticket. With a mobile path or an app id, a non-empty
     * ticket switches the request to MOBILE login, and it is written into the session as
     * yzjAppTicket.
     */
    private static final String HCODE_TICKET = "ticket";
    /**
     * Path fragment that counts as a mobile entrance in doFilter's MOBILE test, in
     * redirectToYZJLogin and in isMobile.
     */
    private static final String QING_LAPP_ENTRANCE_DO = "/qing/lappEntrance.do";

    /**
     * Project key passed to every Resources.getString and ResManager.loadKDString call here to
     * look up the localized message texts.
     */
    private static final String BOS_LOGIN = "bos-login";
    /**
     * Keys shared by the JSON error payloads built by the output*Error methods and
     * getUnauthorizedData; error_code is 1 for API responses and 100 for Ajax responses.
     */
    private static final String SUCCESS = "success";
    private static final String ERROR_CODE = "error_code";
    private static final String ERROR_DESC = "error_desc";

    /**
     * App id placed on the OperationContext at the start of each doFilter call, before any helper
     * or service is invoked.
     */
    private static final String APP_SYS = "sys";
    /**
     * Holds the same text as REDIRECT. In the API branch, its presence as a parameter triggers a
     * session copy; it is also the parameter name in the standalone login URL.
     */
    private static final String KEY_REQUEST_REDIRECT = "redirect";
    /**
     * Values of the aiLoginType parameter. redirectToYZJLogin uses them to pick login-face,
     * login-account or login-voice; "face" also short-circuits an already logged-in request to a
     * dform page.
     */
    private static final String AI_LOGIN_TYPE_FACE = "face";
    private static final String AI_LOGIN_TYPE_ACCOPUNT = "account";
    private static final String AI_LOGIN_TYPE_VOICE = "voice";

    /**
     * Header values that isAjax and redirectToStandaloneLogin test to tell XHR calls from page
     * loads.
     */
    private static final String  XML_HTTP_REQUEST = "XMLHttpRequest";
    private static final String AJAX_HEADER = "ajax";

    /**
     * Default URL parameter name for the access token when the tenant property
     * user_access_token_name is empty; see getAccessToken.
     */
    public static final String GLOBAL_COOKIE_ACCESS_TOKEN_KEY = "access_token";


    /**
     * Parameter naming the account. Several helpers read it to pick the Account via
     * AccountUtils.getCorrectAccount, and doFilter compares it with the session's accountId.
     */
    private static final String ACCOUNT_ID = "accountId";

    /**
     * 日志打印类
     */
    private static Log logger = LogFactory.getLog(LoginFilter.class);

    /**
     * @field: initloginType
     * @Description: 初始化的登录类型
     */
    private LoginType initloginType = LoginType.YUNZHIJIA;


    /**
     * Runs once per filter instance. Only a login.type system property equal to STANDALONE, in any
     * letter case, switches the mode; an absent or other value keeps the YUNZHIJIA default.
     */
    @Override
    public void init(FilterConfig paramFilterConfig) throws ServletException {
        String loginType = System.getProperty("login.type");
        if (loginType != null && "STANDALONE".equalsIgnoreCase(loginType)) {
            initloginType = LoginType.STANDALONE;
        }
    }

    /**
     * Routes a request through session resolution and then hands it on. Every early return means
     * the response has already been written, redirected, or passed to filterChain. Returning
     * without calling filterChain stops the request here. The order of the blocks matters because
     * each later source of a session id runs only when the earlier ones left globalSessionId null.
     */
    @Override
    public void doFilter(ServletRequest servletRequestOld, ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        // Everything runs inside one try: KDException becomes an error page or login JSON, and any
        // other Throwable becomes a loginBizException JSON response.
        try {
            // The operation context is registered before any helper, service lookup or session
            // call below runs, so those calls see the sys app id.
            OperationContext oc = new OperationContext();
            oc.setAppId(APP_SYS);
            OperationContext.set(oc);
            HttpServletRequest request = (HttpServletRequest)servletRequestOld;
            ServletRequest requestWrapper = null;
            ServletRequest servletRequest = servletRequestOld;

            // Only POST bodies that are not multipart get wrapped; GET and upload requests keep
            // the container's own request object.
            if ("post".equalsIgnoreCase(request.getMethod()) && !LoginUtils.isMultipart(request)) {
                try {
                    // Reading one parameter on the raw request makes the container parse the form
                    // body before the wrapper is built. A failure here is only logged, and
                    // wrapping still goes ahead.
                    request.getParameter(ACCOUNT_ID);
                } catch (Exception e) {
                    logger.error(e);
                }
                requestWrapper = new KDHttpServletRequestWrapper(request);

            }
            // After wrapping, all three request references point to the wrapper, so later
            // getParameter calls and every filterChain.doFilter call see the same object.
            if (requestWrapper != null) {
                servletRequest = requestWrapper;
                servletRequestOld = servletRequest;
                request = (HttpServletRequest)servletRequestOld;
            }
            HttpServletResponse response = (HttpServletResponse)servletResponse;

            //获取服务器上配置的LoginType。
            request.setAttribute("LoginType", initloginType);
            // Called after the early parameter read at the top of the method. For wrapped POST
            // bodies, the parsing has already taken place by this point.
            request.setCharacterEncoding("UTF-8");

            String path = request.getRequestURI();
            //判断是否下载插件
            boolean isDownloadPlugin = LoginUtils.isDownloadPlugin(request, path);
            // .js and .css files and the zhuanqu.html root page bypass every login check. A
            // download-plugin request skips this shortcut so that it can be answered after
            // authentication, near the end of the session branch.
            if (!isDownloadPlugin) {
                //排除js和css直接通过。
                if ((path.endsWith(".js") || path.endsWith(".css") || LoginUtils.isRootPathPage(request, "zhuanqu.html"))) {

                    filterChain.doFilter(servletRequest, servletResponse);
                    return;
                }
            }

            //MC处理。
            {
                // When the MC filter reports that it handled the request, it has already produced
                // the response, so nothing more is done here.
                boolean isMC = LoginUtils.isHandledByMCFilter(request, response, filterChain);
                if (isMC) {
                    return;
                }

            }

            //一般性的拦截处理
            LoginUtils.handleGenernal(request, response);
            // The ticket, app id and ierpanchor anchor are captured here and used much later: for
            // MOBILE routing, for updating session values and for the anchor redirect of a
            // logged-in user.
            String ticket = request.getParameter(HCODE_TICKET);
            String appId = getAPPId(request);
            String sYzjSharePathKey = request.getParameter("ierpanchor");
            LoginType loginType = initloginType;

            // Example: /ierp/mobile.html?ticket=t1 gives MOBILE, and so does any path with
            // appid=a1&ticket=t1. An app id without a ticket keeps the configured type.
            if ((path.toLowerCase(Locale.ENGLISH).contains("/mobile.html") || path.contains(QING_LAPP_ENTRANCE_DO) || StringUtils.isNotEmpty(appId)) && !StringUtils.isEmpty(ticket)) {
                loginType = LoginType.MOBILE;
            }

            //注销处理
            if (path.contains("/auth/logout.do")) {
                doLogout(request, response);
                return;
            }
            // WebService是否为wsdl 判断
            String queryS = request.getQueryString();
            // Examples: a query of exactly wsdl, a query containing wsdl= such as a=1&wsdl=x, or a
            // path ending in /kws/ all set needWsdl. isWebService depends only on the servlet
            // path.
            boolean needWsdl =
                    (queryS != null && queryS.equals("wsdl")) || (queryS != null && queryS.contains("wsdl=") || path.endsWith("/kws/"));
            boolean isWebService = request.getServletPath().contains("/kws");

            //排除/auth/及其子目录,/api/及其子目录
            if (path.contains("/auth/") || path.contains("/api/login.do") || path.contains("/api/getAppToken.do")
                    || path.contains("/api/logout.do") || path.contains("/api/upgradeLogin.do") || path
                    .contains("/api/tripsi/")
                    || path.contains("login-mc.html")
                    || (path.contains("/kws/loginService") && !needWsdl)
                    || path.contains("/api/login/getUserLanguage.do")
                    || path.contains("/privacyPolicy/document.html")) {
                filterChain.doFilter(servletRequest, servletResponse);
                return;
            } else {

                // On the root login pages, the login and mobile login templates are rendered here
                // instead of being served as static files.
                if (LoginUtils.isRootLoginPage(request)) {
                    if (path.contains("login.html")) {    //输出登录模板面。
                        LoginUtils.outputString(response, LoginUtils.getLoginPage(request));
                        return;
                    }
                    if (path.contains("login-mobile.html")) {   //输出移动模板页面。
                        LoginUtils.outputString(response, LoginUtils.getLoginMobilePage(request));
                        return;
                    }
                }
                boolean bAjax = isAjax(request);
                boolean bAPI = LoginUtils.isAPI(request);
                // isDo is true for any URI containing .do. Such requests are later kept out of the
                // automatic guest login.
                boolean isDo = request.getRequestURI().contains(".do");
                String globalSessionId = null;
                SessionDAO sessionDAO = null;

                //URL中的access_token对应其他用户时，改用access_token的会话。

                if (globalSessionId == null && LoginUtils.isAllowAcessToken(RevProxyUtil.getTenantCode(request))) {

                    //通过URl中获取token.
                    String accessTokenId = getAccessToken(request);
                    //根据当前浏览器获取session_id。
                    globalSessionId = LoginUtils.getKDCookieValue(request);
                    String oldUserId = LoginUtils.getUserIdFromSession(globalSessionId, true);
                    if (StringUtils.isNotEmpty(accessTokenId)) {
                        String newUserid = LoginUtils.getUserIdFromSession(accessTokenId, true);
                        if (StringUtils.isNotEmpty(newUserid) && !newUserid.equals(oldUserId)) {
                            globalSessionId = accessTokenId;
                            bAPI = true;
                        }
                    }

                }
                //API请求优先使用请求头中的token。
                if (bAPI) {

                    String sHeaderAccess_Token = getHeaderAccessToken(request);
                    if (sHeaderAccess_Token != null) {
                        globalSessionId = sHeaderAccess_Token;
                    }
                    // The copy runs only when a redirect parameter is present. It may receive a
                    // null id if no token source matched.
                    if (request.getParameter(KEY_REQUEST_REDIRECT) != null) {
                        SessionManager.copySession(request, response, globalSessionId);
                    }

                }
                // Plain cookie fallback when neither the URL token nor the API header supplied a
                // session id.
                if (globalSessionId == null) {
                    globalSessionId = LoginUtils.getKDCookieValue(request);
                }

                //校验Cookie中的Session
                if (!SessionUtils.verifyCookieSession(request, globalSessionId)) {
                    globalSessionId = null;
                }

                String userId = null;
                Map<String, String> sessionInfo = null;

                //判断是否需要第三方应用登录
                boolean needThirdAuthtication = isNeedThirdAppHandle(request, response);
                // An existing session can make the third-party login unnecessary. If the accountId
                // parameter differs from the session's account, the session is dropped. If the
                // session user equals the user the authenticator resolves, the login is skipped.
                // Example: session user 7 and authenticator user 7 keep the session; user 8
                // triggers a new third-party login.
                if (globalSessionId != null && needThirdAuthtication) {
                    //判断帐号是否一致，不一致去掉globalSessionId.
                    String accountIdParameter = request.getParameter("accountId");
                    if (StringUtils.isNotEmpty(accountIdParameter)) {

                        // sessionDAO and sessionInfo filled here are reused by touchAppToken
                        // below. Without the accountId parameter, both stay null.
                        sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
                        sessionInfo = sessionDAO.getAttributesAsMap(
                                new String[] {"tenantId", "sandboxId", "language", "userId", "userName", "userOpenId",
                                        "orgId", "userType", "yzjAppId", "yzjAppTicket", "accountId", "uid", "loginOrg",
                                        "client"});
                        if (!accountIdParameter.equals(sessionInfo.get("accountId"))) {
                            globalSessionId = null;
                            sessionDAO = null;
                        }
                    }
                    if (globalSessionId != null) {
                        userId = LoginUtils.getUserIdFromSession(sessionDAO, globalSessionId);
                        if (StringUtils.isNotEmpty(userId)) {
                            String thirdPartyUserId = getThirdAppUserId(request, response);
                            if (userId.equals(thirdPartyUserId)) {
                                needThirdAuthtication = false;
                            }
                        }
                    }
                }
                // 第三方应用登录
                if (needThirdAuthtication) { //配置了第三方轻应用验证时

                    // On success, the authenticator has already created a fresh session, and its
                    // id replaces any earlier one.
                    String thirdSessionId = thirdAppLogin(request, response);
                    if (StringUtils.isNotEmpty(thirdSessionId)) {
                        globalSessionId = thirdSessionId;
                        logger.info("@@第三方轻应用的登录成功。");
                    }
                }
                //校验token有效性
                if (globalSessionId != null) {
                    // The app-token touch may reject the id, for example for an expired app token.
                    // A rejected id is cleared so the fallbacks below can run.
                    boolean isAvailable = ThirdAPIAPPUtils.touchAppToken(sessionDAO, sessionInfo, globalSessionId);
                    if (!isAvailable) {
                        globalSessionId = null;

                    }
                }
                //sessionId 进行加密传输
                if (globalSessionId == null) {
                    // "-1" marks an encrypted file link that failed to decrypt. The user gets an
                    // alert, and the request ends without a login redirect.
                    globalSessionId = EncreptSessionUtils.decryptSessionId(request);

                    if ("-1".equalsIgnoreCase(globalSessionId)) {
                        globalSessionId = null;
                        String sMsg =
                                Resources.getString("无效的文件访问。", "LoginFilter_0", BOS_LOGIN, new Object[0]);

                        HttpUtils.webAlert(response, sMsg);
                        return;
                    }
                }
                //解析短信链接中的sessionId信息。
                if (globalSessionId == null && LoginUtils.isSupportedKDEMessage()) {
                    globalSessionId = EncreptSessionUtils.decryptMessageLoginSessionId(request);
                    if ("-1".equalsIgnoreCase(globalSessionId)) {
                        globalSessionId = null;
                        String sMsg =
                                Resources.getString("无效的短信访问。", "LoginFilter_1", BOS_LOGIN, new Object[0]);
                        HttpUtils.webAlert(response, sMsg);
                        return;
                    }
                    if (!kd.bos.util.StringUtils.isEmpty(globalSessionId)) {
                        SessionManager.copySession(request, response, globalSessionId);

                    }
                }
                //通过token写到session中的方式
                if (globalSessionId == null) {
                    // Last link-based source: a session id carried by an encrypted token, copied
                    // the same way as the SMS one.
                    globalSessionId = EncreptSessionUtils.decryptTokenSessionId(request);
                    if (kd.bos.util.StringUtils.isNotEmpty(globalSessionId)) {
                        SessionManager.copySession(request, response, globalSessionId);
                    }
                }
                /*************************匿名访问**********************/
                //判断是否需要匿名访问
                boolean isGuest = false;
                // A WSDL request with no session is served anonymously.
                if (globalSessionId == null && needWsdl) {
                    isGuest = true;
                }
                //匿名访问
                boolean isGuestUser = LoginUtils.isGuestUser(sessionDAO, globalSessionId);

                // With no session, the API may still be reachable by a guest. With a session, a
                // guest-user session calling a non-guest API loses its id and so falls to the 401
                // branch.
                if (globalSessionId == null && !isGuest) {
                    isGuest = LoginUtils.isAPIByGuestUser(servletRequest, response, sessionDAO, globalSessionId);
                } else {
                    if (bAPI) {
                        //匿名用户的会话不允许访问非匿名API。
                        boolean isGuestApi =
                                LoginUtils.isAPIByGuestUser(servletRequest, response, sessionDAO, globalSessionId);
                        if (isGuestUser && !isGuestApi) {
                            globalSessionId = null;
                        }
                    }
                }
                // Runs for every request that gets this far, whatever session was found.
                AllSSOHandler.handleLogoutLogic(request);
                //需要判断是否需要使用匿名登录用户登录
                if ((globalSessionId == null) && !isGuest && !bAPI && !isDo) {
                    //无法找到SessionID。判断是配置了匿名用户访问
                    globalSessionId = LoginUtils.loginByGuestUser(request, response);
                    isGuest = LoginUtils.isLoginByGuestUser(request, response);
                }

                //SessionId、匿名访问都未通过判断，且登录方式为SSO。
                //判断是否SSO过滤
                if (globalSessionId == null && !isGuest) {
                    String ssoSession = loginSSOInterceptor(request, response);
                    if (StringUtils.isNotEmpty(ssoSession)) {
                        globalSessionId = ssoSession;
                    }
                }

                // 媒体类型处理
                if (MediaHandler.executeHandler(request, response, filterChain, globalSessionId)) {
                    return;
                }

                // An API call still without a session or anonymous access gets a 401-style JSON
                // body instead of a redirect.
                if (bAPI && (globalSessionId == null) && !isGuest) {
                    String sLoginJson = getUnauthorizedData(request);
                    ActionUtil.writeResponseJson(servletResponse, sLoginJson);
                    return;
                }
                // needGuest merges both guest notions. The form permission check and the CSRF/IP
                // checks below depend on it.
                boolean needGuest = isGuestUser || isGuest;

                // Guests asking for a form they may not open are redirected to a login, and the
                // request stops here.
                if (judgeGuestFormPermission(request, response, needGuest, sessionDAO, globalSessionId)) {
                    return;
                }
                //webService权限是否存在判断分支
                if (isWebService && !isGuest && !isGuestUser) {
                    if (!LoginUtils.getIgnoreWS()) {
                        request.getQueryString();
                        if (!needWsdl) {
                            globalSessionId = LoginUtils.getWebServiceAccessToken(request);
                            boolean isAvailable = ThirdAPIAPPUtils.touchAppToken(sessionDAO, sessionInfo, globalSessionId);
                            if (!isAvailable) {
                                globalSessionId = null;
                            }
                        }
                    } else {
                        if (globalSessionId == null) {
                            isGuest = true;
                        }
                    }
                }

                String tenantId = null;
                String sandboxId = null;
                String userName = null;
                String userOpenId = null;
                // Defaults used when the session carries no value. orgId stays 0 if the session's
                // orgId is empty.
                long orgId = 0l;
                String userType = null;
                String yzjAppId = null;
                String yzjAppTicket = null;
                String loginOrg = null;
                String client = null;
                String api3rdAppId = null;

                // No session or anonymous access: this block is skipped, and control moves to the
                // guest handling or the login routing below.
                if (globalSessionId == null || isGuest) {
                    //不能获取SessionID，不处理
                } else {
                    // A logged-in request carrying the ierpanchor parameter is redirected to the
                    // URL rebuilt by URLUtils before any context is created.
                    if (!StringUtils.isEmpty(sYzjSharePathKey)) {

                        String redirectMe = URLUtils.buildRedirectUrl(request);
                        String encodedUrl = response.encodeRedirectURL(response.encodeRedirectURL(redirectMe));

                        logger.info("云ERP已经登陆，存在锚点，转化后的URL为：" + encodedUrl);
                        response.sendRedirect(encodedUrl);
                        return;

                    } else {


                        // Face login with a live session goes straight to the dform page. formId
                        // is HTML-encoded before it is placed in the URL.
                        if (AI_LOGIN_TYPE_FACE.equalsIgnoreCase(request.getParameter("aiLoginType"))) {
                            String formId = SecurityUtils.htmlEncode(request.getParameter("formId"));
                            response.sendRedirect(String.format("index.html#/dform?formId=%s", formId));
                            return;
                        }

                        // The attributes are loaded again for the final session id, because the id
                        // may have changed since the earlier load. This list also includes the
                        // CSRF token, login IP and partner fields.
                        sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
                        sessionInfo = sessionDAO.getAttributesAsMap(
                                new String[] {"tenantId", "sandboxId", "language", "userId", "userName", "userOpenId",
                                        "orgId", "userType", "yzjAppId", "yzjAppTicket", "kdCsrfToken", "accountId",
                                        "uid", "loginIP", "loginOrg", "client", "accCompanyId", "api3rdAppId",
                                        "bizPartnerId"});
                        // A session with no attributes skips every check below and is then handled
                        // like a missing session by the routing further down.
                        if (sessionInfo != null && sessionInfo.size() > 0) {
                            tenantId = sessionInfo.get("tenantId");
                            sandboxId = sessionInfo.get("sandboxId");
                            userId = sessionInfo.get("userId");
                            userName = sessionInfo.get("userName");
                            userOpenId = sessionInfo.get("userOpenId");
                            if (!StringUtils.isEmpty(sessionInfo.get("orgId"))) {
                                // A non-numeric orgId throws NumberFormatException, which ends in
                                // the generic Throwable handler as a JSON error.
                                orgId = Long.parseLong(sessionInfo.get("orgId"));
                            }
                            userType = sessionInfo.get("userType");
                            yzjAppId = sessionInfo.get("yzjAppId");
                            yzjAppTicket = sessionInfo.get("yzjAppTicket");

                            // Both tenantId and userId are required. If one is missing, Ajax, API
                            // and web-service calls get an error response, and plain pages fall
                            // through to the login routing.
                            if (tenantId != null && userId != null) {
                                String reqTenantNo = RevProxyUtil.getTenantCode(request);
                                // The tenant code in the request must match the session's tenant,
                                // ignoring case. A mismatch throws a plain Exception, which the
                                // outer catch turns into a loginBizException JSON response.
                                if (!reqTenantNo.equalsIgnoreCase(tenantId)) {
                                    throw new Exception(
                                            Resources.getString("租户数据不正确,非法操作!!!!", "LoginFilter_21", BOS_LOGIN, new Object[0]));
                                } else {
                                    String lang = sessionInfo.get("language");
                                    userName = sessionInfo.get("userName");
                                    userOpenId = sessionInfo.get("userOpenId");
                                    userType = sessionInfo.get("userType");
                                    yzjAppId = sessionInfo.get("yzjAppId");
                                    yzjAppTicket = sessionInfo.get("yzjAppTicket");

                                    String uId = sessionInfo.get("uid");
                                    loginOrg = sessionInfo.get("loginOrg");
                                    client = sessionInfo.get("client");
                                    api3rdAppId = sessionInfo.get("api3rdAppId");
                                    String accCompany = sessionInfo.get("accCompanyId");
                                    // accountId becomes an empty string, not null, when the
                                    // session has none, so SessionInfo and LingappVerifier receive
                                    // a non-null value.
                                    String accountId = "";
                                    if (sessionInfo.get("accountId") != null) {
                                        accountId = sessionInfo.get("accountId");
                                    }

                                    // For MOBILE requests, a new app id or ticket in the URL
                                    // overwrites the stored one. The session and the local values
                                    // therefore carry the latest values into the request context.
                                    if (LoginType.MOBILE == loginType) {
                                        if (appId != null && !appId.equals(yzjAppId)) {
                                            SessionManager.editSessionValue(globalSessionId, "yzjAppId", appId);
                                            yzjAppId = appId;
                                        }
                                        if (ticket != null && !ticket.equals(yzjAppTicket)) {
                                            SessionManager.editSessionValue(globalSessionId, "yzjAppTicket", ticket);
                                            yzjAppTicket = ticket;
                                        }
                                    }

                                    // The CSRF token and login-IP checks apply only to browser
                                    // requests of non-guest sessions. API and web-service calls
                                    // skip them. A failed check answers through
                                    // SecurityUtils.checkCsrf and stops.
                                    if (!bAPI && !isWebService) {
                                        // CSRF及IP校验
                                        if (!(needGuest) && !LoginUtils.chekCSRF(request, sessionInfo.get("kdCsrfToken"))) {
                                            SecurityUtils.checkCsrf(request, response,
                                                    ResManager.loadKDString("系统检测到CSRF攻击，请重新登录系统。", "LoginFilter_31",
                                                            BOS_LOGIN, new Object[0]));
                                            return;
                                        }
                                        if ((!needGuest) && !LoginUtils.chekIP(request, sessionInfo.get("loginIP"))) {
                                            SecurityUtils.checkCsrf(request, response,
                                                    ResManager.loadKDString("系统检测到您的IP地址已发生变化，请重新登录系统。", "LoginFilter_30",
                                                            BOS_LOGIN, new Object[0]));
                                            return;
                                        }
                                    }
                                    // The SessionInfo assembled here becomes the request context
                                    // below. Optional fields are set only when present:
                                    // api3rdAppId only for the client value api, loginOrg only
                                    // when non-null, bizPartnerId only when non-empty.
                                    SessionInfo si = new SessionInfo();
                                    si.setTenantId(tenantId);
                                    si.setSandboxId(sandboxId);
                                    si.setOrgId(String.valueOf(orgId));
                                    si.setUserId(userId);
                                    si.setUserName(userName);
                                    si.setUserOpenId(userOpenId);
                                    si.setUserType(userType);
                                    si.setYzjAppId(yzjAppId);
                                    si.setYzjAppTicket(yzjAppTicket);
                                    si.setLanguage(lang);
                                    si.setUid(uId);
                                    si.setAccCompany(accCompany);
                                    si.setAccountId(accountId);
                                    si.setClient(client);
                                    if ("api".equalsIgnoreCase(client)) {
                                        si.setApi3rdAppId(api3rdAppId);
                                    }
                                    if (loginOrg != null) {
                                        si.setLoginOrg(loginOrg);
                                    }
                                    if (kd.bos.util.StringUtils.isNotEmpty(sessionInfo.get("bizPartnerId"))) {
                                        si.setBizPartnerId(sessionInfo.get("bizPartnerId"));
                                    }


                                    String operationType = null;
                                    // Requests that LoginUtils flags as needing an operation get
                                    // operationType MA in their context.
                                    if (LoginUtils.isNeedAddOperation(request)) {
                                        operationType = "MA";
                                        si.setOperationType(operationType);

                                    }

                                    //应用编号验证
                                    String appNumber = request.getParameter("appNumber");
                                    if (StringUtils.isNotEmpty(appNumber)
                                            && "true".equalsIgnoreCase(SystemPropertyUtils.getProptyByTenant("login_app_number_enable", tenantId))) {
                                        if (LingappVerifier.verifyAll(request, response, yzjAppId, yzjAppTicket, accountId, sandboxId, userOpenId)) {
                                            return;
                                        }

                                    }

                                    // The context must be created before the plugin download,
                                    // portal output, index template or the chain runs, because all
                                    // of them read the logged-in user from it.
                                    RequestContextCreator.create(request, globalSessionId, si);
                                    // Download-plugin requests, let through by the static-file
                                    // shortcut earlier, are answered here once the user is known.
                                    if (isDownloadPlugin) {
                                        ApiInterfaceAction.getDetailByPath(request, response);
                                        return;
                                    }
                                    // Portal output does not return. The index check and the chain
                                    // call below still run after it.
                                    if (LoginUtils.isPortal(request)) {
                                        LoginUtils.outputPortalString(request, response);
                                    }
                                    if (LoginUtils.isIndexHTML(request)) {
                                        //输出index.html 模板。
                                        LoginUtils.outputString(response, LoginUtils.getIndexHtml(request));
                                        return;
                                    }
                                    //检查请求url是否是需要进行转发
                                    if (!LoginUtils.isHandledUrlMap(request, response)) {
                                        filterChain.doFilter(servletRequest, servletResponse);
                                    }
                                    return;
                                }
                            } else {
                                if (bAjax) {
                                    outputAjaxSessionError(servletResponse);
                                    return;
                                } else if (bAPI) {
                                    outputAPISessionErroror(servletResponse);
                                    return;
                                } else if (isWebService) {
                                    outputWebServiceSessionErroror(servletResponse);
                                    return;
                                }
                            }
                        }
                    }
                }
                //匿名访问，根据会话数据获取匿名用户数据
                if (isGuest) {
                    SessionInfo si = getGuestSessionData(request, sandboxId);
                    // A non-guest id, such as one from the web-service branch, is replaced by a
                    // guest session id before the context is built.
                    if (!LoginUtils.isGuestSessionId(globalSessionId)) {
                        globalSessionId = LoginUtils.getGuestGloalSessionId(request, response, bAPI);
                    }
                    RequestContextCreator.create(request, globalSessionId, si);
                    if (LoginUtils.isIndexHTML(request)) {
                        //输出index.html 模板。
                        LoginUtils.outputString(response, LoginUtils.getIndexHtml(request));
                        return;
                    }
                    //检查请求url是否是需要进行转发
                    if (!LoginUtils.isHandledUrlMap(request, response)) {
                        filterChain.doFilter(servletRequest, servletResponse);
                    }
                    return;
                }
                //需要进行登录或者是Session的有效期过期的。

                if (path.contains("/asimov/")) {
                    //处理公众号
                    try {
                        doYunzhijiaPubacc(request, response);
                        return;
                    } catch (Exception e) {
                        throw new ServletException(e.getMessage());

                    }
                }

                //独立登录
                if (LoginType.STANDALONE == loginType) {
                    redirectToStandaloneLogin(request, response);
                    return;
                } else if (LoginType.MOBILE == loginType) {    //第三方轻应用地址登录
                    loginByLightAppId(request, response, appId, ticket);
                    return;
                } else {    //云之家登录
                    //扫码登录：缓存ticket
                    String token = request.getParameter("token");
                    // QR-code login: with both token and ticket, the ticket and the index URL are
                    // cached under a type derived from the token. The response is then left empty.
                    if (!StringUtils.isEmpty(token) && !StringUtils.isEmpty(ticket)) {
                        Map<String, String> mpQR = new HashMap<>();
                        mpQR.put(HCODE_TICKET, ticket);
                        mpQR.put("URL", String.format("%sindex.html", RevProxyUtil.getURLContextPath(request)));
                        String cacheType = CacheLoginData.getType4YzjQR(token);
                        CacheLoginData.setAttributes(cacheType, mpQR);
                        return;
                    }
                }

                // Unauthenticated XHR, API and web-service calls get machine-readable errors
                // instead of a login page.
                if (bAjax) {
                    outputAjaxTimeoutError(servletResponse);
                    return;
                } else if (bAPI) {
                    outputAPITimeoutErroror(servletResponse);
                    return;
                } else if (isWebService) {
                    outputWebServiceSessionErroror(servletResponse);
                    return;
                } else if (!StringUtils.isEmpty(appId) && !StringUtils.isEmpty(ticket)) {
                    loginByLightAppId(request, response, appId, ticket);
                    return;
                }

                // Example: /ierp/login-face.html lowercased matches and passes through, while
                // /ierp/index.html does not, so every login page is reachable without a session.
                if (Pattern.matches(".*/login.*.html", path.toLowerCase(Locale.ENGLISH))) { //排除所有的login开始的html
                    filterChain.doFilter(servletRequest, servletResponse);
                    return;
                }
                //排除云之家聊天回调接口
                if (path.contains("yzjChatCallbackAction.do")) {
                    filterChain.doFilter(servletRequest, servletResponse);
                    return;
                }
                // Anything left over gets the SSO login page, or the default login redirect with
                // the current URL as the return target.
                showLoginPage(request, response);
                return;

            }

        } catch (KDException ex) {
            logger.info(ex.getMessage());
            ErrorCode code = ex.getErrorCode();
            if (Constants.KD_WEB_EXCEPTION.equals(code)) {
                String resp = LoginUtils.getErrorPageString(ex.getMessage());
                ActionUtil.writeResponseResult(servletResponse, resp);
            } else {
                String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
                ActionUtil.writeResponseJson(servletResponse, resp);
            }
        } catch (Throwable e) {
            logger.error(e);
            KDException kd1 = new KDException(LoginErrorCode.loginBizException,
                    new Object[] {Resources.getString("系统错误，请联系系统管理员！\n", "LoginFilter_3", BOS_LOGIN, new Object[0]) + e.getMessage()});
            String resp = LoginUtils.getLoginResponse(String.valueOf(kd1.getErrorCode().getCode()), kd1.getMessage());
            try {
                ActionUtil.writeResponseJson(servletResponse, resp);
            } catch (Exception ex) {

                try {
                    throw e;
                } catch (Throwable e1) {
                }
            }
        }
    }

    private static String getAccessToken(HttpServletRequest servletRequest) {

        // The token parameter name is configurable per tenant through user_access_token_name and
        // falls back to access_token. The result is null when the parameter is absent.
        String tenantId = RevProxyUtil.getTenantCode(servletRequest);
        String accessName = SystemPropertyUtils.getProptyByTenant("user_access_token_name", tenantId);
        if (StringUtils.isEmpty(accessName)) {
            accessName = GLOBAL_COOKIE_ACCESS_TOKEN_KEY;
        }
        return servletRequest.getParameter(accessName);
    }

    /**
     * 通过参数获取对应的formId，匿名访问时判断是否有访问权限，没有则跳转到登录页面。
     *
     * @param request
     * @param isGuestUser
     * @param sessionDAO
     * @param globalSessionId
     * @throws IOException
     */
    private boolean judgeGuestFormPermission(HttpServletRequest request, HttpServletResponse response, boolean isGuestUser, SessionDAO sessionDAO,
                                             String globalSessionId) throws IOException {

        // Finds the requested form from form, then formId. A root page without a page id defaults
        // to pc_main_console. The check runs only for guests. A failed check redirects to a login
        // page and returns true so that doFilter stops; otherwise the method returns false.
        boolean isHandle = false;
        String form = request.getParameter("form");
        if (StringUtils.isEmpty(form)) {
            form = request.getParameter("formId");
        }
        String billFormId = request.getParameter("billFormId");
        if (StringUtils.isEmpty(form) && LoginUtils.isRootPage(request) && !LoginUtils.isIincludePageId(request)) {
            form = "pc_main_console";
        }
        if (StringUtils.isNotEmpty(form) && isGuestUser) {
            boolean hasRight = false;
            try {
                // The guest's session info becomes the request context first, because
                // checkGuestAccess reads it. A null SessionInfo leaves hasRight false and leads to
                // the redirect.
                SessionInfo si = LoginUtils.getSessionInfoBySessionId(request, globalSessionId);
                if (si != null) {
                    RequestContextCreator.create(request, globalSessionId, si);
                    Object formObject = DispatchServiceHelper.invokeBOSService("FormService", "checkGuestAccess", form);
                    if (formObject instanceof Boolean) {
                        hasRight = (boolean)formObject;
                    }
                    // When billFormId is present, its answer overwrites the form's answer.
                    // Example: form allowed and bill denied gives denied; form denied and bill
                    // allowed gives allowed.
                    if (StringUtils.isNotEmpty(billFormId)) {
                        formObject = DispatchServiceHelper.invokeBOSService("FormService", "checkGuestAccess", billFormId);
                        if (formObject instanceof Boolean) {
                            hasRight = (boolean)formObject;
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("调用FormService。checkGuestAccess 失败 ", e);
                hasRight = false;
            }

            // Example: with form x on a desktop path, the return URL is the context URL followed
            // by index.html?form=x. Mobile paths get mobile.html?form=x instead.
            if (!hasRight) {
                String url = "?form=" + form;
                if (isMobile(request)) {
                    url = "mobile.html" + url;
                } else {
                    url = "index.html" + url;
                }
                //使用全路径。
                url = RevProxyUtil.getURLContextPath(request) + url;

                String accountIdParameter = LoginUtils.getAccountIdByCookie(globalSessionId);
                Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, RevProxyUtil.getTenantId(request));
                String plugin = currentCenter.getSsoPlugin();
                //第三方SSO登录处理
                if (LoginUtils.hasPrevilige(AccountType.ThridParty.toString(), currentCenter.getAllSourceTypes())
                        && StringUtils.isNotEmpty(plugin)) {
                    showLoginPage(request, response, url);
                } else {
                    redirectToYZJLogin(request, response, url);
                }


                isHandle = true;
            }
        }
        return isHandle;
    }

    /**
     * 获取会话中的数据
     *
     * @param request
     * @param sandboxId
     * @return SessionInfo
     */
    private SessionInfo getGuestSessionData(HttpServletRequest request, String sandboxId) {
        // Builds a fixed anonymous identity: user id and uid "-1", name Guest, user type "1",
        // login org "0", empty open id and app values. The tenant comes from the request, and the
        // account from the accountId parameter.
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
        String accountIdParameter = LoginUtils.getParamerter(request, "accountId");
        Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);
        si.setAccountId(currentCenter.getAccountId());
        // Client is mobile only when logintype equals mobile, ignoring case. Any other value, or
        // none, gives web.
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
     * 获得APPId，兼容云之家和其他单独授权（如QQ、微博、微信等等）
     *
     * @param request
     * @return
     */
    public String getAPPId(HttpServletRequest request) {
        // Tries client_id, then appid, then appId. Example: client_id empty and appid=a1 returns
        // a1. The result is null or empty when none is present.
        String appId = request.getParameter("client_id");
        if (StringUtils.isEmpty(appId)) {
            appId = request.getParameter("appid");
            if (StringUtils.isEmpty(appId)) {
                appId = request.getParameter("appId");
            }
        }
        return appId;
    }

    /**
     * 輸出API：會話過期。
     *
     * @param servletResponse
     * @throws IOException
     */
    private void outputAPITimeoutErroror(ServletResponse servletResponse) throws IOException {
        // API session-expired body: success false, error_code 1, and a localized message asking
        // the user to log in again.
        Map<String, Object> mpErr = new HashMap<String, Object>();
        mpErr.put(SUCCESS, false);
        mpErr.put(ERROR_CODE, 1);
        mpErr.put(ERROR_DESC,
                Resources.getString("此会话已失效，请重新登录。 ", "LoginFilter_4", BOS_LOGIN, new Object[0]));
        String sLoginJson = JSONUtils.toString(mpErr);
        ActionUtil.writeResponseJson(servletResponse, sLoginJson);
    }

    /**
     * 根据Http请求头得到accessToken
     *
     * @param request
     * @return String accessToken
     */
    public String getHeaderAccessToken(HttpServletRequest request) {
        // The accessToken header is tried before access_token. The result is null when neither is
        // sent, and in that case doFilter keeps its earlier id.
        String sHeaderAccess_Token = request.getHeader("accessToken");
        if (StringUtils.isEmpty(sHeaderAccess_Token)) {
            sHeaderAccess_Token = request.getHeader("access_token");
        }
        return sHeaderAccess_Token;
    }

    /**
     * 輸出API:Session無效。
     *
     * @param servletResponse
     * @throws IOException
     */
    private void outputAPISessionErroror(ServletResponse servletResponse) throws IOException {
        // Same shape as outputAPITimeoutErroror but with the message for inconsistent session
        // data. doFilter uses it when an API session lacks a tenant or user.
        Map<String, Object> mpErr = new HashMap<String, Object>();
        mpErr.put(SUCCESS, false);
        mpErr.put(ERROR_CODE, 1);
        mpErr.put(ERROR_DESC,
                Resources.getString("session数据不正确，请联系系统管理员。 ", "LoginFilter_5", BOS_LOGIN, new Object[0]));
        String sLoginJson = JSONUtils.toString(mpErr);
        ActionUtil.writeResponseJson(servletResponse, sLoginJson);
    }

    /**
     * SOAP 1.1 fault with a server fault code. The %s placeholder in faultstring is filled with
     * the localized no-permission message.
     */
    private void outputWebServiceSessionErroror(ServletResponse servletResponse) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
        sb.append("    <soap:Body>");
        sb.append("        <soap:Fault>");
        sb.append("            <faultcode>soap:Server</faultcode>");
        sb.append("            <faultstring>%s</faultstring>");
        sb.append("        </soap:Fault>");
        sb.append("    </soap:Body>");
        sb.append("</soap:Envelope>");
        ActionUtil.writeResponseXml(servletResponse, String.format(sb.toString(),
                Resources.getString("webService没有访问权限，请重新登录。", "LoginFilter_20", BOS_LOGIN, new Object[0])));
    }

    /**
     * 获取第三方已经登录的用户ID。
     *
     * @param request
     * @param response
     * @return
     * @throws KDException
     */
    private String getThirdAppUserId(HttpServletRequest request, HttpServletResponse response) throws KDException {
        // Shares the authenticator walk with thirdAppLogin but asks for the ERP user id (fid)
        // instead of creating a session.
        return getThirdAppLoginSessionOrUserId(request, response, true);
    }

    /**
     * 第三方登录处理
     *
     * @param request
     * @param response
     * @return
     * @throws KDException
     */
    private String thirdAppLogin(HttpServletRequest request, HttpServletResponse response) throws KDException {
        // Runs the authenticator walk with session creation. Returns the first new session id, or
        // null when no authenticator succeeds.
        return getThirdAppLoginSessionOrUserId(request, response, false);
    }

    private String getThirdAppLoginSessionOrUserId(HttpServletRequest request, HttpServletResponse response,
                                                   boolean needReturnUserId) throws KDException {
        // The authenticator list comes from the system property <tenant>_authtication.apps, or
        // from authtication.apps when that is empty. It holds comma-separated class names,
        // instantiated by reflection on each call. Example: a.B,c.D tries a.B first and stops at
        // the first non-null result.
        String globalSessionId = null;
        try {
            String tenantId = RevProxyUtil.getTenantCode(request);
            String AllAppAuthticationString = System.getProperty(tenantId + "_" + "authtication.apps");
            if (StringUtils.isEmpty(AllAppAuthticationString)) {
                AllAppAuthticationString = System.getProperty("authtication.apps");
            }
            if (!StringUtils.isEmpty(AllAppAuthticationString)) {

                String[] AllAppAuthtication = AllAppAuthticationString.split(",");
                for (String appAuth : AllAppAuthtication) {
                    ThirdAppAuthtication authtication = (ThirdAppAuthtication)Class.forName(appAuth).newInstance();
                    globalSessionId = getHandleSessionIdOrUserId(request, response, authtication, needReturnUserId);
                    if (globalSessionId != null) {
                        return globalSessionId;
                    }
                }
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            logger.error(e);
            throw new KDException(Constants.KD_WEB_EXCEPTION,
                    new Object[] {Resources.getString("系统错误，第三方校验器配置不正确，请联系系统管理员！\n", "LoginFilter_6", BOS_LOGIN, new Object[0]) + e.getMessage()});
        }

        return globalSessionId;
    }

    /**
     * 判断是否需要第三方应用处理。
     *
     * @param request
     * @param response
     * @return
     * @throws KDException
     */
    private boolean isNeedThirdAppHandle(HttpServletRequest request, HttpServletResponse response) throws KDException {
        // Uses the same property lookup as the login walk but fetches authenticators as beans.
        // Returns true at the first one whose isNeedHandle accepts the request and its account. A
        // missing bean throws before any later entry is checked.
        boolean returnValue = false;

        String tenantId = RevProxyUtil.getTenantCode(request);
        String AllAppAuthticationString = System.getProperty(tenantId + "_" + "authtication.apps");
        if (StringUtils.isEmpty(AllAppAuthticationString)) {
            AllAppAuthticationString = System.getProperty("authtication.apps");
        }
        if (!StringUtils.isEmpty(AllAppAuthticationString)) {

            String[] AllAppAuthtication = AllAppAuthticationString.split(",");
            for (String appAuth : AllAppAuthtication) {
                ThirdAppAuthtication authtication = (ThirdAppAuthtication)BeanUtils.getBean(appAuth);
                if (authtication == null) {
                    throw new KDException(Constants.KD_WEB_EXCEPTION, new Object[] {
                            Resources.getString("系统错误，第三方校验器为空，请联系系统管理员！\n", "LoginFilter_7", BOS_LOGIN, new Object[0])});
                }
                // The default tenant and the account are resolved again on each loop pass, from
                // the request's tenant code and accountId parameter.
                tenantId = LoginAction.getDefaultTenant(tenantId);
                String accountIdParameter = request.getParameter(ACCOUNT_ID);
                Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);
                boolean isNeed = authtication.isNeedHandle(request, currentCenter);

                if (isNeed) {
                    logger.info(String.format("%s's isNeed=%s", appAuth, isNeed));
                    returnValue = true;
                    return returnValue;
                }
            }
        }

        return returnValue;

    }

    private String getHandleSessionIdOrUserId(HttpServletRequest request, HttpServletResponse response,
                                              ThirdAppAuthtication authtication, boolean needReturnUserId) throws KDException {
        // Asks the authenticator to authenticate only if it claims the request. A null result
        // throws. An unsuccessful result is logged and yields null, so the caller moves on to the
        // next authenticator.
        try {
            String globalSessionId = null;
            if (authtication == null) {
                throw new KDException(Constants.KD_WEB_EXCEPTION,
                        new Object[] {Resources.getString("系统错误，第三方校验器为空，请联系系统管理员！\n", "LoginFilter_7", BOS_LOGIN, new Object[0])});
            }
            String tenantId = RevProxyUtil.getTenantCode(request);

            tenantId = LoginAction.getDefaultTenant(tenantId);
            String accountIdParameter = request.getParameter(ACCOUNT_ID);
            Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);
            boolean isNeed = authtication.isNeedHandle(request, currentCenter);
            if (isNeed) {
                AppAuthResult result = authtication.appAuthtication(request, currentCenter);
                if (result == null) {
                    throw new KDException(Constants.KD_WEB_EXCEPTION, new Object[] {String
                            .format(Resources.getString("%s第三方处理器返回结果为null,请联系系统管理员", "LoginFilter_8", BOS_LOGIN, new Object[0]), authtication.getClass().toString())});
                } else {
                    boolean isSuccess = result.isSucceed();
                    String errorMessage = result.getErrorMessage();
                    if (!isSuccess) {
                        logger.info(errorMessage);
                    } else {
                        globalSessionId = appLoginOrGetUserId(request, response, result, needReturnUserId);
                        return globalSessionId;
                    }
                }
            }
            return null;
        } catch (KDException e) {
            logger.info(e.getMessage());
            throw e;
        }

    }

    private String appLoginOrGetUserId(HttpServletRequest request, HttpServletResponse response, AppAuthResult result,
                                       boolean needReturnUserId) {

        // Needs both a user type and a non-empty user flag. Otherwise a KD_WEB_EXCEPTION is
        // thrown.
        if (result.getUserType() != null && !StringUtils.isEmpty(result.getUserFlag())) {
            String accountIdParameter = request.getParameter(ACCOUNT_ID);
            String tenantId = RevProxyUtil.getTenantCode(request);
            tenantId = LoginAction.getDefaultTenant(tenantId);
            Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);
            Lang lang = LoginLangUtils.getLoginLanguage(request);
            Map<String, String> userInfo = null;
            // The flag's meaning follows the user type. YZJUID and UID parse it as a long, so a
            // non-numeric flag throws NumberFormatException. A type with no case here leaves
            // userInfo null and is reported as an unknown account.
            switch (result.getUserType()) {
                case OPEN_ID:
                    userInfo = LoginUserService.getErpUserInfo(currentCenter, result.getUserFlag(), lang.name());
                    break;
                case YZJUID:
                case UID:
                    userInfo = LoginUserService.getErpUserInfo(currentCenter, Long.parseLong(result.getUserFlag()), lang.name());
                    break;
                case MOBILE_PHONE:
                    userInfo = LoginUserService.getErpUserInfoByPhone(currentCenter, result.getUserFlag(), lang.name());
                    break;
                case USER_NAME:
                    userInfo = LoginUserService.getErpUserInfoByUserName(currentCenter, result.getUserFlag(), lang.name());
                    break;
                case EMAIL:
                    userInfo = LoginUserService.getErpUserInfoByEmail(currentCenter, result.getUserFlag(), lang.name());
                    break;
                case USER_ID:
                    userInfo = LoginUserService.getErpUserInfoByUserId(currentCenter, result.getUserFlag(), lang.name());
                    break;
                case WORKER_NUMBER:
                    userInfo = LoginUserService.getErpUserInfoByNumber(currentCenter, result.getUserFlag(), lang.name());
                    break;
            }
            // A null or empty lookup, or a success field equal to Constants.NO, means the user is
            // missing in ERP, and the login is refused.
            if (userInfo == null || userInfo.size() == 0 || Constants.NO.equalsIgnoreCase(userInfo.get(SUCCESS))) {
                throw new KDException(Constants.KD_WEB_EXCEPTION, new Object[] {
                        Resources.getString("您的账号在系统中不存在!", "LoginFilter_10", BOS_LOGIN, new Object[0])});

            }
            // In user-id mode, the method stops at the fid and creates no session.
            if (needReturnUserId) {
                return userInfo.get("fid");
            }
            String factive = userInfo.get("fisactived");

            String ticket = request.getParameter(HCODE_TICKET);
            String appId = getAPPId(request);
            // The request's app id and ticket are stored in the new session as yzjAppId and
            // yzjAppTicket. The client is WEB only when the result says so, and MOBILE otherwise.
            Map<String, String> appLoginInfo = new HashMap<>();
            appLoginInfo.put("yzjAppId", appId);
            appLoginInfo.put("yzjAppTicket", ticket);
            LoginClientEnum loginClient = LoginClientEnum.MOBILE;
            if (result.isWeb()) {
                loginClient = LoginClientEnum.WEB;
            }
            String globalSessionId = SessionUtils.createNewSession(request, response, currentCenter, lang,
                    NetAddressUtils.getRemoteHost(request), userInfo, appLoginInfo, loginClient);
            logger.info("客户 端类型  :" + AgentUtil.getClienyId(request) + ",用户名:" + request.getRemoteHost()
                    + ",访问地址:" + request.getRemoteAddr());
            logger.info("@Yunzhijia_Login...构造完成Session,校验是否进行Key文件缓存.");
            // The account's Eid and key file are cached once per account id. Later logins find the
            // entry and skip rewriting it.
            Map<String, String> cacheKey = CacheLoginData.getCache(CacheLoginData.getType4YzjEKey(currentCenter.getAccountId()));
            if (cacheKey == null || cacheKey.size() == 0) {
                logger.info("@Yunzhijia_Login...开始缓存租户的Eid和Key文件。");
                Map<String, String> mpYzjEidKeyData = new HashMap<>();
                mpYzjEidKeyData.put("Eid", currentCenter.getEid());
                mpYzjEidKeyData.put("KeyData", currentCenter.getKeyFile());
                CacheLoginData.setAttributes(CacheLoginData.getType4YzjEKey(currentCenter.getAccountId()), mpYzjEidKeyData);
                logger.info("@Yunzhijia_Login...完成缓存租户的Eid和Key文件。");
            }
            return globalSessionId;
        } else {
            throw new KDException(Constants.KD_WEB_EXCEPTION, new Object[] {String.format(
                    Resources.getString("系统错误，校验器没有正确返回用户类型", "LoginFilter_9", BOS_LOGIN, new Object[0]))});
        }

    }

    /**
     * 輸出:AJax：會話緩存丟失。
     *
     * @param servletResponse
     * @throws IOException
     */
    private void outputAjaxTimeoutError(ServletResponse servletResponse) throws IOException {
        // Ajax payload for a missing session: error_code 100 marks it as an Ajax error, unlike the
        // API payloads that use 1.
        Map<String, Object> mpErr = new HashMap<String, Object>();
        mpErr.put(SUCCESS, false);
        mpErr.put(ERROR_CODE, 100);
        mpErr.put(ERROR_DESC,
                Resources.getString("会话缓存丢失。 ", "LoginFilter_13", BOS_LOGIN, new Object[0]));

        String sLoginJson = JSONUtils.toString(mpErr);
        ActionUtil.writeResponseJson(servletResponse, sLoginJson);
    }

    /**
     * 弹出：AJax: Session失效。
     *
     * @param servletResponse
     * @throws IOException
     */
    private void outputAjaxSessionError(ServletResponse servletResponse) throws IOException {
        // Ajax counterpart of outputAPISessionErroror, sent when a session lacks tenant or user
        // data.
        Map<String, Object> mpErr = new HashMap<String, Object>();
        mpErr.put(SUCCESS, false);
        mpErr.put(ERROR_CODE, 100);
        mpErr.put(ERROR_DESC,
                Resources.getString("Ajax session错误，请联系系统管理员。 ", "LoginFilter_14", BOS_LOGIN, new Object[0]));

        String sLoginJson = JSONUtils.toString(mpErr);
        ActionUtil.writeResponseJson(servletResponse, sLoginJson);
    }

    private boolean isAjax(HttpServletRequest request) {
        boolean returnAjax = false;
        String requestType = request.getHeader("x-requested-with");
        String isAjax = request.getHeader(AJAX_HEADER);
        // A request counts as Ajax if x-requested-with equals XMLHttpRequest or the ajax header
        // equals true. Both comparisons ignore case, unlike the test in redirectToStandaloneLogin.
        if (XML_HTTP_REQUEST.equalsIgnoreCase(requestType) || "true".equalsIgnoreCase(isAjax)) {
            returnAjax = true;
        }
        return returnAjax;
    }

    /**
     * SSO登录拦截。目前支持第三方SSO登录
     *
     * @param request
     * @return
     */
    private String loginSSOInterceptor(HttpServletRequest request, HttpServletResponse response) {
        String returnValue = null;
        Lang lang = LoginLangUtils.getLoginLanguage(request);
        // Tenant resolution order: the tenantNo parameter, then the request's tenant code, then
        // the login.sso.tenantno system property. With no tenant at all, the method returns null.
        String tenantNo = request.getParameter("tenantNo");
        if (StringUtils.isEmpty(tenantNo)) {
            tenantNo = RevProxyUtil.getTenantCode(request);
        }

        if (StringUtils.isEmpty(tenantNo)) {
            tenantNo = System.getProperty("login.sso.tenantno");
        }
        logger.info("登录入口，确定的租户代码=" + tenantNo);
        String sandboxNo = "";
        if (!StringUtils.isEmpty(tenantNo)) {
            String accountIdParameter = request.getParameter(ACCOUNT_ID);
            Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantNo);
            String plugin = currentCenter.getSsoPlugin();
            logger.info(String.format("配置中心获取的租户的配置为：%s,%s,%s", currentCenter.getTenantId(),
                    currentCenter.getUserSourceTypeOutput(), plugin));
            // Only accounts with a third-party source type and a configured SSO plugin are tried.
            // The plugin bean produces the authentication result.
            if (LoginUtils.hasPrevilige(AccountType.ThridParty.toString(), currentCenter.getAllSourceTypes())
                    && StringUtils.isNotEmpty(plugin)) {
                ThirdSSOAuthHandler sso = (ThirdSSOAuthHandler)BeanUtils.getBean(plugin);
                UserAuthResult uar = sso.getTrdSSOAuth(request, response);
                // On success, the handler may override the login language and the account. The
                // user is then looked up and a WEB session is created.
                if (uar != null && uar.isSucess()) {
                    if (uar.getLangugage() != null) {
                        lang = uar.getLangugage();
                    }
                    if (StringUtils.isNotEmpty(uar.getAccountId())) {
                        currentCenter = AccountUtils.getCorrectAccount(uar.getAccountId(), tenantNo);
                    }
                    Map<String, String> userInfo = null;
                    String user = String.valueOf(uar.getUser());
                    logger.info(String.format("用户SSO登录。"));

                    userInfo = LoginUtils.getUserInfoByUserResultByType(lang, currentCenter, uar, user, true);
                    logger.info(String.format("用户根据租户获取的ERP账号数据"));
                    String factive = userInfo.get("fisactived");
                    boolean isAdmin = false;
                    // Only the exact user name administrator counts as admin. Admins skip the
                    // token caching below.
                    if ("administrator".equals(user)) {
                        isAdmin = true;
                    }
                    //第三方单点，web端直接返回。
                    returnValue = SessionUtils.createNewSession(request, response, currentCenter, lang,
                            NetAddressUtils.getRemoteHost(request), userInfo, LoginClientEnum.WEB);


                    // The handler is registered under its plugin name before processSucceedLogin
                    // runs with the new session id.
                    AllSSOHandler.putHander(plugin, sso);
                    sso.processSucceedLogin(request, returnValue);
                    //缓存用户的云之家登录token
                    if (LoginUtils.isYZJSpecialVersion(currentCenter) && (!isAdmin)) {
                        String openId = userInfo.get("fopenid");

                        if (StringUtils.isEmpty(openId)) {
                            throw new KDException(Constants.KD_WEB_EXCEPTION, new Object[] {Resources
                                    .getString("人员没有openid，需要同步云之家数据.", "LoginFilter_20", BOS_LOGIN, new Object[0])});
                        }
                        String eid = YZJSpecialUtils.getYZJEid(currentCenter);
                        String lkToken = YZJSpecialUtils.getWebLoginToken(currentCenter, eid, openId);
                        String yzjUrl = YZJSpecialUtils.getYZJHost(currentCenter)
                                + "snsapi/oauth/login?lgtk=" + lkToken + "&to=/yzj-layout/cosmic/";
                        LoginUtils.setYZJLKCache(userInfo.get("fid"), lkToken, 60);

                    }
                }
            }
        }

        return returnValue;
    }

    /**
     * 显示登录页面
     *
     * @param request
     * @param response
     * @throws IOException
     */
    private void showLoginPage(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // An empty redirect makes the SSO branch use the plugin's own ERP callback address.
        showLoginPage(request, response, "");
    }

    /**
     * 显示登录页面
     *
     * @param request
     * @param response
     * @param redirectUrl 重定向的URL。
     * @throws IOException
     */
    private void showLoginPage(HttpServletRequest request, HttpServletResponse response, String redirectUrl)
            throws IOException {
        // The tenant comes from tenantNo or the request's tenant code. Unlike loginSSOInterceptor,
        // there is no system-property fallback. With no tenant or no SSO plugin, the default login
        // redirect is used.
        String tenantNo = request.getParameter("tenantNo");
        if (StringUtils.isEmpty(tenantNo)) {
            tenantNo = RevProxyUtil.getTenantCode(request);
        }
        if (!StringUtils.isEmpty(tenantNo)) {
            String accountIdParameter = request.getParameter(ACCOUNT_ID);
            Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantNo);
            String plugin = currentCenter.getSsoPlugin();
            if (LoginUtils.hasPrevilige(AccountType.ThridParty.toString(), currentCenter.getAllSourceTypes())
                    && StringUtils.isNotEmpty(plugin)) {
                ThirdSSOAuthHandler sso = (ThirdSSOAuthHandler)BeanUtils.getBean(plugin);
                String site = sso.getERPCallback(request, tenantNo, currentCenter.getAccountId());
                // A non-empty redirectUrl, such as the form URL from judgeGuestFormPermission,
                // replaces the plugin's callback as the return site.
                if (StringUtils.isNotEmpty(redirectUrl)) {
                    site = redirectUrl;
                }
                sso.callTrdSSOLogin(request, response, site);
                return;
            }
        }
        redirectToYZJLogin(request, response);
    }

    /**
     * Rebuilds the current URL relative to the public context URL. The query string is kept only
     * when checkXss returns false. Example: URI /ierp/index.html, query form=a and context /ierp
     * give index.html?form=a, appended to getURLContextPath.
     */
    private String getRedirectUrl(HttpServletRequest request) {
        String returnValue = "";
        if (request != null) {
            String olUrl = request.getRequestURI();

            if (StringUtils.isNotEmpty(request.getQueryString())) {
                if (!SecurityUtils.checkXss(request.getQueryString())) {
                    olUrl = olUrl + "?" + request.getQueryString();
                }
            }
            String newUrl = olUrl.replace(request.getContextPath() + "/", "");

            returnValue = RevProxyUtil.getURLContextPath(request) + newUrl;
        }

        return returnValue;

    }

    /**
     * 根据APPID进行登录
     *
     * @param request
     * @param response
     */
    private void loginByLightAppId(HttpServletRequest request, HttpServletResponse response, String appId,
                                   String ticket) {
        // Accounts whose source types include YzjPrivateCloud use the private-cloud light-app
        // login. All others use the public one.
        String tenantId = RevProxyUtil.getTenantCode(request);
        String accountIdParameter = request.getParameter(ACCOUNT_ID);
        Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);
        LightAppLogin login;
        if (LoginUtils.hasPrevilige(AccountType.YzjPrivateCloud.toString(), currentCenter.getAllSourceTypes())) {
            login = new YzjpcdLightAppLoginImpl();
        } else {
            login = new YunzhijiaLightAppLoginImpl();
        }
        login.lightAppLogin(request, response, tenantId, appId, ticket);
    }

    /**
     * 处理公众号
     *
     * @param request
     * @param response
     * @throws IOException
     */

    private void doYunzhijiaPubacc(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The JSON body comes from the request body or, failing that, from the
        // redirectParamsAtBody parameter, so the redirect issued below can resend it. With
        // neither, a JSON error is written.
        try {
            Lang lang = LoginLangUtils.getLoginLanguage(request);
            // 参数异常判断。
            String requestBody = LoginUtils.getRequestBody(request);
            if (requestBody == null || requestBody.isEmpty()) {
                requestBody = request.getParameter("redirectParamsAtBody");
                if (requestBody == null || requestBody.isEmpty()) {
                    String errorMsg = Resources.getString("参数异常，requestBody为null."
                            + "requestBody必须是json字符串", "LoginFilter_15", BOS_LOGIN, new Object[0]);
                    logger.debug(errorMsg);
                    Map<String, Object> errorResult = new HashMap<String, Object>();
                    errorResult.put("msg", errorMsg);
                    errorResult.put(SUCCESS, false);
                    writeJsonResponse(response, JSONUtils.toString(errorResult));
                    return;
                }
            }
            // 参数解析。
            Map<String, Object> bodyMap = (Map<String, Object>)JSONUtils.cast(requestBody, HashMap.class);
            if (bodyMap == null || bodyMap.isEmpty()) {
                throw new RuntimeException(Resources.getString("云之家公共号json解析异常。",
                        "LoginFilter_16", BOS_LOGIN, new Object[0]));
            }

            Object eidValue = bodyMap.get("Eid");
            Object userNameValue = bodyMap.get("FromUserName");
            // 如果当前手机绑定的账号没有登录，则需要返回弹出登录界面。
            if (eidValue == null || userNameValue == null) {
                String errorMsg = Resources.getString("请登录！", "LoginFilter_17", BOS_LOGIN, new Object[0]);
                logger.info("AI robot还没登录");
                Map<String, Object> errorResult = new HashMap<String, Object>();
                errorResult.put("msg", errorMsg);
                errorResult.put("toLogin", true);
                errorResult.put(SUCCESS, false);
                writeJsonResponse(response, JSONUtils.toString(errorResult));
                return;
            }

            String eid = eidValue.toString();
            String userOpenID = bodyMap.get("FromUserName").toString();
            Account currentCenter = AccountUtils.getAccountByEid(eid);
            // An Eid with no matching account writes no response at all.
            if (currentCenter != null) {
                logger.info("......开始在ERP数据库进行用户验证。");
                Map<String, String> mpUser = LoginUserService.getErpUserInfo(currentCenter, userOpenID, lang.name());
                // Only a success value of "1" creates the session. Any other value alerts that the
                // user has not been synchronized to the tenant.
                if ("1".equalsIgnoreCase(mpUser.get(SUCCESS))) {
                    logger.info("......写入公共号的用户会话消息");
                    LoginClientEnum loginClientType =
                            AgentUtil.getLoginClientEnumType(request);
                    SessionUtils.createNewSession(request, response,
                            currentCenter, lang, NetAddressUtils.getRemoteHost(request), mpUser, loginClientType);

                    //构造重定向。
                    try {
                        String redirectMe = URLUtils.buildRedirectUrl(request);
                        // A "?" is forced so that the appended parameter joins a query. Example:
                        // .../asimov/x becomes .../asimov/x?&redirectParamsAtBody=<url-encoded
                        // body>.
                        if (!redirectMe.contains("?")) {
                            redirectMe += "?";
                        }
                        String encodedUrl =
                                response.encodeRedirectURL(response.encodeRedirectURL(redirectMe))
                                        + "&redirectParamsAtBody=" + URLEncoder.encode(requestBody, "utf-8");
                        logger.info("公共号上下文生成成功。URL：" + encodedUrl);
                        response.sendRedirect(encodedUrl);
                    } catch (IOException e) {
                        logger.debug("公共号上下文生成失败。");
                    }
                } else {
                    String sMsg =
                            Resources.getString("账号没有被同步到ERP租户中，请联系系统管理员进行账号同步。", "LoginFilter_18", BOS_LOGIN, new Object[0]);
                    HttpUtils.webAlert(response, sMsg);
                    logger.info("公共号上下文生成成功，但是用户没有被同步。");
                }
            }
        } catch (KDException ex) {


            ErrorCode code = ex.getErrorCode();

            String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());

            ActionUtil.writeResponseJson(response, resp);
        } catch (Exception e) {
            logger.error(e);
            String resp = LoginUtils.getLoginResponse("1",
                    Resources.getString("系统错误，请联系系统管理员\n", "LoginFilter_19", BOS_LOGIN, new Object[0]) + e.getMessage());

            ActionUtil.writeResponseJson(response, resp);
        }

    }

    /**
     * 写入JSON数据到Response
     *
     * @param response
     * @param jsonString
     * @throws IOException
     */
    private void writeJsonResponse(HttpServletResponse response, String jsonString) throws IOException {
        // Writes raw JSON with a UTF-8 content type. A null response or writer is skipped
        // silently.
        if (response != null) {
            response.setContentType("application/json;charset=UTF-8");
            PrintWriter pw = response.getWriter();
            if (pw != null) {
                pw.write(jsonString);
                pw.flush();
            }
        }
    }


    /**
     * Drops the user_id cache entry keyed by the session id.
     */
    private static void removeCacheValue(String globalSessionId) {

        CacheLoginData.remove("user_id", globalSessionId);
    }

    /**
     * 注销操作。
     *
     * @param request
     * @param response
     * @throws IOException
     */
    private void doLogout(HttpServletRequest request, HttpServletResponse response) throws IOException {

        // The session is torn down first, because that step yields the account id used to choose
        // the logout target. An empty accountId means getCorrectAccount receives an empty value
        // when there was no session.
        String globalSessionId = LoginUtils.getKDCookieValue(request);
        String accountId = "";
        String tenantId = RevProxyUtil.getTenantCode(request);
        accountId = removeSessionId(request, response, globalSessionId, accountId, tenantId);

        Account currentCenter = AccountUtils.getCorrectAccount(accountId, tenantId);
        String plugin = currentCenter.getSsoPlugin();
        //第三方SSO登录处理
        if (LoginUtils.hasPrevilige(AccountType.ThridParty.toString(), currentCenter.getAllSourceTypes())
                && StringUtils.isNotEmpty(plugin)) {
            boolean needExe = true;
            // For SSO accounts that allow local login under SSO, a cached entry for this session
            // and account means the user logged in locally. That user is not sent back to the SSO
            // login.
            if (LoginUtils.isSupportLoginUnderSSO(currentCenter)) {
                String cacheValue = CacheLoginData.getAttribute("",
                        LoginUtils.getSSOSupportCachkey(globalSessionId, currentCenter.getAccountId()));
                if (StringUtils.isNotEmpty(cacheValue)) {
                    needExe = false;
                }
            }
            if (needExe) {
                ThirdSSOAuthHandler sso = (ThirdSSOAuthHandler)BeanUtils.getBean(plugin);
                String site = sso.getERPCallback(request, tenantId, currentCenter.getAccountId());
                sso.callTrdSSOLogin(request, response, site);
                return;
            }
        }

        //回到登录页面。
        String mainWebSite = RevProxyUtil.getURLContextPath(request);
        String redirectPage = request.getParameter(REDIRECT);

        // The redirect parameter is filtered by checkRedirectUrl before use.
        redirectPage = URLUtils.checkRedirectUrl(request, redirectPage);

        // Standalone mode returns to the context root. Otherwise mobile goes to login-mobile.html
        // with the filtered redirect, the MC system goes to login-mc.html, and others go to
        // login.html, unless a filtered redirect page is present.
        if (isStandLone()) {
            response.sendRedirect(String.format("%s", mainWebSite));
        } else {
            if (AgentUtil.isMobile(request)) {

                String redirect = request.getParameter(REDIRECT);

                redirect = URLUtils.checkRedirectUrl(request, redirect);

                String url = String.format("%slogin-mobile.html", mainWebSite);
                if (StringUtils.isNotEmpty(redirect)) {
                    url += "?redirect=" + redirect;
                }
                response.sendRedirect(url);
            } else {
                if (LoginUtils.isMCSystem()) {
                    if (kd.bos.util.StringUtils.isEmpty(redirectPage)) {
                        response.sendRedirect(String.format("%slogin-mc.html", mainWebSite));
                    } else {
                        response.sendRedirect(String.format("%s%s", mainWebSite, redirectPage));
                    }

                } else {
                    if (kd.bos.util.StringUtils.isEmpty(redirectPage)) {
                        response.sendRedirect(String.format("%slogin.html", mainWebSite));
                    } else {
                        response.sendRedirect(String.format("%s%s", mainWebSite, redirectPage));
                    }
                }

            }

        }
    }

    /**
     * 移除会话，返回会话中的账号ID。
     *
     * @param request
     * @param response
     * @param globalSessionId
     * @param accountId
     * @param tenantId
     * @return
     */
    private String removeSessionId(HttpServletRequest request, HttpServletResponse response, String globalSessionId,
                                   String accountId, String tenantId) {
        // Order matters: the language is taken from any current context, the cache entry is
        // removed, logout is logged, the context is rebuilt for the session and the listener is
        // told, then the session and the per-client cache key are removed.
        try {
            if (StringUtils.isNotEmpty(globalSessionId)) {
                if (RequestContext.get() != null) {
                    LoginLangUtils.setLang(RequestContext.get().getLang());
                }

                SessionInfo si = LoginUtils.getSessinInfoBySessionId(globalSessionId);


                removeCacheValue(globalSessionId);
                if (si != null) {

                    // accountId is replaced only when session info exists. Otherwise the caller's
                    // value, an empty string from doLogout, is returned.
                    accountId = si.getAccountId();
                    Account currentCenter = AccountUtils.getCorrectAccount(accountId, tenantId);

                    MLogUtils.addLog(currentCenter, si.getUserId(), si.getOrgId(), "退出", "退出成功",
                            "SessionUtils_8", "SessionUtils_9", LoginClientEnum.WEB,
                            si.getLoginIP(), globalSessionId, si);
                    RequestContextCreator.createForOnlySesssion(globalSessionId, si, null);
                    SessionManagerListener.destory(globalSessionId);

                }

                SessionManager.removeSession(request, response, globalSessionId);
                if (si != null) {
                    String cacheKey = SessionUtils.getCachkeyByClient(si.getUserId(), tenantId, accountId, LoginClientEnum.WEB);
                    CacheLoginData.remove(SessionUtils.getSessionKeyType(), cacheKey);
                }

            } else {

                // With no cookie session, an empty id is passed to copySession.
                SessionManager.copySession(request, response, "");
            }

        } catch (Exception e) {

            logger.error(e);
        }
        return accountId;
    }

    private boolean isStandLone() {
        return LoginType.STANDALONE == initloginType;
    }

    /**
     * 重定向到独立登录页面
     *
     * @param request
     * @param response
     * @throws IOException
     */
    private void redirectToStandaloneLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Ajax calls return to the fixed /ierp/index.html after login, and page loads return to
        // their own URL. Here the headers are compared case-sensitively.
        String redirectMe = null;

        String requestType = request.getHeader("x-requested-with");
        String isAjax = request.getHeader(AJAX_HEADER);
        if (!XML_HTTP_REQUEST.equals(requestType) && !"true".equals(isAjax)) {
            redirectMe = URLUtils.buildRedirectUrl(request);
        } else {
            redirectMe = "/ierp/index.html";
        }
        String encodedUrl = response.encodeRedirectURL(response.encodeRedirectURL(redirectMe));
        String contextPath = request.getContextPath();
        // Example: context /ierp and target /ierp/index.html give
        // /ierp/auth/login.do?redirect=%2Fierp%2Findex.html, assuming encodeRedirectURL leaves the
        // URL unchanged.
        String redirectTo = contextPath + "/auth/login.do?" + KEY_REQUEST_REDIRECT + "=" + URLEncoder.encode(encodedUrl, "utf-8");
        HttpUtils.sendRedirect(request, response, redirectTo);
    }

    private void redirectToYZJLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {

        // Uses the rebuilt current URL as the return target.
        String reRedirectUrl = getRedirectUrl(request);
        redirectToYZJLogin(request, response, reRedirectUrl);
    }

    /**
     * 重定向到相关登录页面
     *
     * @param request
     * @param response
     * @param reRedirectUrl 重定向的URL。
     * @throws IOException
     */
    private void redirectToYZJLogin(HttpServletRequest request, HttpServletResponse response, String reRedirectUrl)
            throws IOException {
        String mainWebSite = RevProxyUtil.getURLContextPath(request);
        request.getQueryString();
        String path = request.getRequestURI();
        // Same mobile test as isMobile: the share-open action with device=mob, the lapp entrance,
        // or a servlet path containing /mobile.html.
        boolean isMobile =
                (path.contains("/integration/yzjShareOpen.do") && "mob".equals(request.getParameter("device")))
                        || path.contains(QING_LAPP_ENTRANCE_DO);
        if ((!Pattern.matches(".*/mobile.html.*", request.getServletPath().toLowerCase(Locale.ENGLISH)))
                && (!isMobile)) {
            String redirectUrl = "index.html";
            String newUrl = URLEncoder.encode(reRedirectUrl);
            // aiLoginType picks the page: face, voice or account pages, otherwise login.html, or
            // login-mc.html on an MC system. The return URL is URL-encoded into redirect.
            String loginType = request.getParameter("aiLoginType");
            if (AI_LOGIN_TYPE_FACE.equalsIgnoreCase(loginType)) {
                redirectUrl = String.format("%slogin-face.html?redirect=%s", mainWebSite, newUrl);
            } else {
                if (AI_LOGIN_TYPE_VOICE.equalsIgnoreCase(loginType)) {
                    redirectUrl = String.format("%slogin-voice.html?redirect=%s", mainWebSite, newUrl);
                } else {
                    if (AI_LOGIN_TYPE_ACCOPUNT.equalsIgnoreCase(loginType)) {
                        redirectUrl = String.format("%slogin-account.html?redirect=%s", mainWebSite, newUrl);
                    } else {
                        redirectUrl = String.format("%slogin.html?redirect=%s", mainWebSite, newUrl);
                        if (LoginUtils.isMCSystem()) {
                            redirectUrl = String.format("%slogin-mc.html?redirect=%s", mainWebSite, newUrl);
                        }
                    }
                }
            }
            response.sendRedirect(redirectUrl);
        } else {
            // Mobile requests get login-mobile.html with the encoded return URL.
            String redirectUrl =
                    String.format("%slogin-mobile.html?redirect=%s", mainWebSite, URLEncoder.encode(reRedirectUrl));
            response.sendRedirect(redirectUrl);
        }
    }


    @Override
    public void destroy() {
        // 用于关闭fileter
    }

    /**
     * Used by judgeGuestFormPermission to choose mobile.html or index.html for a guest's return
     * URL.
     */
    private boolean isMobile(HttpServletRequest request) {
        String path = request.getRequestURI();
        boolean isMobile =
                (path.contains("/integration/yzjShareOpen.do") && "mob".equals(request.getParameter("device")))
                        || path.contains(QING_LAPP_ENTRANCE_DO);
        if (Pattern.matches(".*/mobile.html.*", request.getServletPath().toLowerCase(Locale.ENGLISH))) {
            isMobile = true;
        }
        return isMobile;
    }

    // 作废
    private void outputCSRFErroror(ServletResponse servletResponse) throws IOException {
        ActionUtil.writeResponseResult(servletResponse,
                String.format(Resources.getString("非法访问，CSRF攻击。",
                        "LoginFilter_21", BOS_LOGIN, new Object[0])));

    }

    /**
     * The body carries two parallel key sets: errorCode/status/message and
     * success/error_code/error_desc. Both hold the same localized unauthorized message, so either
     * response format can be read.
     */
    private String getUnauthorizedData(HttpServletRequest request) throws IOException {
        Map<String, Object> mpErr = new HashMap<String, Object>(8);
        mpErr.put("errorCode", "401");
        mpErr.put("status", false);
        mpErr.put("message", Resources.getString("未经授权的访问。 ", "LoginFilter_2", BOS_LOGIN, new Object[0]));
        mpErr.put(SUCCESS, false);
        mpErr.put(ERROR_CODE, 1);
        mpErr.put(ERROR_DESC, Resources.getString("未经授权的访问。 ", "LoginFilter_2", BOS_LOGIN, new Object[0]));
        return JSONUtils.toString(mpErr);

    }

}
