/*
 * Serves the HTTP login API: endpoints that sign a caller in and return an access token, issue
 * third-party app tokens, and end sessions. Each public endpoint takes the ApiRequestContext for
 * the current request, parses the JSON post body into a string map, resolves the Account from the
 * tenant code and optional accountId, and writes one JSON reply. The reply holds success,
 * error_code and error_desc, plus access_token or app_token where one is issued. The newer login
 * checks the calling app first, by apptoken or appId plus secret, then the user by password, user
 * name or openid. It then issues a JWT or creates a session. When no app parameters are sent,
 * loginByPassword handles the request and writes its own reply. KDException failures are reported
 * with their own error code, other failures with code "8", and each endpoint closes the context in
 * its finally block.
 */
package kd.bos.login.api;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.api.ApiRequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.tenant.AccountType;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.model.AccessTokenInfo;
import kd.bos.login.model.UserOrgsInfo;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.login.spi.OpenApiServiceManager;
import kd.bos.login.thirdapps.AppsService;
import kd.bos.login.thirdapps.Open3rdapps;
import kd.bos.login.thirdauth.UserAccount;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.thirdauth.impl.SelfCreateAuth;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.user.PswStrategyService;
import kd.bos.login.utils.APIUtils;
import kd.bos.login.utils.Constants;
import kd.bos.login.utils.HttpUtils;
import kd.bos.login.utils.JSONUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.PswStrategyUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.StrategeUtils;
import kd.bos.login.utils.ThirdAPIAPPUtils;
import kd.bos.service.authorize.model.AuthTypeEnum;
import kd.bos.service.authorize.model.JwtInfo;
import kd.bos.session.SessionManager;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

/**
 * Holds no per-request fields; the only static state is the logger and the OpenID switch name.
 * Request data flows through ApiRequestContext.get() and method parameters, so one instance can
 * serve concurrent calls.
 */
public class LoginAPI {
	/**
	 * Serves two roles: the parameter or body key that carries the token on logout, and the reply
	 * key under which login returns the new session id.
	 */
	private static final String ACCESS_TOKEN = "access_token";
	/**
	 * The three keys from here to ERROR_DESC appear in every reply map; a successful reply sets
	 * them to true, "0" and "".
	 */
	public static final String SUCCESS = "success";

	public static final String ERROR_CODE = "error_code";
	public static final String ERROR_DESC = "error_desc";
	public static final String BOS_LOGIN = "bos-login";
	/**
	 * A format template whose %s is filled with the exception message; it is passed with
	 * LOGIN_API_3 and BOS_LOGIN to Resources.getString before formatting.
	 */
	private static final String UNKNOW_ERROR = "未知错误:%s";
	private static final String LOGIN_API_3 = "LoginAPI_3";
	private static final String LOGGER_CANT_POST_DATA = "参数错误:无法的得到post数据。";
	private static final String LOGIN_API_0 = "LoginAPI_0";
	private static final String LOGGER_API_REQ_LOGIN = "API请求登录";
	private static final String LOGIN_API_1 = "LoginAPI_1";
	private static final String LOGGER_PARAM_FORMAT_ERROR = "参数错误:参数需要以JSON格式传入。";
	private static final String LOGGER_API_LOGIN_FAIL = "API请求登录失败:";
	private static final String HCODE_TENANTID = "tenantid";
	private static final String LOGGER_CANT_CREATE_CONVERSATION = "无法创建ERP系统的会话信息。";
	private static final String HCODE_USERID = "userid";
	private static final String LOGGER_CANT_GET_PASS_CHECK = "无法获取云通行证,返回的Map为空。";
	private static final String USERINFO = "userinfo";
	private static final String GET_LOGIN_FAIL_INFO = "获取登陆用户加入的云之家工作圈失败。";
	private static final String LOGIN_API_26 = "LoginAPI_26";
	private static final String CANT_GET_TENANT_INFO = "无法获得指定租户中的用户信息。";
	private static final String LOGGER_LOGIN_SUCCESS_WAITE_INFO = "获取登陆用户的云之家工作圈成功，等待获取指定租户的用户信息。";
	/**
	 * The misspelled key is read only when appSecret is empty, so a request may use either
	 * spelling and appSecret wins when both are present.
	 */
	private static final String KEY_APPSECURET_STRING = "appSecuret";
	private static final String KEY_APPSECRET_STRING = "appSecret";
	private static final String KEY_APP_ID_STRING = "appId";	
	private static final String KEY_ACCOUNT_ID_STRING = "accountId";

	private static final String KEY_USER_STRING = "user";
	private static final String KEY_PASSWORD_STRING = "password";
	private static final String KEY_USERTYPE_STRING = "usertype";
	private static final String KEY_OPENID_STRING = "openid";
	private static final String KEY_TYPE_STRING = "keytype";

	private static final String DESCRIPTION = "获取登陆用户的云之家工作圈成功，但是无法获得租户中用户的完整信息。";
	private static final String INVOKE_MSERVICE_ERROR = "调用微服务失败，可能节点未启动完成，请等待。";
	private static Log logger = LogFactory.getLog(LoginAPI.class);
	/**
	 * Name of the JVM system property read by isOpenIDAllow; it is spelled "opeid" and must be set
	 * with exactly that spelling.
	 */
	private static String IS_OPEN_LOGIN_ALLOW = "is_opeid_login_allow";

	/**
	 * Ends an API session. The token is taken from the access_token query parameter first, then
	 * from the JSON body of a POST. A request with no token at all still gets a success reply,
	 * because removal is simply skipped.
	 */
	public void logout() {
		ApiRequestContext ctx = ApiRequestContext.get();
		HttpServletRequest req = ctx.getRequest();
		HttpServletResponse resp = ctx.getResponse();
		// Cross-domain headers are set before the try block, so they are present on both success
		// and error replies.
		LoginUtils.allowCrossDomain(req, resp); // 设置跨域访问属性在此处设置
		try {
			String access_token = ctx.getRequest().getParameter(ACCESS_TOKEN);

			if (StringUtils.isEmpty(access_token)) {
				// Only POST bodies are inspected; a GET without the parameter ends with an empty
				// token and a success reply.
				if ("post".equalsIgnoreCase(ctx.getRequest().getMethod())) {
					String sPostData = ctx.getPostData();
					if (StringUtils.isNotEmpty(sPostData)) {
						// The body is read twice, once as raw text for the emptiness check above
						// and once parsed into a map; a body that does not parse to a map leaves
						// the token empty.
						Map<String, String> mapReq = (Map<String, String>) ctx.getPostData(HashMap.class);
						if (mapReq != null) {
							access_token = mapReq.get(ACCESS_TOKEN);
						}
					}
				}
			}

			if (!StringUtils.isEmpty(access_token)) {
				// Removing the session makes the token unusable for later API calls; nothing is
				// checked about whether a session existed.
				SessionManager.removeSession(access_token);
			}
			Map<String, Object> mpERPLogin = new HashMap<String, Object>();
			mpERPLogin.put(SUCCESS, true);
			mpERPLogin.put(ERROR_CODE, "0");
			mpERPLogin.put(ERROR_DESC, "");

			ctx.writeSuccess(mpERPLogin);
		} catch (KDException e) {
			logger.info("API请求退出失败:" + e.getMessage());
			// KDException replies use the code carried by the exception, so callers can tell these
			// failures apart from the generic "8".
			this.outputErrorMessage(ctx, e.getErrorCode().getCode(), e.getMessage());
			return;
		} catch (Exception ex) {
			logger.error(ex);
			ctx.writeError(
					"8",
					String.format(
							Resources.getString(UNKNOW_ERROR, LOGIN_API_3, BOS_LOGIN),
							ex.getMessage()));
			logger.error("API退出登录失败:" + ex.getMessage());
		} finally {
			// Runs on every path, including the early return in the KDException branch.
			ctx.close();
		}
	}

	/**
	 * Same token lookup and session removal as logout, but the success reply is serialised with
	 * Jackson and written straight to the servlet output stream as UTF-8 text/json instead of
	 * through ctx.writeSuccess.
	 */
	public void loginout() {
		ApiRequestContext ctx = ApiRequestContext.get();
		HttpServletRequest req = ctx.getRequest();
		HttpServletResponse resp = ctx.getResponse();
		LoginUtils.allowCrossDomain(req, resp); // 设置跨域访问属性在此处设置
		try {
			String access_token = ctx.getRequest().getParameter(ACCESS_TOKEN);

			if (StringUtils.isEmpty(access_token)) {
				if ("post".equalsIgnoreCase(ctx.getRequest().getMethod())) {
					String sPostData = ctx.getPostData();
					if (StringUtils.isNotEmpty(sPostData)) {
						Map<String, String> mapReq = (Map<String, String>) ctx.getPostData(HashMap.class);
						if (mapReq != null) {
							access_token = mapReq.get(ACCESS_TOKEN);
						}
					}
				}
			}

			if (!StringUtils.isEmpty(access_token)) {
				SessionManager.removeSession(access_token);
			}

			Map<String, Object> mpERPLogin = new HashMap<String, Object>();
			mpERPLogin.put(SUCCESS, true);
			mpERPLogin.put(ERROR_CODE, "0");
			mpERPLogin.put(ERROR_DESC, "");
			resp.setContentType("text/json;charset=utf-8");
			// Closing this writer also closes the response stream, so nothing more can be written
			// to the response after the success body.
			OutputStreamWriter writer = new OutputStreamWriter(resp.getOutputStream(), "UTF-8");
			writer.write(new ObjectMapper().writeValueAsString(mpERPLogin));
			writer.flush();
			writer.close();

		} catch (KDException e) {
			logger.error("API请求退出失败:" + e.getMessage());
			this.outputErrorMessage(ctx, e.getErrorCode().getCode(), e.getMessage());
			return;
		} catch (Exception ex) {
			logger.error(ex);
			ctx.writeError(
					"8",
					String.format(
							Resources.getString(UNKNOW_ERROR, LOGIN_API_3, BOS_LOGIN),
							ex.getMessage()));
			logger.error("API退出登录失败:" + ex.getMessage());
		} finally {
			ctx.close();
		}
	}

	/**
	 * Login for the upgrade service: a non-empty post body is required, then a service probe must
	 * succeed before login4Upgrade creates a session. Any exception that reaches this method,
	 * including a rethrown KDException, is reported with code "8".
	 */
	public void upgradeLogin() {
		logger.info("升级服务API请求登录开始.");
		ApiRequestContext ctx = ApiRequestContext.get();
		try {
			String sPostData = ctx.getPostData();
			if (StringUtils.isEmpty(sPostData)) {
				logger.error("2" + LOGGER_CANT_POST_DATA);
				ctx.writeError("2", Resources.getString(LOGGER_CANT_POST_DATA, LOGIN_API_0, BOS_LOGIN));
				return;
			} else {
				// The probe is needed so that a node whose services are still starting gets a
				// clear "wait" message instead of a failure deep inside session creation.
				if (isInvokeMserviceError(ctx)) {
					ctx.writeError("8",
							String.format(Resources.getString(INVOKE_MSERVICE_ERROR, "LoginAPI_31", BOS_LOGIN)));
					return;
				}
				login4Upgrade(ctx);
			}
		} catch (Exception ex) {
			ctx.writeError("8", ex.getMessage());
			logger.error(ex);
			return;
		} finally {
			ctx.close();
			logger.info("升级服务API请求登录完成。");
		}

	}

	/**
	 * Treats any exception from a FormService.checkGuestAccess call for the pc_main_console form
	 * as a sign the service layer is not ready. The call's return value is ignored; only whether
	 * it throws matters.
	 */
	private boolean isInvokeMserviceError(ApiRequestContext ctx) {
		try {
			String billFormId = "pc_main_console";
			DispatchServiceHelper.invokeBOSService("FormService", "checkGuestAccess", billFormId);
			return false;
		} catch (Exception e) {
			logger.error(e);
			return true;
		}
	}

	/**
	 * Issues an app token for a third-party application from its appId and secret and returns it
	 * with an expiry time. The steps run in order: body present and parsable, language set, tenant
	 * code from the request, account resolved, then the token is requested. A failure at any step
	 * produces an error reply instead.
	 */
	public void getAppToken() {
		logger.info("API请求登录");
		ApiRequestContext ctx = ApiRequestContext.get();
		HttpServletRequest req = ctx.getRequest();
		HttpServletResponse resp = ctx.getResponse();
		LoginUtils.allowCrossDomain(req, resp);
		try {
			String sPostData = ctx.getPostData();
			if (StringUtils.isEmpty(sPostData)) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						new Object[] { Resources.getString(LOGGER_CANT_POST_DATA, LOGIN_API_0, BOS_LOGIN) });
			}

			Map<String, String> mapReq = ctx.getPostData(HashMap.class);
			if (mapReq == null) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						new Object[] { Resources.getString(LOGGER_PARAM_FORMAT_ERROR, LOGIN_API_1, BOS_LOGIN) });
			}
			// The language is chosen from the request map and set before the account and token
			// lookups, so those later calls run with it already set.
			Lang lang = LoginLangUtils.getLoginLanguage(mapReq);
			LoginLangUtils.setLang(lang);
			String accountIdParameter = mapReq.get(KEY_ACCOUNT_ID_STRING);

			// The tenant code comes from the request through RevProxyUtil, not from the body; an
			// empty result stops the call with LoginAPI_2.
			String tenantNo = RevProxyUtil.getTenantCode(req);
			if (StringUtils.isEmpty(tenantNo)) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] {Resources.getString("参数错误:tenantid不能获取，请联系系统管理员 ！", "LoginAPI_2", BOS_LOGIN)});
			}
			String appId = mapReq.get( KEY_APP_ID_STRING);
			String appSecuret = mapReq.get(KEY_APPSECRET_STRING);
			if (StringUtils.isEmpty(appSecuret)) {
				appSecuret = mapReq.get(KEY_APPSECURET_STRING);
			}		
			Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantNo);

			String appToken = ThirdAPIAPPUtils.getAppToken(currentCenter, lang.name(), appId, appSecuret);
			Map<String, Object> mpERPLogin = new HashMap<String, Object>();
			mpERPLogin.put(SUCCESS, true);
			mpERPLogin.put(ERROR_CODE, "0");
			mpERPLogin.put(ERROR_DESC, "");
			mpERPLogin.put("app_token", appToken);

			// expire_time is an absolute epoch-millisecond value computed from the resolved
			// account's tenant id, not a duration.
			long expireTime = getExpiredTime(currentCenter.getTenantId());
			mpERPLogin.put("expire_time", expireTime);
			ctx.writeSuccess(mpERPLogin);
		} catch (KDException e) {
			logger.info("API请求登录失败:" + e.getMessage());
			this.outputErrorMessage(ctx, e.getErrorCode().getCode(), e.getMessage());
			return;
		} catch (Exception ex) {
			ctx.writeError("8",
					String.format(Resources.getString(UNKNOW_ERROR, LOGIN_API_3, BOS_LOGIN), ex.getMessage()));
			logger.error("API请求登录失败:" + ExceptionUtils.getExceptionStackTraceMessage(ex));
		} finally {
			ctx.close();
		}
	}

	/**
	 * Thin wrapper so both the KDException branches and other code write errors through one place.
	 */
	private void outputErrorMessage(ApiRequestContext ctx, String errorCode, String message) {
		ctx.writeError(errorCode, message);
	}

	/**
	 * Adds the tenant's token timeout in seconds to the current local time and converts it to
	 * epoch milliseconds in the JVM's default zone. Example: a timeout of 7200 gives roughly the
	 * current time in milliseconds plus 7,200,000.
	 */
	private long getExpiredTime(String tenantId) {
		LocalDateTime now = LocalDateTime.now();
		now = now.plusSeconds(ThirdAPIAPPUtils.getTokenTimeout(tenantId));
		long time2 = now.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		return time2;
	}

	/**
	 * Main API login. Step 1 resolves the tenant and language, step 2 verifies the calling app by
	 * apptoken or by appId plus secret, and step 3 finds the user by password, user name or
	 * openid. The user must have a non-empty fid and must not be disabled. A JWT or session id is
	 * then returned with expire_time. Requests that carry no app parameters are handed to
	 * loginByPassword while the old interface is enabled.
	 */
	public void login() {
		logger.info("API请求登录");
		ApiRequestContext ctx = ApiRequestContext.get();
		HttpServletRequest req = ctx.getRequest();
		HttpServletResponse resp = ctx.getResponse();
		try {
			// The POST check runs before the body is read, so other methods fail here with a
			// KDException before any parsing.
			LoginUtils.forcePOSTSubmitCheck(req);
			String sPostData = ctx.getPostData();
			if (StringUtils.isEmpty(sPostData)) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						new Object[] { Resources.getString(LOGGER_CANT_POST_DATA, LOGIN_API_0, BOS_LOGIN) });
			}

			Map<String, String> mapReq = ctx.getPostData(HashMap.class);
			if (mapReq == null) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						new Object[] { Resources.getString(LOGGER_PARAM_FORMAT_ERROR, LOGIN_API_1, BOS_LOGIN) });
			}

			// ==================================第1步，根据accountId加tenantNo的值获取正确的租户信息
			// ===============================================//
			String tenantNo = RevProxyUtil.getTenantCode(req);

			// isSupportWayOfOldTenantId returns false, so the tenant code read from the request is
			// the one kept.
			if (isSupportWayOfOldTenantId()) {
				tenantNo = mapReq.get(HCODE_TENANTID);
			}

			if (StringUtils.isEmpty(tenantNo)) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						new Object[] {
								Resources.getString("参数错误:不能获取租户ID，请联系系统管理员！", "LoginAPI_4", BOS_LOGIN) });
			}

			Lang lang = LoginLangUtils.getLoginLanguage(mapReq);
			LoginLangUtils.setLang(lang);
			// ==================================第2步，使用appToken或者appID+appSecuret 验证第3方应用的合法性
			// ===============================================//
			String appToken = mapReq.get("apptoken");
			String appId = mapReq.get(KEY_APP_ID_STRING);
			String appSecuret = mapReq.get(KEY_APPSECRET_STRING);
			if (StringUtils.isEmpty(appSecuret)) {
				appSecuret = mapReq.get(KEY_APPSECURET_STRING);
			}			
			// True when an apptoken is given, or when both appId and a secret are given. Example:
			// appId alone with no secret gives false, which falls to the old interface or, when
			// that is disabled, to the LoginAPI_5 error.
			boolean isNew = StringUtils.isNotEmpty(appToken)
					|| (StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(appSecuret));

			// loginByPassword writes its own reply and closes the context, so this method only
			// returns.
			if (!isNew && isSupportOldInterface()) {// 未传入应用参数时，走老接口
				loginByPassword(mapReq);// 走老接口的密码、OpenID登录方式
				return;
			} else {
				if (!isNew) {
					throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
							new Object[] { Resources.getString("参数错误:appToken必须输入", "LoginAPI_5", BOS_LOGIN) });
				}
			}
			String accountIdParameter = mapReq.get(KEY_ACCOUNT_ID_STRING);

			Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantNo);
			// An apptoken takes priority; appId and secret are checked only when no token is sent.
			if (StringUtils.isNotEmpty(appToken)) {
				boolean isPass = ThirdAPIAPPUtils.checkAppTokenValidation(currentCenter, lang.name(), appToken);
				if (!isPass) {
					throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
							new Object[] { Resources.getString("appToken无效或已经过期.", "LoginAPI_6", BOS_LOGIN) });
				}
			} else {
				String accountId = currentCenter.getAccountId();
				// The lock is checked before the secret is compared, so a locked appId is refused
				// even when the secret is now correct. The message reports the remaining lock time
				// in seconds from LoginUtils.thirdAppIdLockTime.
				if (StrategeUtils.checkAPPIdAndSecretErrorTimesIsLock(accountId, appId)) {
					String lockTime = LoginUtils.thirdAppIdLockTime() + "";
					throw new KDException(LoginErrorCode.loginBizException,
							new Object[] { String.format(
									Resources.getString("不正确的第三方appId或appSecuret的访问错误已连续3次，请在%s秒后再尝试!",
											"ThirdAPIAPPUtils_2", BOS_LOGIN),
									lockTime) });
				}
				// A wrong secret increments the failure counter for this account and appId pair,
				// and a correct one clears it below; the lock check above reads that counter.
				if (!checkAPPIdAndSecret(currentCenter, appId, appSecuret)) {
					StrategeUtils.setCheckAPPIdAndSecretErrorTimesLogic(accountId, appId);
					throw new KDException(LoginErrorCode.loginBizException,
							new Object[] { Resources.getString("不正确的第三方appId或appSecuret!", "ThirdAPIAPPUtils_0",
									BOS_LOGIN) });
				}
				StrategeUtils.clearCheckAPPIdAndSecretErrorTimesLogic(accountId, appId);
			}

			// 处理无需认证的请求
			if(APIMediaHandler.doHanleDonotNeedAuthtication(ctx)) {
				return ;
			}
			
			// With a token, appId is replaced by the app number mapped from that token, so the API
			// context and any JWT carry the real app number rather than a possibly empty request
			// field.
			if (StringUtils.isNotEmpty(appToken)) {
				String appID = ThirdAPIAPPUtils.getAppIdByAppToken(currentCenter, appToken);
				appId = appID;

				// 创建ApiContext上下文
				ThirdAPIAPPUtils.createApiContext(appID, currentCenter);
			} else if (StringUtils.isNotEmpty(appId)) {
				ThirdAPIAPPUtils.createApiContext(appId, currentCenter);
			}

			// ==================================第3步，根据用户user、password登录或者注册登录方案
			// ===============================================//
			Map<String, String> userInfo = null;
			String userType = mapReq.get(KEY_USERTYPE_STRING);
			String password = mapReq.get(KEY_PASSWORD_STRING);
			// A non-empty password always selects password login, even if openid is also sent.
			if (StringUtils.isNotEmpty(password)) {
				userInfo = getPasswordResult(mapReq);// 走用户名+密码登录
			} else {
				// Login without a password is allowed only when the tenant enables it; otherwise
				// the request fails with LoginAPI_29.
				if (!APIUtils.isSupportNonPasswordUserLogin(tenantNo)) {
					throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
							new Object[] { Resources.getString("Apptoken+user的非密码方式不支持。", "LoginAPI_29", BOS_LOGIN) });
				}
				// A missing usertype defaults to "Mobile", which is then turned into a
				// UserProperType; an unrecognised string yields null and the LoginAPI_11 error.
				if (StringUtils.isEmpty(userType)) {
					userType = "Mobile";
				}
				// tenantNo was already checked non-empty above, so this branch depends only on the
				// presence of the user key; a present but empty value is reported as an unknown
				// account.
				if (mapReq.containsKey(KEY_USER_STRING) && StringUtils.isNotEmpty(tenantNo)) {
					String user = mapReq.get(KEY_USER_STRING);
					if (StringUtils.isEmpty(user)) {
						throw new KDException(LoginErrorCode.loginBizException, new Object[] {
								Resources.getString("您的账号在系统中不存在!", "LoginFilter_10",
										BOS_LOGIN) });
					} else {
						UserAuthResult uar = new UserAuthResult();
						UserProperType aType = UserProperType.getUserProperTypeByString(userType);
						if (aType == null) {
							throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
									new Object[] { Resources.getString(
											"参数错误:形式应该为 用户账号、appToken、租户代码、登陆类型和accountId。", "LoginAPI_11",
											BOS_LOGIN) });
						}
						uar.setUserType(aType);
						userInfo = LoginUtils.getUserInfoByUserResultByType(lang, currentCenter, uar, user, isNew);
					}
				}
			}

			// 走OpenID登录
			if (mapReq.containsKey(KEY_OPENID_STRING) && (userInfo == null)) {
				String sOpenID = mapReq.get(KEY_OPENID_STRING);
				if (StringUtils.isEmpty(sOpenID)) {
					throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
							new Object[] { Resources.getString("参数错误，参数需要以JSON格式传入，且包括指定的用户OpenID、租户代码。",
									"LoginAPI_7", BOS_LOGIN) });
				}
				userInfo = LoginUserService.getErpUserInfo(currentCenter, sOpenID, lang.name());
				logger.info("API-OPEN请求登录成功。");
			}
			if (userInfo == null) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						new Object[] { Resources
								.getString("参数错误:形式应该为 用户账号、appToken、租户代码、登陆类型和accountId。", "LoginAPI_11", BOS_LOGIN) });
			}

			// fid is the user id in the returned map; without it no session or token is created.
			String userId = userInfo.get("fid");
			if (StringUtils.isEmpty(userId)) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						new Object[] { Resources.getString("参数错误，相应的用户不存在。", "LoginAPI_8", BOS_LOGIN) });
			}
			String fenable = userInfo.get("fenable");
			if (!StringUtils.isEmpty(fenable)) {
				// Only an explicit Constants.NO in fenable rejects the user; a missing or empty
				// flag lets login continue.
				if (Constants.NO.equals(fenable)) {
					throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
							new Object[] { Resources.getString("用户已经被禁用。", "LoginAPI_28", BOS_LOGIN) });
				}
			}
			// Copying accCompanyId into the user map carries it into the session or JWT payload
			// built below.
			String accCompanyId = mapReq.get("accCompanyId");
			if (StringUtils.isNotEmpty(accCompanyId)) {
				userInfo.put("accCompanyId", accCompanyId);
			}

			String keyType = mapReq.get(KEY_TYPE_STRING);
			String sessionid = "";

			// Computed before the session is created and with tenantNo, the tenant code from the
			// request.
			long expireTime = getExpiredTime(tenantNo);

			// The match is exact and case-sensitive; any other keytype value, or none, creates a
			// server session instead.
			if ("JWT".equals(keyType)) {// 客户端走JWT方式登录
				sessionid = generateJWTToken(appId, currentCenter.getAccountId(), tenantNo, userInfo);
			} else {
				sessionid = SessionUtils.createNewSession4WS(currentCenter, lang,
						NetAddressUtils.getRemoteHost(ApiRequestContext.get().getRequest()), userInfo, LoginClientEnum.API,
						ThirdAPIAPPUtils.getTokenTimeout(currentCenter.getTenantId()));
				if (StringUtils.isNotEmpty(appToken)) {
					// Links the new session id to the apptoken only on the token path; the appId
					// and secret path stores no such link.
					ThirdAPIAPPUtils.setAccessAndAppTokenCach(currentCenter, sessionid, appToken);
				}
			}
			Map<String, Object> mpERPLogin = new HashMap<>();
			mpERPLogin.put(SUCCESS, true);
			mpERPLogin.put(ERROR_CODE, "0");
			mpERPLogin.put(ERROR_DESC, "");
			mpERPLogin.put(ACCESS_TOKEN, sessionid);
			mpERPLogin.put("expire_time", expireTime);
			ctx.writeSuccess(mpERPLogin);

		} catch (KDException e) {
			logger.info(LOGGER_API_LOGIN_FAIL);
			logger.info(e.getMessage());
			// Business errors keep their own code; the generic branch below always uses "8".
			this.outputErrorMessage(ctx, e.getErrorCode().getCode(), e.getMessage());
			return;
		} catch (Exception ex) {
			logger.error(ex);
			logger.error(LOGGER_API_LOGIN_FAIL + ex.getMessage());
			ctx.writeError("8",
					String.format(Resources.getString(UNKNOW_ERROR, LOGIN_API_3, BOS_LOGIN),
							ex.getMessage()));
		} finally {
			ctx.close();
		}
	}

	/**
	 * Builds a JwtInfo marked with the JWT auth type, carrying the account id, the tenant value
	 * passed in, the app number and the whole user map. It then asks the API auth service to sign
	 * it. The returned string is used directly as access_token.
	 */
	private String generateJWTToken(String appId, String accountIdParameter, String tenantId, Map<String, String> userInfo) {
		JwtInfo<Map> jwtInfo = new JwtInfo<>();
		jwtInfo.setAccountId(accountIdParameter);
		jwtInfo.setAuthType(AuthTypeEnum.AUTH_JWT.getId());
		jwtInfo.setTenantId(tenantId);
		jwtInfo.setThirdAppNumber(appId);
		jwtInfo.setData(userInfo);
		return OpenApiServiceManager.getApiAuthService().generateJWTToken(jwtInfo);
	}

	/**
	 * Scans every third-party app of the account for one whose number equals appId and whose
	 * stored password matches the secret, stopping at the first match. It returns false when none
	 * match or the list is empty. The caller only reaches this with a non-empty appId, so the
	 * equals call has a receiver.
	 */
	private boolean checkAPPIdAndSecret(Account currentCenter, String appId, String appSecuret) {
		boolean returnValue = false;
		List<Open3rdapps> allList = AppsService.getAll3rdApps(currentCenter);
		for (Open3rdapps apps : allList) {
			if (appId.equals(apps.getNumber())) {
				if (LoginUtils.checkPassword(appSecuret, apps.getSyspwd())) {
					returnValue = true;
					break;
				}
			}
		}
		return returnValue;
	}

	/**
	 * 密码登录验证，返回用户信息
	 *
	 * @param mapReq
	 *            请求参数，为null时抛出参数错误
	 */
	private Map<String, String> getPasswordResult(Map<String, String> mapReq) {
		logger.info(LOGGER_API_REQ_LOGIN);
		ApiRequestContext ctx = ApiRequestContext.get();
		HttpServletRequest req = ctx.getRequest();
		try {

			if (mapReq == null) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						new Object[] { Resources.getString(LOGGER_PARAM_FORMAT_ERROR, LOGIN_API_1, BOS_LOGIN) });
			}

			Map<String, String> userInfo = null;
			String loginType = mapReq.get("logintype");
			if (mapReq.containsKey("user") && mapReq.containsKey(KEY_PASSWORD_STRING)) {
				// An absent or unrecognised logintype falls back to YzjPublicCloud, so by default
				// the remote passport path in getByUserInfo is used. Any type other than
				// YzjPublicCloud goes to getByJDYun.
				AccountType aType = AccountType.getTypeByString(loginType, AccountType.YzjPublicCloud);
				switch (aType) {
				case YzjPublicCloud:// 走云之家登陆方式
					userInfo = getByUserInfo(ctx, mapReq);
					break;
				case SelfCreate:// 走自建登陆方式
					userInfo = getByJDYun(ctx, mapReq);
					break;
				default:
					userInfo = getByJDYun(ctx, mapReq);
					break;
				}
			}

			if (userInfo == null) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] {
						Resources.getString("参数错误:形式应该为 用户账号、密码、登陆类型和accountId。", "LoginAPI_12", BOS_LOGIN) });
			}
			return userInfo;
		} catch (KDException e) {
			logger.info(LOGGER_API_LOGIN_FAIL + e.getMessage());
			throw e;
		} catch (Exception ex) {
			logger.error(LOGGER_API_LOGIN_FAIL + ex.getMessage());
			throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
					new Object[] { String.format(UNKNOW_ERROR, ex.getMessage()) });
		}
	}

	/**
	 * Returns false, so each caller keeps the tenant code from RevProxyUtil and the tenantid body
	 * field is not used.
	 */
	private boolean isSupportWayOfOldTenantId() {
		boolean isSupport = false;
		return isSupport;
	}

	/**
	 * 通过系统属性login.api.supprted.old控制是否支持老的接口，默认支持。
	 */
	private boolean isSupportOldInterface() {
		boolean isSupported = true;
		String supportString = System.getProperty("login.api.supprted.old");
		if (supportString != null && "false".equalsIgnoreCase(supportString.trim())) {
			isSupported = false;
		}
		return isSupported;
	}

	/**
	 * Creates an API session for a fixed placeholder user, with fid and forgid "0", an empty name
	 * and openid, and userType "1", in the tenant taken from the request. The session id is
	 * returned under both access_token and KERPSESSIONID. An empty session id is reported with
	 * code "7", a KDException is written with its own code and rethrown, and other exceptions are
	 * written with code "3".
	 */
	private void login4Upgrade(ApiRequestContext ctx) {
		try {
			// The caller has already checked that the body is non-empty, so the map is parsed here
			// without repeating that check.
			Map<String, String> req = (Map<String, String>) ctx.getPostData(HashMap.class);
			String tenantId = RevProxyUtil.getTenantCode(ctx.getRequest());
			Map<String, String> user = new HashMap<>();
			user.put("forgid", "0");
			user.put("fid", "0");
			user.put("ftruename", "");
			user.put("fopenid", "");
			user.put("userType", "1");
			// A missing accountId is passed on as an empty string rather than null.
			String accountIdParameter = req.get(KEY_ACCOUNT_ID_STRING) != null ? req.get(KEY_ACCOUNT_ID_STRING) : "";
			Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);
			String sessionid = SessionUtils.createNewSession4WS(currentCenter, LoginLangUtils.getLoginLanguage(req),
					NetAddressUtils.getRemoteHost(ApiRequestContext.get().getRequest()), user, LoginClientEnum.API,
					ThirdAPIAPPUtils.getTokenTimeout(currentCenter.getTenantId()));
			if (StringUtils.isEmpty(sessionid)) {
				logger.error("升级服务登录时" + LOGGER_CANT_CREATE_CONVERSATION);
				ctx.writeError("7",
						Resources.getString("升级服务登录错误，" + LOGGER_CANT_CREATE_CONVERSATION, "LoginAPI_13", BOS_LOGIN));
				return;
			}
			Map<String, Object> mpERPLogin = new HashMap<String, Object>();

			mpERPLogin.put(SUCCESS, true);
			mpERPLogin.put(ERROR_CODE, "0");
			mpERPLogin.put(ERROR_DESC, "");
			mpERPLogin.put(ACCESS_TOKEN, sessionid);
			mpERPLogin.put("KERPSESSIONID", sessionid);
			ctx.writeSuccess(mpERPLogin);
		} catch (KDException e) {
			logger.info(e.getMessage());
			ErrorCode code = e.getErrorCode();
			ctx.writeError(code.getCode(), e.getMessage());
			throw e;
		} catch (Exception ex) {
			logger.error(ex);
			ctx.writeError("3", ex.getMessage());
		}
	}

	/**
	 * 老接口的密码或OpenID登录
	 *
	 * @param mapReq
	 *            请求参数，为null时返回参数错误
	 */
	public void loginByPassword(Map<String, String> mapReq) {
		logger.info(LOGGER_API_REQ_LOGIN);
		ApiRequestContext ctx = ApiRequestContext.get();
		HttpServletRequest req = ctx.getRequest();
		HttpServletResponse resp = ctx.getResponse();

		try {

			if (mapReq == null) {
				ctx.writeError("2", Resources.getString(LOGGER_PARAM_FORMAT_ERROR, LOGIN_API_1, BOS_LOGIN));
				return;
			}

			String loginType = mapReq.get("logintype");
			if (mapReq.containsKey("user") && mapReq.containsKey(KEY_PASSWORD_STRING)) {
				AccountType aType = AccountType.getTypeByString(loginType, AccountType.YzjPublicCloud);
				switch (aType) {
				case YzjPublicCloud:// 走云之家登陆方式
					this.loginByUserInfo(ctx, mapReq);
					break;
				case SelfCreate:// 走自建登陆方式
					this.loginByJDYun(ctx, mapReq);
					break;
				default:
					this.loginByJDYun(ctx, mapReq);
					break;
				}
				// Returns right after the selected method runs; those methods write their own
				// replies.
				return;
			}

            // 走OpenID登录
            if(isOpenIDAllow()){
                 if (mapReq.containsKey("openid")) {
                    loginByOpenID(ctx, mapReq);
                    logger.info("API-OPEN请求登录成功。");
                    return;
                 }
            }

			ctx.writeError("1", Resources.getString("参数错误:形式应该为 用户账号、密码、租户代码、登陆类型和accountId。", "LoginAPI_14", BOS_LOGIN));
		} catch (KDException e) {
			logger.info(LOGGER_API_LOGIN_FAIL + e.getMessage());
			ctx.writeError("1", e.getMessage());
			return;
		} catch (Exception ex) {
			logger.error(ex);
			ctx.writeError("8",
					String.format(Resources.getString(UNKNOW_ERROR, LOGIN_API_3, BOS_LOGIN),
							ex.getMessage()));
			logger.error(LOGGER_API_LOGIN_FAIL + ex.getMessage());
		} finally {
			ctx.close();
		}
	}

	/**
	 * 是否允许第三方OPENID免登录
	 */
	public static boolean isOpenIDAllow() {
		boolean isAllow = false;
		if (System.getProperty(IS_OPEN_LOGIN_ALLOW) != null) {
			String allowString = System.getProperty(IS_OPEN_LOGIN_ALLOW);
			if (allowString != null) {
				try {
					isAllow = Boolean.parseBoolean(allowString);
				} catch (Exception e) {
					logger.error("isOpenIDAllow:", e);
				}
			}
		}
		return isAllow;
	}

	/**
	 * OPENID登录验证，成功后写出会话信息
	 *
	 * @param mpReq
	 *            请求参数
	 */
	private void loginByOpenID(ApiRequestContext ctx, Map<String, String> mpReq) {
		String sOpenID = null;
		String tenantNo = null;
		try {
			sOpenID = mpReq.get(KEY_OPENID_STRING);
			tenantNo = RevProxyUtil.getTenantCode(ctx.getRequest());
			if (isSupportWayOfOldTenantId()) {// 兼容旧的tenantid传参方式
				tenantNo = mpReq.get(HCODE_TENANTID);
			}
			// Both the openid and the tenant code must be non-empty; otherwise code "1" is written
			// and nothing else runs.
			if (StringUtils.isEmpty(sOpenID) || StringUtils.isEmpty(tenantNo)) {
				logger.error("请求参数错误，应该为两个参数或者部分参数没有赋值。");
				ctx.writeError("1", Resources.getString("参数错误，参数需要以JSON格式传入，且包括指定的用户OpenID。", "LoginAPI_15", BOS_LOGIN));
				return;
			}
			String accountIdParameter = mpReq.get(KEY_ACCOUNT_ID_STRING);
			Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantNo);
			Lang lang = LoginLangUtils.getLang(mpReq.get("language"));
			Map<String, String> mpErpUser = LoginUserService.getErpUserInfo(currentCenter, sOpenID, lang.name());
			String sessionid = null;
			if ("0".equals(mpErpUser.get(SUCCESS))) {
				logger.error(String.format("无法获取租户中指定用户的登录信息，租户=%s,用户Openid=%s。", tenantNo, sOpenID));
				ctx.writeError("6",
						Resources.getString("租户错误，租户无指定用户，无法登录。", "LoginAPI_16", BOS_LOGIN));
				return;
			}

			boolean isProd = true;
			sessionid = SessionUtils.createNewSession4WS(currentCenter, LoginLangUtils.getLoginLanguage(mpReq),
					NetAddressUtils.getRemoteHost(ApiRequestContext.get().getRequest()), mpErpUser, LoginClientEnum.API,
					ThirdAPIAPPUtils.getTokenTimeout(currentCenter.getTenantId()));
			if (StringUtils.isEmpty(sessionid)) {
				logger.error(LOGGER_CANT_CREATE_CONVERSATION);
				ctx.writeError("7",
						Resources.getString("登录错误，" + LOGGER_CANT_CREATE_CONVERSATION, "LoginAPI_17", BOS_LOGIN));
				return;
			}
			Map<String, Object> mpERPLogin = new HashMap<String, Object>();

			mpERPLogin.put(SUCCESS, true);
			mpERPLogin.put(ERROR_CODE, "0");
			mpERPLogin.put(ERROR_DESC, "");
			mpERPLogin.put(ACCESS_TOKEN, sessionid);
			mpERPLogin.put("KERPSESSIONID", sessionid);
			ctx.writeSuccess(mpERPLogin);
		} catch (KDException e) {
			ErrorCode code = e.getErrorCode();
			ctx.writeError(code.getCode(), e.getMessage());
			throw e;
		} catch (Exception ex) {
			logger.error(ex);
			ctx.writeError("3", ex.getMessage());
			throw ex;
		}
	}

	/**
	 * 自建用户方式登录，成功后写出会话信息
	 *
	 * @param mpReq
	 *            请求参数
	 */
	private void loginByJDYun(ApiRequestContext ctx, Map<String, String> mpReq) {
		String sUserNum = null;
		String sPassword = null;
		String tenantId = null;

		try {
			sUserNum = mpReq.get(KEY_USER_STRING);
			sPassword = mpReq.get(KEY_PASSWORD_STRING);
			tenantId = RevProxyUtil.getTenantCode(ctx.getRequest());
			if (isSupportWayOfOldTenantId()) {
				tenantId = mpReq.get(HCODE_TENANTID);
			}
			Lang lang = LoginLangUtils.getLoginLanguage(mpReq);
			LoginLangUtils.setLang(lang);
			if (StringUtils.isEmpty(sUserNum) || StringUtils.isEmpty(sPassword)) {
				logger.error("请求参数错误，用户名、密码、租户必须全部输入。");
				ctx.writeError("1", Resources.getString("参数错误，参数需要以JSON格式传入，且包括用户名、密码。",
						"LoginAPI_18", BOS_LOGIN));
				return;
			}
			String accountIdParameter = mpReq.get(KEY_ACCOUNT_ID_STRING) != null
					? mpReq.get(KEY_ACCOUNT_ID_STRING) : "";
			
			Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);
			Map<String, String> userInfo = LoginUserService.getErpUserInfoByPhone(currentCenter, sUserNum,
					lang.name());

			// Lookup order is phone, then user name, then email. Example: phone gives an empty
			// map, so the user name is tried; if that map has no fid, email is tried. A null
			// result from the phone lookup skips both fallbacks and goes straight to the error
			// below.
			if (userInfo != null && userInfo.size() == 0) {
				userInfo = LoginUserService.getErpUserInfoByUserName(currentCenter, sUserNum, lang.name());
			}
			if (userInfo != null && !userInfo.containsKey("fid")) {
				userInfo = LoginUserService.getErpUserInfoByEmail(currentCenter, sUserNum, lang.name());
			}
			if (userInfo == null || userInfo.size() == 0) {
				// checkUserEnable runs before the generic message, so it can raise its own error
				// for that account before the generic "user name or password" message is thrown.
				LoginUtils.checkUserEnable(currentCenter, sUserNum);
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] {
						ResManager.loadKDString("用户名或密码错误。", "LoginAction_10", BOS_LOGIN) });
			}
			String userId = userInfo.get("fid");
			if (StringUtils.isEmpty(userId)) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] {
						ResManager.loadKDString("用户名或密码错误。", "LoginAction_10", BOS_LOGIN) });
			}
			// The lock check comes before password authentication, so a locked user is refused
			// without the password being tested.
			PswStrategyUtils.isLocked(currentCenter, userId);

			UserAuthResult uar;
			uar = SelfCreateAuth.loginByUserAndPassword(sUserNum, sPassword, currentCenter, userInfo);

			if (uar == null || uar.getUserType() == UserProperType.Unknown || !uar.isSucess()) {
				String resp = Resources.getString("系统中无法验证您的账号信息。", "LoginAPI_19", BOS_LOGIN);
				if (uar != null && !StringUtils.isEmpty(uar.getErrDesc())) {
					resp = uar.getErrDesc();
				}
				// On failure the wrong-password counter is raised under the WEB client label. The
				// message thrown is whatever handleAfterLogon returns, which replaces the text
				// taken from the auth result. The userid value must parse as a long, or parsing
				// throws.
				PswStrategyService.insertDefaultPSW(currentCenter);
				StrategeUtils.addPasswordWrongTimes(currentCenter, userId, LoginClientEnum.WEB.toString());
				resp = PswStrategyService.handleAfterLogon(currentCenter, Long.valueOf(Long.parseLong(userInfo.get(HCODE_USERID))),
						false, NetAddressUtils.getRemoteHost(ctx.getRequest()));
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] { resp });
			}

			// A correct password can still be refused when it breaks the password strategy; the
			// non-empty message from verifyPSWStrategy is returned to the caller.
			String verifyPSWStrategyMsg = PswStrategyUtils.verifyPSWStrategy(currentCenter,
					Long.parseLong(userId), sPassword);
			if (StringUtils.isNotEmpty(verifyPSWStrategyMsg)) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						new Object[] { verifyPSWStrategyMsg });
			}
			// Records the successful logon before the session is created, using the userid field
			// of the user map.
			PswStrategyService.handleAfterLogon(currentCenter, Long.valueOf(Long.parseLong(userInfo.get(HCODE_USERID))),
					true, NetAddressUtils.getRemoteHost(ctx.getRequest()));
			String sessionid = "";

			if (userInfo != null) {
				sessionid = SessionUtils.createNewSession(ApiRequestContext.get().getRequest(), ApiRequestContext.get().getResponse(),
						currentCenter, lang, NetAddressUtils.getRemoteHost(ctx.getRequest()), userInfo,
						LoginClientEnum.API);
			}

			Map<String, Object> mpERPLogin = new HashMap<String, Object>();

			mpERPLogin.put(SUCCESS, true);
			mpERPLogin.put(ERROR_CODE, "0");
			mpERPLogin.put(ERROR_DESC, "");
			mpERPLogin.put(ACCESS_TOKEN, sessionid);
			mpERPLogin.put("KERPSESSIONID", sessionid);
			ctx.writeSuccess(mpERPLogin);
		} catch (KDException e) {
			logger.info(e.getMessage());
			ErrorCode code = e.getErrorCode();
			ctx.writeError(code.getCode(), e.getMessage());
			throw e;
		} catch (Exception ex) {
			logger.error(ex);
			ctx.writeError("3", ex.getMessage());
		}
	}

	/**
	 * 自建用户方式验证，返回用户信息
	 *
	 * @param mpReq
	 *            请求参数
	 */
	private Map<String, String> getByJDYun(ApiRequestContext ctx, Map<String, String> mpReq) {
		String sUserNum = null;
		String sPassword = null;
		String tenantId = null;
		try {
			sUserNum = mpReq.get(KEY_USER_STRING);
			sPassword = mpReq.get(KEY_PASSWORD_STRING);
			tenantId = RevProxyUtil.getTenantCode(ctx.getRequest());
			if (isSupportWayOfOldTenantId()) {
				tenantId = mpReq.get(HCODE_TENANTID);
			}
			Lang lang = LoginLangUtils.getLoginLanguage(mpReq);
			LoginLangUtils.setLang(lang);
			if (StringUtils.isEmpty(sUserNum) || StringUtils.isEmpty(sPassword)) {
				logger.error("请求参数错误，用户名、密码、租户必须全部输入。");
				throw new KDException(new ErrorCode("1",
						Resources.getString("参数错误，参数需要以JSON格式传入，且包括用户名、密码。", "LoginAPI_18", BOS_LOGIN)),
						new Object[0]);
			}
			String accountIdParameter = mpReq.get(KEY_ACCOUNT_ID_STRING) != null
					? mpReq.get(KEY_ACCOUNT_ID_STRING) : "";
			
			Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);

			UserAccount userAccount = new UserAccount(sUserNum, sPassword);
			Map<String, Object> userInfo = StrategeUtils.getUserId(ctx.getRequest(), sUserNum, currentCenter);
			String userId = null;
			// A null or empty map, or one without userId, is treated as an unknown user after
			// checkUserEnable has had its chance to report a more specific error.
			if (userInfo == null || userInfo.size() == 0 || userInfo.get("userId") == null) {
				LoginUtils.checkUserEnable(currentCenter, sUserNum);
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						new Object[] { ResManager.loadKDString("用户名或密码错误。", "LoginAction_10", BOS_LOGIN) });
			}
			userId = userInfo.get("userId").toString();
			PswStrategyUtils.isLocked(currentCenter, userId);

			UserAuthResult uar;
			uar = SelfCreateAuth.loginByUserAndPassword(userAccount, currentCenter);
			if (uar == null || uar.getUserType() == UserProperType.Unknown || !uar.isSucess()) {
				String resp = ResManager.loadKDString("系统中无法验证您的账号信息。", "LoginAPI_19", BOS_LOGIN);
				if (uar != null && !StringUtils.isEmpty(uar.getErrDesc())) {
					resp = uar.getErrDesc();
				}

				// The failure is counted and handleAfterLogon is called, and its returned text
				// becomes the thrown message.
				StrategeUtils.addPasswordWrongTimes(currentCenter, userId, LoginClientEnum.WEB.toString());

				resp = PswStrategyService.handleAfterLogon(currentCenter, Long.valueOf(Long.parseLong(userId)),
						false, NetAddressUtils.getRemoteHost(ctx.getRequest()));
				throw new KDException(LoginErrorCode.loginBizException, new Object[] { resp });
			}

			String verifyPSWStrategyMsg = PswStrategyUtils.verifyPSWStrategy(currentCenter,
					Long.parseLong(userId), sPassword);
			if (StringUtils.isNotEmpty(verifyPSWStrategyMsg)) {
				throw new KDException(LoginErrorCode.loginBizException, new Object[] { verifyPSWStrategyMsg });
			}
			PswStrategyService.handleAfterLogon(currentCenter, Long.valueOf(Long.parseLong(userId)), true,
					NetAddressUtils.getRemoteHost(ctx.getRequest()));
			// 走自验证用户登陆流程
			String user = String.valueOf(uar.getUser());
			logger.info(String.format("用户%s登录默认租户。", user));
			Map<String, String> userResult = LoginUtils.getUserInfoByUserResult(lang, currentCenter, uar, user);
			return userResult;
		} catch (KDException e) {
			logger.info(e.getMessage());
			ErrorCode code = e.getErrorCode();
			throw e;
		} catch (Exception ex) {
			logger.error(ex);
			ctx.writeError("3", ex.getMessage());
			throw ex;
		}
	}

	/**
	 * 云之家方式登录，成功后写出会话信息
	 *
	 * @param mpReq
	 *            请求参数
	 */
	private void loginByUserInfo(ApiRequestContext ctx, Map<String, String> mpReq) {
		String sUserNum = null;
		String sPassword = null;
		String tenantId = null;

		try {
			sUserNum = mpReq.get(KEY_USER_STRING);
			sPassword = mpReq.get(KEY_PASSWORD_STRING);
			tenantId = RevProxyUtil.getTenantCode(ctx.getRequest());
			if (isSupportWayOfOldTenantId()) {
				tenantId = mpReq.get(HCODE_TENANTID);
			}
			Lang lang = LoginLangUtils.getLoginLanguage(mpReq);
			LoginLangUtils.setLang(lang);
			if (StringUtils.isEmpty(sUserNum) || StringUtils.isEmpty(sPassword)) {
				logger.error("请求参数错误，应该为三个参数或者部分参数没有赋值。");
				ctx.writeError("1", Resources.getString("参数错误，参数需要以JSON格式传入，且包括指定的用户账号、密码。",
						"LoginAPI_20", BOS_LOGIN));
				return;
			}
			Map<String, Object> mpYTXZ = getYTXZAccessToken(sUserNum, sPassword);
			// The success entry is always a Boolean in maps from getYTXZAccessToken, so the
			// unboxing cast holds.
			if (!(boolean) mpYTXZ.get(SUCCESS)) {
				logger.error(LOGGER_CANT_GET_PASS_CHECK);
				ctx.writeSuccess(mpYTXZ);
				return;
			}

			String sAccessToken = mpYTXZ.get(ACCESS_TOKEN).toString();
			// uid is read through toString and parsed, since the map may hold it as a number or a
			// string.
			long userid = Long.parseLong(mpYTXZ.get("uid").toString());
			Map<String, Object> mpUserLogininfo = getUserLoginInfo(sAccessToken, userid, tenantId, lang.name());
			String sessionid = null;
			if (!(boolean) mpUserLogininfo.get(SUCCESS)) {
				logger.error(String.format("无法获取租户中指定用户的登录信息，租户=%s,用户=%s。", tenantId, userid));
				ctx.writeSuccess(mpUserLogininfo);
				return;
			}
			String accountIdParameter = mpReq.get(KEY_ACCOUNT_ID_STRING);
			// The account is resolved only after the remote user lookup succeeded, and its tenant
			// id sets the session timeout.
			Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);
			sessionid = SessionUtils.createNewSession4WS(currentCenter, lang,
					NetAddressUtils.getRemoteHost(ApiRequestContext.get().getRequest()), (Map<String, String>) mpUserLogininfo.get(USERINFO),
					LoginClientEnum.API, ThirdAPIAPPUtils.getTokenTimeout(currentCenter.getTenantId()));
			if (StringUtils.isEmpty(sessionid)) {
				logger.error(LOGGER_CANT_CREATE_CONVERSATION);
				ctx.writeError("7",
						Resources.getString(LOGGER_CANT_CREATE_CONVERSATION, "LoginAPI_21", BOS_LOGIN));
				return;
			}
			Map<String, Object> mpERPLogin = new HashMap<String, Object>();
			mpERPLogin.put(SUCCESS, true);
			mpERPLogin.put(ERROR_CODE, "0");
			mpERPLogin.put(ERROR_DESC, "");
			mpERPLogin.put(ACCESS_TOKEN, sessionid);
			mpERPLogin.put("KERPSESSIONID", sessionid);
			ctx.writeSuccess(mpERPLogin);

		} catch (KDException e) {
			ErrorCode code = e.getErrorCode();
			ctx.writeError(code.getCode(), e.getMessage());
			throw e;
		} catch (Exception ex) {
			logger.error(ex);
			ctx.writeError("3", ex.getMessage());
			throw new KDException(LoginErrorCode.loginBizException, new Object[] { ex.getMessage() });
		}
	}

	/**
	 * 云之家方式验证，返回用户信息
	 *
	 * @param mpReq
	 *            请求参数
	 */
	private Map<String, String> getByUserInfo(ApiRequestContext ctx, Map<String, String> mpReq) {
		String sUserNum = null;
		String sPassword = null;
		String tenantId = null;

		try {
			sUserNum = mpReq.get(KEY_USER_STRING);
			sPassword = mpReq.get(KEY_PASSWORD_STRING);
			tenantId = RevProxyUtil.getTenantCode(ctx.getRequest());
			if (isSupportWayOfOldTenantId()) {
				tenantId = mpReq.get(HCODE_TENANTID);
			}
			Lang lang = LoginLangUtils.getLoginLanguage(mpReq);
			LoginLangUtils.setLang(lang);
			if (StringUtils.isEmpty(sUserNum) || StringUtils.isEmpty(sPassword)) {
				logger.error("请求参数错误，应该为三个参数或者部分参数没有赋值。");
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						new Object[] { Resources.getString("参数错误，参数需要以JSON格式传入，且包括指定的用户账号、密码。",
								"LoginAPI_20", BOS_LOGIN) });
			}
			Map<String, Object> mpYTXZ = getYTXZAccessToken(sUserNum, sPassword);
			if (!(boolean) mpYTXZ.get(SUCCESS)) {
				logger.error(LOGGER_CANT_GET_PASS_CHECK);
				logger.error("云之家返回内容");
				logger.error(mpYTXZ.toString());
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] {
						Resources.getString(LOGGER_CANT_GET_PASS_CHECK, "LoginAPI_22", BOS_LOGIN) });
			}

			String sAccessToken = mpYTXZ.get(ACCESS_TOKEN).toString();
			long userid = Long.parseLong(mpYTXZ.get("uid").toString());
			Map<String, String> mpUserLogininfo = getNewUserLoginInfo(sAccessToken, userid, tenantId, lang.name());
			return mpUserLogininfo;
		} catch (KDException e) {
			logger.info(e.getMessage());
			ErrorCode code = e.getErrorCode();
			throw e;
		} catch (Exception ex) {
			logger.error(ex);
			throw new KDException(LoginErrorCode.loginBizException, new Object[] { ex.getMessage() });
		}
	}

	/**
	 * 获得云通行证
	 */
	public static Map<String, Object> getYTXZAccessToken(String userNum, String password) throws IOException {
		Map<String, Object> mpYTXZ = new HashMap<>();
		String ytxzHost = System.getProperty("YTXZHost");
		String ytxzClient_ID = System.getProperty("YTXZClient_ID");
		String ytxzClient_Secret = System.getProperty("YTXZClient_Secret");

		Map<String, String> mpHeader = new HashMap<String, String>();
		mpHeader.put("Content-Type", "application/x-www-form-urlencoded");

		Map<String, Object> mpBody = new HashMap<String, Object>();
		mpBody.put("username", userNum);
		mpBody.put("password", password);
		mpBody.put("client_id", ytxzClient_ID);
		mpBody.put("client_secret", ytxzClient_Secret);

		String sURL = new StringBuilder().append(ytxzHost).append("/").append("auth/user/access_token").toString();
		logger.info("开始获取登陆用户的云通行证AccessToken。");
		String jsonTxzAccessToken = HttpClientUtils.post(sURL, mpHeader, mpBody);
		if (StringUtils.isBlank(jsonTxzAccessToken)) {
			logger.error("无法获取云通行证AccessToken。");
			mpYTXZ.put(SUCCESS, false);
			mpYTXZ.put(ERROR_CODE, "3");
			mpYTXZ.put(ERROR_DESC, Resources.getString("无法获取云通行证AccessToken，原因：远程服务不可用，或者用户名与密码不匹配。", "LoginAPI_23", BOS_LOGIN));
			mpYTXZ.put(ACCESS_TOKEN, "");
			mpYTXZ.put("uid", "0");
			return mpYTXZ;
		}

		// ati.getData() is checked for null before use, so the success branch below can read its
		// token and uid.
		AccessTokenInfo ati = JSONUtils.cast(jsonTxzAccessToken, AccessTokenInfo.class, true);
		if (ati == null || ati.getData() == null || ati.getErrcode() != 0) {
			logger.error("无法获取云通行证AccessToken。");
			mpYTXZ.put(SUCCESS, false);
			mpYTXZ.put(ERROR_CODE, "3");
			mpYTXZ.put(ERROR_DESC, Resources.getString("无法获取云通行证AccessToken，原因：远程服务不可用，或者用户名与密码不匹配。", "LoginAPI_23", BOS_LOGIN));
			mpYTXZ.put(ACCESS_TOKEN, "");
			mpYTXZ.put("uid", 0);
			return mpYTXZ;
		}
		logger.info("获取登陆用户的云通行证AccessToken和用户唯一账号Uid成功。");
		mpYTXZ.put(SUCCESS, true);
		mpYTXZ.put(ERROR_CODE, "0");
		mpYTXZ.put(ERROR_DESC, "");
		mpYTXZ.put(ACCESS_TOKEN, ati.getData().getAccess_token());
		mpYTXZ.put("uid", ati.getData().getUid());
		return mpYTXZ;
	}

	// 通过Token,获得用户登陆信息
	private Map<String, Object> getUserLoginInfo(String accessToken, long userID, String tenantID, String language)
			throws IOException {
		Map<String, Object> mpUserAccessToken = new HashMap<>(8);
		String ytxzHost = System.getProperty("YTXZHost");
		String sURL = new StringBuilder().append(ytxzHost).append("/").append("passport/user/orgs").append("?access_token=").append(accessToken).toString();
		String jsonTxzUserOrgs = HttpUtils.request(sURL, "GET", null);
		if (StringUtils.isBlank(jsonTxzUserOrgs)) {
			logger.error("无法获取用户加入的的云之家工作圈。");
			mpUserAccessToken.put(SUCCESS, false);
			mpUserAccessToken.put(ERROR_CODE, "5");
			mpUserAccessToken.put(ERROR_DESC, Resources.getString("无法获取用户加入的云之家工作圈。", "LoginAPI_24", BOS_LOGIN));
			mpUserAccessToken.put(ACCESS_TOKEN, "");
			mpUserAccessToken.put(USERINFO, null);
			return mpUserAccessToken;
		}
		UserOrgsInfo orgsInfo = JSONUtils.cast(jsonTxzUserOrgs, UserOrgsInfo.class, true);
		if (orgsInfo == null || orgsInfo.getData() == null || orgsInfo.getErrcode() != 0) {
			logger.error(GET_LOGIN_FAIL_INFO);
			mpUserAccessToken.put(SUCCESS, false);
			mpUserAccessToken.put(ERROR_CODE, "5");
			mpUserAccessToken.put(ERROR_DESC, Resources.getString(GET_LOGIN_FAIL_INFO, "LoginAPI_25", BOS_LOGIN));
			mpUserAccessToken.put(ACCESS_TOKEN, "");
			mpUserAccessToken.put(USERINFO, null);
			return mpUserAccessToken;
		} else {
			// Only a non-empty list is logged; the flow continues to the tenant lookup either way.
			if (orgsInfo.getData().size() > 0) {// 用户正常加入云之家圈子后登陆
				logger.info(LOGGER_LOGIN_SUCCESS_WAITE_INFO);
			}
		}

		String accountIdParameter = "";
		
		Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantID);
		Map<String, String> mpErpUser = LoginUserService.getErpUserInfo(currentCenter, userID, language);
		if (mpErpUser == null || mpErpUser.size() == 0) {
			logger.error("获取登陆用户的云之家工作圈成功，但是无法获得租户中此用户的完整信息。");
			mpUserAccessToken.put(SUCCESS, false);
			mpUserAccessToken.put(ERROR_CODE, "6");
			mpUserAccessToken.put(ERROR_DESC, Resources.getString(CANT_GET_TENANT_INFO, LOGIN_API_26, BOS_LOGIN));
			mpUserAccessToken.put(ACCESS_TOKEN, "");
			mpUserAccessToken.put(USERINFO, null);
			return mpUserAccessToken;
		}
		// The ERP user map reports success as the string "1"; any other value, including a missing
		// one, is treated as failure with code "6".
		if ("1".equalsIgnoreCase(mpErpUser.get(SUCCESS))) {
			mpUserAccessToken.put(SUCCESS, true);
			mpUserAccessToken.put(ERROR_CODE, 0);
			mpUserAccessToken.put(ERROR_DESC, "");
			mpUserAccessToken.put(ACCESS_TOKEN, "");
			mpUserAccessToken.put(USERINFO, mpErpUser);
			logger.info("获取登陆用户的云之家工作圈成功，且获取了租户中用户的完整信息。");
		} else {
			mpUserAccessToken.put(SUCCESS, false);
			mpUserAccessToken.put(ERROR_CODE, "6");
			mpUserAccessToken.put(ERROR_DESC, Resources.getString(CANT_GET_TENANT_INFO, LOGIN_API_26, BOS_LOGIN));
			mpUserAccessToken.put(ACCESS_TOKEN, "");
			mpUserAccessToken.put(USERINFO, null);
			logger.error(DESCRIPTION);
		}
		return mpUserAccessToken;
	}

	// 通过Token,获得用户登陆信息
	private Map<String, String> getNewUserLoginInfo(String accessToken, long userID, String tenantID, String language)
			throws IOException {
		String ytxzHost = System.getProperty("YTXZHost");
		String sURL = new StringBuilder().append(ytxzHost).append("/").append("passport/user/orgs").append("?access_token=").append(accessToken).toString();
		String jsonTxzUserOrgs = HttpUtils.request(sURL, "GET", null);
		if (StringUtils.isBlank(jsonTxzUserOrgs)) {
			logger.error("无法获取用户加入的的云之家工作圈。");
			throw new KDException(new ErrorCode("5",
					Resources.getString("无法获取用户加入的云之家工作圈。", "LoginAPI_24", BOS_LOGIN)), new Object[0]);
		}
		UserOrgsInfo orgsInfo = JSONUtils.cast(jsonTxzUserOrgs, UserOrgsInfo.class, true);
		if (orgsInfo == null || orgsInfo.getData() == null || orgsInfo.getErrcode() != 0) {
			logger.error("获取登陆用户加入的云之家工作圈失败。");
			throw new KDException(new ErrorCode("5",
					Resources.getString("获取登陆用户加入的云之家工作圈失败。", "LoginAPI_25", BOS_LOGIN)), new Object[0]);
		} else {
			if (orgsInfo.getData().size() > 0) {// 用户正常加入云之家圈子后登陆
				logger.info(LOGGER_LOGIN_SUCCESS_WAITE_INFO);
			}
		}

		String accountIdParameter = "";
		
		// An empty accountId leaves getCorrectAccount to choose the account from the tenant id
		// alone.
		Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantID);
		Map<String, String> mpErpUser = LoginUserService.getErpUserInfo(currentCenter, userID, language);
		if (mpErpUser == null || mpErpUser.size() == 0) {
			logger.error("获取登陆用户的云之家工作圈成功，但是无法获得租户中此用户的完整信息。");
			throw new KDException(new ErrorCode("6",
					Resources.getString("无法获得指定租户中的用户信息。", LOGIN_API_26, BOS_LOGIN)), new Object[0]);
		}

		if ("1".equalsIgnoreCase(mpErpUser.get(SUCCESS))) {// 用户成功获取到用户信息
			logger.info("获取登陆用户的云之家工作圈成功，且获取了租户中用户的完整信息。");
			return mpErpUser;
		} else {
			logger.error("获取登陆用户的云之家工作圈成功，但是无法获得租户中用户的完整信息。");
			throw new KDException(new ErrorCode("6",
					Resources.getString(DESCRIPTION, "LoginAPI_27", BOS_LOGIN)), new Object[0]);
		}
	}
}
