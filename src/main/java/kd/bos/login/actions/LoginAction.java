/*
 * Serves the login module's HTTP endpoints: password login for ordinary tenants and for the
 * operations centre, QR-code scan login, instant-messaging key retrieval, and redirects for shared
 * links. Each public method reads the tenant code through RevProxyUtil and resolves an Account
 * with AccountUtils.getCorrectAccount. It then writes a JSON (or plain) body through ActionUtil,
 * and any KDException is turned into an error JSON by LoginUtils.getLoginResponse. Multi-step
 * logins keep their state only in CacheLoginData. A first login call may answer 305, 310 or a
 * privacy prompt with a randomCode, and a later call that carries isKickedOut 1, 2 or 3 and that
 * code resumes the login. Scan login runs in this order: yzjQRlogin, then the provider's callback
 * to updateLoginStatus, which stores the ticket under the token, then the poll that uses the
 * ticket and creates the session.
 */
package kd.bos.login.actions;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.Key;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.PrivateCloudModel;
import kd.bos.login.emun.AccountType;
import kd.bos.login.emun.TipTypeEnum;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.thirdauth.LoginUserAuth;
import kd.bos.login.thirdauth.UserAccount;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.thirdauth.app.qrcode.ScanEnum;
import kd.bos.login.thirdauth.app.qrcode.ScanStrategy;
import kd.bos.login.thirdauth.app.qrcode.ScanStrategyContext;
import kd.bos.login.thirdauth.app.qrcode.WxWorkStrategy;
import kd.bos.login.thirdauth.app.qrcode.service.WxWorkConfigService;
import kd.bos.login.thirdauth.app.tencent.WxqyhUtils;
import kd.bos.login.thirdauth.impl.LdapLoginAuth;
import kd.bos.login.thirdauth.impl.MCLoginAuth;
import kd.bos.login.thirdauth.impl.SelfCreateAuth;
import kd.bos.login.thirdauth.impl.YzjPrvCloudAuth;
import kd.bos.login.thirdauth.impl.YzjPubCloudAuth;
import kd.bos.login.user.IpControlService;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.user.MCLoginUserService;
import kd.bos.login.user.PrivacyPolicyService;
import kd.bos.login.user.PswStrategyService;
import kd.bos.login.utils.APIUtils;
import kd.bos.login.utils.AdminUtils;
import kd.bos.login.utils.AgentUtil;
import kd.bos.login.utils.BeanUtils;
import kd.bos.login.utils.Constants;
import kd.bos.login.utils.HttpClientUtils;
import kd.bos.login.utils.JSONUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.MLogUtils;
import kd.bos.login.utils.ParametersUtils;
import kd.bos.login.utils.PswStrategyUtils;
import kd.bos.login.utils.SecurityUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.StrategeUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.URLUtils;
import kd.bos.login.yunzhijia.YZJSpecialUtils;
import kd.bos.login.yunzhijia.YunzhijiaAppContext;
import kd.bos.login.yunzhijia.lightapp.YunzhijiaTicketService;
import kd.bos.login.yunzhijia.qrcode.YzjQRCodeService;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.session.SessionKeys;
import kd.bos.tenant.TenantInfo;
import kd.bos.url.UrlService;
import kd.bos.util.EncryptUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.codec.binary.Base64;

/**
 * Handlers for the login endpoints. Every field is static and nothing in this class assigns to one
 * after initialisation, so per-request data lives only in locals, the created session and
 * CacheLoginData entries.
 */
public class LoginAction {
	private static final String HCODE_TOKEN = "token";
	private static final String LOGGER_QR_ILLEGAL_ACCESS = "@QR非法访问";
	private static final String UTF_8 = "UTF-8";
	private static final String ACCOUNT_ID = "accountId";
	private static final String BOS_LOGIN = "bos-login";
	private static final String SYS_ERROR_CONTACT_ADMIN = "系统错误，请联系系统管理员。";
	private static final String LOGIN_ACTION_0 = "LoginAction_0";
	private static final String LOG_IN_LATER = "之后再重新登录";
	private static final String FORGID = "forgid";
	private static final String ERRORCODE = "errorcode";
	private static final String SUCCESS = "success";
	private static final String MESSAGE = "message";
	private static final String FTRUENAME = "ftruename";
	private static final String INDEX_HTML = "index.html";
	private static final String TICKET = "ticket";
	private static final String KEY_DATA = "KeyData";
	private static final String LOGGER_REDIRECT_URI = "云之家分享到同事圈，重定向URL。定向后URI：";
	private static final String FORM_ID = "formId";
	private static final String SCANTYPE = "scantype";
	private static final String USERNAME = "username";
	private static final String DESCRIPTION = "description";

	private static Log logger = LogFactory.getLog(LoginAction.class);

	/**
	 * Class names that BeanUtils.getBean uses as bean ids to look up the LoginUserAuth
	 * implementation for each account source type. A lookup that returns null is reported as
	 * "login mode not correctly selected".
	 */
	private static final String PLUGIN_YUNZHIJIA = YzjPubCloudAuth.class.getName();
	private static final String PLUGIN_YUNZHIJIA_PRIVATE = YzjPrvCloudAuth.class.getName();
	private static final String PLUGIN_SELF = SelfCreateAuth.class.getName();
	private static final String PLUGIN_MC = MCLoginAuth.class.getName();
	private static final String PLUGIN_LDAP = LdapLoginAuth.class.getName();

	/**
	 * Placeholder in the YZJQRCallbackURL system property that publicQRLogin replaces with the
	 * request's tenant alias.
	 */
	private static final String keyword_tenantCode = "{tenantCode}";

	private static final String YZJPCD_XTHOST = "yzjpcd_XtHost";
	private static final String YZJPCD_MID = "yzjpcd_mid";
	private static final String YZJPCD_APPID = "yzjpcd_appid";
	private static final String YZJPCD_SECURET = "yzjpcd_securet";
	private static final String RESET_URL = "login-account.html#reset-pwd";

	private static String CACHE_URL_KEY = "";

	/**
	 * Lifetime passed to CacheLoginData for a fresh private-cloud QR token. privateQRLogin also
	 * returns the same number to the client as the "interval" value.
	 */
	private static int EXPIRE_TIME = 60;

	/**
	 * Lifetime given to a private-cloud token entry once its placeholder value has been replaced
	 * by the scanned ticket.
	 */
	private static int SESSION_EXPIRE_TIME = 300;

	/**
	 * NO is the placeholder stored under a new QR token, meaning "not scanned yet". The poll
	 * treats NO like a missing ticket. loginFromDefaultTenant also compares NO, ignoring case,
	 * with the user lookup's success flag.
	 */
	private static String YES = "1";
	private static String NO = "0";

	/**
	 * Flag values as they appear in user-info maps. DB_NO is the default org id, and DB_YES marks
	 * a successful lookup or an activated user.
	 */
	private static final String DB_NO = "0";

	private static final String DB_YES = "1";

	/**
	 * Cache type for a login that the session limit refused. directLogin reads that entry back
	 * when the client resends the login with isKickedOut=1.
	 */
	private static final String KICKED_OUT_KEY = "isKickedOut";

	private static final int KICKED_OUT_EXPIRE_TIME = 30;

	/**
	 * 获取私有云配置数据
	 */
	private PrivateCloudModel getPrivateConfig(String tenant) {
		// Builds the model from five JVM system properties prefixed with the tenant code. For
		// tenant "t1" it reads t1_mid, t1_appid, t1_securet, t1_XtHost and t1_WBHost, and any
		// property that is not set leaves its field null.
		PrivateCloudModel model = null;
		model = new PrivateCloudModel();
		model.setMid(System.getProperty(tenant + "_mid"));
		model.setAppId(System.getProperty(tenant + "_appid"));
		model.setSecuret(System.getProperty(tenant + "_securet"));
		model.setXtHost(System.getProperty(tenant + "_XtHost"));
		model.setWbHost(System.getProperty(tenant + "_WBHost"));
		return model;
	}

	/**
	 * 获取二维码图片
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	public void getQRCode(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Writes a QR image only when a token parameter is present. Otherwise the response body
		// stays empty.
		String mid = "";
		String appId = "";
		String token = request.getParameter(HCODE_TOKEN);
		if (!StringUtils.isEmpty(token)) {

			// Without a tenant code there is no configuration to read, so the request is only
			// logged and nothing is written.
			String tenantAlias = RevProxyUtil.getTenantCode(request);
			if (StringUtils.isEmpty(tenantAlias)) {

				logger.error(LOGGER_QR_ILLEGAL_ACCESS);
				return;
			}
			PrivateCloudModel model = getPrivateConfig(tenantAlias);
			mid = model.getMid();
			appId = model.getAppId();

			// The encoded text is the callback URL that the scanning device opens: context path +
			// "auth/updateLoginStatus.do?mid=..&appid=..&token=..". The path has no leading slash,
			// so it is joined straight onto the value getURLContextPath returns.
			StringBuilder urlBF = getPrefix(request);
			urlBF.append("auth/updateLoginStatus.do?mid=").append(mid).append("&appid=").append(appId).append("&token=")
					.append(token);

			if (logger.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder("urlBF=");
				sb.append(urlBF);
				logger.debug(sb.toString());
			}

			// The UTF-8 hint lets non-ASCII characters in the URL be encoded. A margin of 0
			// removes the quiet-zone border, so the whole 200x200 image is code modules.
			Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
			hints.put(EncodeHintType.CHARACTER_SET, UTF_8);

			hints.put(EncodeHintType.MARGIN, "0");

			BitMatrix matrix = null;
			try {
				matrix = new MultiFormatWriter().encode(urlBF.toString(), BarcodeFormat.QR_CODE, 200, 200, hints);
			} catch (WriterException e) {
				logger.error(e);
			}
			// The PNG bytes go directly to the response output stream, so no content written
			// earlier may precede them.
			MatrixToImageWriter.writeToStream(matrix, "png", response.getOutputStream());
		}

	}

	/**
	 * 首次获取扫码登录的地址
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	public void getQRURL(HttpServletRequest request, HttpServletResponse response) throws IOException {

		// Sets the login language before any message text is loaded for this request.
		Lang lang = LoginLangUtils.getLoginLanguage(request);
		LoginLangUtils.setLang(lang);

		String token = request.getParameter(HCODE_TOKEN);

		try {

			// Only two scan types produce output. A missing token, or a scantype that matches
			// neither enum value, leaves the response empty.
			if (!StringUtils.isEmpty(token)) {

				String scanType = request.getParameter(SCANTYPE);
				// For ScanEnum.WEIXIN_WORK the third-party authorization URL is built elsewhere. A
				// null or empty result (no tenant or no configuration) becomes errorcode "1", with
				// the same message under both description_cn and description.
				if (ScanEnum.WEIXIN_WORK.getValue().equals(scanType)) {

					String redirectUrl = getThirdAppScanCodeUrl(request);
					Map<String, Object> result = new HashMap<>(16);
					if (kd.bos.util.StringUtils.isNotEmpty(redirectUrl)) {

						result.put("redirectUrl", redirectUrl);
					} else {

						result.put("description_cn", ResManager.loadKDString("企业微信扫码登录配置不正确，请检查配置。",
								"LoginAction_52", "bos-login", new Object[0]));
						result.put(DESCRIPTION, ResManager.loadKDString("企业微信扫码登录配置不正确，请检查配置。",
								"LoginAction_52", "bos-login", new Object[0]));
						result.put(ERRORCODE, "1");
					}
					ActionUtil.writeResponseJson(response, JSONUtils.toString(result));
				} else if (ScanEnum.CLOUD_HUB.getValue().equals(scanType)) {

					// For ScanEnum.CLOUD_HUB the callback is context +
					// "auth/updateLoginStatus.do?token=T&language=L", and "&accountId=A" is added
					// only when the request carries an account id, so the callback resolves the
					// same account.
					String accountIdParameter = request.getParameter(ACCOUNT_ID);
					StringBuilder urlBF = getPrefix(request);
					urlBF.append("auth/updateLoginStatus.do?").append("token=").append(token);

					String language = request.getParameter("language");
					urlBF.append("&language=").append(language);

					if (StringUtils.isNotEmpty(accountIdParameter)) {
						urlBF.append("&accountId=").append(accountIdParameter);
					}

					if (logger.isDebugEnabled()) {
						StringBuilder sb = new StringBuilder("urlBF=");
						sb.append(urlBF);
						logger.debug(sb.toString());
					}

					Map<String, Object> returnMap = new HashMap<String, Object>();

					String tenantId = RevProxyUtil.getTenantCode(request);
					Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);
					StringBuilder sb = new StringBuilder();
					// Accounts whose source types include YzjPrivateCloud use the two-argument
					// getQRCodeURL with false. All others use the one-argument form.
					if (LoginUtils.hasPrevilige(AccountType.YzjPrivateCloud.toString(),
							currentCenter.getAllSourceTypes())) {
						sb.append(YunzhijiaTicketService.getQRCodeURL(tenantId, false));
					} else {
						sb.append(YunzhijiaTicketService.getQRCodeURL(tenantId));
					}

					sb.append("&state=STATE");
					// The callback URL is URL-encoded in UTF-8 before it becomes redirect_uri, so
					// its own "?" and "&" stay inside one parameter. For example
					// "…/auth/updateLoginStatus.do?token=T" turns into
					// "…%2Fauth%2FupdateLoginStatus.do%3Ftoken%3DT".
					sb.append("&redirect_uri=").append(URLEncoder.encode(urlBF.toString(), UTF_8));

					returnMap.put("redirectUrl", sb.toString());

					String sJson = JSONUtils.toString(returnMap);

					ActionUtil.writeResponseJson(response, sJson);
				}
			}
		} catch (KDException ex) {
			// A business error keeps its own numeric code and message in the JSON error body,
			// which has the shape LoginUtils.getLoginResponse gives it.
			ErrorCode code = ex.getErrorCode();

			String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
			logger.info(resp);

			ActionUtil.writeResponseJson(response, resp);
		} catch (Exception e) {
			// Any other failure is logged, then reported as loginBizException whose text is the
			// generic contact-admin message with the exception message appended.
			logger.error(e);
			KDException loginException = new KDException(LoginErrorCode.loginBizException,
					ResManager.loadKDString("系统错误，请联系系统管理员。", LOGIN_ACTION_0, BOS_LOGIN, new Object[0])
							+ e.getMessage());

			String resp = LoginUtils.getLoginResponse(String.valueOf(loginException.getErrorCode().getCode()),
					loginException.getMessage());

			ActionUtil.writeResponseJson(response, resp);
		}

	}

	/**
	 * 获取文件服务器地址.
	 *
	 * @param request
	 *            the request
	 * @param response
	 *            the response
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public void getFileServerUrl(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// An empty relative path yields the image server's base URL, which the client receives as
		// fileServerUrl.
		String fileServerUrl = UrlService.getImageFullUrl("");
		Map<String, Object> responseResult = new HashMap<>();
		responseResult.put("fileServerUrl", fileServerUrl);
		ActionUtil.writeResponseJson(response, JSONUtils.toString(responseResult));
	}

	/**
	 * 获取验证码
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	public void getVerifyCode(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// LoginUtils writes the captcha response itself, so this endpoint adds nothing to the
		// body.
		LoginUtils.getVerifyCode(request, response);
	}

	/**
	 * 获取配置文件中的accountId(如果配置了)
	 * 
	 * @return accountId
	 */
	private String getConfigureAccountId() {
		// Returns null when mc.accountid is not set, and loginByMC passes that value as is to
		// AccountUtils.getCorrectAccount.
		String accountId = System.getProperty("mc.accountid");
		return accountId;
	}

	/**
	 * 用户名密码登陆--运营中心
	 * 
	 * @param servletRequest
	 *            请求参数
	 * @param servletResponse
	 *            返回参数
	 */
	private void loginByMC(HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
		// 用户登录语言
		Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
		// Language is set first so that every message thrown below is loaded after it.
		LoginLangUtils.setLang(lang);
		try {
			// The submit check runs before any credential parameter is read.
			LoginUtils.forcePOSTSubmitCheck(servletRequest);

			String userName = servletRequest.getParameter(Constants.LOGIN_USER_KEY);
			LoginUserAuth lua = null;
			UserAuthResult uar = null;

			Account currentCenter = null;
			boolean needResetInitialPassword = false;

			String tenantId = RevProxyUtil.getTenantCode(servletRequest);

			// The operations-centre account comes from the mc.accountid property rather than from
			// an accountId request parameter, unlike login.
			String accountId = getConfigureAccountId();

			currentCenter = AccountUtils.getCorrectAccount(accountId, tenantId);

			// The password arrives encrypted and is decrypted with the resolved account's id. The
			// operations-centre path has no switch to skip this, unlike login.
			String userPassword = LoginUtils.getDecryptedPassword(servletRequest, currentCenter.getAccountId());
			UserAccount user = new UserAccount(userName, userPassword);

			// 检查运营中心参数中是否支持外置SSO登录
			if (LoginUtils.hasPrevilige(AccountType.ThridParty.toString(), currentCenter.getAllSourceTypes())) {

				throw new KDException(LoginErrorCode.loginBizException,
						String.format(ResManager.loadKDString("租户名称已启用SSO登录，不能使用系统账号登录。", "LoginAction_1", BOS_LOGIN, new Object[0]),
								tenantId));
			}

			// 判断用户是否已锁定
			StringBuilder key = new StringBuilder();
			// One key, accountId + "_MC_" + userName (for example "100_MC_admin"), drives the lock
			// time, the failure count and the reset on success, so all three must keep using the
			// same string.
			key.append(currentCenter.getAccountId()).append("_MC_").append(userName);
			final String locktime = APIUtils.getLockTime(key.toString());
			// A stored lock time means the account is still locked. The login is refused before
			// any authentication and the message names that time.
			if (StringUtils.isNotEmpty(locktime)) {
				String desc = "请到" + locktime + "之后再重新登录";
				throw new KDException(LoginErrorCode.loginBizException,
						ResManager.loadKDString("账号已锁定，" + desc, "LoginImpl_20", BOS_LOGIN, new Object[0]));
			}

			lua = (LoginUserAuth) BeanUtils.getBean(PLUGIN_MC);

			if (lua == null) {
				throw new KDException(LoginErrorCode.loginBizException, String.format(ResManager.loadKDString(
						"用户登录方式没有正确选择，无法提供用户验证服务.", "LoginAction_2", BOS_LOGIN, new Object[0])));
			}

			// 验证用户信息
			uar = lua.userAuthrize(user, currentCenter);

			// User info is fetched before the result is checked because the failure path depends
			// on it. An unknown user gets the plain message without counting a failed attempt.
			Map<String, String> userInfo = MCLoginUserService.getUserInfo(currentCenter, user.getAccount());
			// Failure covers three cases: no result, an Unknown user type, or isSucess() false.
			// The authenticator's error description replaces the default text when it is
			// non-empty.
			if (uar == null || uar.getUserType() == UserProperType.Unknown || !uar.isSucess()) {
				String resp = ResManager.loadKDString("系统中无法验证您的账号信息", "LoginAction_3", BOS_LOGIN, new Object[0]);

				if (uar != null && !kd.bos.util.StringUtils.isEmpty(uar.getErrDesc())) {
					// 错误描述
					resp = uar.getErrDesc();
				}

				if (userInfo == null) {
					throw new KDException(LoginErrorCode.loginBizException, resp);
				}

				// 错误加一
				StrategeUtils.addOne4PasswordErrorTimes(user.getAccount(), currentCenter);

				// 添加用户锁定功能
				if (APIUtils.lockUserAndWriteLockTime(key.toString())) {
					final String time = APIUtils.getLockTime(key.toString());
					String desc = time == null ? "请稍后重试" : "请到" + time + "之后再重新登录";
					resp = ResManager.loadKDString("账号已锁定，" + desc, "LoginImpl_20", BOS_LOGIN, new Object[0]);
				} else {

					final String nums = APIUtils.getLockTimes(key.toString());
					if (StringUtils.isNotEmpty(nums)) {
						// Remaining attempts are MAX_ERROR_COUNT minus the stored count. With a
						// maximum of 5 and a count of "3" the message gains "您还有2次重试机会". A result
						// of 0 or less is reported as locked instead.
						int times = APIUtils.MAX_ERROR_COUNT - Integer.parseInt(nums);
						if (times > 0) {
							resp = resp + ",您还有" + times + "次重试机会";
						} else {
							final String time = APIUtils.getLockTime(key.toString());
							resp = "账号已锁定，请到" + time + "之后再重新登录";
						}
					}
				}

				throw new KDException(LoginErrorCode.loginBizException, resp);
			}

			if (userInfo != null) {
				// 登录成功，清除同一key下的密码错误次数
				CacheLoginData.remove(APIUtils.LOCK_KEY, key.toString());

				// A missing forgid is stored as DB_NO before the session is built from userInfo.
				String userorgId = userInfo.containsKey(FORGID) ? userInfo.get(FORGID) : DB_NO;
				userInfo.put(FORGID, userorgId);

				// 创建session
				SessionUtils.createNewSession(servletRequest, servletResponse, currentCenter, lang,
						NetAddressUtils.getRemoteHost(servletRequest), userInfo, LoginClientEnum.WEB);

				// An empty redirect goes to the operations console. A redirect outside this
				// environment falls back to the console index. An accepted redirect has
				// pc_main_console rewritten to mc_main_console, so it lands on the operations
				// console.
				String redirect = servletRequest.getParameter("redirect");
				if (StringUtils.isEmpty(redirect)) {
					redirect = INDEX_HTML + "?&formId=mc_main_console#/dform?formId=mc_main_console";
				} else {
					if (!LoginUtils.isSelfEnvironment(redirect, servletRequest, servletResponse)) {// 检查环境
						redirect = INDEX_HTML + "?&formId=mc_main_console";
					} else {
						redirect = redirect.replaceAll("pc_main_console", "mc_main_console");
					}
				}

				Map<String, Object> map = new HashMap<>();

				map.put(ERRORCODE, 0);
				map.put("RedirectURL", redirect);
				map.put(USERNAME, userName);
				String result = JSONUtils.toString(map);

				ActionUtil.writeResponseJson(servletResponse, result);
			}

		} catch (KDException ex) {
			// loginByMC declares no IOException, so a failure while writing the error JSON can
			// only be logged.
			logger.info(ex.getMessage());
			ErrorCode code = ex.getErrorCode();

			try {
				String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());

				ActionUtil.writeResponseJson(servletResponse, resp);
			} catch (IOException e) {
				logger.error(e);
			}
		} catch (Exception e) {
			logger.error(e);
			KDException loginException = new KDException(LoginErrorCode.loginBizException,
					ResManager.loadKDString("系统错误，请联系系统管理员。", LOGIN_ACTION_0, BOS_LOGIN, new Object[0])
							+ e.getMessage());

			try {
				String resp = LoginUtils.getLoginResponse(String.valueOf(loginException.getErrorCode().getCode()),
						loginException.getMessage());

				ActionUtil.writeResponseJson(servletResponse, resp);
			} catch (IOException ex) {
				logger.error(ex);
			}

		}
	}

	/**
	 * 用户名密码登陆
	 * 
	 * @param servletRequest
	 *            请求参数
	 * @param servletResponse
	 *            返回参数
	 * @throws IOException
	 */
	public void login(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
		// 用户登录语言
		try {
			// Language is set inside the try, so an error in the language lookup is still answered
			// as a login error.
			Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
			LoginLangUtils.setLang(lang);

			String systemType = servletRequest.getParameter("systemType");

			// systemType "mc" hands the whole request to the operations-centre login, which writes
			// its own response.
			if ("mc".equals(systemType)) { // 运营中心登陆
				loginByMC(servletRequest, servletResponse);
				return;
			}

			String tenantId = RevProxyUtil.getTenantCode(servletRequest);
			LoginUtils.forcePOSTSubmitCheck(servletRequest);

			// getDefaultTenant returns its argument unchanged, so tenantId stays the code taken
			// from the request.
			tenantId = getDefaultTenant(tenantId);

			String accountIdParameter = servletRequest.getParameter(ACCOUNT_ID);
			String isKickedOut = servletRequest.getParameter("isKickedOut");

			Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);

			String userName = servletRequest.getParameter(Constants.LOGIN_USER_KEY);

			// isKickedOut 1, 2 or 3 resumes a login that an earlier call paused. Once
			// continueToLogin returns true the follow-up has already written the response, and a
			// KDException from it reaches the catch below.
			if (continueToLogin(servletRequest, servletResponse, currentCenter, userName, isKickedOut, lang)) {
				return;
			}

			// 判断单点登录模式下是否允许账密登录
			if (!LoginUtils.isSupportLoginUnderSSO(currentCenter)
					&& LoginUtils.hasPrevilige(AccountType.ThridParty.toString(), currentCenter.getAllSourceTypes())) {
				throw new KDException(LoginErrorCode.loginBizException,
						ResManager.loadKDString("当前已开启单点登录模式，无法通过账密登录。", "LoginAction_1", BOS_LOGIN, new Object[0]));
			}

			// userMap, looked up by user name, feeds the second-factor test, the IP check, the
			// lock check and the password strategy below.
			Map<String, Object> userMap = StrategeUtils.getUserId(servletRequest, userName);

			// 需要双因子认证且传入手机验证码时不校验图形验证码
			if (!(LoginUtils.getIsNeedFactor(currentCenter, servletRequest, userMap)
					&& StringUtils.isNotEmpty(servletRequest.getParameter("smsCode")))) {
				// 校验验证码
				if (!LoginUtils.proveVerifyCode(servletRequest, servletResponse)) {
					return;
				}
			} else {
				tenantId = RevProxyUtil.getTenantCode(servletRequest);
			}

			// The raw password parameter is used only when the common parameter
			// close_login_encrypt parses as true (Boolean.parseBoolean, so "TRUE" also counts). A
			// null parameter map, or an empty or other value, leads to decryption with the account
			// id.
			String userPassword = servletRequest.getParameter(Constants.LOGIN_PASSWORD_KEY);

			Map<String, Object> paramMap = ParametersUtils.getCommonParameters(currentCenter);
			if (paramMap != null) {
				Object closePwdEncrypt = paramMap.get("close_login_encrypt");
				if (ObjectUtils.isEmpty(closePwdEncrypt) || !Boolean.parseBoolean(closePwdEncrypt.toString())) {
					userPassword = LoginUtils.getDecryptedPassword(servletRequest, currentCenter.getAccountId());
				}
			} else {
				userPassword = LoginUtils.getDecryptedPassword(servletRequest, currentCenter.getAccountId());
			}

			UserAccount user = new UserAccount(userName, userPassword);

			// Non-admin users must exist in the tenant. The SMS code is then read from the
			// "smsLogin" cache under accountIdParameter + userName with no separator, for example
			// "100" and "alice" give "100alice". A missing code and a different code each raise
			// their own message.
			if (LoginUtils.getIsNeedFactor(currentCenter, servletRequest, userMap)) {// 需要双因子认证

				if (!AdminUtils.getAdminList().contains(userName)) {
					boolean isOk = LoginUserService.checkUserExisting(tenantId, accountIdParameter, userName);
					if (!isOk) {
						throw new KDException(LoginErrorCode.loginBizException, String.format(ResManager.loadKDString(
								"用户在系统中不存在。", "LoginAction_4", BOS_LOGIN, new Object[0]), userName));
					}
				}

				String code = CacheLoginData.getAttribute("smsLogin",
						accountIdParameter + userName);

				String mobileCode = servletRequest.getParameter("smsCode");

				// 判断验证码是否为空
				if (!StringUtils.isNotEmpty(code)) {
					throw new KDException(LoginErrorCode.loginBizException, String.format(ResManager.loadKDString(
							"手机验证码不正确或者已经过期。", "LoginAction_6", BOS_LOGIN, new Object[0]), userName));
				}

				if (!code.equals(mobileCode)) {
					throw new KDException(LoginErrorCode.loginBizException, String
							.format(ResManager.loadKDString("手机验证码不正确或已经过期。", "LoginAction_5", BOS_LOGIN, new Object[0]), userName));
				}
			}

			String userSourceType = servletRequest.getParameter("userSourceType");

			// The source type named by the client picks the authenticator unless one of the
			// overrides below changes it.
			AccountType aType = AccountType.getTypeByString(userSourceType);
			boolean needCheckOriginPassword = true;

			UserAuthResult uar = new UserAuthResult();
			LoginUserAuth lua = null;

			if (StringUtils.isEmpty(tenantId)) {

				throw new KDException(LoginErrorCode.loginBizException,
						ResManager.loadKDString("没有获得租户!非法操作!", "LoginAction_9", BOS_LOGIN, new Object[0]));
			}

			if (StringUtils.isEmpty(currentCenter.getAccountId())) {
				throw new KDException(LoginErrorCode.loginBizException, ResManager
						.loadKDString("没有选择合适的数据中心数据，请联系统管理员!", "LoginAction_7", BOS_LOGIN, new Object[0]));
			}

			// 判断用户是否有权限登录系统
			if (AdminUtils.getAdminList().contains(user.getAccount())) {
				// Admin-list users are always treated as SelfCreate, whatever userSourceType was
				// sent.
				aType = AccountType.SelfCreate;
			}

			// The chosen type must be among the account's enabled source types, or login stops
			// with that type's display name in the message.
			if (!LoginUtils.hasPrevilige(aType.toString(), currentCenter.getAllSourceTypes())) {
				throw new KDException(LoginErrorCode.loginBizException,
						(LoginUtils.getChinessNameOfAccountType(aType) + ResManager.loadKDString("没有使用权限,请联系统管理员!",
								"LoginAction_8", BOS_LOGIN, new Object[0])));
			}

			if (!AdminUtils.getAdminList().contains(userName)) {
				// A non-admin is switched to LDAP when the account supports LDAP and either no
				// user-type check is configured or the check finds a clerk. In that case the
				// default-password comparison is turned off.
				if (LoginUtils.isSupportLDAP(currentCenter) && (!LoginUtils.needCheckUserType(currentCenter)
						|| LoginUtils.needCheckUserType(currentCenter)
								&& LoginUtils.isClerk(LoginUserService.checkUserType(currentCenter, userName)))) {
					aType = AccountType.LDAP;
					needCheckOriginPassword = false;
				}
			}

			// Only four source types map to an authenticator bean. Any other type leaves lua null,
			// and the next check rejects the login.
			switch (aType) {
			case YzjPublicCloud:
				lua = (LoginUserAuth) BeanUtils.getBean(PLUGIN_YUNZHIJIA);
				break;
			case YzjPrivateCloud:
				lua = (LoginUserAuth) BeanUtils.getBean(PLUGIN_YUNZHIJIA_PRIVATE);
				break;
			case SelfCreate:
				lua = (LoginUserAuth) BeanUtils.getBean(PLUGIN_SELF);
				break;
			case LDAP:
				lua = (LoginUserAuth) BeanUtils.getBean(PLUGIN_LDAP);
				break;
			default:
				break;
			}

			if (lua == null) {
				throw new KDException(LoginErrorCode.loginBizException,
						String.format(ResManager.loadKDString("用户登录方式没有正确选择，无法提供用户验证服务.", "LoginAction_2", BOS_LOGIN,
								new Object[0])));
			}

			// 通过映射到的默认租户获取用户信息，验证用户帐号
			uar = lua.userAuthrize(user, currentCenter);

			logger.info(String.format("根据租户映射获取的默认租户信息:eid=%s,tid=%s .", currentCenter.getEid(), currentCenter.getTenantId()));

			String userId = null;

			// A user name with no userId is reported as a wrong user name or password, after
			// checkUserEnable has had the chance to raise its own error.
			if (userMap == null || userMap.get("userId") == null) {

				LoginUtils.checkUserEnable(currentCenter, userName);
				throw new KDException(LoginErrorCode.loginBizException,
						String.format(ResManager.loadKDString("用户名或密码错误。", "LoginAction_10", BOS_LOGIN, new Object[0]), ""));
			} else {
				userId = (String) userMap.get("userId");
			}

			// 判断ip限制是否允许登录
			Map<String, Object> verifyIpResult = IpControlService.verifyIp(currentCenter, Long.parseLong(userId),
					NetAddressUtils.getRemoteHost(servletRequest));
			// Only an explicit false success flag blocks the login. A null map or a missing flag
			// lets it through. The refusal is written to the operation log with deptId defaulting
			// to "0".
			if (null != verifyIpResult && null != verifyIpResult.get(SUCCESS)
					&& !(Boolean) verifyIpResult.get(SUCCESS)) {
				MLogUtils.addLog(currentCenter, userId,
						userMap.get("deptId") != null ? String.valueOf(userMap.get("deptId")) : "0",
						"登录", "登录失败，用户在非指定IP范围内登录。", "SessionUtils_0", "LoginAction_21", LoginClientEnum.WEB,
						NetAddressUtils.getRemoteHost(servletRequest));
				throw new KDException(LoginErrorCode.loginBizException, String.format(
						ResManager.loadKDString("登录失败，用户在非指定IP范围内登录，请联系管理员。", "LoginAction_21", BOS_LOGIN, new Object[0]),
						""));
			}

			// 校验账号是否被锁定
			String msg = null;
			// The lock check runs before the authentication result is looked at, so a locked
			// account is refused with the lock message even when the password is correct.
			Map<String, Object> passwordStrategy = PswStrategyService
					.getPasswordStrategyByUserId(currentCenter, userMap);
			Map<String, Object> lockedMap = PswStrategyService.isLocked(currentCenter, passwordStrategy,
					Long.parseLong(userId));
			boolean isLocked = (boolean) lockedMap.get("isLocked");
			msg = (String) lockedMap.get(MESSAGE);
			if (isLocked) {
				throw new KDException(LoginErrorCode.loginBizException, msg);
			}

			// On failed authentication the attempt is logged (client type MOBILE when isMobile is
			// set), the error count goes up, and the message actually thrown is the one that
			// handleAfterLogon returns for a failed logon.
			if (uar == null || uar.getUserType() == UserProperType.Unknown || !uar.isSucess()) {
				String resp = ResManager.loadKDString("系统中无法验证您的账号信息", "LoginAction_3", BOS_LOGIN, new Object[0]);

				if (uar != null && !kd.bos.util.StringUtils.isEmpty(uar.getErrDesc())) {
					// 错误描述
					resp = uar.getErrDesc();
				}

				LoginUtils.checkUserEnable(currentCenter, userName);

				String deptId = null;
				if (userMap != null && null != userMap.get("deptId")) {
					deptId = userMap.get("deptId").toString();
				}
				MLogUtils.addLog(currentCenter, userId, deptId, "登录", "密码错误，登录失败", "SessionUtils_0", "LoginAction_51",
						StringUtils.isNotEmpty(servletRequest.getParameter("isMobile"))
								? LoginClientEnum.MOBILE
								: LoginClientEnum.WEB,
						NetAddressUtils.getRemoteHost(servletRequest));

				// 密码错误次数更新
				StrategeUtils.addPasswordWrongTimes(currentCenter, userId, LoginClientEnum.WEB.toString());

				// 返回密码错误文案
				msg = PswStrategyService.handleAfterLogon(currentCenter, Long.valueOf(Long.parseLong(userId)), false,
						NetAddressUtils.getRemoteHost(servletRequest), userName);

				throw new KDException(LoginErrorCode.loginBizException, msg);
			}

			// 密码正确后，更新密码错误次数
			PswStrategyService.handleAfterLogon(currentCenter, Long.valueOf(Long.parseLong(userId)), true,
					NetAddressUtils.getRemoteHost(servletRequest));
			StrategeUtils.clearPasswordErrorTimes(userId, currentCenter);

			// 是否需要修改初始密码
			boolean needResetInitialPassword = false;
			// 默认密码
			String defaultPwd = PswStrategyUtils.getUserDefaultPsw(tenantId);
			// 当前密码和默认密码校验
			if (needCheckOriginPassword && StringUtils.isNotEmpty(defaultPwd) && defaultPwd.equals(userPassword)) {
				needResetInitialPassword = true;
			}

			// 其他密码校验结果
			Map<String, Object> verifyPSWStrategyResult = new HashMap<>(8);

			// 自有账号
			if (aType == AccountType.SelfCreate && !needResetInitialPassword) {
				// 校验密码策略
				verifyPSWStrategyResult = PswStrategyService.verifyPSWStrategy(currentCenter, Long.parseLong(userId),
						userPassword);

				if (beforeLoginCheck(servletRequest, servletResponse, currentCenter, uar, userId,
						verifyPSWStrategyResult, isKickedOut, lang)) {
					// 密码过期的处理在重复登录验证后进行
					return;
				}
			}

			// Finishes the login. The reset flags and strategy result decide whether a session is
			// created or the client is told to change the password.
			loginFromDefaultTenant(servletRequest, servletResponse, lang, currentCenter, uar, needResetInitialPassword,
					verifyPSWStrategyResult, aType);

			logger.info("登录成功");
		} catch (KDException ex) {
			ErrorCode code = ex.getErrorCode();

			String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
			logger.info(resp);

			ActionUtil.writeResponseJson(servletResponse, resp);
		} catch (Exception e) {
			logger.error(e);
			KDException loginException = new KDException(LoginErrorCode.loginBizException,
					ResManager.loadKDString("系统错误，请联系系统管理员。", LOGIN_ACTION_0, BOS_LOGIN, new Object[0])
							+ e.getMessage());

			String resp = LoginUtils.getLoginResponse(String.valueOf(loginException.getErrorCode().getCode()),
					loginException.getMessage());

			ActionUtil.writeResponseJson(servletResponse, resp);
		}

	}

	/**
	 * 提示重置密码时选择稍后修改的登录
	 * 
	 * @param servletRequest
	 *            请求参数
	 * @param servletResponse
	 *            返回参数
	 * @throws IOException
	 */
	private void loginByPasswordWarning(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
			Account currentCenter, String userName) throws IOException {

		// 用户登录语言
		Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
		// Resumes after the client chose to change the password later. The cached entry is a
		// comma-separated record whose fields 1 to 4 are user, user type, user id and random code,
		// for example "alice,alice,UserName,42,Ab3dEf9H".
		UserAuthResult uar = new UserAuthResult();

		String loginUserInfo = CacheLoginData.getAttribute("passwordWarning",
				currentCenter.getAccountId() + "-" + userName);
		// A missing entry means the cached step has expired or never existed, reported as a login
		// timeout.
		if (StringUtils.isEmpty(loginUserInfo)) {
			throw new KDException(LoginErrorCode.loginBizException,
					String.format(ResManager.loadKDString("登录操作超时，请重新登录。", "LoginAction_23", BOS_LOGIN, new Object[0])));
		}

		uar.setUserType(UserProperType.valueOf(loginUserInfo.split(",")[2]));
		uar.setUser(loginUserInfo.split(",")[1]);

		// 判断会话限制是否允许登录
		Map<String, Object> checkSessionResult = checkSessionLimit(servletRequest, servletResponse, currentCenter,
				loginUserInfo.split(",")[3], lang, uar, loginUserInfo.split(",")[4]);
		if (null != checkSessionResult && "310".equals(checkSessionResult.get(ERRORCODE))) {
			// 不允许多人登录同一账号的处理逻辑
			String resp = JSONUtils.toString(checkSessionResult);
			ActionUtil.writeResponseJson(servletResponse, resp);
			return;
		}

		// directLogin reads the same passwordWarning entry again, checks the randomCode parameter
		// against it and removes the entry once the login has gone through.
		directLogin(servletRequest, servletResponse, lang, currentCenter, "passwordWarning");
	}

	/**
	 * 密码与重复登录信息
	 * 
	 * @param servletRequest
	 * @param servletResponse
	 * @param lang
	 * @param currentCenter
	 * @param cacheType
	 * @throws IOException
	 */
	private void directLogin(HttpServletRequest servletRequest, HttpServletResponse servletResponse, Lang lang,
			Account currentCenter, String cacheType) throws IOException {

		// Shared resume step for isKickedOut 1 and 3 and the password-warning path. cacheType
		// selects which cached record under "accountId-userName" is read.
		String userName = servletRequest.getParameter(Constants.LOGIN_USER_KEY);
		String randomCode = servletRequest.getParameter("randomCode");

		UserAuthResult uar = new UserAuthResult();

		String loginUserInfo = CacheLoginData.getAttribute(cacheType,
				currentCenter.getAccountId() + "-" + userName);

		if (StringUtils.isNotEmpty(loginUserInfo)) {

			String[] loginUserInfoArray = loginUserInfo.split(",");
			String cacheRandomCode = loginUserInfoArray[4];
			// The randomCode sent by the client must match field 4 of the cached record, ignoring
			// case, so only the client that received the prompt can resume. For example "ab3def9h"
			// matches a cached "Ab3dEf9H".
			if (!randomCode.equalsIgnoreCase(cacheRandomCode)) {

				throw new KDException(LoginErrorCode.loginBizException,
						String.format(ResManager.loadKDString("禁止此操作登录，请重新登录。", "LoginAction_24", BOS_LOGIN, new Object[0])));
			}

			uar = new UserAuthResult();
			uar.setUserType(UserProperType.valueOf(loginUserInfoArray[2]));
			uar.setUser(loginUserInfoArray[1]);

			String userId = null;
			Map<String, Object> userMap = StrategeUtils.getUserId(servletRequest, userName);
			if (userMap != null && !ObjectUtils.isEmpty(userMap.get("userId"))) {
				userId = userMap.get("userId").toString();
			}

			// A kicked-out resume may still need the privacy agreement. The prompt then returns
			// before the cache is cleared, so the record stays available to a later privacy_policy
			// resume until it expires. A privacy_policy resume re-signs instead.
			if ("isKickedOut".equals(cacheType)) {
				// 同帐号重复登录时，登录检查
				Map<String, Object> respResult = PrivacyPolicyService.checkNeedSignPrivacy(servletRequest,
						servletResponse, currentCenter, userId, lang, uar, randomCode);
				if (TipTypeEnum.SIGNPRIVACY.getCode().equals(respResult.get(ERRORCODE))) {

					// 需签署隐私协议时，提示并跳过后面逻辑
					String resp = JSONUtils.toString(respResult);
					ActionUtil.writeResponseJson(servletResponse, resp);
					return;
				}
			} else if ("privacy_policy".equals(cacheType)) {
				// 同意隐私协议，重签
				PrivacyPolicyService.reSignPrivacyPolicy(servletRequest, userId);
			}

			// 直接登陆
			loginFromDefaultTenant(servletRequest, servletResponse, lang, currentCenter, uar, false);
			// 清理缓存
			CacheLoginData.remove(cacheType, currentCenter.getAccountId() + "-" + userName);

		} else {
			throw new KDException(LoginErrorCode.loginBizException,
					String.format(ResManager.loadKDString("登录操作超时，请重新登录。", "LoginAction_23", BOS_LOGIN, new Object[0])));
		}
	}

	/**
	 * Returns the header tenant code unchanged; callers use it as the tenant to log into.
	 */
	public static String getDefaultTenant(String headerTenantId) {
		return headerTenantId;
	}

	/**
	 * Resume form used by directLogin: no reset flags, no strategy result, and SelfCreate as the
	 * account type, so the password-expiry check still runs.
	 */
	private void loginFromDefaultTenant(HttpServletRequest request, HttpServletResponse response, Lang lang,
			Account currentCenter, UserAuthResult uar, boolean needResetInitialPassword) throws IOException {
		loginFromDefaultTenant(request, response, lang, currentCenter, uar, false, null, AccountType.SelfCreate);
	}

	/**
	 * Looks up the user by the authenticated identity and decides between creating a session and
	 * answering with a change-password or activation prompt. It always writes a JSON body with
	 * errorcode 0, RedirectURL, username and userId, or throws when the account is not found.
	 */
	private void loginFromDefaultTenant(HttpServletRequest request, HttpServletResponse response, Lang lang,
			Account currentCenter, UserAuthResult uar, boolean needResetInitialPassword,
			Map<String, Object> verifyPSWStrategyResult, AccountType accountType) throws IOException {
		Map<String, String> userInfo = null;

		String user = String.valueOf(uar.getUser());
		logger.info(String.format("用户%s登录默认租户。", user));

		boolean needResetPassword = false;
		// needResetPassword is set only when the strategy result explicitly reports success false.
		// A null map or a missing flag leaves it false.
		if (null != verifyPSWStrategyResult && null != verifyPSWStrategyResult.get(SUCCESS)
				&& !(Boolean) verifyPSWStrategyResult.get(SUCCESS)) {
			needResetPassword = true;
		}

		// The identity kind reported by the authenticator selects the lookup. WorkerNumber uses
		// the phone lookup as Mobile does, and an unlisted kind leaves userInfo null, which ends
		// in the "account does not exist" error.
		switch (uar.getUserType()) {
		case YunzhijiaUId:
			userInfo = LoginUserService.getErpUserInfo(currentCenter, Long.parseLong(user), lang.name());
			break;
		case Mobile:
			userInfo = LoginUserService.getErpUserInfoByPhone(currentCenter, user, lang.name());
			break;
		case Email:
			userInfo = LoginUserService.getErpUserInfoByEmail(currentCenter, user, lang.name());
			break;
		case WorkerNumber:
			userInfo = LoginUserService.getErpUserInfoByPhone(currentCenter, user, lang.name());
			break;
		case UserName:
			userInfo = LoginUserService.getErpUserInfoByUserName(currentCenter, user, lang.name());
			break;
		default:
			userInfo = null;
		}

		// Any success value other than "0" (ignoring case) is accepted, including a missing one.
		if (userInfo != null && !NO.equalsIgnoreCase(userInfo.get(SUCCESS))) {
			String userName = userInfo.get(FTRUENAME);
			String userorgId = userInfo.containsKey(FORGID) ? userInfo.get(FORGID) : DB_NO;

			userInfo.put(FTRUENAME, userName);
			userInfo.put(FORGID, userorgId);
			String factive = userInfo.get("fisactived");
			// 非超级管理员且未激活时需要激活
			boolean needActive = false;
			// Every user other than "administrator" needs activation unless fisactived is exactly
			// DB_YES.
			if (!"administrator".equals(user) && !DB_YES.equals(factive)) {
				needActive = true;
			}
			Map<String, Object> map;

			boolean isOK = true;
			boolean needResetPassExpiredPassword = false;// 密码过期是否需要重置密码

			String redirect;

			map = new HashMap<>(8);
			long userId = Long.parseLong(userInfo.get("fid"));

			// Password expiry applies only to non-LDAP accounts, and the user id must be numeric
			// before the check is made.
			if (isOK && accountType != AccountType.LDAP) {
				if (!kd.bos.util.StringUtils.isNumericString(userInfo.get("fid"))) {
					throw new KDException(LoginErrorCode.loginBizException, String.format(
							ResManager.loadKDString("不正确的数据库用户数据，%s,请联系系统管理员", "LoginAction_13", BOS_LOGIN, new Object[0]),
							userInfo.get("fid")));
				}

				// 判断密码是否过期
				Boolean passExpired = PswStrategyService.isPassExpired(currentCenter, userId);
				if (passExpired) {
					needResetPassExpiredPassword = true;
					map.put(MESSAGE, String.format(
							ResManager.loadKDString("密码已过期，请修改密码。", "LoginAction_14", BOS_LOGIN, new Object[0])));
				}
			}

			// 根据条件判断用户是否需要激活或者修改密码
			if (needActive || needResetPassExpiredPassword || needResetInitialPassword || needResetPassword) {
				isOK = false;
			}

			// 校验通过才创建会话
			if (isOK) {
				String sessionId = null;

				if (StringUtils.isNotEmpty(request.getParameter("isMobile"))) {
					sessionId = SessionUtils.createNewSession(request, response, currentCenter, lang,
							NetAddressUtils.getRemoteHost(request), userInfo, LoginClientEnum.MOBILE);
				} else {
					sessionId = SessionUtils.createNewSession(request, response, currentCenter, lang,
							NetAddressUtils.getRemoteHost(request), userInfo, LoginClientEnum.WEB);
				}
				// When password login is allowed under SSO for a ThridParty account, the session
				// id is also cached under an SSO key for three times the tenant session timeout,
				// so a timeout of 30 keeps it for 90.
				if (LoginUtils.isSupportLoginUnderSSO(currentCenter)
						&& LoginUtils.hasPrevilige(AccountType.ThridParty.toString(),
								currentCenter.getAllSourceTypes())) {
					CacheLoginData.setAttribute("",
							LoginUtils.getSSOSupportCachkey(sessionId, currentCenter.getAccountId()), sessionId,
							SessionDAO.getSessionTimeout(currentCenter.getTenantId()) * 3);
				}

				logger.info("客户 端类型  :" + AgentUtil.getClienyId(request) + ",用户名:" + request.getRemoteHost() + ",访问地址:"
						+ request.getRemoteAddr());

				// 设置缓存key的值
				LoginUtils.setCachkeyData(currentCenter);

				LoginUtils.chekLoginIP(request, currentCenter, userInfo);

				LoginUserService.updateUserLoginIpByUserId(request, currentCenter, userId);

				// 清理短信次数
				LoginUtils.clearSmsSendTimes(currentCenter.getAccountId(), user);
			}

			// An empty redirect goes to index.html. A foreign or XSS-flagged redirect goes to
			// mobile.html or index.html, depending on isMobile. An accepted one is rebuilt from
			// the whole query string with "redirect=" removed, so
			// "redirect=index.html?formId=x&id=1" keeps both parameters.
			redirect = request.getParameter("redirect");
			if (StringUtils.isEmpty(redirect)) {
				redirect = INDEX_HTML;
			} else {

				if (!LoginUtils.isSelfEnvironment(redirect, request, response)
						|| SecurityUtils.checkXss(redirect)) {
					// 跳转到默认地址
					if (StringUtils.isNotEmpty(request.getParameter("isMobile"))) {
						redirect = "mobile.html";
					} else {
						redirect = INDEX_HTML;
					}
				} else {
					// redirect 中可能带有多个参数，取完整的查询串
					String qs = request.getQueryString();
					if (qs != null) {
						redirect = qs.replace("redirect=", "");
					}
				}
			}

			map.put(ERRORCODE, 0);

			boolean isAdmin = "administrator".equals(user);
			// For the special version, non-admin users need an openid. A login token is fetched
			// for it and cached against the user id for 60, and the redirect becomes "portal".
			if (LoginUtils.isYZJSpecialVersion(currentCenter) && !isAdmin) {
				String openId = userInfo.get("fopenid");
				if (StringUtils.isEmpty(openId)) {
					throw new KDException(Constants.KD_WEB_EXCEPTION,
							ResManager.loadKDString("人员没有openid，需要同步云之家数据.", "LoginFilter_20", BOS_LOGIN, new Object[0]));
				}
				String eid = YZJSpecialUtils.getYZJEid(currentCenter);
				String lkToken = YZJSpecialUtils.getWebLoginToken(currentCenter, eid, openId);

				String yzjUrl = YZJSpecialUtils.getYZJHost(currentCenter) + "snsapi/oauth/login?lgtk=" + lkToken
						+ "&to=/yzj-layout/cosmic/";

				// 存lkToken到缓存
				LoginUtils.setYZJLKCache(userInfo.get("fid"), lkToken, 60);

				yzjUrl = "portal";
				redirect = yzjUrl;
			}

			// 域用户不进行密码校验提示
			if (accountType != AccountType.LDAP) {
				if (needResetInitialPassword) {
					map.put("needChangeInitialPwd", 1);
					map.put(MESSAGE, String.format(
							ResManager.loadKDString("为保证账户安全，需修改初始密码，请先进行账号验证。", "LoginAction_16", BOS_LOGIN, new Object[0])));
				}
				if (needResetPassExpiredPassword) {
					map.put("needChangePwd", 1);
				}
				if (needResetPassword) {
					map.put("needChangePwd", 1);
					map.put(MESSAGE, String.format(
							ResManager.loadKDString("当前密码不符合最新密码策略，请修改密码后重新登录。", "LoginAction_26", BOS_LOGIN, new Object[0])));
				}

				if (needResetPassExpiredPassword || needResetPassword) {

					// An 8-character code is cached under "accountId-user-verifyCode" (for example
					// "100-alice-verifyCode") as "userId,randomCode" for 60, and the same code is
					// returned so the change-password step can be matched to this login.
					String randomCode = StringUtils.randomWord(8);
					StringBuilder key = new StringBuilder();
					// 用accountId和用户名作为缓存key
					key.append(currentCenter.getAccountId()).append("-").append(user).append("-verifyCode");

					map.put("randomCode", randomCode);
					// Without a strategy result from login, the strategy is read by user info so
					// needverifycode can be filled. needverifycode defaults to "1" when the
					// strategy gives no value.
					if (verifyPSWStrategyResult == null || verifyPSWStrategyResult.isEmpty()) {
						verifyPSWStrategyResult = PswStrategyService.getPasswordStrategyByUserId(currentCenter,
								userInfo);
					}
					map.put("needverifycode",
							verifyPSWStrategyResult != null
									&& verifyPSWStrategyResult.get("fneedverifycode") != null
											? verifyPSWStrategyResult.get("fneedverifycode")
											: "1");
					CacheLoginData.setAttribute("passwordWarning", key.toString(),
							userId + "," + randomCode, 60);
				}

			}

			// 增加 激活校验
			if (needActive) {
				map.put("needActive", 1);
				map.put("phone", user);
				map.put(MESSAGE, String.format(
						ResManager.loadKDString("用户未激活，请先进行激活。", "LoginAction_28", BOS_LOGIN, new Object[0])));
			}

			// 防止重定向跳转攻击（URL的开放重定向漏洞）
			redirect = URLUtils.securityFilterRedirectUrl(redirect);
			map.put("RedirectURL", redirect); // 传登录成功后的页面
			map.put(USERNAME, userName);
			map.put("userId", userInfo.get("fid"));
			String result = JSONUtils.toString(map);
			ActionUtil.writeResponseJson(response, result);

		} else {
			throw new KDException(LoginErrorCode.loginBizException,
					ResManager.loadKDString("您的账号在系统中不存在!", "LoginAction_11", BOS_LOGIN, new Object[0]));
		}
	}

	/**
	 * 获取云之家登录二维码
	 * 
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	public void yzjQRlogin(HttpServletRequest request, HttpServletResponse response) throws IOException {

		// Decides which scan flow to start from the account's source types, checking private cloud
		// first. An account with neither type gets no response body.
		Lang lang = LoginLangUtils.getLoginLanguage(request);
		LoginLangUtils.setLang(lang);

		logger.info("@QR_开始获取登陆用户的云之家二维码。");

		String tenantAlias = RevProxyUtil.getTenantCode(request);

		tenantAlias = getDefaultTenant(tenantAlias);

		if (StringUtils.isEmpty(tenantAlias)) {
			logger.info(LOGGER_QR_ILLEGAL_ACCESS);
			return;
		}

		String accountIdParameter = request.getParameter(ACCOUNT_ID);
		logger.info(String.format("LoginAction.login(accountIdParameter=%s)", accountIdParameter));

		Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantAlias);

		if (LoginUtils.hasPrevilige(AccountType.YzjPrivateCloud.toString(), currentCenter.getAllSourceTypes())) {
			privateQRLogin(request, response, tenantAlias);
		} else if (LoginUtils.hasPrevilige(AccountType.YzjPublicCloud.toString(), currentCenter.getAllSourceTypes())) {
			publicQRLogin(response, tenantAlias);
		}

	}
	
	/**
	 * 私有云扫码登录，生成二维码地址并缓存token
	 * @param servletRequest
	 * @param servletResponse
	 * @param tenantAlias
	 * @throws IOException
	 */
	private void privateQRLogin(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
			String tenantAlias) throws IOException {
		// A fresh UUID token is cached with the NO placeholder for EXPIRE_TIME. The client gets
		// the token, the interval and a getQRCode.do URL, and the scan callback later replaces the
		// placeholder with a ticket.
		String token = UUID.randomUUID().toString();
		String cacheType = CacheLoginData.getType4YzjpcdQR();
		CacheLoginData.setAttribute(cacheType,token, NO, EXPIRE_TIME);

		StringBuilder urlBF = getPrefix(servletRequest);
		urlBF.append("auth/getQRCode.do?token=").append(token);

		Map<String, Object> map = new HashMap<>();

		map.put(HCODE_TOKEN, token);
		map.put("interval", EXPIRE_TIME);
		map.put("url", urlBF.toString());
		
		Map<String, Object> dataMap = new HashMap<>();
		dataMap.put(SUCCESS, YES);
		dataMap.put("data", map);

		String result = kd.bos.util.JSONUtils.toString(dataMap);
		ActionUtil.writeResponseJson(servletResponse, result);
	}

	/**
	 * 获取URL的前缀
	 * 
	 * @param servletRequest
	 * @return
	 */
	private StringBuilder getPrefix(HttpServletRequest servletRequest) {
		// Returns a new builder on each call so callers can append their own path without
		// affecting each other.
		return new StringBuilder(RevProxyUtil.getURLContextPath(servletRequest));
	}

	/**
	 * 扫码登录回调时更新登录状态信息
	 * 
	 * @param request
	 *            请求
	 * @param response
	 *            响应
	 * @throws IOException
	 *             异常
	 */
	public void updateLoginStatus(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// 处理扫码登录
		String scanType = request.getParameter(SCANTYPE);
		// ScanEnum.WEIXIN_WORK callbacks go to the strategy before any tenant lookup. Every other
		// callback is handled by tenant and account below.
		if (ScanEnum.WEIXIN_WORK.getValue().equals(scanType)) {

			// 企业微信回调请求
			ScanStrategy scanStrategy = new WxWorkStrategy();
			ScanStrategyContext strategyContext = new ScanStrategyContext(scanStrategy);
			strategyContext.handleCallback(request, response);
			return;
		}

		Lang lang = LoginLangUtils.getLoginLanguage(request);
		LoginLangUtils.setLang(lang);
		String tenantAlias = RevProxyUtil.getTenantCode(request);
		tenantAlias = getDefaultTenant(tenantAlias);

		if (StringUtils.isEmpty(tenantAlias)) {
			logger.info(LOGGER_QR_ILLEGAL_ACCESS);
			return;
		}

		String accountIdParameter = request.getParameter(ACCOUNT_ID);
		logger.info(String.format("LoginAction.updateLoginStatus(accountIdParameter=%s)", accountIdParameter));

		Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantAlias);

		logger.info(String.format("currentCenter.getAllSourceTypes()=%s", currentCenter.getUserSourceTypeOutput()));

		// Private- and public-cloud accounts take the same update path. Accounts with neither type
		// are ignored.
		if (LoginUtils.hasPrevilige(AccountType.YzjPrivateCloud.toString(), currentCenter.getAllSourceTypes())) {
			updateYZJLoginStatus(request,response);
		} else if (LoginUtils.hasPrevilige(AccountType.YzjPublicCloud.toString(), currentCenter.getAllSourceTypes())) {
			updateYZJLoginStatus(request,response);
		}
	}
	
	@SuppressWarnings("unused")
	private void updateYZJPCDLoginStatus(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Stores the ticket only while the token's entry still exists, so a token that has expired
		// cannot be revived. The new value lives for SESSION_EXPIRE_TIME.
		String token = request.getParameter(HCODE_TOKEN);

		if (!StringUtils.isEmpty(token)) {

			String ticket = request.getParameter(TICKET);

			String cacheType = CacheLoginData.getType4YzjpcdQR();
			
			if (StringUtils.isEmpty(ticket)) {
				return;
			}

			if (CacheLoginData.getAttribute(cacheType, token) != null) {
				CacheLoginData.setAttribute(cacheType, token, ticket, SESSION_EXPIRE_TIME);
			}
		}
	}
	
	/**
	 * 云之家登录时更新登录状态信息
	 * 
	 * @param request
	 *            请求
	 * @param response
	 *            响应
	 * @throws IOException
	 *             异常
	 */
	private void updateYZJLoginStatus(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Caches the ticket and a context-based index.html URL under a cache type derived from the
		// token, then polls in the same request, so the callback itself completes the login and
		// redirect.
		String token = request.getParameter(HCODE_TOKEN);

		if (!StringUtils.isEmpty(token)) {

			String ticket = request.getParameter(TICKET);

			Map<String, String> mpQR = new HashMap<>();
			mpQR.put(TICKET, ticket);
			mpQR.put("URL", String.format("%sindex.html", RevProxyUtil.getURLContextPath(request)));

			logger.info(String.format("云之家二维码扫码 ticket=%s,token=%s", ticket, token));

			String cacheType = CacheLoginData.getType4YzjQR(token);

			CacheLoginData.setAttributes(cacheType,mpQR);

			yzjQRloginPoll(request,response);
		}
	}
	
	private void publicQRLogin(HttpServletResponse servletResponse, String tenantAlias) throws IOException {

		String sYZJQRCallbackURL = System.getProperty("YZJQRCallbackURL");
		if(tenantAlias!=null&&sYZJQRCallbackURL.contains(keyword_tenantCode)){
			sYZJQRCallbackURL = sYZJQRCallbackURL.replace(keyword_tenantCode, tenantAlias);	
			logger.info(String.format("@QR_经过解析tenantCode后的二维码回调地址为:%s",sYZJQRCallbackURL ));
		}
		
		String jsonQR = YzjQRCodeService.getQRCodeInfo(sYZJQRCallbackURL);
		logger.info("@QR_获取登陆用户的云之家二维码完成。");

		ActionUtil.writeResponseJson(servletResponse, jsonQR);
	}

	/**
	 * 云之家登录二维码扫描完成后的登录
	 * 
	 * @param request
	 *            request
	 * @param response
	 *            response
	 * @throws IOException
	 *             异常
	 */
	public void yzjQRloginPoll(HttpServletRequest request, HttpServletResponse response) throws IOException {

		// Returns without a response when no token is sent. Both cloud types use
		// publicCloudLoginPoll, with false for private and true for public.
		Lang lang = LoginLangUtils.getLoginLanguage(request);
		LoginLangUtils.setLang(lang);
		String sToken = request.getParameter(HCODE_TOKEN);
		if (StringUtils.isEmpty(sToken)) {
			return;
		}

		String tenantAlias = RevProxyUtil.getTenantCode(request);
		tenantAlias = getDefaultTenant(tenantAlias);

		if (StringUtils.isEmpty(tenantAlias)) {
			logger.info(LOGGER_QR_ILLEGAL_ACCESS);
			return;
		}

		String accountIdParameter = request.getParameter(ACCOUNT_ID);
		logger.info(String.format("LoginAction.yzjQRloginPoll(accountIdParameter=%s)", accountIdParameter));

		Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantAlias);

		if (LoginUtils.hasPrevilige(AccountType.YzjPrivateCloud.toString(), currentCenter.getAllSourceTypes())) {
			publicCloudLoginPoll(request,response,sToken,tenantAlias,false);
		} else if (LoginUtils.hasPrevilige(AccountType.YzjPublicCloud.toString(), currentCenter.getAllSourceTypes())) {
			publicCloudLoginPoll(request,response,sToken,tenantAlias,true);
		}

	}
	
	
	/**
	 * Poll for the private-cloud flow. While the token still holds NO or nothing, nothing is
	 * written and the client keeps polling. Once a ticket is present, the account is found by the
	 * configured mid, the user by the openid from getOpenId, and a status JSON is written: 1 with
	 * a new session, or 0 with a description.
	 */
	@SuppressWarnings("unused")
	private void privateCloudLoginPoll(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
			String sToken, String tenantAlias) throws IOException {

		if (StringUtils.isEmpty(sToken)) {
			return;
		}
		try {
			String cacheType = CacheLoginData.getType4YzjpcdQR();
			
			String sTicket = CacheLoginData.getAttribute(cacheType, sToken);

			if (StringUtils.isEmpty(sTicket) || NO.equals(sTicket)) {
				return;
			}

			if (StringUtils.isEmpty(tenantAlias)) {
				logger.error(LOGGER_QR_ILLEGAL_ACCESS);
				return;
			}

			PrivateCloudModel model = getPrivateConfig(tenantAlias);
			String mid = model.getMid();

			Account currentCenter = AccountUtils.getAccountByEid(mid);
			int iLoginStatus = 0;
			String sMsg = "";
			String userName = "";

			if (currentCenter != null) {
				Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);

				String openId = getOpenId(sTicket, model, currentCenter.getTenantId());
				Map<String, String> mpUser = LoginUserService.getErpUserInfoByPirviateCloudopenId(
						currentCenter.getTenantId(), "", openId, lang.name());

				if (DB_YES.equalsIgnoreCase(mpUser.get(SUCCESS))) {
					iLoginStatus = 1;
					userName = mpUser.get(FTRUENAME);
					SessionUtils.createNewSession(servletRequest, servletResponse, currentCenter,
							LoginLangUtils.getLoginLanguage(servletRequest), NetAddressUtils.getRemoteHost(servletRequest),
							mpUser, LoginClientEnum.WEB);
                    logger.info("二维码扫描登陆上下文生成成功。");
				} else {
					sMsg = ResManager.loadKDString("账号没有被同步到ERP租户中，请联系系统管理员进行账号同步。", "LoginAction_17", BOS_LOGIN,
							new Object[0]);
                    logger.info("二维码扫描登陆上下文生成成功，但是用户没有被同步。");
				}
			    
			} else {
				sMsg = ResManager.loadKDString("您所在工作圈尚未开通下一代ERP,无法登录。", "LoginAction_18", BOS_LOGIN, new Object[0]);
			}

			Map<String, Object> map = new HashMap<>();
			map.put(ERRORCODE, 0);
			map.put("status", iLoginStatus);
			map.put(USERNAME, userName);
			map.put(DESCRIPTION, sMsg);
			String result = JSONUtils.toString(map);

			ActionUtil.writeResponseJson(servletResponse, result);

		} catch (KDException ex) {
			ErrorCode code = ex.getErrorCode();

			String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());

			ActionUtil.writeResponseJson(servletResponse, resp);
		} catch (Exception e) {
			logger.error(e);
			KDException loginException = new KDException(LoginErrorCode.loginBizException,
					ResManager.loadKDString("系统错误，请联系系统管理员。", LOGIN_ACTION_0, BOS_LOGIN, new Object[0])
							+ e.getMessage());

			String resp = LoginUtils.getLoginResponse(String.valueOf(loginException.getErrorCode().getCode()),
					loginException.getMessage());

			ActionUtil.writeResponseJson(servletResponse, resp);
		}

	}
	

	/**
	 * Two calls to the configured host: the first exchanges appid and secret for an access_token,
	 * the second exchanges ticket plus token for the user context. Any empty reply, missing token
	 * or exception yields null instead of an error.
	 */
	public String  getOpenId(String ticket, PrivateCloudModel model, String tenantId) {
		if (model == null) {
			return null;
		}
		String XT_SERVERNAME = model.getXtHost();
		String url = XT_SERVERNAME + "/openauth2/api/token?grant_type=client_credential&appid=" + model.getAppId()
				+ "&secret=" + model.getSecuret();
		try {

			String rs = HttpClientUtils.post(url, null, null);
			if (null == rs || rs.trim().length() <= 0) {
				return null;
			}
			JSONObject tokenJson = JSONObject.parseObject(rs);
			if (!tokenJson.containsKey("access_token")) {
				return null;
			}

			String token = tokenJson.getString("access_token");
			String personUrl = XT_SERVERNAME + "/openauth2/api/getcontext?ticket=" + ticket + "&access_token=" + token;

			String perStr = HttpClientUtils.post(personUrl, null, null);
			if (null == perStr || perStr.trim().length() <= 0) {
				return null;
			}

			JSONObject perJson = JSONObject.parseObject(perStr);

			return (String) perJson.get("openid");

		} catch (Exception e) {
			logger.error("getOpenId异常:",e);
			return null;
		}
	}



		
	/**
	 * Consumes the cached ticket for a token. It finds the tenant whose id matches the request's
	 * tenant code among those of the ticket's eid, creates a session for the user found by openid,
	 * and redirects to the cached URL. Errors are written as plain text through
	 * writeResponseResult rather than as JSON.
	 */
	@SuppressWarnings("unused")
	private void publicCloudLoginPoll(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
			String sToken, String tenantAlias, boolean isYzjPublicCloud) throws IOException {

			if (StringUtils.isEmpty(sToken)) {
				return;
			}
			
			String cacheType = CacheLoginData.getType4YzjQR(sToken);
			
			Map<String, String> mpQRLogin = CacheLoginData.getCache(cacheType);
			
			String sTicket = mpQRLogin.get(TICKET);
			String sURL = mpQRLogin.get("URL");
			
			// The cached URL goes through checkRedirectUrl before it can be used as a redirect
			// target.
			sURL = URLUtils.checkRedirectUrl(servletRequest, sURL);

			if (StringUtils.isEmpty(sTicket)) {
				return;
			}
			
			// The entry is removed before the ticket is used, so the same ticket cannot complete a
			// login twice.
			CacheLoginData.remove(cacheType);
			
			int iLoginStatus = 0;
			String sMsg = "";
			String userName = "";

			try{
			Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);

			YunzhijiaAppContext qrCtx = YunzhijiaTicketService.getContextByTicket(sTicket,isYzjPublicCloud);
			
			if (qrCtx != null) {
				List<TenantInfo> tenantList = AccountUtils.getTenantInfoByEid(qrCtx.getEid());
				TenantInfo lstTenant = getTenantIfExist(tenantList, servletRequest);

				if (lstTenant != null) {
					String tenantId = lstTenant.getId();

					String accountIdParameter = servletRequest.getParameter(ACCOUNT_ID);
					Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);

					Map<String, String> mpUser = LoginUserService.getErpUserInfo(currentCenter, qrCtx.getOpenid(),
							lang.name());

					if (DB_YES.equalsIgnoreCase(mpUser.get(SUCCESS))) {
						iLoginStatus = 1;
						userName = mpUser.get(FTRUENAME);

						SessionUtils.createNewSession(servletRequest, servletResponse, currentCenter,
								LoginLangUtils.getLoginLanguage(servletRequest),
								NetAddressUtils.getRemoteHost(servletRequest), mpUser, LoginClientEnum.WEB);
						 logger.info("二维码扫描登陆上下文生成成功。");
					} else {
						sMsg = ResManager.loadKDString("账号没有被同步到ERP租户中，请联系系统管理员进行账号同步。", "LoginAction_17", BOS_LOGIN,
								new Object[0]);
						 logger.info("二维码扫描登陆上下文生成成功，但是用户没有被同步。");
					}

				} else {
					sMsg = ResManager.loadKDString("您所在工作圈尚未开通下一代ERP,无法登录。", "LoginAction_18", BOS_LOGIN, new Object[0]);
				}

			}
			
			if (StringUtils.isNotEmpty(sMsg)) {
				throw new KDException(LoginErrorCode.loginBizException, sMsg);
			}

			servletResponse.sendRedirect(sURL);
			}catch (KDException ex) {
				logger.error(ex);
				ex.getErrorCode();
								
				String resp = ex.getMessage();

				ActionUtil.writeResponseResult(servletResponse, resp);
			} catch (Exception e){
				logger.error(e);

				KDException loginException = new KDException(LoginErrorCode.loginBizException,
						ResManager.loadKDString("二维码扫描登陆失败，原因:", "LoginAction_19", BOS_LOGIN, new Object[0])
								+ e.getMessage());

				String resp = loginException.getMessage();

				ActionUtil.writeResponseResult(servletResponse, resp);
			
			}

	}

	/**
	 * Returns the first tenant whose id equals the request's tenant code. A null list or no match
	 * gives null.
	 */
	private TenantInfo getTenantIfExist(List<TenantInfo> tenantList, HttpServletRequest request) {

		TenantInfo returnValue = null;
		if (tenantList != null) {
			String tenantCode = RevProxyUtil.getTenantCode(request);

			for (TenantInfo tenantInfo : tenantList) {
				if (tenantInfo.getId().equals(tenantCode)) {
					returnValue = tenantInfo;
					break;
				}
			}
		}
		return returnValue;
	}

	/**
	 * 获取当前用户的eid和对应的KeyData(即时通讯要求).
	 *
	 * @param servletRequest
	 *            the servlet request
	 * @param servletResponse
	 *            the servlet response
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public void getIMSecData(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {

		try {

			// Reads account, tenant and user from the current global session, then caches Eid and
			// KeyData for the account before any key work begins.
			Map<String, String> mpEidKey = getCurrrentInfoMap(servletRequest);

			String sEid = mpEidKey.get("Eid");
			String sKeyData = mpEidKey.get("KeyData");

			String tenantId = mpEidKey.get("tenantId");
			String userId = mpEidKey.get("userId");

			String accountId = mpEidKey.get("accountId");
			// 缓存Eid和KeyData
			String cacheType = CacheLoginData.getType4YzjEKey(accountId);
			
			Map<String, String> mpYzjEidKeyData = new HashMap<>();
			mpYzjEidKeyData.put("Eid", sEid);
			mpYzjEidKeyData.put("KeyData", sKeyData);

			CacheLoginData.setAttributes(cacheType,mpYzjEidKeyData);

			// KeyData is Base64 text for a private key. The payload
			// {"privatevalue":<userOpenId>,"flag":"0","bizNo":"NEXTCLOUDERP"} is encrypted with
			// that key and Base64-encoded. The openid is inserted without quotes.
			byte[] keyByte = Base64.decodeBase64(sKeyData);
			String sIMSdkKey = "";
			
			Key privateKey = null;

			String sYzjPara = String.format("{\"privatevalue\":%s,\"flag\":\"0\",\"bizNo\":\"NEXTCLOUDERP\"}",
					mpEidKey.get("userOpenId"));

			try {
				privateKey = EncryptUtils.restorePrivateKey(keyByte);
				sIMSdkKey = EncryptUtils.encryptWithEncodeBase64UTF8(sYzjPara, privateKey);
			} catch (Exception e) {
				// KeyFile 无法还原为私钥时直接返回
				logger.error("获取用租户的KeyFile失败，导致无法无法调用云之家即时通讯组件。");
				// When the key cannot be restored, the method returns after logging and writes no
				// response body.
				return;
			}

			// The encrypted key is cached per tenant and user, and the same Eid and key are
			// returned in a JSON string built with String.format.
			String ctKeyData = CacheLoginData.getType4UserImsdkKeyData(tenantId,userId);

			Map<String, String> mp = new HashMap<>();
			mp.put("Eid", sEid);
			mp.put("KeyData", sIMSdkKey);
			CacheLoginData.setAttributes(ctKeyData,mp);

			String sResult = String.format("{\"errorcode\":0,\"eid\":\"%s\",\"key\":\"%s\"}", sEid, sIMSdkKey);
			ActionUtil.writeResponseJson(servletResponse, sResult);

			logger.info("获取租户的KeyFile成功,并成功缓存。");
		} catch (KDException ex) {
			ErrorCode code = ex.getErrorCode();

			String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());

			ActionUtil.writeResponseJson(servletResponse, resp);
		} catch (Exception e) {
			logger.error(e);
			KDException loginException = new KDException(LoginErrorCode.loginBizException,
					ResManager.loadKDString("获取租户的KeyFile并缓存失败，原因:", "LoginAction_20", BOS_LOGIN, new Object[0])
							+ e.getMessage());

			String resp = LoginUtils.getLoginResponse(String.valueOf(loginException.getErrorCode().getCode()),
					loginException.getMessage());

			ActionUtil.writeResponseJson(servletResponse, resp);
		}
	}

	/**
	 * 云之家分享到同事圈，重定向回系统.
	 * 
	 * @param servletRequest
	 *            the servlet request
	 * @param servletResponse
	 *            the servlet response
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public void yzjShareOpen(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {

		Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
		LoginLangUtils.setLang(lang);

		// 云之家分享到同事圈
		String requestUrl = servletRequest.getRequestURL().toString();
		
		if(!StringUtils.isEmpty(requestUrl)
				&&"1".equalsIgnoreCase(servletRequest.getHeader("https"))
				&&requestUrl.startsWith("http://")){
			
			requestUrl = requestUrl.replaceFirst("http:", "https:");
		}
		
		StringBuilder redirectUri = new StringBuilder();

		// A User-Agent starting with "Qing" always gets the mobile form with device=mob. Other
		// agents are routed by URL shape and the device and src parameters.
		if (servletRequest.getHeader("User-Agent") == null || !servletRequest.getHeader("User-Agent").startsWith("Qing")) {

			if (!StringUtils.isEmpty(requestUrl)) {

				logger.info("云之家分享到同事圈，重定向URL。定向前URI：" + redirectUri);

				int segFrom = requestUrl.indexOf("/mobile.html");
				boolean bMobileTest = requestUrl.endsWith("mobile.html");

				if (segFrom > 0 && !bMobileTest) {

					String dform = requestUrl.substring(0, segFrom);
					requestUrl = dform + "/index.html?";

					if (AgentUtil.getLoginIsByPhone(servletRequest)) {
						requestUrl += "&source=phone";
					}

					servletResponse.sendRedirect(requestUrl);

					logger.error("云之家分享到同事圈，重定向URL。定向后URI：" + redirectUri);
					return;
				}

				String src = servletRequest.getParameter("src");
				String device = servletRequest.getParameter("device");

				// A device other than mob or mobile means a desktop target. src=wf picks the
				// mobile or desktop form by user agent, and every other source goes to the desktop
				// form.
				if (!("mob").equals(device) && !("mobile").equals(device)) {
					if ("wf".equals(src)) {
						// 云之家工作流内部请求
						
						String redirect = "";
						if (AgentUtil.isMobile(servletRequest)) {
							redirect = getEncodedUrl(servletRequest, true) + "&device=mob";
						} else {
							redirect = getEncodedUrl(servletRequest, false) + "&device=pc";
						}
						// Each redirect is sent only when isSelfEnvironment accepts it. A refused
						// target leaves the response without a redirect.
						if (LoginUtils.isSelfEnvironment(redirect, servletRequest, servletResponse)) {
							servletResponse.sendRedirect(redirect);
						}
						logger.info("云之家分享到同事圈，重定向URL。定向后URI：" + redirect);
					} else {
						// 其他来源按PC端跳转
						String redirect = getEncodedUrl(servletRequest, false);
						redirect += "&device=pc";
						if (LoginUtils.isSelfEnvironment(redirect, servletRequest, servletResponse)) {
							servletResponse.sendRedirect(redirect);
						}
						logger.info("云之家分享到同事圈，重定向URL。定向后URI：" + redirect);
					}
				} else {
					// 移动端跳转
					String redirect = getEncodedUrl(servletRequest, true);
					if (LoginUtils.isSelfEnvironment(redirect, servletRequest, servletResponse)) {
						servletResponse.sendRedirect(redirect);
					}
					logger.info("云之家分享到同事圈，重定向URL。定向后URI：" + redirect);
				}
			}
		} else {
			String redirect = getEncodedUrl(servletRequest, true);
			redirect += "&device=mob";
			if (LoginUtils.isSelfEnvironment(redirect, servletRequest, servletResponse)) {
				servletResponse.sendRedirect(redirect);
			}
			logger.info("云之家分享到同事圈，重定向URL。定向后URI：" + redirect);
		}
	}

	/**
	 * 获取URL编码
	 * 
	 * @param servletRequest
	 *            请求
	 * @param mobile
	 *            是否移动端
	 * @return 字符串
	 * @throws UnsupportedEncodingException
	 *             不支持的字符编码
	 */
	private String getEncodedUrl(HttpServletRequest servletRequest, boolean mobile)
			throws UnsupportedEncodingException {

		Map<String, String> encodedParameters = getEncodedParameters(servletRequest);

		// kdweb_debug=true and a CDN value become a query prefix. With both, the prefix is
		// "?kdweb_debug=true&kdweb_cdn=X"; with only the CDN, "?kdweb_cdn=X".
		boolean debug = "true".equals(servletRequest.getParameter("kdweb_debug"));

		String debugcdnUrl = LoginUtils.getKDWebCDN(servletRequest);
		String appendParame = "";
		if (debug) {
			appendParame = "?kdweb_debug=true";
		}

		if (!StringUtils.isEmpty(debugcdnUrl)) {
			String cdnUrlParame = "kdweb_cdn=" + debugcdnUrl;
			if (!StringUtils.isEmpty(appendParame)) {
				appendParame = appendParame + "&" + cdnUrlParame;
			} else {
				appendParame = "?" + cdnUrlParame;
			}
		}

		String redirect = RevProxyUtil.getURLContextPath(servletRequest);

		// 要传递的参数
		String cFlag = "&";
		// cFlag is "&" when the prefix already opened a query with "?", and "?" otherwise, so the
		// form parameter joins the URL correctly.
		if (StringUtils.isEmpty(appendParame) || !appendParame.contains("?")) {
			cFlag = "?";
		}

		String mobileType = encodedParameters.get("mb_type"); // 移动端的type参数(通用列表还是单据表单)

		// Mobile targets use mobile.html with form= taken from mb_formId, falling back to formId.
		// Desktop targets use index.html with formId=. Example: context "/ctx/", no prefix,
		// formId=f1 gives "/ctx/index.html?formId=f1&".
		if (mobile) {
			String moblieFormId = encodedParameters.get("mb_formId");

			if (StringUtils.isEmpty(moblieFormId)) {
				moblieFormId = encodedParameters.get(FORM_ID);
			}

			if (moblieFormId != null) {
				redirect = redirect + "mobile.html" + appendParame + cFlag + "form=" + moblieFormId + "&";
			}
		} else {
			// 跳转到pc的表单上
			String formId = encodedParameters.get(FORM_ID);

			if (formId != null) {
				redirect = redirect + "index.html" + appendParame + cFlag + FORM_ID + "=" + formId + "&";
			}
		}

		// 手机端过来的请求增加source参数
		if (AgentUtil.getLoginIsByPhone(servletRequest)) {
			redirect = redirect + "&source=phone&";
		}

		// parms 是URL参数的集合
		StringBuilder stringBuilder = new StringBuilder(redirect);

		// Every other parameter is copied back already URL-encoded. On mobile, a type parameter
		// takes the value of mb_type, and the order follows the HashMap, so it is not fixed.
		for (Map.Entry<String, String> entry : encodedParameters.entrySet()) {
			String key = entry.getKey();

			// mb_formId有另外的处理
			if ("mb_formId".equals(key) || FORM_ID.equals(key)) {
				continue;
			}
			// 移动端传入type参数，取值为列表或表单
			if ("type".equals(key) && mobile && StringUtils.isNotEmpty(mobileType)) {
				stringBuilder.append(key).append("=").append(mobileType).append("&");
			} else {
				stringBuilder.append(key).append("=").append(encodedParameters.get(key)).append("&");
			}
		}

		// 去掉最后一个符号
		redirect = stringBuilder.toString();
		// Drops the trailing "&" that each appended parameter leaves, for example
		// "/ctx/index.html?formId=f1&a=1&" becomes "/ctx/index.html?formId=f1&a=1".
		redirect = redirect.substring(0, redirect.length() - 1);
		return redirect;
	}

	/**
	 * 获取URL转码后的参数
	 * 
	 * @param servletRequest
	 *            请求
	 * @return Map<String, String>
	 * @throws UnsupportedEncodingException
	 *             不支持的字符编码
	 */
	private Map<String, String> getEncodedParameters(HttpServletRequest servletRequest)
			throws UnsupportedEncodingException {

		// Keeps only the first value of each parameter, URL-encoded in UTF-8. Null keys and empty
		// value arrays are skipped.
		Map<String, String> encodedParameters = new HashMap<>();

		Map<String, String[]> parms = servletRequest.getParameterMap();

		for (Map.Entry<String, String[]> entry : parms.entrySet()) {
			String key = entry.getKey();
			if (StringUtils.isNull(key))
				continue;
			String[] parm = entry.getValue();
			if (parm.length > 0)
				encodedParameters.put(key, encode(parm[0]));

		}

		return encodedParameters;
	}

	/**
	 * URL编码
	 * 
	 * @param stringToEncode
	 *            需要编码的字符串
	 * @return java.net.URLEncoder.encode
	 * @throws UnsupportedEncodingException
	 *             不支持的字符编码
	 */
	protected String encode(String stringToEncode) throws UnsupportedEncodingException {
		// Form encoding as URLEncoder does it, so a space becomes "+" and "/" becomes "%2F".
		return URLEncoder.encode(stringToEncode, UTF_8);
	}

	/**
	 * 获取当前账号体系，以及登陆的KeyData
	 * 
	 * @param servletRequest
	 *            请求
	 * @return Map<String, String>
	 */
	private Map<String, String> getCurrrentInfoMap(HttpServletRequest servletRequest) {
		// Finds the global session id from the tenant-specific cookie, falling back to the older
		// cookie name. When several cookies match, the last one wins.
		Map<String, String> mpEidKey = new HashMap<>();

		String globalSessionId = null;

		String tenantAlias = RevProxyUtil.getTenantCode(servletRequest);

		Cookie[] cookies = servletRequest.getCookies();

		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(SessionKeys.getGlobalCookieSessionkey(tenantAlias))) {
					globalSessionId = cookie.getValue();
				}
			}
		}

		if (globalSessionId == null) {

			if (cookies != null) {
				for (Cookie cookie : cookies) {
					if (cookie.getName().equals(SessionKeys.getOldGlobalCookieSessionkey())) {
						globalSessionId = cookie.getValue();
					}
				}
			}
		}

		String accountId = null;
		String tenantId = null;

		// Without a session cookie, accountId and tenantId stay null when the account is resolved,
		// and the map carries no userOpenId or userId.
		if (globalSessionId != null) {
			SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
			Map<String, String> sessionInfo = sessionDAO.getAttributesAsMap(new String[] { ACCOUNT_ID, "userOpenId",
					"userName", "userId", "tenantId" });

			accountId = sessionInfo.get(ACCOUNT_ID);
			tenantId = sessionInfo.get("tenantId");

			String userOpenId = sessionInfo.get("userOpenId");
			String userId = sessionInfo.get("userId");

			mpEidKey.put("userOpenId", userOpenId);
			mpEidKey.put("userId", userId);
		}

		Account currentAccount = AccountUtils.getCorrectAccount(accountId, tenantId);

		mpEidKey.put(KEY_DATA, currentAccount.getKeyFile());
		mpEidKey.put("Eid", currentAccount.getEid());
		mpEidKey.put(ACCOUNT_ID, currentAccount.getAccountId());
		mpEidKey.put("tenantId", tenantId);

		return mpEidKey;
	}
	
	/**
	 * 判断会话限制是否允许登录，返回提示信息
	 * 
	 * @param servletRequest
	 *            the servlet request
	 * @param servletResponse
	 *            the servlet response
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private Map<String, Object> checkSessionLimit(HttpServletRequest servletRequest,
			HttpServletResponse servletResponse, Account currentCenter, String userId, Lang lang, UserAuthResult uar,
			String randomCode) throws IOException {
		// Answers errorcode "0" unless SessionUtils reports success false, in which case it
		// answers "310". It also caches "userName,user,userType,userId,randomCode" under
		// accountId-userName for KICKED_OUT_EXPIRE_TIME, which is what directLogin needs for an
		// isKickedOut=1 resume.
		String userName = servletRequest.getParameter(Constants.LOGIN_USER_KEY);
		Map<String, Object> checkSessionResult = SessionUtils.checkSessionLimit(servletRequest, currentCenter, userId,
				lang);
		Map<String, Object> result = new HashMap<String, Object>(8);
		result.put(ERRORCODE, "0");
		if (null != checkSessionResult && null != checkSessionResult.get(SUCCESS)
				&& !(Boolean) checkSessionResult.get(SUCCESS)) {
			// 不允许多人登录同一账号的处理
			result.put(ERRORCODE, "310");
			result.put(DESCRIPTION, ResManager.loadKDString("不允许多人登录同一账号。", "LoginAction_22", BOS_LOGIN, new Object[0]));
			result.put("randomCode", randomCode);

			JSONUtils.toString(result);

			// 用accountId+userName作为缓存key
			CacheLoginData.setAttribute(KICKED_OUT_KEY,
					currentCenter.getAccountId() + "-" + userName,
					userName + "," + uar.getUser() + "," + uar.getUserType().toString() + "," + userId + ","
							+ randomCode,
					KICKED_OUT_EXPIRE_TIME);
		}
		return result;
	}

	/**
	 * 返回登录错误响应.
	 *
	 * @param errCode
	 *            错误代号
	 * @param msg
	 *            the msg
	 * @return the login response
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	private static String getLoginResponse(int errCode, String msg) throws IOException {
		// Builds an error body with the numeric code and the same message under both
		// description_cn and description.
		Map<String, Object> lptaEx = new HashMap<>();
		lptaEx.put(ERRORCODE, errCode);
		lptaEx.put("description_cn", msg);
		lptaEx.put(DESCRIPTION, msg);
		return JSONUtils.toString(lptaEx);
	}

	/**
	 * 第三方扫码登录-首次获取扫码登录的地址
	 * 
	 * @param request
	 * @throws IOException
	 */
	private String getThirdAppScanCodeUrl(HttpServletRequest request) throws IOException {

		
		// The callback points back to updateLoginStatus with token, language and scantype, so the
		// callback is routed to the same scan strategy.
		String scanType = request.getParameter(SCANTYPE);
		String accountId = request.getParameter(ACCOUNT_ID);
		String token = request.getParameter(HCODE_TOKEN);
		String language = request.getParameter("language");

		StringBuilder redirectUrl = getPrefix(request);
		redirectUrl.append("auth/updateLoginStatus.do?").append("token=").append(token).append("&language=")
				.append(language).append("&scantype=").append(scanType);
		if (StringUtils.isNotEmpty(accountId)) {

			redirectUrl.append("&accountid=").append(accountId);
		}
		
		// 拼接三方应用的授权url
		String qrCodeUrl = null;
		// Only ScanEnum.WEIXIN_WORK produces a URL, and only with a tenant and a stored
		// configuration. The result is the provider host plus "wwopen/sso/qrConnect?" with corpId,
		// agentId and the encoded callback. Every other case returns null.
		if (ScanEnum.WEIXIN_WORK.getValue().equals(scanType)) {

			String tenantAlias = RevProxyUtil.getTenantCode(request);
			if (StringUtils.isEmpty(tenantAlias)) {

				logger.error("获取第三方扫码登录二维码链接地址异常，tenant为空");
				return null;
			}

			Account account = AccountUtils.getCorrectAccount(accountId, tenantAlias);
			Map<String, String> config = WxWorkConfigService.getWorkWxConfig(account);
			if (config != null) {
				qrCodeUrl = new StringBuilder(WxqyhUtils.getWxWorkOPHost()).append("wwopen/sso/qrConnect?")
						.append("state=STATE").append("&appid=").append(config.get("corpId")).append("&agentid=")
						.append(config.get("agentId")).append("&redirect_uri=")
						.append(URLEncoder.encode(redirectUrl.toString(), UTF_8)).toString();
			}
		}
		return qrCodeUrl;
	}

	/**
	 * 查看是否跳转至登录页面
	 *
	 * @param servletRequest
	 *            the servlet request
	 * @param servletResponse
	 *            the servlet response
	 * @throws Exception
	 *             the exception
	 */
	private boolean continueToLogin(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
			Account currentCenter, String userName, String isKickedOut, Lang lang) throws Exception {

		// Maps isKickedOut to a resume step: "1" after the session-limit prompt, "2" after the
		// password warning, "3" after the privacy agreement. Any other value returns false and the
		// normal login goes on.
		if (StringUtils.isNotEmpty(isKickedOut) && isKickedOut.equals("1")) {

			// 会话重复登录的登录
			directLogin(servletRequest, servletResponse, lang, currentCenter, KICKED_OUT_KEY);
			return true;
		} else if (StringUtils.isNotEmpty(isKickedOut) && isKickedOut.equals("2")) {

			// 提示重置密码时选择稍后修改的登录
			loginByPasswordWarning(servletRequest, servletResponse, currentCenter, userName);
			return true;
		} else if (StringUtils.isNotEmpty(isKickedOut) && isKickedOut.equals("3")) {

			// 同意用户隐私协议的登录
			directLogin(servletRequest, servletResponse, lang, currentCenter, "privacy_policy");
			return true;
		}
		return false;
	}

	/**
	 * 登录前的多端统一校验
	 * 顺序为：密码提示>会话限制>签署隐私协议
	 *
	 * @param servletRequest
	 *            the servlet request
	 * @param servletResponse
	 *            the servlet response
	 * @param currentCenter
	 *            the current center
	 * @param uar
	 *            the uar
	 * @param userId
	 *            the user id
	 * @param verifyPSWStrategyResult
	 *            the verify PSW strategy result
	 * @param lang
	 *            the lang
	 * @return true, if successful
	 */
	private boolean beforeLoginCheck(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
			Account currentCenter, UserAuthResult uar, String userId,
			Map<String, Object> verifyPSWStrategyResult, String isKickedOut, Lang lang) throws IOException {
		// One random code is created here and handed to every prompt, so whichever prompt the
		// client sees carries the code that the resume call must send back.
		String isMobile = servletRequest.getParameter("isMobile");
		String randomCode = StringUtils.randomWord(8);

		// 密码提示判断:只在页面首次登录时才提示
		if (StringUtils.isEmpty(isKickedOut) && StringUtils.isEmpty(isMobile)) {

			Map<String, Object> respResult = new HashMap<String, Object>(8);
			respResult.put(ERRORCODE, "0");

			// 校验密码策略
			if (null != verifyPSWStrategyResult && null != verifyPSWStrategyResult.get(SUCCESS)
					&& (Boolean) verifyPSWStrategyResult.get(SUCCESS)) {

				respResult = PswStrategyService.checkPasswordWarning(servletRequest, servletResponse, currentCenter,
						userId, uar, randomCode);
			}

			// 密码提示返回
			if ("305".equals(respResult.get(ERRORCODE))) {
				String resp = JSONUtils.toString(respResult);
				ActionUtil.writeResponseJson(servletResponse, resp);
				return true;
			}
		}

		// 会话限制判断:重复登录后选择继续登录(值为1)时不再校验
		if ((StringUtils.isEmpty(isKickedOut) || !isKickedOut.equals("1")) && StringUtils.isEmpty(isMobile)) {
			Map<String, Object> respResult = checkSessionLimit(servletRequest, servletResponse, currentCenter, userId,
					lang, uar, randomCode);

			if ("310".equals(respResult.get(ERRORCODE))) {
				// 不允许多人登录同一账号的处理
				String resp = JSONUtils.toString(respResult);
				ActionUtil.writeResponseJson(servletResponse, resp);
				return true;
			}
		}

		// 隐私协议判断
		String isStandard = servletRequest.getParameter("isStandard");
		// The privacy agreement is checked only when isStandard is "true" on a first desktop
		// login. A SIGNPRIVACY answer is written and stops the login, and false lets login go on
		// to create the session.
		if ("true".equals(isStandard) && StringUtils.isEmpty(isKickedOut) && StringUtils.isEmpty(isMobile)) {

			Map<String, Object> respResult = PrivacyPolicyService.checkNeedSignPrivacy(servletRequest, servletResponse,
					currentCenter, userId, lang, uar, randomCode);

			if (TipTypeEnum.SIGNPRIVACY.getCode().equals(respResult.get(ERRORCODE))) {
				// 需签署隐私协议时，提示并跳过后面逻辑
				String resp = JSONUtils.toString(respResult);
				ActionUtil.writeResponseJson(servletResponse, resp);
				return true;
			}
		}
		return false;
	}
}
