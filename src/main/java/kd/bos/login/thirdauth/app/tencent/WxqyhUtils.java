/*
 * Wraps the enterprise WeChat HTTP API for login: it gets and caches access tokens per corp id and
 * secret, turns login codes or user tickets into user ids and profiles, gets and caches JS-API
 * tickets, reads corp credentials from the tenant database, and decrypts callback requests through
 * WXBizMsgCrypt. A typical path starts with getCorpSecret for the corp id and secret.
 * getAccess_token turns them into a token, and getUserByCode sends that token with a login code.
 * getUserId or getUserTicket then read the reply, and getUserInfoByTicket turns a ticket into
 * details. Every API URL is built on getQywxhHost, which a tenant property can override. Most
 * lookups return null on blank input, request or parse failure, or a nonzero errcode.
 */
package kd.bos.login.thirdauth.app.tencent;

import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.api.ApiRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.thirdauth.app.tencent.wechat.WXBizMsgCrypt;
import kd.bos.login.thirdauth.app.tencent.wechat.XMLParse;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.login.utils.JSONUtils;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.util.HttpClientUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WxqyhUtils {

	/**
	 * Attribute name under which CacheLoginData holds JS-API tickets, each stored under the access
	 * token that fetched it.
	 */
	private static final String WEIXIN_TICKET = "weixinTicket";
	private static final String ERRCODE = "errcode";
	private static final String ERRMSG = "errmsg";
	private static final String LOGGER_ERROR_ACCESS_TOKEN_IS_NULL = "error ::: access_token is null !";
	private static Log logger = LogFactory.getLog(WxqyhUtils.class);
	
	/**
	 * Token cache keyed by corpid followed directly by corpSecret; the three maps share that key
	 * and are written together only inside the lock in getAccess_token.
	 */
	private static HashMap<String, String> access_token_Map = new HashMap<>();
	/**
	 * Token lifetime in seconds, taken from the expires_in field of the gettoken reply.
	 */
	private static HashMap<String, Long> access_token_expires_Map = new HashMap<>();
	/**
	 * Time in epoch milliseconds at which the cached token was stored; the freshness check
	 * compares it with the current time.
	 */
	private static HashMap<String, Long> access_token_time_Map = new HashMap<>();

	/**
	 * Guards all three token maps, since they are plain HashMaps read and written from concurrent
	 * callers.
	 */
	private static Object lockObj = new Object();

	/**
	 * 获取access_token
	 *
	 */
	@SuppressWarnings("rawtypes")
	public static String getAccess_token(String corpid, String corpSecret) {
		// Blank corpid or corpSecret returns null before any cache lookup or request.
		if (null == corpid || corpid.trim().isEmpty()) {
			logger.info("error ::: corpid is null !");
			return null;
		}
		if (null == corpSecret || corpSecret.trim().isEmpty()) {
			logger.info("error ::: corpSecret is null !");
			return null;
		}
		long current_time = System.currentTimeMillis();
		// 从缓存获取
		String key = corpid + corpSecret;
		String access_token;
		Long access_token_expires;
		Long access_token_time;
		// The first read copies all three cached values in one locked step, and the freshness
		// check then runs outside the lock. Callers with a fresh token therefore never wait for a
		// refresh in progress.
		synchronized (lockObj) {
			access_token = access_token_Map.get(key);
			access_token_expires = access_token_expires_Map.get(key);
			access_token_time = access_token_time_Map.get(key);
		}
		if (null != access_token) {
			// Cached tokens are reused only while younger than expires_in seconds minus a 30 s
			// margin. For example, expires_in 7200 gives 7,170,000 ms. The cached values are
			// read under the lock, so the token, its time and its lifetime belong together.
			if ((current_time - access_token_time) < ((access_token_expires - 30) * 1000)) {
				logger.debug("from cache get access_token  ");
				return access_token;
			}
		}
		// The cache is checked again under the lock because another thread may have refreshed the
		// token while this one waited. The lock is also held through the HTTP call, so one refresh
		// runs at a time, for all keys.
		synchronized (lockObj) {
			current_time = System.currentTimeMillis();
			if (null != access_token_Map.get(key)) {
				if ((current_time - access_token_time_Map.get(key)) < ((access_token_expires_Map.get(key) - 30L)
						* 1000L)) {
					logger.debug("from cache get access_token 2 ");
					return access_token_Map.get(key);
				}
			}
			logger.debug("get access_token from wx ");
			StringBuilder access_token_url = new StringBuilder(getQywxhHost()).append("cgi-bin/gettoken?corpid=");
			access_token_url.append(corpid).append("&corpsecret=").append(corpSecret);
			HashMap<String, Object> map = null;
			try {
				String data = HttpClientUtils.get(access_token_url.toString());
				map = JSON.parseObject(data, HashMap.class);
			} catch (Exception e) {
				logger.error(e);
			}
			// A failed request or unparsable reply has only been logged above, so the caller just
			// gets null and nothing is cached.
			if (map == null) {
				return null;
			}
			// On errcode 0 the token, its expires_in and the store time are written together,
			// which the freshness check needs. On any other code nothing is cached, so the next
			// call asks the service again.
			if ("0".equals(map.get(ERRCODE).toString())) {
				access_token_Map.put(key, map.get("access_token").toString());
				access_token_expires_Map.put(key, Long.valueOf(map.get("expires_in").toString()));
				access_token_time_Map.put(key, System.currentTimeMillis());
				return map.get("access_token").toString();
			} else {
				logger.error(map.get(ERRMSG).toString());
				return null;
			}
		}
	}

	/**
	 * 获取微信用户id
	 *
	 */
	@SuppressWarnings("rawtypes")
	public static String getUserIdByMicroWx(String access_token, String code) {
		// Sends a mini-program js_code with a token from getAccess_token to jscode2session and
		// returns the userid field. Blank input, failure or a nonzero errcode gives null.
		if (null == code || code.trim().isEmpty()) {
			logger.info("error ::: code is null !");
			return null;
		}
		if (null == access_token || access_token.trim().isEmpty()) {
			logger.info(LOGGER_ERROR_ACCESS_TOKEN_IS_NULL);
			return null;
		}
		StringBuilder getUserId_url = new StringBuilder(getQywxhHost())
				.append("cgi-bin/miniprogram/jscode2session?access_token=");
		getUserId_url.append(access_token).append("&js_code=").append(code).append("&grant_type=authorization_code");
		HashMap<String, String> map = null;
		try {
			String data = HttpClientUtils.get(getUserId_url.toString());
			map = JSON.parseObject(data, HashMap.class);
		} catch (Exception e) {
			logger.error(e);
		}
		if (map == null) {
			return null;
		}
		// errcode is a JSON number; it is compared as text, like the other methods do.
		if ("0".equals(String.valueOf(map.get(ERRCODE)))) {
			logger.info("wxqyh jscode2session userid: " + map.get("userid"));
			logger.info("wxqyh jscode2session corpid: " + map.get("corpid"));
			return map.get("userid");
		} else {
			logger.info(map.get(ERRMSG));
			return null;
		}
	}

	/**
	 * 获取userId
	 *
	 */
	@Deprecated
	@SuppressWarnings("rawtypes")
	public static String getUserId(String access_token, String code) {
		// Makes the same getuserinfo request as getUserByCode and reads UserId like
		// getUserId(Map), but does both in one call.
		if (null == code || code.trim().isEmpty()) {
			logger.info("error ::: code is null !");
			return null;
		}
		if (null == access_token || access_token.trim().isEmpty()) {
			logger.info(LOGGER_ERROR_ACCESS_TOKEN_IS_NULL);
			return null;
		}
		StringBuilder getUserId_url = new StringBuilder(getQywxhHost()).append("cgi-bin/user/getuserinfo?access_token=");
		getUserId_url.append(access_token).append("&code=").append(code);
		HashMap<String, Object> map = null;
		try {
			String data = HttpClientUtils.get(getUserId_url.toString());
			logger.info("WxqyhUtils企业微信请求返回值：" + data);
			map = JSON.parseObject(data, HashMap.class);
		} catch (Exception e) {
			logger.error(e);
		}
		if (map == null) {
			return null;
		}
		// The String.valueOf check matches a numeric or text zero. A success reply without UserId
		// also returns null.
		if ("0".equals(String.valueOf(map.get(ERRCODE))) || "0".equals(map.get(ERRCODE).toString())) {
			// 码有效
			if (null != map.get("UserId")) {
				return map.get("UserId").toString();
			} else {
				return null;
			}

		}
		logger.info("WxqyhUtils.errmsg：" + map.get(ERRMSG));
		logger.error(map.get(ERRMSG).toString());
		return null;
	}

	/**
	 * 获取用户信息
	 *
	 */
	public static HashMap<String, Object> getUserInfo(String access_token, String userId) {
		// Calls user/get for one user id and returns the whole parsed reply on errcode 0, so
		// callers read profile fields from the map, including errcode and errmsg.
		if (null == userId || userId.trim().isEmpty()) {
			logger.info("error ::: userId is null !");
			return null;
		}
		if (null == access_token || access_token.trim().isEmpty()) {
			logger.info(LOGGER_ERROR_ACCESS_TOKEN_IS_NULL);
			return null;
		}
		StringBuilder getUserInfo_url = new StringBuilder(getQywxhHost()).append("cgi-bin/user/get?access_token=");
		getUserInfo_url.append(access_token).append("&userid=").append(userId);
		HashMap<String, Object> map = null;
		try {
			String data = HttpClientUtils.get(getUserInfo_url.toString());
			map = JSON.parseObject(data, HashMap.class);
		} catch (Exception e) {
			logger.error(e);
		}
		if (map == null) {
			return null;
		}
		if ("0".equals(map.get(ERRCODE).toString())) {
			return map;
		} else {
			logger.error(String.valueOf(map.get(ERRMSG)));
			return null;
		}

	}

	/**
	 * Returns the JS-API ticket, first from CacheLoginData and otherwise from get_jsapi_ticket. A
	 * blank token returns null with no request. Unlike the other lookups, a nonzero errcode throws
	 * KDException instead of returning null.
	 */
	public static String getWeixinTicket(String accessToken) {
		String ticket = null;
		if (StringUtils.isNotEmpty(accessToken)) {
			ticket = CacheLoginData.getAttribute(WEIXIN_TICKET, accessToken);
			if (kd.bos.util.StringUtils.isNotEmpty(ticket)) {
				return ticket;
			}

			StringBuilder access_token_url = new StringBuilder(getQywxhHost()).append("cgi-bin/get_jsapi_ticket?access_token=");
			access_token_url.append(accessToken);
			HashMap<String, Object> map = null;
			try {
				String data = HttpClientUtils.get(access_token_url.toString());
				map = JSON.parseObject(data, HashMap.class);
			} catch (Exception e) {
				logger.error(e);
			}
			if (map == null) {
				return null;
			}
			if (!"0".equals(map.get(ERRCODE).toString())) {
				logger.error(map.get(ERRMSG).toString());
				throw new KDException(LoginErrorCode.loginBizException, map.get(ERRMSG).toString());
			}
			ticket = StringUtils.getStringValue(map.get("ticket"));
			// An empty expires_in counts as "0" so that parseInt below has a number.
			String expiresIn = kd.bos.util.StringUtils.isNotEmpty(map.get("expires_in").toString()) ? map.get("expires_in").toString() : "0";
			// The ticket is cached for expires_in minus 1800 seconds; for example, 7200 gives 5400
			// s, so the cached copy lapses half an hour before the service's. Because the cache
			// key is the access token, a new token leads to a fresh ticket request.
			CacheLoginData.setAttribute(WEIXIN_TICKET, accessToken, ticket, Integer.parseInt(expiresIn) - 1800);
		}
		return ticket;
	}

	/**
	 * Reads fcorpid and fcorpsecret from t_bas_wxqyh in the tenant database of the given account.
	 * Missing database properties or any exception become a KDException.
	 */
	public static CorpObj getCorpSecret(Account currentCenter) {
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentCenter);
		if (dataBaseProperties == null) {
			logger.error(ErrorCodeUtils.getDBGetError());
			throw new KDException(BosErrorCode.configNotFound, ErrorCodeUtils.getDBGetError());
		}
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		CorpObj corpObj = null;
		try {
			conn = MCDBUtil.getConnection(currentCenter, dataBaseProperties);
			String sql = "select fcorpsecret,fcorpid  from t_bas_wxqyh ";
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			// Only the first row is used; an empty table leaves corpObj null, and that null is
			// returned.
			if (rs.next()) {
				corpObj = new CorpObj();
				corpObj.setCorpId(rs.getString("fcorpid"));
				corpObj.setCorpSecret(rs.getString("fcorpsecret"));
			}
		} catch (SQLException e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection, ErrorCodeUtils.getDBIntralError()
					+ ErrorCodeUtils.getSlipSignerror() + e.getMessage());
		} catch (Exception e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection, ErrorCodeUtils.getDBIntralError()
					+ ErrorCodeUtils.getSlipSignerror() + e.getMessage());
		} finally {
			// Runs on success and on failure, so the result set, statement and connection are
			// released before returning or rethrowing.
			SQLUtils.cleanup(rs, pstmt, conn);
		}
		return corpObj;
	}
	/**
	 * Returns the tenant's qywxh_open_host property if it is set, else the default open host.
	 * Without a RequestContext the property is looked up with a null tenant id.
	 */
	public static String getWxWorkOPHost() {
		String host = "https://open.work.weixin.qq.com/";
		RequestContext rc = RequestContext.get();
		String hostString = SystemPropertyUtils.getProptyByTenant("qywxh_open_host",rc!=null?rc.getTenantId():null);
		if(StringUtils.isNotEmpty(hostString)) {
			host = hostString;
		}
		logger.info("qywxh_open_host:" + host);
		return host;
	}
	/**
	 * Every API URL in this class starts here, and paths such as "cgi-bin/gettoken" are joined
	 * straight on. An override in qywxh_host therefore needs its trailing slash.
	 */
	public static String getQywxhHost() {
		String host = "https://qyapi.weixin.qq.com/";
		RequestContext rc = RequestContext.get();
		String hostString = SystemPropertyUtils.getProptyByTenant("qywxh_host",rc!=null?rc.getTenantId():null);
		if(StringUtils.isNotEmpty(hostString)) {
			host = hostString;
		}
		logger.info("qywxh_host:" + host);
		return host;
	}
	/**
	 * Makes the same getuserinfo request as the deprecated getUserId but returns the raw reply
	 * whatever its errcode. One reply can then feed both getUserId(Map) and getUserTicket. Null
	 * only on blank input or request or parse failure.
	 */
	public static Map<String, Object> getUserByCode(String access_token, String code) {
		if (null == code || code.trim().isEmpty()) {
			logger.info("error ::: code is null !");
			return null;
		}
		if (null == access_token || access_token.trim().isEmpty()) {
			logger.info(LOGGER_ERROR_ACCESS_TOKEN_IS_NULL);
			return null;
		}
		StringBuilder getUserId_url = new StringBuilder(getQywxhHost()).append("cgi-bin/user/getuserinfo?access_token=");
		getUserId_url.append(access_token).append("&code=").append(code);
		HashMap<String, Object> map = null;
		try {
			String data = HttpClientUtils.get(getUserId_url.toString());
			logger.info("WxqyhUtils企业微信请求返回值：" + data);
			map = JSON.parseObject(data, HashMap.class);
		} catch (Exception e) {
			logger.error(e);
		}
		return map;
	}

	/**
	 * Reads UserId from a getUserByCode reply. A null map, a success reply without UserId, or a
	 * nonzero errcode returns null; a nonzero errcode is also logged.
	 */
	public static String getUserId(Map<String, Object> map) {
		if (map == null) {
			return null;
		}
		if ("0".equals(String.valueOf(map.get(ERRCODE))) || "0".equals(map.get(ERRCODE).toString())) {
			// 码有效
			if (null != map.get("UserId")) {
				return map.get("UserId").toString();
			} else {
				return null;
			}

		}
		logger.info("WxqyhUtils.errmsg：" + map.get(ERRMSG));
		logger.error(map.get(ERRMSG).toString());
		return null;
	}
	
	/**
	 * Reads user_ticket from a getUserByCode reply, under the same null rules as getUserId(Map).
	 * The result is what getUserInfoByTicket(String, String) takes.
	 */
	public static String getUserTicket(Map<String, Object> map) {
		if (map == null) {
			return null;
		}
		if ("0".equals(String.valueOf(map.get(ERRCODE))) || "0".equals(map.get(ERRCODE).toString())) {
			// 码有效
			if (null != map.get("user_ticket")) {
				return map.get("user_ticket").toString();
			} else {
				return null;
			}

		}
		logger.info("WxqyhUtils.errmsg：" + map.get(ERRMSG));
		logger.error(map.get(ERRMSG).toString());
		return null;
	}

	/**
	 * Despite its name, this overload returns the user_ticket field just as getUserTicket does,
	 * not user details.
	 */
	public static String getUserInfoByTicket(Map<String, Object> map) {
		if (map == null) {
			return null;
		}
		if ("0".equals(String.valueOf(map.get(ERRCODE))) || "0".equals(map.get(ERRCODE).toString())) {
			// 码有效
			if (null != map.get("user_ticket")) {
				return map.get("user_ticket").toString();
			} else {
				return null;
			}

		}
		logger.info("WxqyhUtils.errmsg：" + map.get(ERRMSG));
		logger.error(map.get(ERRMSG).toString());
		return null;
	}
	
	/**
	 * Posts {"user_ticket": ticket} as JSON to getuserdetail with an empty header map, so the
	 * ticket travels in the body, not the URL. There is no blank-input check, and the whole reply
	 * is returned on errcode 0.
	 */
	public static HashMap<String, Object> getUserInfoByTicket(String accessToken, String userTicket) {
		StringBuilder getUserInfo_url = new StringBuilder(getQywxhHost()).append("cgi-bin/user/getuserdetail?access_token=");
		getUserInfo_url.append(accessToken);
		HashMap<String, Object> map = null;
		try {
			Map<String, String> header = new HashMap<String,String>(8);
			Map<String, Object> body = new HashMap<>(16);
			body.put("user_ticket", userTicket);
			String data = HttpClientUtils.postjson(getUserInfo_url.toString(), header, JSONUtils.toString(body));
			map = JSON.parseObject(data, HashMap.class);
		} catch (Exception e) {
			logger.error(e);
		}
		if (map == null) {
			return null;
		}
		if ("0".equals(map.get(ERRCODE).toString())) {
			return map;
		} else {
			logger.error(String.valueOf(map.get(ERRMSG)));
			return null;
		}

	}
	
	/**
	 * Decrypts the POST body of the current ApiRequestContext with wxcpt, using the given
	 * signature, timestamp and nonce, then reads the first InfoType element. It returns "success"
	 * for any InfoType and "error" for an empty body or any exception. Only create_auth has an
	 * effect: its AuthCode is logged.
	 */
	public static String dealWechatPushData(WXBizMsgCrypt wxcpt,String msgSig, String verifyTimeStamp, String verifyNonce){
		String result = "error";
		ApiRequestContext ctx = ApiRequestContext.get();
		String bodyData = ctx.getPostData();
		logger.info(bodyData);
		try {
			if (org.apache.commons.lang.StringUtils.isNotEmpty(bodyData)) {
				String msg = wxcpt.DecryptMsg(msgSig, verifyTimeStamp, verifyNonce, bodyData);
				Element root = XMLParse.getDocumentElement(msg);
				NodeList nodelist = root.getElementsByTagName("InfoType");
				// Without an InfoType element, item(0) is null, so the call throws; the catch
				// below then leaves the result as "error".
				String infoType = nodelist.item(0).getTextContent();
				switch (infoType) {
				case "suite_ticket":
					break;
				case "create_auth":
					NodeList authCodeNode = root.getElementsByTagName("AuthCode");
					String authCode = authCodeNode.item(0).getTextContent();
					logger.info(authCode);
					break;
				case "reset_permanent_code":
					break;
				default:

					break;
				}
				result = "success";
				logger.info(msg);
			}
		} catch (Exception e) {
			logger.info("verifyurl: " + e);
		}
		return result;
	}

	/**
	 * 消息url回调
	 * @param wxcpt
	 * @param msgSig
	 * @param verifyTimeStamp
	 * @param verifyNonce
	 * @param verifyEchoStr
	 * @return
	 */
	public static String verifyURL(WXBizMsgCrypt wxcpt,String msgSig, String verifyTimeStamp, String verifyNonce, String verifyEchoStr) {
		// Returns the echo text that wxcpt.VerifyURL decrypts from the request parameters. If
		// verification throws, the exception is only logged at info and the literal "error" is
		// returned.
		String echoStr = "error";
		try {
		echoStr = wxcpt.VerifyURL(msgSig, verifyTimeStamp, verifyNonce, verifyEchoStr);
		logger.info("verifyurl echostr: " + echoStr);
		} catch (Exception e) {
			// 验证URL失败，错误原因请查看异常
			logger.info("verifyurl echostr: " + e);
		}
		return echoStr;
	}
}
