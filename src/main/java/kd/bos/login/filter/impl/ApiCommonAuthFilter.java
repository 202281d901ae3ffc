/*
 * Authenticates open-API requests that carry an OpenApiAuth type, for calls sent with an "api"
 * header or a URI with "/kapi/" right after the context path. The access key is decoded into an
 * account ID and sign code, and the account is looked up. Type-specific data is added to an
 * AuthInfo: a signature for "2", a JWT for "3", or the request body and a sense parameter for "5".
 * The open-API auth service then checks it. On success the caller's user info, language and app
 * identity go into the HandleResult and ApiContext. Any failure writes an error response instead.
 */
package kd.bos.login.filter.impl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.api.ApiContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.api.APILoginError;
import kd.bos.login.filter.HandleFilter;
import kd.bos.login.filter.HandleResult;
import kd.bos.login.http.KDSignHttpServletRequestWrapper;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.spi.OpenApiServiceManager;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.APIUtils;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.ThirdAPIAPPUtils;
import kd.bos.message.service.pa.util.StringUtil;
import kd.bos.service.authorize.model.AuthInfo;
import kd.bos.service.authorize.model.AuthResult;
import kd.bos.service.authorize.model.AuthTypeEnum;
import kd.bos.service.authorize.model.JwtInfo;
import kd.bos.service.authorize.model.SignInfo;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.resource.Resources;

/**
 * 通用身份认证：应用方式、签名方式、jwt方式
 */
public class ApiCommonAuthFilter implements HandleFilter {
	
	private static final Log logger = LogFactory.getLog(ApiCommonAuthFilter.class);
	/**
	 * Resource project name passed to every Resources.getString call here for localized error
	 * text.
	 */
	private static final String BOS_LOGIN = "bos-login";
	private static final String BASE_AUTHINFO_PARAMS_SIGN = "openApiSign";
	public static final String PATH_VAR_SLIT = "/$/";
	public static final String SIGN_ACCOUNTID_SLIT = ":";
	public static final String BASE_AUTH_PATH_VAR_TAG = "/$/" + BASE_AUTHINFO_PARAMS_SIGN;
	private static final String AUTHINFO_PARAMS_SENSE ="sense";
	
	  
	/**
	 * Always throws, and appends the given detail to the default message; each caller relies on
	 * this so no code after a failed check runs.
	 */
	private void throwKDexecption(String message) throws KDException {  
     throw new KDException(LoginErrorCode.loginBizException,
                new Object[]{Resources.getString("认证信息不正确，认证不通过。" + message + "\n",
                        "APIHandlerFilter_0", BOS_LOGIN, new Object[0]) }) ;
    	
    }
	    
	
	/**
	 * Null or empty input becomes "", so the auth-type comparisons below never meet null, and a
	 * header value such as " 2 " still matches "2".
	 */
	private static String trim(String content) {
		if (StringUtils.isEmpty(content)) {
			return "";
		}
		return content.trim();
	}
	 
	@Override
	public HandleResult doFilter(HttpServletRequest request, HttpServletResponse response, String glableSessoionId)
			throws IOException, ServletException {
		// The same result is returned on every path; when authentication fails, only the error
		// response is written and the result keeps its defaults.
		HandleResult result = new HandleResult();

		String requestURI = request.getRequestURI();
		String contextPath = request.getContextPath();
		String accessKey = ThirdAPIAPPUtils.getSignByRequest(request);
		
		// 登录账套
		String accountId = "";
		// True when "/kapi/" starts exactly at the end of the context path: with context "/ierp",
		// "/ierp/kapi/v2/x" gives indexOf 5, and 5 - 5 = 0; "/ierp/a/kapi/" gives 7, and a URI
		// without "/kapi/" gives -1 - 5, so both are false.
		boolean bAPI = Boolean.parseBoolean(request.getHeader("api")) ||
				requestURI.indexOf("/kapi/", contextPath.length()) - contextPath.length() == 0;

		String authType = trim(ThirdAPIAPPUtils.getBasicAuthParamsByRequest(request, "OpenApiAuth"));
		
		Map<String, String> userInfo = new HashMap<>();
		try {
			if (!bAPI || !AuthTypeEnum.isValid(authType)) {// 跳过非 /kapi 或 OpenApiAuth
				result.setNeedDoFilter(false);
				return result;
			}

			// The access key must be Base64 before it is split into account ID and sign code.
			if (!ThirdAPIAPPUtils.isBase64(accessKey)) {
				throwKDexecption("accessKey is invalid");
			}

			// The returned map is read by the keys "accountId" and "signCode"; a missing account
			// ID fails as a system error, not a login error.
			Map<String, String> mapinfo = ThirdAPIAPPUtils.getAccountIdAndSignCode(accessKey);
			String signCode = mapinfo.get("signCode");
			accountId = mapinfo.get("accountId");
			if (StringUtil.isEmpty(accountId)) {
				throw ErrorCodeUtils.getSystemKDException("error: base auth failed! accountId is null!");
			}

			if (!ThirdAPIAPPUtils.isBase64(signCode)) {
				throwKDexecption("signCode is invalid");
			}
			String tenantId = RevProxyUtil.getTenantCode(request);
			// The account must exist before any type-specific check; its ID is also used for the
			// timestamp and nonce check below.
			Account currentCenter = AccountUtils.getAccountById(accountId);

			if (currentCenter == null) {
				throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS, new Object[] {
						Resources.getString("获取数据中心错误", "ThirdAPIAPPUtils_3", BOS_LOGIN, new Object[0]) });
			}

			// The base AuthInfo holds the type, sign code and account; each branch below adds the
			// data its type needs, and other valid types are sent with this data alone.
			AuthInfo authInfo = AuthInfo.of(authType, signCode, accountId);
			// 签名认证
			if ("2".equalsIgnoreCase(authType)) {
				// 验证签名参数
				String signature = request.getHeader("signature");
				// GET requests carry the signature, timestamp and nonce as query parameters, and
				// POST requests carry them as headers.
				String getSigature = request.getParameter("signature");
				String datetimeString = request.getHeader("timestamp");
				String signatureNonce = request.getHeader("signatureNonce");
				String requestParams = "";

				// The POST signature path runs when the content type is "application/json",
				// including values with parameters such as "application/json;charset=UTF-8".
				if ("POST".equalsIgnoreCase(request.getMethod()) && StringUtils.isNotEmpty(signature)
						&& request.getContentType() != null
						&& request.getContentType().toLowerCase(Locale.ROOT).startsWith("application/json")) {

					// Timestamp and nonce are checked against tenant and account before the body
					// is read, so a failed check stops before the body is used.
					ThirdAPIAPPUtils.checkDateTimeAndSigature(datetimeString, signatureNonce, tenantId,
							currentCenter.getAccountId());
					requestParams = LoginUtils.getRequestBody(request);
				} else if ("GET".equalsIgnoreCase(request.getMethod()) && StringUtils.isNotEmpty(getSigature)) {
					signature = getSigature;
					datetimeString = request.getParameter("timestamp");
					signatureNonce = request.getParameter("signatureNonce");
					ThirdAPIAPPUtils.checkDateTimeAndSigature(datetimeString, signatureNonce, tenantId,
							currentCenter.getAccountId());
					String parameters = request.getParameter("parameters");
					if (StringUtils.isEmpty(parameters)) {
						throw new KDException(APILoginError.API_REQUEST_INVALID_PARAMETERS,
								new Object[] {
										Resources.getString("参数错误:缺少parameters参数。\n", "APIHandlerFilter_5", BOS_LOGIN, new Object[0]) });
					}
					// The "parameters" value names the query parameters to sign, in order: "a,b"
					// with a=1 and b=2 gives "a=1&b=2".
					String[] parameterArray = parameters.split(",");
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < parameterArray.length; i++) {
						String value = kd.bos.login.utils.StringUtils
								.getStringValue(request.getParameter(parameterArray[i]));
						if (i == 0)
							sb.append(parameterArray[i]).append("=").append(value);
						else
							sb.append("&").append(parameterArray[i]).append("=").append(value);
					}
					requestParams = sb.toString();
				}
				// Built for every type-"2" request; if neither the POST nor the GET branch
				// matched, the content is "" and the signature, timestamp and nonce come from the
				// headers.
				SignInfo signInfo = SignInfo.of("", accountId, tenantId);
				signInfo.setDateTime(datetimeString);
				signInfo.setContent(requestParams);
				signInfo.setSignatureNonce(signatureNonce);
				signInfo.setSignature(signature);
				signInfo.setAuthType(AuthTypeEnum.AUTH_DIGEST.getId());
				authInfo.setSignInfo(signInfo);
			}else if ("3".equalsIgnoreCase(authType)) {
				String jwtString = "";
				// Methods other than POST and GET leave the JWT as "".
				if ("POST".equalsIgnoreCase(request.getMethod())) {
					jwtString = request.getHeader("jwt");
				} else if ("GET".equalsIgnoreCase(request.getMethod())) {
					jwtString = request.getParameter("jwt");
				}
				JwtInfo<Map<String, String>> jwtInfo = new JwtInfo<>();
				jwtInfo.setAccountId(accountId);
				jwtInfo.setJwt(jwtString);
				authInfo.setJwtInfo(jwtInfo);
				authInfo.setAuthType("3");
			}
			// 应用方式
			else if ("5".equalsIgnoreCase(authType)) {
				// App mode sends the raw body and the "sense" parameter for the auth service to
				// check.
				SignInfo signInfo = new SignInfo();
				signInfo.setContent(LoginUtils.getRequestBody(request));
				authInfo.setSignInfo(signInfo);
				authInfo.setSense(LoginUtils.getParamerter(request, AUTHINFO_PARAMS_SENSE));
				authInfo.setAuthType(authType);
			}
			//给应用内部做区分
			authInfo.setCommonAuth(true);
			// The service checks whichever info was attached; a false status throws with the
			// service's own message.
			AuthResult authResult = OpenApiServiceManager.getApiAuthService().auth(authInfo);

			if (!authResult.isStatus()) {
				throwKDexecption(authResult.getMessage());
			}

			// 获取语言（默认语言）
			Lang lang = LoginLangUtils.getLoginLanguage(request);
			// JWT auth returns the user info directly; the other types return an agent user ID
			// that is resolved in the account and login language.
			if ("3".equalsIgnoreCase(authType)) {
				userInfo = authResult.getUserInfo();
			} else {// basic api 
				if (authResult.getAgentUserId() == null) {
					throwKDexecption("invalid params for agentUserId.");
				}
				userInfo = LoginUserService.getErpUserInfoByUserId(currentCenter, authResult.getAgentUserId().toString(), lang.name());
			}

			// An empty user map counts as failed authentication.
			if (userInfo.isEmpty()) {
				throwKDexecption("invalid agent user is null");
			}

			// 设置调用方appNum
			ApiContext context = ApiContext.create();
			// Records the calling third-party app's number and ID for later API handling.
			context.setAppNum(authResult.getThirdAppNumber());
			context.setAppId(authResult.getThirdId());
			ApiContext.set(context);
			
			// The user info is already loaded, so later steps are told not to fetch it again but
			// to create a context for it as an API client.
			result.setAccountId(accountId);
			result.setHandled(true);
			result.setUserInfo(userInfo);
			result.setNeedGetUserInfo(false);
			result.setLanguage(lang);
			result.setNeedCreateContext(true);
			result.setLoginClient(LoginClientEnum.API);
			result.setAuthType(authType);
			
			// 应用方式的报文包装成 KDSignHttpServletRequestWrapper
			if ("5".equalsIgnoreCase(authType)) {
				// The wrapped request's body is replaced by the auth result's data, encoded as
				// UTF-8, so later handlers read that instead of the original body.
				KDSignHttpServletRequestWrapper requestWrapper = new KDSignHttpServletRequestWrapper(request);
				requestWrapper.setBody(authResult.getData().getBytes("UTF-8"));
				result.setRequestWrapper(requestWrapper);
			}

		} catch (KDException e) {
			// Login errors reply with their own error code.
			logger.error("API请求登录失败:");
			logger.error(e);
			APIUtils.outputErrorMessage(response, e.getErrorCode().getCode(), e.getMessage());
		} catch (Exception ex) {
			// Any other exception replies with code "8" and the generic auth-failure message.
			logger.error(ex);
			logger.error("API请求登录失败:" + ex.getMessage());
			APIUtils.outputErrorMessage(response, "8",
					String.format(Resources.getString("认证信息不正确，认证不通过。\n", "APIHandlerFilter_0", BOS_LOGIN, new Object[0]),
							ex.getMessage()));
		}

		return result;

	}

}
