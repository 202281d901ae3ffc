/*
 * Handles open-API Basic authentication for requests with no OpenApiAuth type, an access key, and
 * either an "api" header or "/kapi/" right after the context path. The Base64 access key is split
 * into account ID and sign code. These are checked by the auth service as type "4", and the
 * returned agent user is resolved to user info in the login language. On success the result is
 * marked handled with that user, an API context is created from the auth result, and the account
 * is recorded. Failures write an error response and return the unhandled result.
 */
package kd.bos.login.filter.impl;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.filter.HandleFilter;
import kd.bos.login.filter.HandleResult;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.spi.OpenApiServiceManager;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.APIUtils;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.login.utils.ThirdAPIAPPUtils;
import kd.bos.message.service.pa.util.StringUtil;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;
import kd.bos.util.resource.Resources;

/**
 * Basic认证请求
 */
public class BasicAuthFilter implements HandleFilter {
	private static final Log logger = LogFactory.getLog(BasicAuthFilter.class);
	private static final String BASE_AUTHINFO_PARAMS_SIGN = "openApiSign";
	public static final String PATH_VAR_SLIT = "/$/";
	public static final String SIGN_ACCOUNTID_SLIT = ":";
	public static final String BASE_AUTH_PATH_VAR_TAG = "/$/" + BASE_AUTHINFO_PARAMS_SIGN;

	
	/**
	 * Always throws a login error with the detail appended; callers depend on it never returning.
	 */
	private void throwKDexecption(String message) throws KDException {
    	throw new KDException(LoginErrorCode.loginBizException,
                new Object[]{Resources.getString("基本认证信息不正确，认证不通过。" + message + "\n",
                        "APIHandlerFilter_0", "bos-login", new Object[0])});
    }
    
    /**
     * Same as the one-argument form but without extra detail, for checks whose cause is not
     * reported.
     */
    private void throwKDexecption() throws KDException {
    	throw new KDException(LoginErrorCode.loginBizException,
                new Object[]{Resources.getString("基本认证信息不正确，认证不通过。\n",
                        "APIHandlerFilter_0", "bos-login", new Object[0])});
    }  

	@Override
	public HandleResult doFilter(HttpServletRequest request, HttpServletResponse response, String glableSessoionId)
			throws IOException, ServletException {
		HandleResult result = new HandleResult();

		String requestURI = request.getRequestURI();
		String contextPath = request.getContextPath();
		String accessKey = ThirdAPIAPPUtils.getSignByRequest(request);
		boolean bAPI;
		// 登录账套
		String accountId = "";

		// 认证方式
		String authType = ThirdAPIAPPUtils.getBasicAuthParamsByRequest(request, "OpenApiAuth");
		
		// 带认证方式的请求不在此处理
		if (StringUtils.isNotEmpty(authType)) {
			// Returns a default result without touching the request when an auth type is present,
			// since typed requests are not processed here.
			return result;
		}

		// 请求头 api 或 /kapi/
		bAPI = (Boolean.parseBoolean(request.getHeader("api")) || requestURI.indexOf("/kapi/", contextPath.length()) - contextPath.length() == 0);

		// An empty access key means the request is not Basic auth and is skipped.
		boolean isBaseAuth = !StringUtil.isEmpty(accessKey);


		try {
			
			// 仅处理/kapi下的请求
			if (!isBaseAuth || !bAPI ) {
				result.setNeedDoFilter(false);
				return result;
			}

			// The access key must be Base64 before it can be split into account ID and sign code.
			if (!ThirdAPIAPPUtils.isBase64(accessKey)) {
				throwKDexecption();
			}

			Map<String, String> mapinfo = ThirdAPIAPPUtils.getAccountIdAndSignCode(accessKey);
			String signCode = mapinfo.get("signCode");
			accountId = mapinfo.get("accountId");
			if (StringUtil.isEmpty(accountId)) {
				// A missing account ID fails as a system error instead of a login error.
				throw ErrorCodeUtils.getSystemKDException("error: base auth failed! accountId is null!");
			}

			if (!ThirdAPIAPPUtils.isBase64(signCode)) {
				throwKDexecption();
			}
			
			// 基本认证
			AuthInfo authInfo = AuthInfo.of("4", signCode, accountId);
			AuthResult authResult = OpenApiServiceManager.getApiAuthService().auth(authInfo);

			if (!authResult.isStatus()) {
				throwKDexecption(authResult.getMessage());
			}
			
			// The account is looked up only after the service accepts the credentials; it scopes
			// the user lookup below.
			Account currentCenter = AccountUtils.getAccountById(accountId);
			
			Long userId = authResult.getAgentUserId();

			// A successful auth must still name an agent user, or the request is rejected.
			if(userId == null) {
				throwKDexecption();
			}
			
			Lang lang = LoginLangUtils.getLoginLanguage(request);
			Map<String, String> cUserInfo = LoginUserService.getErpUserInfoByUserId(currentCenter, userId.toString(), lang.name());
			
			// An empty user map means the agent user could not be resolved in this account.
			if(cUserInfo.isEmpty()) {
				throwKDexecption();
			}
			
			// Set from the auth result and then overwritten below with the account ID decoded from
			// the access key.
			result.setAccountId(authResult.getAccountId());
			ThirdAPIAPPUtils.createBasicAuthApiContext(authResult);
			
			result.setHandled(true);
			result.setAccountId(accountId);
			result.setUserInfo(cUserInfo);
			result.setNeedGetUserInfo(false);
			result.setLanguage(lang);
			result.setNeedCreateContext(true);
			result.setLoginClient(LoginClientEnum.API);
			result.setAuthType("4");

		} catch (KDException e) {
			logger.error("API请求登录失败:");
			logger.error(e);
			// Login errors reply with their own code; any other exception replies with code "8".
			APIUtils.outputErrorMessage(response, e.getErrorCode().getCode(), e.getMessage());
		} catch (Exception ex) {
			logger.error(ex);
			logger.error("API请求登录失败:" + ex.getMessage());
			APIUtils.outputErrorMessage(response, "8", String.format(Resources.getString("基本认证信息不正确，认证不通过。\n",
					"APIHandlerFilter_0", "bos-login", new Object[0]),
					ex.getMessage()));
		}

		return result;
	}

}
