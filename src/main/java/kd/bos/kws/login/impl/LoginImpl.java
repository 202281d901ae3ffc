/*
 * Handles web-service logins for a tenant account. getAppToken exchanges an app id and secret for
 * an app token. getAccessToken first validates that app token and binds an API context to its app.
 * It then resolves the user, either by checking a password through the cloud passport or through
 * the self-created account store with a lockout counter, or by a plain phone, email or user-name
 * lookup. It checks the resulting user map and opens a web-service session whose id is returned as
 * the access token. Both public methods turn any Exception into a result with success false and an
 * error code.
 */
package kd.bos.kws.login.impl;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.tenant.AccountType;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.kws.AccessTokenResult;
import kd.bos.kws.AppTokenResult;
import kd.bos.kws.login.ILogin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.api.APILoginError;
import kd.bos.login.api.LoginAPI;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.model.UserOrgsInfo;
import kd.bos.login.thirdauth.UserAccount;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.thirdauth.impl.SelfCreateAuth;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.APIUtils;
import kd.bos.login.utils.Constants;
import kd.bos.login.utils.HttpUtils;
import kd.bos.login.utils.JSONUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.login.utils.ThirdAPIAPPUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

import org.apache.cxf.message.Message;
import org.apache.cxf.phase.PhaseInterceptorChain;

public class LoginImpl implements ILogin {

	/**
	 * Resource project name passed to every Resources.getString call so each message is looked up
	 * in the same bundle.
	 */
	private static final String BOS_LOGIN = "bos-login";

	private static Log logger = LogFactory.getLog(LoginImpl.class);

	@Override
	public AppTokenResult getAppToken(String accountId, String tenantId, String language, String appId,
			String appSecuret) {
		AppTokenResult result = new AppTokenResult();
		// Success starts false and is set true only after the token is stored, so every exception
		// path returns a failed result.
		result.setSuccess(false);
		try {
			Lang lang = LoginLangUtils.getLang(language);

			// The tenantId argument is only checked for emptiness here; its value is replaced
			// below by the code taken from the request.
			if (StringUtils.isEmpty(tenantId)) {
				throw new Exception(
						Resources.getString("参数错误:tenantId不能获取，请联系系统管理员 ！", "LoginImpl_0", BOS_LOGIN, new Object[0]));
			}
			//使用反向代理获取租户标识。
			Message message = PhaseInterceptorChain.getCurrentMessage();
			// Reads the servlet request from the CXF message of the current call; outside a CXF
			// request this dereference fails and ends in the generic error branch.
			HttpServletRequest servletRequest = (HttpServletRequest) message
					.get("HTTP.REQUEST");
			// Overrides the caller-supplied tenantId with the tenant code derived through the
			// reverse proxy, so the account is resolved from the request rather than the
			// parameter.
			tenantId = RevProxyUtil.getTenantCode(servletRequest);
			Account currentCenter = AccountUtils.getCorrectAccount(accountId, tenantId);

			String appToken = ThirdAPIAPPUtils.getAppToken(currentCenter, lang.name(), appId, appSecuret);
			result.setAppToken(appToken);

			result.setSuccess(true);
		} catch (KDException e) {
			logger.info("WEB Service请求登录失败:" + e.getMessage());
			// KDException carries its own ErrorCode, so its code is passed through unchanged.
			result.setErrorCode(e.getErrorCode().getCode());
			result.setErrorDescription(e.getMessage());
		} catch (Exception ex) {
			logger.error("getAppToken error:" + ex.getMessage());
			// Any other failure, including the plain Exception thrown for an empty tenantId, is
			// reported with code "8".
			result.setErrorCode("8");
			result.setErrorDescription(ex.getMessage());
		}
		return result;
	}

	@Override
	public AccessTokenResult getAccessToken(String accountId, String tenantId, String language, String appToken,
			String loginType, String userType, String user, String password) {
		AccessTokenResult result = new AccessTokenResult();
		result.setSuccess(false);
		try {
			// Parameters are checked in order (tenantId, appToken, user) before the request or the
			// account is touched, and each failure becomes an invalid-parameters error.
			if (StringUtils.isEmpty(tenantId)) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						new Object[]{Resources.getString("参数错误:参数租户ID不能为空！", "LoginImpl_1", BOS_LOGIN, new Object[0])});
			}

			Lang lang = LoginLangUtils.getLang(language);
			// isNew is true exactly when appToken is non-empty; an empty token is rejected at
			// once.
			boolean isNew = StringUtils.isNotEmpty(appToken);

			if (!isNew) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						new Object[]{Resources.getString("参数错误:appToken不能为空！", "LoginImpl_2", BOS_LOGIN, new Object[0])});
			}

			Map<String, String> userInfo = null;
			if (StringUtils.isEmpty(user)) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						new Object[]{Resources.getString("参数错误:参数user不能为空！", "LoginImpl_3", BOS_LOGIN, new Object[0])});
			}

			//使用反向代理获取租户标识。
			Message message = PhaseInterceptorChain.getCurrentMessage();
			HttpServletRequest servletRequest = (HttpServletRequest) message
					.get("HTTP.REQUEST");
			// As in getAppToken, the tenant code from the request replaces the passed tenantId.
			tenantId = RevProxyUtil.getTenantCode(servletRequest);

			Account currentCenter = AccountUtils.getCorrectAccount(accountId, tenantId);

			// The app token must be valid for this account and language before any API context is
			// created.
			if (!ThirdAPIAPPUtils.checkAppTokenValidation(currentCenter, lang.name(), appToken)) {
				throw new KDException(
						APILoginError.API_REQUEST_INVALID_PARAMETERS,
						new Object[]{Resources.getString("appToken无效或已经过期.", "LoginImpl_4", BOS_LOGIN, new Object[0])});
			}
			if (StringUtils.isNotEmpty(appToken)) {
				// Finds the app that owns the token and creates the API context for that app in
				// this account.
				String appID = ThirdAPIAPPUtils.getAppIdByAppToken(currentCenter, appToken);
				ThirdAPIAPPUtils.createApiContext(appID, currentCenter);
			}

			// A non-empty password selects a credential check driven by loginType; without a
			// password the user is only looked up by userType.
			if (StringUtils.isNotEmpty(password)) {
				//传入帐号、密码及登陆类型，验证后直接buildsession 返回accesstoken
				userInfo = getPasswordResult(currentCenter, lang, user, password, loginType);

			} else {
				//此处请求登陆时，帐号可以是手机号、邮箱、用户名，分别给与标识。按照这个标识来调用方法
				userInfo = getUserInfoByUserType(userType, user, lang, currentCenter);
				logger.info("API-云之家请求登录结束。");
			}

			// userInfo can be null here only from the lookup branch, when the user type matches no
			// case; the password branch throws instead of returning null.
			if (userInfo != null) {
				//检查用户是否存在以及是否已激活。
				checkUserInfo(userInfo);

				String sessionid = "";
				// The session records the caller's remote host and the WEBSERVICE client type,
				// with the tenant's token timeout; its id is what the caller receives as the
				// access token.
				sessionid = SessionUtils.createNewSession4WS(currentCenter, lang,
						NetAddressUtils.getRemoteHost(servletRequest), userInfo, LoginClientEnum.WEBSERVICE,
						ThirdAPIAPPUtils.getTokenTimeout(currentCenter.getTenantId()));
				// Caches the link between the new session id and the app token it was issued
				// under.
				ThirdAPIAPPUtils.setAccessAndAppTokenCach(currentCenter, sessionid, appToken);
				result.setAccessToken(sessionid);

			} else {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						new Object[]{Resources.getString("参数错误，相应的用户不存在。", "LoginImpl_5", BOS_LOGIN, new Object[0])});
			}
			result.setSuccess(true);
		} catch (KDException e) {
			logger.info("WEB Service请求登录失败:" + e.getMessage());
			result.setErrorCode(e.getErrorCode().getCode());
			result.setErrorDescription(e.getMessage());
		} catch (Exception ex) {
			logger.error("getAccessToken error:" + ex.getMessage());
			result.setErrorCode("8");
			result.setErrorDescription(ex.getMessage());
		}
		return result;
	}

	/**
	 * 检查传递过来的用户信息, 主要判断是否存在相应的用户，以及用户是否已经激活。
	 */
	private void checkUserInfo(Map<String, String> userInfo) {
		// The user id is stored under "fid"; an empty value means no matching user was found.
		String userId = userInfo.get("fid");

		if (StringUtils.isEmpty(userId)) {
			throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
					new Object[]{Resources.getString("参数错误，相应的用户不存在。", "LoginImpl_5", BOS_LOGIN, new Object[0])});
		}

		String factive = userInfo.get("fisactived");
		// A missing activation flag is treated as active; only a value equal to Constants.NO
		// rejects the user.
		if (!StringUtils.isEmpty(factive)) {
			//查看用户激活状态。
			if (Constants.NO.equals(factive)) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						new Object[]{Resources.getString("用户没有激活，请先激活。", "LoginImpl_7", BOS_LOGIN, new Object[0])});
			}

		}

	}

	private Map<String, String> getUserInfoByUserType(String userType, String user, Lang lang, Account currentCenter) {

		Map<String, String> userInfo = null;
		// An empty userType defaults to "Mobile", so user is then treated as a phone number, for
		// example a null userType leads to getErpUserInfoByPhone.
		if (StringUtils.isEmpty(userType)) {
			userType = "Mobile";
		}
		UserProperType aType = UserProperType.getUserProperTypeByString(userType);
		switch (aType) {
			case Mobile:
				userInfo = LoginUserService.getErpUserInfoByPhone(currentCenter, user, lang.name());
				break;
			case Email:
				userInfo = LoginUserService.getErpUserInfoByEmail(currentCenter, user, lang.name());
				break;
			case UserName:
				userInfo = LoginUserService.getErpUserInfoByUserName(currentCenter, user, lang.name());
				break;
			// Any other user type leaves userInfo null, which the caller reports as user not
			// found.
			default:
				break;
		}

		return userInfo;
	}

	private Map<String, String> getPasswordResult(Account currentCenter, Lang lang, String user, String password,
			String loginType) throws IOException {
		logger.info("WS API请求登录");
		try {
			Map<String, String> userInfo = null;
			if (StringUtils.isNotEmpty(user) && StringUtils.isNotEmpty(password)) {
				// loginType is mapped to an AccountType, with YzjPublicCloud passed as the
				// fallback.
				AccountType aType = AccountType.getTypeByString(loginType,
						AccountType.YzjPublicCloud);
				// YzjPublicCloud checks the credentials through the cloud passport; SelfCreate and
				// every other type use getByJDYun.
				switch (aType) {
					case YzjPublicCloud:
						userInfo = getByUserInfo(currentCenter, lang, user, password);
						break;
					case SelfCreate:
						userInfo = getByJDYun(currentCenter, lang, user, password);
						break;
					default:
						userInfo = getByJDYun(currentCenter, lang, user, password);
						break;
				}

			}
			// Reached with null when user or password is empty, since no branch runs then.
			if (userInfo == null) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						new Object[]{Resources.getString("参数错误:形式应该为 用户账号、密码、登陆类型和accountId。", "LoginImpl_8", BOS_LOGIN, new Object[0])});
			}
			return userInfo;
		} catch (KDException e) {
			logger.info("WS API请求登录失败:" + e.getMessage());
			throw e;
		} catch (Exception ex) {
			logger.error("getPasswordResult error:" + ex.getMessage());
			throw ex;
		}
	}

	/**
	 * 根据用户名和密码，通过云之家获取用户登录信息。
	 */
	private Map<String, String> getByUserInfo(Account currentCenter, Lang lang, String user, String password)
			throws IOException {
		try {
			if (StringUtils.isEmpty(user) || StringUtils.isEmpty(password)) {
				logger.error("请求参数错误，应该为三个参数或者部分参数没有赋值。");
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
						new Object[]{Resources.getString("参数错误，需要指定的用户账号、密码。", "LoginImpl_9", BOS_LOGIN, new Object[0])});
			}

			// Exchanges the credentials for a passport access token; the returned map must contain
			// success, access_token and uid.
			Map<String, Object> mpYTXZ = LoginAPI.getYTXZAccessToken(user, password);

			// A missing "success" entry unboxes null and throws a NullPointerException, which the
			// generic catch rethrows.
			if (!(Boolean) mpYTXZ.get("success")) {
				logger.error("无法获取云通行证,返回的Map为空。");
				logger.error("云之家返回内容");
				logger.error(mpYTXZ.toString());
				throw new KDException(
						APILoginError.API_REQUEST_INVALID_PARAMETERS,
						new Object[]{Resources.getString("无法获取云通行证,返回的Map为空。", "LoginImpl_10", BOS_LOGIN, new Object[0])});
			}

			String sAccessToken = mpYTXZ.get("access_token").toString();
			// uid must be a numeric string; otherwise Long.parseLong throws and the error is
			// rethrown.
			long userid = Long.parseLong(mpYTXZ.get("uid").toString());

			Map<String, String> mpUserLogininfo = getNewUserLoginInfo(sAccessToken, userid, currentCenter, lang.name());

			return mpUserLogininfo;
		} catch (KDException e) {
			logger.info("getByUserInfo:" + e.getMessage());
			e.getErrorCode();
			throw e;
		} catch (Exception ex) {
			logger.error(ex);
			throw ex;
		}
	}

	/**
	 * 拿到云之家AccessToken后，获取相应的userLoginInfo;
	 */
	private Map<String, String> getNewUserLoginInfo(String accessToken, long userID, Account currentCenter,
			String language)
			throws IOException {
		//访问当前用户的云组织接口
		String ytxzHost = System.getProperty("YTXZHost");
		// Builds the GET URL for the user's organizations from the YTXZHost system property, with
		// the access token as a query parameter.
		String sURL = ytxzHost + "/" + "passport/user/orgs" + "?access_token="
				+ accessToken;
		String jsonTxzUserOrgs = HttpUtils.request(sURL, "GET", null);

		// A blank response yields error code "5".
		if (StringUtils.isBlank(jsonTxzUserOrgs)) {
			logger.error("无法获取用户加入的的云之家工作圈。");
			throw new KDException(new ErrorCode("5",
					Resources.getString("无法获取用户加入的云之家工作圈。", "LoginImpl_11", BOS_LOGIN, new Object[0])),
					new Object[0]);
		}

		UserOrgsInfo orgsInfo = JSONUtils.cast(jsonTxzUserOrgs, UserOrgsInfo.class, true);
		// The parsed reply must have data and errcode 0; an empty data list is still accepted and
		// is only logged when non-empty.
		if (orgsInfo == null || orgsInfo.getData() == null || orgsInfo.getErrcode() != 0) {
			logger.error("获取登陆用户加入的云之家工作圈失败。");
			throw new KDException(new ErrorCode("5",
					Resources.getString("获取登陆用户加入的云之家工作圈失败。", "LoginImpl_12", BOS_LOGIN, new Object[0])),
					new Object[0]);
		} else {
			if (orgsInfo.getData().size() > 0) {
				logger.info("获取登陆用户的云之家工作圈成功，等待获取指定租户的用户信息。");
			}
		}

		// The tenant user is looked up by the passport uid; the organization list is not used to
		// choose the tenant.
		Map<String, String> mpErpUser = LoginUserService.getErpUserInfo(currentCenter, userID, language);

		// Code "6" covers both an empty lookup and a lookup whose "success" entry is not "1".
		if (mpErpUser == null || mpErpUser.size() == 0) {
			logger.error("获取登陆用户的云之家工作圈成功，但是无法获得租户中此用户的完整信息。");
			throw new KDException(new ErrorCode("6",
					Resources.getString("无法获得指定租户中的用户信息。", "LoginImpl_13", BOS_LOGIN, new Object[0])),
					new Object[0]);
		}
		// "success" is compared case-insensitively with "1"; a missing entry falls to the error
		// branch.
		if ("1".equalsIgnoreCase(mpErpUser.get("success"))) {
			logger.info("获取登陆用户的云之家工作圈成功，且获取了租户中用户的完整信息。");
			return mpErpUser;
		} else {
			logger.error("获取登陆用户的云之家工作圈成功，但是无法获得租户中用户的完整信息。");
			throw new KDException(
					new ErrorCode("6",
							Resources.getString("获取登陆用户的云之家工作圈成功，但是无法获得租户中用户的完整信息。", "LoginImpl_14",
									BOS_LOGIN, new Object[0])),
					new Object[0]);
		}

	}

	/**
	 * 用户名密码登陆校验，连续失败时锁定账号。
	 */
	private Map<String, String> getByJDYun(Account currentCenter, Lang lang, String user, String password) {
		Map<String, String> result = null;
		try {
			if (StringUtils.isEmpty(user) || StringUtils.isEmpty(password)) {
				logger.info("请求参数错误，用户名、密码、租户必须全部输入。");
				throw new KDException(new ErrorCode("1",
						Resources.getString("参数错误，参数需要以JSON格式传入，且包括用户名、密码。", "LoginImpl_15", BOS_LOGIN, new Object[0])),
						new Object[0]);
			}

			// The lock counter is keyed per account and user name, for example account "100" and
			// user "u1" give "100_u1".
			StringBuilder key = new StringBuilder();
			key.append(currentCenter.getAccountId()).append("_").append(user);

			String lockNum = CacheLoginData.getAttribute("lock_user", key.toString());
			// Once the stored failure count reaches MAX_ERROR_COUNT, the login is refused before
			// the password is checked.
			if (StringUtils.isNotEmpty(lockNum) && Integer.parseInt(lockNum) >= APIUtils.MAX_ERROR_COUNT.intValue()) {
				throw new KDException(LoginErrorCode.loginBizException,
						new Object[]{Resources.getString("账号已锁定，请稍后重试！", "LoginImpl_20", BOS_LOGIN, new Object[0])});
			}

			UserAccount userAccount = new UserAccount(user, password);
			UserAuthResult uar = SelfCreateAuth.loginByUserAndPassword(userAccount, currentCenter);
			// Treated as a failure when there is no result, the user type is Unknown, or the auth
			// reports no success.
			if ((uar == null) || (uar.getUserType() == UserProperType.Unknown) || (!uar.isSucess())) {
				String resp = Resources.getString("系统中无法验证您的账号信息。", "LoginImpl_16", BOS_LOGIN, new Object[0]);
				// Prefers the authenticator's own error text over the generic message.
				if ((uar != null) && (!StringUtils.isEmpty(uar.getErrDesc()))) {
					resp = uar.getErrDesc();
				}

				// When lockUser returns true for this key, the message is switched to the
				// locked-account text.
				if (APIUtils.lockUser(key.toString())) {
					resp = Resources.getString("用户名密码错误，账号已锁定，请稍后重试！", "LoginImpl_20", BOS_LOGIN,
							new Object[0]);
				}

				throw new KDException(LoginErrorCode.loginBizException, new Object[]{resp});
			}
			//记录登录失败用户锁定次数为0
			CacheLoginData.setAttribute("lock_user", key.toString(), "0", APIUtils.LOCK_TIME_OUT.intValue());
			String.valueOf(uar.getUser());
			logger.info(String.format("用户%s登录默认租户。", new Object[]{user}));

			// Builds the session user map from the authentication result for this account and
			// language.
			result = LoginUtils.getUserInfoByUserResult(lang, currentCenter, uar, user);
		} catch (KDException e) {
			logger.info("getByJDYun:" + e.getMessage());
			e.getErrorCode();
			throw e;
		} catch (Exception ex) {
			logger.error(ex);
			throw ex;
		}
		return result;
	}
}
