/*
 * Obtains DingTalk API credentials and user data for a login flow. A tenant's app key and secret
 * come from the t_bas_dingding table. They are exchanged for an access token, either on every call
 * or through an in-memory cache, depending on a system property. The token then resolves a login
 * code to a user id and a user id to a profile map, and can also fetch a JS API ticket. All token
 * and ticket state lives in static maps shared by every caller in the JVM, and lockObj guards the
 * token maps. Each method logs a failure and returns null instead of throwing, except getAppInfo.
 */
package kd.bos.login.thirdauth.app.dingding;

import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.RevProxyUtil;

public class DDUtils {
	private static final String LOGGER_ACCESS_TOKEN_URL = "access_token_url : ";
	private static final String LOGGER_ACCESS_TOKEN_URL_RESPONSE = "access_token_url response: ";
	private static final String ERRCODE = "errcode";
	private static final String HCODE_ACCESS_TOKEN = "access_token";
	private static final String ERRMSG = "errmsg";
	private static Log logger = LogFactory.getLog(DDUtils.class);
	/**
	 * Three parallel caches, all keyed by appkey concatenated with appsecret: the token itself,
	 * its lifetime in seconds, and the epoch millisecond it was stored. A cached entry is usable
	 * only when all three are present for the same key.
	 */
	private static HashMap<String,String> access_token_Map = new HashMap<>();
	private static HashMap<String,Long> access_token_expires_Map = new HashMap<>();
	private static HashMap<String,Long> access_token_time_Map = new HashMap<>();
	/**
	 * Same three-map layout for JS API tickets, keyed by "JsapiTicket" plus the app key, with the
	 * lifetime taken from the response rather than fixed.
	 */
	private static HashMap<String,String> jsapi_ticket_Map = new HashMap<>();
	private static HashMap<String,Long> jsapi_ticket_expires_Map = new HashMap<>();
	private static HashMap<String,Long> jsapi_ticket_time_Map = new HashMap<>();
	/**
	 * Single monitor shared by the token and ticket refresh paths, so a refresh of one blocks a
	 * refresh of the other.
	 */
	private static Object lockObj = new Object();

	/**
	 * Passing an empty tenant makes getDDHost look up "_dingding_host" first, which normally falls
	 * back to the global "dingding_host" property or the default host.
	 */
	public static String getAccess_token(String appkey, String appsecret){
		return getAccess_token(appkey, appsecret, "");
	}
	public static String getUserId(String access_token,String code){
		return getUserId(access_token, code, "");
	}
	public static HashMap<String, Object> getUserInfo(String access_token,String userId){
		return getUserInfo(access_token, userId, "");
	}
	/**
	 * Resolution order is the tenant-specific property, then the global property, then the public
	 * host. For example, tenant "acme" checks "acme_dingding_host" first. Callers append paths
	 * such as "gettoken?..." with no leading slash, so they depend on the value returned through
	 * RevProxyUtil.addSlash.
	 */
	public static String getDDHost(String tenant) {
		String host = "https://oapi.dingtalk.com";
		String hostString = System.getProperty(tenant + "_dingding_host");
		if (StringUtils.isEmpty(hostString))
			hostString = System.getProperty("dingding_host");
		if (StringUtils.isNotEmpty(hostString))
			host = hostString;
		return RevProxyUtil.addSlash(host);
	}
	/**
	 * Same tenant-then-global property lookup as getDDHost. Caching is off unless one of the
	 * properties is non-empty and parses as true.
	 */
	private static boolean isNeedCache(String tenant){
		boolean needCache = false;
		String needString = System.getProperty(tenant + "_dingding_need_cache");
		if (StringUtils.isEmpty(needString))
			needString = System.getProperty("dingding_need_cache");
		if (StringUtils.isNotEmpty(needString))
			needCache = kd.bos.login.utils.StringUtils.getBooleanValue(needString);
		return needCache;
	}
	/**
	 * Chooses the cached or uncached token path per call, so changing the property takes effect
	 * without a restart.
	 */
	public static String getAccess_token(String appkey, String appsecret, String tenant){
		if (isNeedCache(tenant)) {
			return getAccessTokenByCache(appkey, appsecret, tenant);
		}
		return getAccessTokenDirect(appkey, appsecret, tenant);
	}
    /**
     * Performs one HTTP GET to gettoken and parses the JSON body into a map. Any exception during
     * the request or parse leaves map null, so the method returns null. A blank key or secret
     * returns null before any request is made.
     */
    public static String getAccessTokenDirect(String appkey, String appsecret, String tenant){
        if (null!= appkey && !appkey.trim().isEmpty()){
            if (null!= appsecret && !appsecret.trim().isEmpty()) {
                HashMap<String, Object> map = null;
                try {
                    StringBuilder access_token_url = new StringBuilder( (new StringBuilder(getDDHost(tenant))).append("gettoken?appkey=").toString() );
                    access_token_url.append(appkey).append("&appsecret=").append(appsecret);

                    // the secret is left out of the logged url
                    logger.info(LOGGER_ACCESS_TOKEN_URL + getDDHost(tenant) + "gettoken?appkey=" + appkey);
                    String data = HttpClientUtils.get(access_token_url.toString());
                    logger.info("access_token_url response received");
                    map = (HashMap<String, Object>)JSON.parseObject(data, HashMap.class);
                } catch (Exception e) {
                    logger.error(e);
                }
                if (map == null) {
                    return null;
                } else {
                    // Same key format that getAccessTokenByCache reads, so a token fetched here
                    // can be served later by the cached path.
                    String key = appkey+appsecret;
                    // Comparing through toString accepts errcode whether the JSON parser produced
                    // a number or a string.
                    if ("0".equals(map.get(ERRCODE).toString())){
                        synchronized(lockObj){
                            // The lifetime is fixed at 7200 seconds rather than read from the
                            // response. The three puts happen together under lockObj so a reader
                            // holding the lock never sees a partial entry.
                            DDUtils.access_token_expires_Map.put(key, 7200L);
                            DDUtils.access_token_time_Map.put(key, System.currentTimeMillis());
                            DDUtils.access_token_Map.put(key, map.get(HCODE_ACCESS_TOKEN).toString());
                        }
                        return map.get(HCODE_ACCESS_TOKEN).toString();
                    } else {
                        logger.error(map.get(ERRMSG).toString());
                        return null;
                    }
                }

            }else{
                logger.info("error ::: appsecret is null !");
                return null;
            }
        }else{
            logger.info("error ::: appkey is null !");
            return null;
        }
    }

	/**
	 * Reads the cache under the lock, then returns the token if it is still inside its window.
	 * Otherwise it re-enters the lock, checks again, and only then calls the API. Concurrent
	 * callers that all miss therefore produce one HTTP request, and the rest are served by the
	 * second check.
	 */
	public static String getAccessTokenByCache(String appkey, String appsecret, String tenant){
	if (null!= appkey && !appkey.trim().isEmpty()){
		if (null!= appsecret && !appsecret.trim().isEmpty()) {

			long current_time= System.currentTimeMillis();
			String key= appkey+appsecret;
			String access_token;
			Long access_token_expires;
			Long access_token_time;
			synchronized(lockObj){
				access_token=access_token_Map.get(key);
				access_token_expires=access_token_expires_Map.get(key);
				access_token_time=access_token_time_Map.get(key);
			}
			// Elapsed seconds use integer division and keep a 30-second margin. For a token stored
			// at t=0 with 7200 seconds, 7169999 ms gives 7169, which is less than 7170, so the
			// cached token is returned. At 7170000 ms, 7170 is not less than 7170, so a refresh
			// starts.
			if (null!=access_token && (current_time-access_token_time)/1000 < access_token_expires-30){
				logger.info("from cache get access_token  ");
				return access_token;
			}else{
				// Values are re-read because another thread may have stored a fresh token between
				// releasing the first lock and acquiring this one.
				synchronized(lockObj){
					current_time= System.currentTimeMillis();
					// another thread may have refreshed the token meanwhile
					access_token_expires=access_token_expires_Map.get(key);
					access_token_time=access_token_time_Map.get(key);
					if (null!=access_token_Map.get(key) && (current_time-access_token_time)/1000 < access_token_expires-30){
						logger.info("from cache get access_token 2 ");
						return access_token_Map.get(key);
					}else{
						logger.info("get access_token from dd ");
						StringBuilder access_token_url = new StringBuilder((new StringBuilder(getDDHost(tenant))).append("gettoken?appkey=").toString() );
						access_token_url.append(appkey).append("&appsecret=").append(appsecret);
						// the secret is left out of the logged url
						logger.info("access_token_url : "+ getDDHost(tenant) + "gettoken?appkey=" + appkey);
						HashMap<String, Object> map = null;
						try {
							String data = HttpClientUtils.get(access_token_url.toString());
							logger.info("access_token_url response received");
							map = (HashMap<String, Object>)JSON.parseObject(data, HashMap.class);
						} catch (Exception e) {
							logger.error(e);
						}
						if (map == null) {
							return null;
						} else {
							if ("0".equals(map.get(ERRCODE).toString())){
								// The HTTP call and these writes run while holding lockObj, so
								// other token and ticket refreshes wait for this request to
								// finish.
								DDUtils.access_token_Map.put(key, map.get(HCODE_ACCESS_TOKEN).toString());
								DDUtils.access_token_expires_Map.put(key, 7200L);
								DDUtils.access_token_time_Map.put(key, System.currentTimeMillis());
								return map.get(HCODE_ACCESS_TOKEN).toString();
							} else {
								logger.error(map.get(ERRMSG).toString());
								return null;
							}
						}
					}
				}
			}
		}else{
			logger.info("error ::: appsecret is null !");
			return null;
		}
	}else{
		logger.info("error ::: appkey is null !");
		return null;
	}
}

	/**
	 * Exchanges a login code for a user id through user/getuserinfo. The code is checked before
	 * the token, so when both are blank only the code error is logged.
	 */
	public static String getUserId(String access_token,String code, String tenant){
        if (null!= code && !code.trim().isEmpty()){
            if (null!= access_token && !access_token.trim().isEmpty()) {
                StringBuilder getUserId_url = new StringBuilder( (new StringBuilder(getDDHost(tenant))).append("user/getuserinfo?access_token=").toString() );
                getUserId_url.append(access_token).append("&code=").append(code);
                // the access token and the login code are left out of the logged url
                logger.info(LOGGER_ACCESS_TOKEN_URL + getDDHost(tenant) + "user/getuserinfo");
                HashMap<String, Object> map = null;
                try {
                    String data = HttpClientUtils.get(getUserId_url.toString());
                    map =  (HashMap<String,Object>)JSON.parseObject(data, HashMap.class);
                    logger.info("getUserId_url response: " + data);
                } catch (Exception e) {
                    logger.error(e);
                }
                if (map == null) {
                    return null;
                } else {
                    if ("0".equals(map.get(ERRCODE).toString())){
                        // Only the "userid" field is returned; the rest of the response is
                        // discarded.
                        return map.get("userid").toString();
                    } else {
                        logger.error(map.get(ERRMSG).toString());
                        return null;
                    }
                }
            }else{
                logger.info("error ::: access_token is null !");
                return null;
            }
        }else{
            logger.info("error ::: code is null !");
            return null;
        }

    }

	/**
	 * Calls user/get and returns the whole parsed response, errcode and errmsg included, so
	 * callers read profile fields directly from this map. A non-zero errcode yields null.
	 */
	public static HashMap<String, Object> getUserInfo(String access_token,String userId, String tenant){
        if (null!= userId && !userId.trim().isEmpty()){
            if (null!= access_token && !access_token.trim().isEmpty()) {
                StringBuilder getUserInfo_url = new StringBuilder((new StringBuilder(getDDHost(tenant))).append("user/get?access_token=").toString());
                getUserInfo_url.append(access_token).append("&userid=").append(userId);
                // the access token is left out of the logged url
                logger.info(LOGGER_ACCESS_TOKEN_URL + getDDHost(tenant) + "user/get?userid=" + userId);
                HashMap<String, Object> map = null;
                try {
                    String data =  HttpClientUtils.get(getUserInfo_url.toString());
                    map =  (HashMap<String,Object>)JSON.parseObject(data, HashMap.class);
                    logger.info(LOGGER_ACCESS_TOKEN_URL_RESPONSE + data);
                } catch (Exception e) {
                    logger.error(e);
                }
                if (map == null) {
                    return null;
                }
                if ("0".equals(map.get(ERRCODE).toString())){
                    return map;
                } else {
                    logger.error(map.get(ERRMSG).toString());
                    return null;
                }
            }else{
                logger.info("error ::: access_token is null !");
                return null;
            }
        }else{
            logger.info("error ::: userId is null !");
            return null;
        }

    }

    /**
     * Loads the app credentials for one tenant account from its database. It returns null when the
     * table has no rows and throws KDException on any database or connection failure.
     */
    public static DDAppInfo getAppInfo(Account currentCenter) {
        DDAppInfo appInfo;

        Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentCenter);
        // This check runs before the try block, so the configNotFound exception is not rewrapped
        // as an sQLConnection error.
        if(dataBaseProperties == null){
            logger.error(ErrorCodeUtils.getDBGetError());
            throw new KDException(BosErrorCode.configNotFound, new Object[]{ErrorCodeUtils.getDBGetError()});
        }

        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            conn = MCDBUtil.getConnection(currentCenter,dataBaseProperties);

            String sql = "select fappkey, fappsecret from t_bas_dingding";
            pstmt = conn.prepareStatement(sql);
            rs = pstmt.executeQuery();

            // Only the first row is read, and with no ORDER BY the chosen row is not specified
            // when the table holds several.
            if(rs.next()){
                String appKey = rs.getString("fappkey");
                String appSecret = rs.getString("fappsecret");
                appInfo = new DDAppInfo(appKey,appSecret);
                return appInfo;
            }
            return null;
        } catch (SQLException e) {
            logger.error(e);
            // SQL and non-SQL failures are wrapped identically: the original exception is kept as
            // the cause, and its message is appended to the internal-error text after
            // LoginUtils.SPLIT_SIGN.
            throw new KDException(e, BosErrorCode.sQLConnection,
                    new Object[]{ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage()});
        }catch (Exception e) {
            logger.error(e);
            throw new KDException(e, BosErrorCode.sQLConnection,
                    new Object[]{ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage()});
        }finally {
            // Runs on every path, including the early returns, so the connection obtained from
            // MCDBUtil is released.
            SQLUtils.cleanup(rs, pstmt, conn);
        }
    }
    public static String getJsapiTicket(String appKey, String accessToken){
		return getJsapiTicket(appKey, accessToken, "");
	}
	/**
	 * Returns a cached JS API ticket while it is within its window, otherwise fetches a new one
	 * with the supplied access token. Only the token is checked for blankness; appKey is used only
	 * to form the cache key.
	 */
	public static String getJsapiTicket(String appKey, String accessToken, String tenant){
    if (null!= accessToken && !accessToken.trim().isEmpty()){
        long current_time= System.currentTimeMillis();
        String key= "JsapiTicket"+appKey;
        String jsapi_ticket=jsapi_ticket_Map.get(key);
        Long jsapi_ticket_expires=jsapi_ticket_expires_Map.get(key);
        Long jsapi_ticket_time=jsapi_ticket_time_Map.get(key);
        // Same 30-second margin and integer-second arithmetic as the token cache, applied to the
        // expires_in value stored from the last response.
        if (null!=jsapi_ticket && (current_time-jsapi_ticket_time)/1000 < jsapi_ticket_expires-30){
            logger.info("from cache get jsapi_ticket  ");
            return jsapi_ticket_Map.get(key);
        }else{
            // Once inside the lock the ticket API is always called; the cache is not re-checked
            // here as it is in getAccessTokenByCache.
            synchronized(lockObj){
                HashMap<String, Object> map=null;
                try {
                    StringBuilder jsapi_ticket_url=new StringBuilder((new StringBuilder(getDDHost(tenant))).append("get_jsapi_ticket?access_token=").toString() );
                    jsapi_ticket_url.append(accessToken);
                    // the access token is left out of the logged url
                    logger.info("jsapi_ticket_url:"+getDDHost(tenant)+"get_jsapi_ticket");
                    String data = HttpClientUtils.get(jsapi_ticket_url.toString());
                    logger.info("jsapi_ticket_url_resp:"+data);
                    map = (HashMap<String, Object>)JSON.parseObject(data, HashMap.class);//json转回map
                } catch (Exception e) {
                    logger.error(e);
                }
                if (map == null) {
                    return null;
                } else {
                    if("0".equals(map.get(ERRCODE).toString())){
                        DDUtils.jsapi_ticket_Map.put(key, map.get("ticket").toString());
                        // expires_in is parsed from its string form, so "7200" becomes 7200L. A
                        // non-numeric value throws NumberFormatException, which is outside the try
                        // block and reaches the caller.
                        DDUtils.jsapi_ticket_expires_Map.put(key, Long.valueOf(map.get("expires_in").toString()));
                        DDUtils.jsapi_ticket_time_Map.put(key, System.currentTimeMillis());
                        return map.get("ticket").toString();
                    }else{
                        logger.error(map.get(ERRMSG).toString());
                        return null;
                    }
                }
            }
        }
    }else{
        logger.info("error ::: accessToken is null !");
        return null;
    }
}
}
