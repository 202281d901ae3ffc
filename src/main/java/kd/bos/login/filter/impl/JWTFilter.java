/*
 * Authenticates API requests by JWT when no OpenApiAuth type is given. A request counts as API if
 * it has an "api" header or "/api/" or "/kapi" anywhere in its path. POST reads the JWT, account
 * ID and app ID from headers, and GET reads them from query parameters. The account is resolved
 * for the tenant, an API context is created, and the JWT goes to the auth service as type "3".
 * Only a non-empty JWT marks the result as handled. On success the service's user info is placed
 * in the result; failures write an error response.
 */
package kd.bos.login.filter.impl;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
import kd.bos.login.utils.APIUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.ThirdAPIAPPUtils;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;
import kd.bos.service.authorize.model.JwtInfo;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.resource.Resources;

/**
 * JWT请求：POST 从请求头、GET 从请求参数读取 jwt、accountId、appId
 */
public class JWTFilter implements HandleFilter {
	private static final Log logger = LogFactory.getLog(JWTFilter.class);

	@Override
	public HandleResult doFilter(HttpServletRequest request, HttpServletResponse response, String glableSessoionId)
			throws IOException, ServletException {
		HandleResult result = new HandleResult();
		// Any OpenApiAuth value means a typed request, left unhandled here.
		String authType = LoginUtils.getParamerter(request, "OpenApiAuth");
		if (StringUtils.isNotEmpty(authType)) {
			return result;
		}
		String path = request.getRequestURI();
		// 请求头 api、/api/、/kapi
		boolean bAPI = Boolean.parseBoolean(request.getHeader("api")) || path.contains("/api/") || path.contains("/kapi");
		try {
			// Read from the header first; the GET branch replaces it with the query parameter.
			String appId = request.getHeader("appId");
			boolean isNeedHande = false;
			Lang lang = LoginLangUtils.getLoginLanguage(request);
			Account currentCenter = null;
			Map<String, String> cUserInfo = null;
			String jwtString;
			String accountIdParameter;
			if (bAPI && "POST".equalsIgnoreCase(request.getMethod())) {
				jwtString = request.getHeader("jwt");
				accountIdParameter = request.getHeader("accountId");
				if (StringUtils.isNotEmpty(jwtString)) {

					String tenantId = RevProxyUtil.getTenantCode(request);
					// The account is resolved from the accountId value and the tenant code, and
					// its own ID is used from here on.
					currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);
					// On POST the API context is created before the JWT is verified, so it exists
					// even when verification throws.
					ThirdAPIAPPUtils.createApiContext(appId, currentCenter);
					isNeedHande = true;
					cUserInfo = versifyJWTToken(appId, currentCenter.getAccountId(), jwtString);
					result.setAccountId(currentCenter.getAccountId());
				}
			} else if (bAPI && "GET".equalsIgnoreCase(request.getMethod())) {
				appId = request.getParameter("appId");
				jwtString = request.getParameter("jwt");
				accountIdParameter = request.getParameter("accountId");
                // Read before the JWT check, so it is computed even when no JWT is given.
                String tenantId = RevProxyUtil.getTenantCode(request);
				if (StringUtils.isNotEmpty(jwtString)) {
					isNeedHande = true;
					currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);
					cUserInfo = versifyJWTToken(appId, currentCenter.getAccountId(), jwtString);
					result.setAccountId(currentCenter.getAccountId());
				}
				// Runs for every GET API request, with a null account when no JWT was sent.
				ThirdAPIAPPUtils.createApiContext(appId, currentCenter);
			}
			// Only requests that carried a JWT are marked handled; others return the default
			// result.
			if (isNeedHande) {
				result.setHandled(true);
				// Null or empty user info after a passed check still counts as failed
				// authentication.
				if( cUserInfo == null ||cUserInfo.size() <1) {
					throw new KDException(LoginErrorCode.loginBizException,
			                new Object[]{Resources.getString("认证信息不正确，认证不通过。\n",
			                        "APIHandlerFilter_0", "bos-login", new Object[0])});
				}

				result.setUserInfo(cUserInfo);
				result.setNeedGetUserInfo(false);
				result.setLanguage(lang);
				result.setNeedCreateContext(true);
				result.setLoginClient(LoginClientEnum.API);
				// Type "3" marks this as JWT authentication for later steps.
				result.setAuthType("3");
			}
		} catch (KDException e) {
			logger.error("API请求登录失败:");
			logger.error(e);
			// Login errors reply with their own code; any other exception replies with code "8".
			APIUtils.outputErrorMessage(response, e.getErrorCode().getCode(), e.getMessage());
		} catch (Exception ex) {
			logger.error(ex);
			logger.error("API请求登录失败:" + ex.getMessage());
			APIUtils.outputErrorMessage(response, "8", String.format(
					Resources.getString("认证信息不正确，认证不通过。\n", "APIHandlerFilter_0", "bos-login", new Object[0]),
					ex.getMessage()));
		}

		return result;

	}

	/**
	 * JWT的验证
	 */
	private Map<String, String> versifyJWTToken(String appId, String accountIdParameter, String jwtString) {
		// The JWT, account and app number are sent as a type "3" AuthInfo; a failed status throws
		// with the service's message, otherwise the user info it returns is passed back to the
		// caller.
		JwtInfo<Map<String, String>> jwtInfo = new JwtInfo<>();
		jwtInfo.setThirdAppNumber(appId);
		jwtInfo.setAccountId(accountIdParameter);
		jwtInfo.setJwt(jwtString);
		AuthInfo<Map<String, String>> authInfo = new AuthInfo<>();
		authInfo.setJwtInfo(jwtInfo);
		authInfo.setThirdAppNumber(appId);
		authInfo.setAuthType("3");
		AuthResult result = OpenApiServiceManager.getApiAuthService().auth(authInfo);
		if (!result.isStatus()) {
			throw new KDException(LoginErrorCode.loginBizException,
	                new Object[]{Resources.getString("认证信息不正确，认证不通过。" + result.getMessage() + "\n",
	                        "APIHandlerFilter_0", "bos-login", new Object[0])});
		}
		return result.getUserInfo();

	}

}
