/*
 * Obtains login tokens, access tokens and redirect URLs from a remote collaboration host, using
 * settings kept in the account's common parameters. isYZJSpecialVersion reads those parameters
 * into a YZJSpeicalObj held by YZJSpecialContext, and the private getters read that shared object.
 * The getters for host, app ID, app secret and consumer credentials throw KDException when the
 * value is unset, so the context should be filled before any remote call. The web-login chain runs
 * getSysAccessToken, then getObtainoauth2secret, getAcqCode and getAcqssoinfo, and finally an
 * OAuth1-signed GET in getWebLoginToken; the two URL builders put the resulting lgtk token into
 * redirect links. Responses are parsed into HashMaps carrying a success flag, and most failures
 * surface as a KDException with one localized description.
 */
package kd.bos.login.yunzhijia;

import com.alibaba.fastjson.JSONObject;
import com.yunzhijia.OAuth1.OAuth;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.user.ConfigureationService;
import kd.bos.login.utils.BeanUtils;
import kd.bos.login.utils.DESUtilsEncrypter;
import kd.bos.login.utils.ParametersUtils;
import kd.bos.login.yunzhijia.lightapp.YunzhijiaTicketService;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

/**
 * 
 * 云之家特殊版本
 *
 */

public class YZJSpecialUtils {

	private static Log logger = LogFactory.getLog(YZJSpecialUtils.class);
	//获取系统级accessToken URL
	private static String GET_SYS_ACCESS_TOKEN_URL = "gateway/oauth2/getSysAccessToken";
	//获取秘钥 URL
	private static String GET_OBTAINOAUTH2SECRET_URL = "gateway/opencloud/kdonline/obtainoauth2secret?accessToken=";
	//getSSOToken URL
	private static String GET_SSO_TOKEN="gateway/jwt/getSSOToken";
	//获取code URL
	private static String GET_ACQCODE_URL="opencloud/kdonline/acqcode";
	//获取acqssoinfo URL
	private static String GET_ACQSSOINFO_URL="opencloud/kdonline/acqssoinfo";
	//获取免登陆token URL
	private static String GET_WEBLOGIN_TOKEN_URL="snsapi/oauth/weblogin_token";
	//获取用户详细信息
	private static String GET_PERSON_URL = "gateway/opendata-control/data/getperson";
	
	private static final String LOGGER_GET_YZJHOST = "获取yzjHost=";
	private static final String GET_YZJ_APP_ID = "获取YZJAppID=";
	/**
	 * Builds the localized text used as the argument of most KDException throws below; the key and
	 * the bos-login bundle select the translation.
	 */
	private static String getDescription() {
		return Resources.getString("下游系统连接不成功，请联系系统管理员处理。", "YZJSpecialUtils_11", "bos-login", new Object[0]);
	}
	private static final String BOS_LOGIN = "bos-login";
	private static final String SUCCESS = "success";
	private static final String LOGGER_PARAMS = "params=";
	private static final String LOGGER_RESULT = "result=";
	private static final String YZJ_SPECIAL_UTILS_3 = "YZJSpecialUtils_3";
	private static final String GET_DATA_IS_EMPTY = "获取数据为空";
	private static final String GET_ACCESS_URL = "获取 Access url =";
	private static final String YZJ_SPECIAL_UTILS_5 = "YZJSpecialUtils_5";
	private static final String GET_SYSTEM_LEVE_ACCESS_TOKEN_FAIL = "获取系统级accessToken失败。";
	/**
	 * Query suffix placed between the getSSOToken path and the system access token value.
	 */
	private static final String ACCESS_TOKEN = "?accessToken=";
	private static final String SSO_TOKEN = "ssoToken";
	private static final String S_CONSUMERKEY = "SConsumerkey";
	private static final String S_CONSUMER_SECRET = "SConsumerSecret";
	private static final String S_YUN_ZHI_JIA_APP_HOST = "SYunZhiJiaAppHost";
	private static final String SYZJ_APP_SECRET = "SYZJAppSecret";
	private static final String SYZJ_APP_ID = "SYZJAppID";
	
	/**
	 * Keys looked up in the data maps returned by the acqssoinfo and acqcode endpoints.
	 */
	private static final String OAUTH_TOKEN = "oauth_token";
	private static final String CODE = "code";
	private static final String OAUTH_TOKEN_SECRET = "oauth_token_secret";
	/**
	 * Returns the lgtk value from weblogin_token. The OAuth token pair comes from getAcqssoinfo,
	 * which calls getAcqCode, which in turn gets a group secret and a system access token, so one
	 * call here makes four HTTP requests. The pair is signed with the consumer key and secret into
	 * an Authorization header for a GET. Throws KDException when the pair is incomplete, when the
	 * response is empty, when success is not true, or when lgtk is absent.
	 */
	public static String getWebLoginToken(Account currentCenter, String eid, String oid) {
		String loginToken = "";

		//云之家域名/ip
		String yzjHost = getYZJHost(currentCenter);
		logger.info(LOGGER_GET_YZJHOST +  yzjHost );
		//云之家App  ID
		String yzjAppID = getYZJAppID(currentCenter);
		logger.info(GET_YZJ_APP_ID +  yzjAppID );
		//校验云之家App  Secret已配置
		getYZJAppSecret(currentCenter);
		
		//调用acqssoinfo
		AcqInfo acqInfo = getAcqssoinfo(currentCenter, eid, oid);
		// Both values are needed to sign the header; AcqInfo fields stay null when the acqssoinfo
		// data lacks the matching keys or the response could not be parsed.
		if(null == acqInfo||null == acqInfo.getToken()||null == acqInfo.getTokenSecret())
			throw new KDException(LoginErrorCode.loginBizException, new Object[]{getDescription()});
		String consumerKey = getConsumerKey(currentCenter);
		String consumerSecret = getConsumerSecret(currentCenter);
		
		//组装OAuth签名参数
		String oauthToken = acqInfo.getToken();
		String oauthTokenSecret = acqInfo.getTokenSecret();
		String method = "GET";
		// getYZJHost always ends the host with '/', so a host "h" gives
		// "h/snsapi/oauth/weblogin_token".
		String url = new StringBuilder(yzjHost).append(GET_WEBLOGIN_TOKEN_URL).toString();
		
		//oAuth use consumerKey and consumerSecret
		OAuth oAuth = new OAuth(consumerKey, consumerSecret);
		//调用oauth的方法获取oauthtoken
		String responseString = oAuth.generateAuthorizationHeader(method, url, null, oauthToken, oauthTokenSecret);

		try {
			//调用weblogin_token 获取lgToken
			Map<String, String> headerMap = new HashMap<String, String>();
			headerMap.put("Authorization", responseString);
			String response = HttpClientUtils.get(url, headerMap, null);
			
			logger.info("获取 response =" + response );
			// A null or empty body is treated as a failed connection.
			if (!StringUtils.isNotEmpty(response)){
				throw new KDException(LoginErrorCode.loginBizException, new Object[]{getDescription()});
			}
			Map<String, Object> data = (Map<String, Object>) JSONUtils.cast(response, HashMap.class);
			// This endpoint's success flag is read as a String; parseBoolean gives true only for
			// "true" in any letter case and false for null, so a missing flag counts as failure.
			if (data != null && Boolean.parseBoolean((String) data.get(SUCCESS))) {

				if (data.get("lgtk") != null) {

					loginToken = (String) data.get("lgtk");

				} else {
					throw new KDException(LoginErrorCode.loginBizException, new Object[]{getDescription()});
				}
			} else {
				throw new KDException(LoginErrorCode.loginBizException, new Object[]{getDescription()});
			}

		} catch (IOException e) {
			// I/O failures of the GET are logged and rethrown as the same generic KDException.
			logger.error(e);
			throw new KDException(LoginErrorCode.loginBizException, new Object[]{getDescription()});
		}

		return loginToken;
	}
	/**
	 * 获取acqssoinfo (oauthtoken相关信息)
	 * @param currentCenter
	 * @param eid
	 * @param oid
	 * @return
	 */
	public static AcqInfo getAcqssoinfo(Account currentCenter, String eid, String oid) {

		String yzjHost = getYZJHost(currentCenter);
		logger.info(LOGGER_GET_YZJHOST +  yzjHost );
		AcqInfo acqInfo = new AcqInfo();
		String code = getAcqCode(currentCenter, eid, oid);
		
		Map<String, Object> mpJson = new HashMap<>();
		mpJson.put("eid", eid);
		mpJson.put("oid",oid);
		mpJson.put("code", code);
		mpJson.put("clientId", getYZJClientId(currentCenter));
		try {
			String jsonPara = JSONUtils.toString(mpJson);
			logger.info("获取 acq Info url =" + yzjHost + GET_ACQSSOINFO_URL);
			logger.info(LOGGER_PARAMS + jsonPara);
			String result = HttpClientUtils.post(yzjHost + GET_ACQSSOINFO_URL, null, mpJson);
			logger.info(LOGGER_RESULT + result);
			Map<String, Object> data = (Map<String, Object>) JSONUtils.cast(result, HashMap.class);
			// Here success is read as a Boolean object, unlike the string parse in
			// getWebLoginToken.
			if (data != null && (Boolean) data.get(SUCCESS)) {

				if (data.get("data") != null) {

					Map<String,String> map= (Map<String,String>)data.get("data");
					// Only the two OAuth keys are copied; any other entries in the data map are
					// ignored.
					for(Map.Entry<String,String> entry : map.entrySet()){
						if(OAUTH_TOKEN_SECRET.equals(entry.getKey()))
							acqInfo.setTokenSecret(entry.getValue());
						if(OAUTH_TOKEN.equals(entry.getKey()))
							acqInfo.setToken(entry.getValue());
					}
					

				}
			}
			// A false flag throws, while an unparseable response skips both blocks and returns an
			// AcqInfo with null fields.
			if(data != null&&!(Boolean) data.get(SUCCESS)){
				throw new KDException(LoginErrorCode.loginBizException, new Object[]{getDescription()});
			}
		} catch (IOException e) {
			logger.error(e);
			throw new KDException(LoginErrorCode.loginBizException, new Object[]{getDescription()});
		}
		return acqInfo;
	
	}
	
	/**
	 * 获取getAcqcodeEncryptBody（通信内容）
	 * @param eid
	 * @param oid
	 * @return
	 */
	public static String getAcqcodeEncryptBody(String eid, String oid,String secret) {
		
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("eid", eid);
		jsonObject.put("oid", oid);
		jsonObject.put("timestamp", System.currentTimeMillis() + "");
		jsonObject.put("resGroupSecret", secret);
		Base64.Encoder encoder = Base64.getEncoder();
		String exchangeBody = null;
		try {
			// The encrypter is looked up by implementation class name through BeanUtils at run
			// time.
			DESUtilsEncrypter des = (DESUtilsEncrypter) BeanUtils.getBean("kd.bos.login.utils.DESUtilsEncrypterImpl");
			exchangeBody = new String(
			encoder.encode(des.encrypt(jsonObject.toJSONString().getBytes(), eid.concat("$").concat("kingdeeonline"))));
		} catch (Exception e) {
			logger.info(e.toString());
		}
		
		return exchangeBody;
	}
	
	/**
	 * 获取acqCode
	 * @param currentCenter
	 * @param eid
	 * @param oid
	 * @return
	 */
	public static String getAcqCode(Account currentCenter, String eid, String oid) {

		//获取acqCode
		String acqCode = "";
		//云之家域名/ip
		String yzjHost = getYZJHost(currentCenter);
		logger.info(LOGGER_GET_YZJHOST +  yzjHost );
		
		String aSecret = getObtainoauth2secret(currentCenter,eid);
		String encrytedBody = getAcqcodeEncryptBody(eid,oid,aSecret);
		Map<String, Object> mpJson = new HashMap<>();
		mpJson.put("eid", eid);
		mpJson.put("encryptBody", encrytedBody);
		try {
			String jsonPara = JSONUtils.toString(mpJson);
			logger.info("获取 acqCode url =" + yzjHost + GET_ACQCODE_URL);
			logger.info(LOGGER_PARAMS + jsonPara);
			String result = HttpClientUtils.post(yzjHost + GET_ACQCODE_URL, null, mpJson);
			logger.info(LOGGER_RESULT + result);
			Map<String, Object> data = (Map<String, Object>) JSONUtils.cast(result, HashMap.class);
			if (data!=null){
				if (!((Boolean)data.get(SUCCESS))){
					throw new KDException(LoginErrorCode.loginBizException, new Object[]{getDescription()});
				}
			}else {
				throw new KDException(LoginErrorCode.loginBizException, new Object[]{getDescription()});
			}
			// The checks above already threw for a null map or a false flag, so this condition
			// holds whenever it is reached.
			if (data != null && (Boolean) data.get(SUCCESS)) {

				if (data.get("data") != null) {

					Map<String,String> map= (Map<String,String>)data.get("data");
					if (null!=map.get(CODE))
						acqCode = map.get(CODE);

				}
			}
		} catch (IOException e) {
			logger.error(e);
			throw new KDException(LoginErrorCode.loginBizException, new Object[]{getDescription()});
		}
		return acqCode;
	}
	
	/**
	 * 根据返回的秘钥列表，获取openimport资源组秘钥
	 * @param currentCenter
	 * @param eid
	 * @return
	 */
	public static String getObtainoauth2secret(Account currentCenter,String eid) {
		//获取秘钥
		String oSecret = "";
		//云之家域名/ip
		String yzjHost = getYZJHost(currentCenter);
		logger.info(LOGGER_GET_YZJHOST +  yzjHost );
		//云之家App  ID
		String yzjAppID = getYZJAppID(currentCenter);
		logger.info(GET_YZJ_APP_ID +  yzjAppID );
		
		//获取系统级accessToken
		String accessToken = getSysAccessToken(currentCenter);
		
		//调用obtainoauth2secret
		Map<String, Object> mpJson = new HashMap<>();
		mpJson.put("appId", yzjAppID);
		mpJson.put("eid", eid);
		try {
			String jsonPara = JSONUtils.toString(mpJson);
			logger.info(LOGGER_PARAMS + jsonPara);
			// GET_OBTAINOAUTH2SECRET_URL already ends with "?accessToken=", so the token is
			// appended directly.
			String result = HttpClientUtils.post(yzjHost + GET_OBTAINOAUTH2SECRET_URL+ accessToken, null, mpJson);
			logger.info("获取  result=" + result);
			Map<String, Object> data = (Map<String, Object>) JSONUtils.cast(result, HashMap.class);
			if (data!=null){
				if (!((Boolean)data.get(SUCCESS))){
					throw new KDException(LoginErrorCode.loginBizException, new Object[]{getDescription()});
				}
			}else {
				throw new KDException(LoginErrorCode.loginBizException, new Object[]{getDescription()});
			}
			if (data != null && (Boolean) data.get(SUCCESS)) {

				if (data.get("data") != null) {

					List<Map<String,String>> list= (List<Map<String,String>>)data.get("data");
					for (Map<String,String> menu:list){
						// Example: an alias "[groupsecret_resource_openimport_rw]" becomes
						// "groupsecret_resource_openimport_rw" and matches.
						String alias = getAlias(menu.get("alias"));
						if ( ("groupsecret_resource_openimport_r".equals(alias) ||
								"groupsecret_resource_openimport_rw".equals(alias))) {
							if(null!=menu.get("secret")){
								oSecret = menu.get("secret");
										// Stopping at the first match means list order decides
										// between the r and rw secrets.
										break;
							}
						}
					}

				}
			}
		} catch (IOException e) {
			logger.error(e);
			throw new KDException(LoginErrorCode.loginBizException, new Object[]{getDescription()});
		}
		return oSecret;
	
	}
	
	/**
	 * Removes every '[' and ']' anywhere in the value, not only at the ends, so "[a][b]" becomes
	 * "ab"; null yields null, and a non-null value must be a String for the cast.
	 */
	private static String getAlias(Object object) {
		String returnV = null;
		if(null != object) {
			String alias = (String) object; 
			alias = alias.replaceAll("\\[", "");
			alias = alias.replaceAll("\\]", "");
			returnV = alias;
		}
		return returnV;
	}

	/**
	 * 获取系统级accessToken
	 * @param currentCenter
	 * @return
	 */
	public static String getSysAccessToken(Account currentCenter) throws KDException{
		// An empty scope makes the overload below request the default opencloud_sys scope.
		return getSysAccessToken(currentCenter, "");
	}

	/**
	 * 获取系统级accessToken
	 * @param currentCenter
	 * @param scope
	 * @return
	 */
	public static String getSysAccessToken(Account currentCenter, String scope) {
		//获取accessToken
		String accessToken = "";
		//云之家域名/ip
		String yzjHost = getYZJHost(currentCenter);
		logger.info(LOGGER_GET_YZJHOST +  yzjHost );
		//云之家App  ID
		String yzjAppID = getYZJAppID(currentCenter);
		logger.info(GET_YZJ_APP_ID +  yzjAppID );
		//云之家App  Secret
		String yzjAppSecret = getYZJAppSecret(currentCenter);
		
		//调用getSysAccessToken
		Map<String, Object> mpJson = new HashMap<>();
		mpJson.put("appId", yzjAppID);
		mpJson.put("appSecret", yzjAppSecret);
		String[] scopes = new String[]{"opencloud_sys"};
		if (StringUtils.isNotEmpty(scope))
			scopes = new String[]{scope};
		mpJson.put("scopes", scopes);
		try {
			// The secret is removed only from a copy, so the logged parameters omit it while the
			// request still sends it.
			Map<String, Object> logJson = new HashMap<>(mpJson);
			logJson.remove("appSecret");
			String jsonPara = JSONUtils.toString(logJson);
			logger.info(GET_ACCESS_URL + yzjHost + GET_SYS_ACCESS_TOKEN_URL);
			logger.info(LOGGER_PARAMS + jsonPara);
			// This call goes through postAppJson, whereas the acqcode, acqssoinfo and secret calls
			// use post.
			String result = HttpClientUtils.postAppJson(yzjHost + GET_SYS_ACCESS_TOKEN_URL, null, mpJson);
			logger.info(LOGGER_RESULT + result);
			Map<String, Object> data = (Map<String, Object>) JSONUtils.cast(result, HashMap.class);
			if (data!=null){
				if (!((Boolean)data.get(SUCCESS))){
					throw new KDException(LoginErrorCode.loginBizException, new Object[]{getDescription()});
				}
			}else {
				throw new KDException(LoginErrorCode.loginBizException, new Object[]{getDescription()});
			}
			// The checks above already threw for a null map or a false flag, so this condition
			// holds whenever it is reached.
			if (data != null && (Boolean) data.get(SUCCESS)) {
				if (data.get("data") != null) {
					Map<String, Object> dataMap = (Map<String, Object>) data.get("data");
					if (dataMap.get("accessToken") != null) {//将可以获取到的accessToken   存入至accessToken
						accessToken = (String) dataMap.get("accessToken");
					}
				}
			}
		} catch (IOException e) {
			logger.error(e);
			throw new KDException(LoginErrorCode.loginBizException, new Object[]{getDescription()});
		}
		return accessToken;
	
	}
	
	/**
	 * 获取getSSOToken接口
	 * @param currentCenter
	 * @param openId
	 * @return
	 */
	public static String getSSOToken(Account currentCenter,String openId){
		//云之家域名/ip
		String yzjHost = getYZJHost(currentCenter);

		//调用getSysAccessToken 获取系统级的accessToken 
		String sysAccessToken = getSysAccessToken(currentCenter, "sso_auth");
		//设置参数
		Map<String,Object> mpJson = new HashMap<>();
		mpJson.put("sysAccessToken", sysAccessToken);
		Map<String, Object> yzjMap = ParametersUtils.getCommonParameters(currentCenter);
		if (yzjMap != null) {
			mpJson.put("ssoSecret", null != yzjMap.get("team_work_sso_secret") ? String.valueOf(yzjMap.get("team_work_sso_secret")) : "");
		}
		mpJson.put("clientId", getYZJClientId(currentCenter));
		mpJson.put("eid", getYZJEid(currentCenter));
		mpJson.put("oid", openId);
		String ssoToken="";
		try{
			String jsonPara = JSONUtils.toString(mpJson);
			logger.info("获取 Access url =" +
					yzjHost + GET_SSO_TOKEN + "?accessToken=" + sysAccessToken);
			logger.info(LOGGER_PARAMS + jsonPara);
			String result = HttpClientUtils.postAppJson(yzjHost + GET_SSO_TOKEN + ACCESS_TOKEN + sysAccessToken, null, mpJson);
			// The body is URL-decoded only for the log line; parsing below uses the raw result.
			logger.info(LOGGER_RESULT + URLDecoder.decode(result,"UTF-8"));
			Map<String,Object> data = (Map<String,Object>)JSONUtils.cast(result, HashMap.class);
			if (data == null){
				throw new KDException(LoginErrorCode.loginBizException, new Object[]{getDescription()});
			}
			if((Boolean)data.get(SUCCESS)){
				if (data.get("data") != null ){
					Map<String,Object> dataMap = (Map<String,Object>)data.get("data");
					if (dataMap.get(SSO_TOKEN) != null) {//将可以获取到的ssoToken 存入至ssoToken
						ssoToken = (String)dataMap.get(SSO_TOKEN);
					}
				}
				
			}
			
		}catch(IOException e){
			logger.error(e);
			throw new KDException(LoginErrorCode.loginBizException, new Object[]{getDescription()});
		}
		return ssoToken;
	}

	/**
	 * Variant that posts the caller's own map as the body and puts ssoSecret "anonymous" into it,
	 * so the caller's map keeps that entry afterwards. On success false it throws with
	 * "error:errorCode"; for example, error "bad" and errorCode 10 give "bad:10", and absent keys
	 * give "null:null". An unparseable response or an I/O error throws a localized message, and in
	 * this variant the I/O error is not logged.
	 */
	public static String getSSOToken(Account currentCenter, Map<String,Object> paramMap){
		//云之家域名/ip
		String yzjHost = getYZJHost(currentCenter);

		//调用getSysAccessToken 获取系统级的accessToken
		String sysAccessToken = getSysAccessToken(currentCenter, "sso_auth");

		//设置参数
		Map<String,Object> mpJson = paramMap;
		mpJson.put("ssoSecret", "anonymous");
		String ssoToken="";
		try{
			String jsonPara = JSONUtils.toString(mpJson);
			logger.info(LOGGER_PARAMS + jsonPara);
			String result = HttpClientUtils.postAppJson(yzjHost + GET_SSO_TOKEN + ACCESS_TOKEN + sysAccessToken, null, mpJson);
			logger.info(LOGGER_RESULT + URLDecoder.decode(result,"UTF-8"));
			Map<String,Object> data = (Map<String,Object>)JSONUtils.cast(result, HashMap.class);
			if (data != null){
				if (!(Boolean)data.get(SUCCESS))
					throw new KDException(LoginErrorCode.loginBizException,
							new Object[]{String.format("%s:%s", String.valueOf(data.get("error")), String.valueOf(data.get("errorCode")))});
				if(data.get("data") != null ){
					Map<String,Object> dataMap = (Map<String,Object>)data.get("data");
					if (dataMap.get(SSO_TOKEN) != null ) {//将可以获取到的ssoToken 存入至ssoToken
						ssoToken = (String)dataMap.get(SSO_TOKEN);
					}
				}

			}
			else {
				throw new KDException(LoginErrorCode.loginBizException,
						new Object[]{yzjHost + GET_SYS_ACCESS_TOKEN_URL + Resources.getString("获取数据为空", YZJ_SPECIAL_UTILS_3, BOS_LOGIN, new Object[0])});
			}
		}
		catch(IOException e) {
			throw new KDException(LoginErrorCode.loginBizException,
					new Object[]{Resources.getString(GET_SYSTEM_LEVE_ACCESS_TOKEN_FAIL, YZJ_SPECIAL_UTILS_5, BOS_LOGIN, new Object[0]) + e.getMessage()});
		}
		return ssoToken;
	}

	/**
	 * 获取布尔类型
	 * @param object
	 * @return
	 */
	private static boolean getBoolean(Object object) {
		boolean returnBoolan = false;
		if (object != null) {
			if (object instanceof Boolean) {
				returnBoolan = (Boolean)object;
			} else if (object instanceof String) {
				returnBoolan = Boolean.parseBoolean((String)object);
			}
		}
		return returnBoolan;
	}
	/**
	 * 是否启动云之家特殊版
	 * @return
	 */
	public static boolean isYZJSpecialVersion(Account currentCenter) {
		boolean isYZJSpecialVersion= false;
		
		Map<String, Object> yzjMap = ParametersUtils.getCommonParameters(currentCenter);
		if (yzjMap != null) {
			isYZJSpecialVersion = (yzjMap.get("isyzjspecialversion") != null ? getBoolean(yzjMap.get("isyzjspecialversion")) : false);
			//将云之家主机设置到对象中
			YZJSpeicalObj sObject = new YZJSpeicalObj();
			//syunzhijiaapphost   云之家域名/ip
			String yzjHost = kd.bos.login.utils.StringUtils.getStringValue(yzjMap.get("syunzhijiaapphost"));
			sObject.setHost(yzjHost);
			//sconsumerkey
			String consumerKey = kd.bos.login.utils.StringUtils.getStringValue(yzjMap.get("sconsumerkey"));
			sObject.setConsumerKey(consumerKey);
			//sconsumersecret
			String consumeSecret = kd.bos.login.utils.StringUtils.getStringValue(yzjMap.get("sconsumersecret"));
			sObject.setConsumerSecret(consumeSecret);
			//云之家App  ID
			String yzjApp = kd.bos.login.utils.StringUtils.getStringValue(yzjMap.get("syzjappid"));
			sObject.setAppID(yzjApp);
			//云之家  secret
			String yzjAppSecret = kd.bos.login.utils.StringUtils.getStringValue(yzjMap.get("syzjappsecret"));
			sObject.setSecret(yzjAppSecret);
			//云之家clientId
			String clientId = kd.bos.login.utils.StringUtils.getStringValue(yzjMap.get("yzj_clientid"));
			sObject.setClientId(clientId);
			//云之家eid
			String eid = kd.bos.login.utils.StringUtils.getStringValue(yzjMap.get("eid"));
			sObject.setEid(eid);
			logger.info("getYZJEID=" + eid);
			// Within this class, this is the only place the context object is set, so the getters
			// below see the values from the most recent call.
			YZJSpecialContext.setSpecailObject(sObject);
		}
		return isYZJSpecialVersion;
	}
	
	/**
	 * 判断初始化参数是否设置（云之家主机与云之家应用ID不能为空）
	 * @return
	 */
	public static boolean hasYZJSpecialVersion(Account currentCenter) {
		boolean hasYZJSpecialVersion= isYZJSpecialVersion(currentCenter);
		if  (YZJSpecialContext.getSpecailObject() != null && StringUtils.isNotEmpty(YZJSpecialContext.getSpecailObject().getHost())
				&& StringUtils.isNotEmpty(YZJSpecialContext.getSpecailObject().getAppID())){
			hasYZJSpecialVersion = true;
		}
		return hasYZJSpecialVersion;
	}

	/**
	 * 获取协同应用的访问路径
	 * @param currentCenter
	 * @param baseUrl
	 * @param appid
	 * @param data
	 * @return
	 */
	public static String getYZJAppUrl(Account currentCenter, String baseUrl, String appid, Map<String,String> data) {
		String returnUrl = "";
		String eid = getYZJEid(currentCenter);
		String openId = "";
		if (RequestContext.get() != null){
			openId = RequestContext.get().getUserOpenId();
		}
		String lkToken = getWebLoginToken(currentCenter, eid, openId);
        returnUrl = new StringBuilder(getYZJHost(currentCenter)).append("connect-widget/cosmic_lapp_redirect.html?lgtk=").append(lkToken).
        		append("&appId=").append(appid).append("&toEid=").append(eid).toString();
        return returnUrl;
	}

	/**
	 * 获取消息查看的访问路径
	 * @param currentCenter
	 * @return
	 */
	public static String getYZJMessageUrl(Account currentCenter) {
		String returnUrl = "";
		String eid = getYZJEid(currentCenter);
		String openId = "";
		if (RequestContext.get() != null) {
			openId = RequestContext.get().getUserOpenId();
		}
		String lkToken = getWebLoginToken(currentCenter, eid, openId);
		returnUrl = new StringBuilder(getYZJHost(currentCenter)).append("xiaoxi/").append("connect-widget/cosmic_lapp_redirect.html?lgtk=").append(lkToken).toString();

		return returnUrl;
	}
	/**
	 * 获取云之家应用ID
	 * @return
	 */
	private static String getYZJAppID(Account currentCenter) {
		String YZJAppID = null;
		if (YZJSpecialContext.getSpecailObject() != null){
			YZJAppID = YZJSpecialContext.getSpecailObject().getAppID();
		}
       
        if (StringUtils.isEmpty(YZJAppID) || null == YZJAppID) {
			throw new KDException(LoginErrorCode.loginBizException,
					new Object[]{Resources.getString("没有SYZJAppID信息，请配置SYZJAppID属性", "YZJSpecialUtils_6", BOS_LOGIN, new Object[0])});
        }
       
        return YZJAppID.trim();
    }
	
	/**
	 * 获取云之家AppSecret
	 * @return
	 */
	private static String getYZJAppSecret(Account currentCenter)
    {
        String YZJAppSecret =null;
        if (YZJSpecialContext.getSpecailObject() != null){
        	YZJAppSecret = YZJSpecialContext.getSpecailObject().getSecret();
        }

		if (StringUtils.isEmpty(YZJAppSecret) || null == YZJAppSecret) {
			throw new KDException(LoginErrorCode.loginBizException,
					new Object[]{Resources.getString("没有SYZJAppSecret信息，请配置SYZJAppSecret属性", "YZJSpecialUtils_7", BOS_LOGIN, new Object[0])});
        }
       
        return YZJAppSecret.trim();
    }
	 /**
     * 获取云之家客户标识
     *
     * @return
     */
    private static String getYZJClientId(Account currentCenter) {
        String clientId = "10203";
        if (YZJSpecialContext.getSpecailObject() != null){
        	clientId = YZJSpecialContext.getSpecailObject().getClientId();
        }
        if (StringUtils.isEmpty(clientId) && currentCenter != null) {
            clientId = System.getProperty(currentCenter.getTenantId() + "_yzj_client_id");
        }
        if (StringUtils.isEmpty(clientId)) {
            clientId = System.getProperty("yzj_client_id");
        }
        if (StringUtils.isEmpty(clientId)) {
            clientId = "10203";
        }
        logger.info("获取YZJclientId=" + clientId);
        return clientId;
    }
    /**
     * 动态获取
     * @param currentCenter
     * @return
     */
    public static String getYZJEid(Account currentCenter){
    	String eid = "";
    	if (StringUtils.isEmpty(eid)){
    		if (YZJSpecialContext.getSpecailObject() != null){
    			eid = YZJSpecialContext.getSpecailObject().getEid();
    		}
    		if (StringUtils.isEmpty(eid)){
    			Map<String, Object> yzjMap = ParametersUtils.getCommonParameters(currentCenter);
        		if (yzjMap != null && yzjMap.get("eid") != null){
        			eid = String.valueOf(yzjMap.get("eid"));
        		}
    		}
    		
    	}
    	if (StringUtils.isEmpty(eid)){
    		eid = currentCenter.getEid();
    	}
    	logger.info("获取YZJEID=" + eid);
    	return eid;
    }
	
	/**
	 * 获取云之家域名
	 * @param currentCenter
	 * @return
	 */
	public static String getYZJHost(Account currentCenter)
    {
        String yzjHost = null;
        if (YZJSpecialContext.getSpecailObject() != null){
        	yzjHost = YZJSpecialContext.getSpecailObject().getHost();
        }

		if (StringUtils.isEmpty(yzjHost) || null == yzjHost) {
			throw new KDException(LoginErrorCode.loginBizException,
					new Object[]{Resources.getString("没有找到云之家主机，请配置SYunZhiJiaAppHost属性", "YZJSpecialUtils_8", BOS_LOGIN, new Object[0])});
        }
        yzjHost = yzjHost.trim();
        if(!yzjHost.endsWith("/")){
        	yzjHost = yzjHost+"/";
        }
       
        return yzjHost ;
    }
    /**
     * 获取ConsumerSecret
     * @return
     */
    private static String getConsumerSecret(Account currentCenter) {
    	String consumerSecret = null;
    	if (YZJSpecialContext.getSpecailObject() != null) {
    		consumerSecret = YZJSpecialContext.getSpecailObject().getConsumerSecret();
    	}
		if (StringUtils.isEmpty(consumerSecret) || null == consumerSecret) {
			throw new KDException(LoginErrorCode.loginBizException,
					new Object[]{Resources.getString("没有找到SConsumerSecret，请配置SConsumerSecret属性", "YZJSpecialUtils_9", BOS_LOGIN, new Object[0])});
		}
		if (StringUtils.isNotEmpty(consumerSecret))
			consumerSecret = consumerSecret.trim();

        return consumerSecret;
    }
    /**
     * 获取ConsumerKey
     * @return
     */
    private static  String getConsumerKey(Account currentCenter) {
		String consumerKey = "";
    	if (YZJSpecialContext.getSpecailObject() != null) {
    		consumerKey = YZJSpecialContext.getSpecailObject().getConsumerKey();
    	}
    	if (StringUtils.isEmpty(consumerKey))
    		throw new KDException(LoginErrorCode.loginBizException,
    				new Object[]{Resources.getString("没有找到SConsumerkey，请配置SConsumerkey属性", "YZJSpecialUtils_10", BOS_LOGIN, new Object[0])});
        return consumerKey.trim();
    }
    /**
     * Unlike the methods above, this reads the host from the ConfigureationService parameters and
     * the app ID and secret from the YZJAppID and YZJAppSecret system properties. It gets an
     * access token through YunzhijiaTicketService, then posts openId and eid as form data to
     * getperson with timeouts 3000 and 5000. Returns the raw response text, null when there are no
     * parameters, or "" when any exception is caught and logged, including a missing host key.
     */
    public static String getYzjUserInfo(Account currentCenter ){

		String eid = getYZJEid(currentCenter);
		String openId = "";
		if (RequestContext.get() != null){
			openId = RequestContext.get().getUserOpenId();
		}
		String result = "";
		Map<String, Object> paramMap = ConfigureationService.getCommonParameters(currentCenter);
		if (paramMap == null)
			return null;
		try {
			//获取了云之家的域名yzjHost，应用Id，应用Secret，获取accessToken
			String yzjHost = paramMap.get("syunzhijiaapphost").toString();
			String appId = System.getProperty("YZJAppID");
			String appSecret = System.getProperty("YZJAppSecret");
			String accessToken =  YunzhijiaTicketService.getAccessToken(yzjHost,appId,appSecret);
			//获取人员详细信息
			if(!yzjHost.endsWith("/"))
				yzjHost = yzjHost + "/";
			StringBuilder yzjGetPersonUrl = new StringBuilder(yzjHost);
			yzjGetPersonUrl.append(GET_PERSON_URL).append("?accessToken=").append(accessToken);
			List<HttpClientUtils.FormDataEntity> formDatas = new ArrayList<>();
			formDatas.add(new HttpClientUtils.FormDataEntity("openId",openId));
			formDatas.add(new HttpClientUtils.FormDataEntity("eid",eid));
			result = HttpClientUtils.postFormData(yzjGetPersonUrl.toString(), null, formDatas, 3000, 5000);
			logger.info("YZJSpecialUtils--getperson--resp:" + result);
		}catch (Exception e){
			logger.error("YZJSpecialUtils--isYzjAdmin--getPerson error:"+e);
		}
		return result;
	}
}
