/*
 * Finds or creates chat groups for a set of users on a remote instant-messaging service over HTTP,
 * sets a group's banner theme, and adds members. On the gateway path, an access token is obtained
 * from the token endpoint using the eid and service key read from system parameters (local cache,
 * then distributed cache, then database). The cached group id is then checked against the live
 * member list, and missing members are added or the group is recreated. On the ticket path,
 * openIds are signed with a private key from the same parameters, the result is cached per tenant
 * and user, exchanged for a ticket, and the ticket is used to create groups or add users. Both
 * paths store a new group id under a key built from tenant, current user, sorted member ids,
 * business key and owner flag, so a later call with the same member set reuses that group.
 */
package kd.bos.login.yunzhijia;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.util.EncryptUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

import org.apache.commons.codec.binary.Base64;

public class YunzhijiaUtils {

	private static final String YUN_ZHI_JIA_CREATE_GROUP_URL = "YunZhiJiaCreateGroupURL";

	private static final String USER_NAME = "userName";

	private static final String APPLICATION_JSON = "application/json";

	private static final String CONTENT_TYPE = "Content-Type";

	private static final String GROUP_ID = "groupId";

	private static final String CURRENT_UID = "currentUid";

	private static final String SUCCESS = "success";

	private static final String CREATED = "created";

	private static final String USER_IDS = "userIds";

	private static Log logger = LogFactory.getLog(YunzhijiaUtils.class);

	/**
	 * Set once by the static block from a system property; every request URL in this class starts
	 * with this prefix.
	 */
	private static String YUNZHIJIA_HOST = "";

	public static final String IMSDK_TICKET_GET = "/imsdk/getTicket.do";

	public static final String IMSDK_GROUP_GET = "/imsdk/group/list.do";

	/**
	 * Not final because a non-blank system property replaces it, both at class load and again on
	 * every ticket-based group creation.
	 */
	public static String IMSDK_GROUP_CREATE = "/imsdk/open/group/create.do";

	public static final String IMSDK_GROUP_ADDUSER = "/imsdk/open/group/addUser.do";

	/**
	 * Each gateway path ends in "accessToken=", so the token is simply appended to build the full
	 * URL.
	 */
	private static final String API_GROUP_CREATE = "/gateway/xtinterface/group/createGroup?accessToken=";

	private static final String API_THEME_URL = "/gateway/xtinterface/banner/create?accessToken=";

	private static final String API_GROUP_USERS = "/gateway/xtinterface/group/groupUsers?accessToken=";

	private static final String API_GROUP_ADD_USERS = "/gateway/xtinterface/group/addGroupUser?accessToken=";

	private static final String API_TOKEN_URL = "/gateway/oauth2/token/getAccessToken";

	//云之家私有云服务存入缓存的固定外部环境，缓存的应用编码和实体编码
	private static final String CACHE_OUTER_KEY = "app.83bfebc8000037ac";

	//应用编码
	private static final String LOCAL_CACHE_APP_INNER_KEY = "151000000";
	//应用编码
	private static final String REDIS_CACHE_APP_INNER_KEY = "15.100000.0";
	//参数实体格式
	private static final String ROOT_CACHE_FORMAT_KEY = "%s.SYSTEM_PARAMETER";

	/**
	 * Region name passed to the distributed cache lookup, not to the local cache.
	 */
	private static final String LOCAL_CACHE_REGION = "PARAMETER";

	static {
		// Read once when the class loads, so a later change to the property does not reach the
		// gateway URLs.
		YUNZHIJIA_HOST = System.getProperty("YunZhiJiaAppHost");
		// The override applies only when the property is present and not blank after trimming.
		if (System.getProperty(YUN_ZHI_JIA_CREATE_GROUP_URL) != null && System.getProperty(YUN_ZHI_JIA_CREATE_GROUP_URL).trim().length() > 0)
			IMSDK_GROUP_CREATE = System.getProperty(YUN_ZHI_JIA_CREATE_GROUP_URL);
	}

	/**
	 * Gateway-path lookup that returns a map with groupId and created, or an empty map on empty
	 * input or a failed token. businessKey and assignGroupOwner come from the last entry only,
	 * because each loop pass overwrites them.
	 */
	public Map<String, Object> getImGroupIdByOpenIds(Map<String, String> user, List<Map<String, String>> chatUsers) {
		logger.info("@Yunzhijiachat:开始调用getImGroupIdByOpenIds。");
		if (chatUsers == null || chatUsers.isEmpty()) {
			return Collections.emptyMap();
		}

		String businessKey = StringUtils.getEmpty();
		Boolean assignGroupOwner = Boolean.TRUE;
		Set<Object> userNames = new HashSet<>(16);
		List<String> openIds = new ArrayList<>(10);
		for (Map<String, String> mp : chatUsers) {
			// One entry may carry several comma-separated ids; "a,b" adds both a and b to the flat
			// list.
			List<String> ids = Arrays.asList(org.apache.commons.lang.StringUtils.split(mp.get("openId"), ','));
			openIds.addAll(ids);
			userNames.add(mp.get(USER_NAME));
			businessKey = mp.get("businessKey");
			assignGroupOwner = Boolean.parseBoolean(mp.get("assignGroupOwner"));
		}

		String tenantId = RequestContext.get().getTenantId();
		// The current user's open id from the request context, not the one in the user map, goes
		// into the cache key.
		String currUserOpenId = RequestContext.get().getUserOpenId();
		String erpCachedGroupType = getErpCachedGroupType(tenantId, currUserOpenId, openIds, businessKey, assignGroupOwner);
		Map<String, String> cachedErpChatGroup = CacheLoginData.getCache(erpCachedGroupType);

		// A cache miss goes straight to creation; a hit still has to be checked against the live
		// group.
		if (cachedErpChatGroup == null || cachedErpChatGroup.size() == 0) {
			logger.info("@Yunzhijiachat:群组不存在，重新创建...");
			return createYzjChatGroup(openIds, userNames, erpCachedGroupType);
		}

		logger.info("@Yunzhijiachat:成功从云ERP缓存中获取群组。");
		return checkGroupValidity(user, userNames, openIds, erpCachedGroupType, cachedErpChatGroup);
	}

	/**
	 * 给云之家群组设置主题
	 *
	 * @param groupId 群组ID
	 * @param params  主题参数
	 */
	public void setYzjChatGroupTheme(String groupId, Map<String, Object> params) {
		Map<String, String> header = new HashMap<>();
		header.put(CONTENT_TYPE, APPLICATION_JSON);
		String accessToken = getAccessToken();
		if (StringUtils.isEmpty(accessToken)) {
			return;
		}
		final Map<String, Object> executeParams = new HashMap<>(3);
		executeParams.put(GROUP_ID, groupId);
		executeParams.put(CURRENT_UID, RequestContext.get().getUserOpenId());
		ThemeParam param = new ThemeParam(params);
		executeParams.put("params", param);
		// The token is appended directly because the theme path ends in "accessToken=".
		final String themeUrl = YUNZHIJIA_HOST + API_THEME_URL + accessToken;
		try {
			String themeResp = HttpClientUtils.postjson(themeUrl, header, JSON.toJSONString(executeParams));
			if (StringUtils.isEmpty(themeResp)) {
				logger.error("添加云之家群组主题失败.");
				return;
			}
			final JSONObject respJson = JSON.parseObject(themeResp);
			if (!respJson.getBoolean(SUCCESS)) {
				logger.error("添加云之家群组主题失败,失败原因：" + respJson.getString("error"));
			}
		} catch (IOException e) {
			logger.error("设置云之家聊天群组主题失败,接口地址为【" + themeUrl + "】，群组id为【" + groupId + "】.", e);
		}
	}

	/**
	 * Treats an empty or failed member lookup as a dissolved group and recreates it with the same
	 * token. When members exist, only the ids missing from the group are added. A failed add also
	 * leads to a rebuild. A reused group is returned with created=false.
	 */
	private Map<String, Object> checkGroupValidity(Map<String, String> user, Set<Object> userNames, List<String> openIds, String erpCachedGroupType,
			Map<String, String> cachedErpChatGroup) {
		String accessToken = getAccessToken();
		if (StringUtils.isEmpty(accessToken)) {
			logger.error("@checkGroupValidity：从云之家获取token为空...");
			return Collections.emptyMap();
		}

		final String groupId = cachedErpChatGroup.get(GROUP_ID);
		final List<String> members = getGroupMembers(accessToken, groupId);
		if (null != members && !members.isEmpty()) {
			final Map<String, Object> groupInfo = new HashMap<>(2);
			groupInfo.put(GROUP_ID, groupId);
			groupInfo.put(CREATED, false);
			List<String> notExistMembers = getNotExistMembers(members, user, openIds);
			if (notExistMembers.isEmpty()) {
				logger.info("无新成员加入，直接返回当前群组信息.");
				return groupInfo;
			}
			try {
				logger.info("有群成员退出群组或者有新成员加入，需要重新添加成员。");
				// The first current member is sent as the acting user for the add request.
				addNewMemberToGroup(accessToken, groupId, notExistMembers, members.get(0));
				return groupInfo;
			} catch (Exception e) {
				logger.error("添加新成员失败，成员id为【" + JSON.toJSONString(members) + "】，当前用户信息为【" + JSON.toJSONString(user) + "】，群组id为：" + groupId + "，重建群组...", e);
				return createYzjChatGroup(accessToken, openIds, userNames, erpCachedGroupType);
			}
		}
		logger.info("群组已经解散，重新创建。");
		return createYzjChatGroup(accessToken, openIds, userNames, erpCachedGroupType);
	}

	/**
	 * Any failure, whether I/O, parsing or success=false, is rethrown as a KDException so that
	 * checkGroupValidity can catch it and rebuild the group.
	 */
	private void addNewMemberToGroup(String accessToken, String groupId, List<String> members, String memberId) {
		try {
			final Map<String, String> header = new HashMap<>(1);
			header.put(CONTENT_TYPE, APPLICATION_JSON);
			final Map<String, Object> params = new HashMap<>(3);
			params.put(CURRENT_UID, memberId);
			params.put(GROUP_ID, groupId);
			params.put(USER_IDS, members);
			final String addUsersUrl = YUNZHIJIA_HOST + API_GROUP_ADD_USERS + accessToken;
			final String result = HttpClientUtils.postjson(addUsersUrl, header, JSON.toJSONString(params));
			final JSONObject json = JSON.parseObject(result);
			if (!json.getBoolean(SUCCESS)) {
				throw new Exception("添加新成员失败,失败原因【" + json.getString("error") + "】，重新建立群组...");
			}
		} catch (Exception e) {
			logger.error(e);
			throw new KDException(LoginErrorCode.loginBizException, e.getMessage());
		}
	}

	/**
	 * Returns the wanted ids that are not yet members, in the wanted order, with the user's own id
	 * last. Example: members [a,b], openIds [b,c], userOpenId d gives [c,d]. Duplicates in the
	 * wanted ids are kept.
	 */
	private List<String> getNotExistMembers(List<String> memberArr, Map<String, String> user, List<String> openIds) {
		final List<String> ids = new ArrayList<>(openIds);
		// The user's open id is taken from the passed map, not from the request context.
		final String curUserOpenId = user.get("userOpenId");
		ids.add(curUserOpenId);
		final List<String> notExistMembers = new ArrayList<>(ids.size());
		for (String openId : ids) {
			if (memberArr.contains(openId)) {
				continue;
			}
			notExistMembers.add(openId);
		}
		return notExistMembers;
	}

	/**
	 * Returns the participantIds of the group as strings. Yields an empty list when the call
	 * reports failure, carries no data, or throws. The caller treats an empty list as a dissolved
	 * group.
	 */
	private List<String> getGroupMembers(String accessToken, String groupId) {
		final Map<String, Object> executeParams = new HashMap<>(3);
		executeParams.put(GROUP_ID, groupId);
		executeParams.put(CURRENT_UID, RequestContext.get().getUserOpenId());
		final String groupUsersUrl = YUNZHIJIA_HOST + API_GROUP_USERS + accessToken;
		try {
			final Map<String, String> header = new HashMap<>(1);
			header.put(CONTENT_TYPE, APPLICATION_JSON);
			final String result = HttpClientUtils.postjson(groupUsersUrl, header, JSON.toJSONString(executeParams));
			final JSONObject json = JSON.parseObject(result);
			if (json.getBoolean(SUCCESS)) {
				final JSONObject data = json.getJSONObject("data");
				if (null == data) {
					return Collections.emptyList();
				}
				final JSONArray members = data.getJSONArray("participantIds");
				// The JSON array is re-serialized and parsed back so that each element comes out
				// as a String.
				return JSON.parseArray(JSON.toJSONString(members), String.class);
			}
		} catch (Exception e) {
			logger.error("获取群组失败，群组id为【" + groupId + "】,默认当成已经解散处理,需要重新创建群组...", e);
		}
		return Collections.emptyList();
	}

	/**
	 * Fetches a fresh token and delegates; returns an empty map when no token can be had.
	 */
	private Map<String, Object> createYzjChatGroup(List<String> openIds, Set<Object> userNames, String erpCachedGroupType) {
		String accessToken = getAccessToken();
		if (StringUtils.isEmpty(accessToken)) {
			logger.error("创建群组时从云之家获取token为空，无法创建...");
			return Collections.emptyMap();
		}
		return createYzjChatGroup(accessToken, openIds, userNames, erpCachedGroupType);
	}

	/**
	 * On success, caches the new groupId under erpCachedGroupType and returns created=true with
	 * the id. In every other case, including an exception, the map comes back empty.
	 */
	private Map<String, Object> createYzjChatGroup(String accessToken, List<String> openIds, Set<Object> userNames, String erpCachedGroupType) {
		final String createGroupUrl = YUNZHIJIA_HOST + API_GROUP_CREATE + accessToken;
		final Map<String, Object> params = new HashMap<>(3);
		params.put(CURRENT_UID, RequestContext.get().getUserOpenId());
		params.put(USER_IDS, openIds);
		// The names come from a HashSet, so their order in the group name is not fixed; a null
		// name joins as an empty piece, for example {"Ann", null} gives "Ann," or ",Ann".
		final String groupName = org.apache.commons.lang.StringUtils.join(userNames.toArray(), ",");
		// The groupName field is left out entirely when no names produce text.
		if (StringUtils.isNotEmpty(groupName)) {
			params.put("groupName", groupName);
		}
		final Map<String, Object> groupInfo = new HashMap<>(2);
		try {
			final Map<String, String> header = new HashMap<>(1);
			header.put(CONTENT_TYPE, APPLICATION_JSON);
			final String result = HttpClientUtils.postjson(createGroupUrl, header, JSON.toJSONString(params));
			final JSONObject json = JSON.parseObject(result);
			final JSONObject data = json.getJSONObject("data");
			if (json.getBoolean(SUCCESS) && null != data) {
				final String groupId = data.getString(GROUP_ID);
				if (StringUtils.isNotEmpty(groupId)) {
					logger.info("@Yunzhijiachat:成功在云之家中创建群组。");
					Map<String, String> mp = new HashMap<>(1);
					mp.put(GROUP_ID, groupId);
					CacheLoginData.setAttributes(erpCachedGroupType, mp);
					groupInfo.put(CREATED, true);
					groupInfo.put(GROUP_ID, groupId);
				} else {
					logger.error("@Yunzhijiachat:在云之家中创建群组失败");
				}
			}
		} catch (Exception e) {
			logger.error(String.format("创建群组失败接口路径为【%s】,请求参数为【%s】", createGroupUrl, JSON.toJSONString(params)), e);
		}
		return groupInfo;
	}

	/**
	 * Builds a key that does not depend on input order. Example: openIds [c,a] and current user b
	 * sort to [a,b,c] and join to "a,b,c". Duplicates stay in, so "a,a,b" and "a,b" map to
	 * different cache entries.
	 */
	private String getErpCachedGroupType(String tenantId, String curUserId, List<String> openIds, String businessKey, Boolean assignGroupOwner) {
		final List<String> ids = new ArrayList<>(openIds);
		ids.add(curUserId);
		Collections.sort(ids);
		String groupKey = org.apache.commons.lang.StringUtils.join(ids.toArray(), ",");
		return CacheLoginData.getType4ImsdkGroup(tenantId, curUserId, groupKey, businessKey, assignGroupOwner);
	}

	/**
	 * Returns the token string, or the empty string on any failure, including missing
	 * configuration, which getTokenParam raises as an exception.
	 */
	private String getAccessToken() {
		final String tokenUrl = YUNZHIJIA_HOST + API_TOKEN_URL;
		TokenParam tokenParam = null;
		try {
			tokenParam = getTokenParam();
			final Map<String, String> header = new HashMap<>(1);
			header.put(CONTENT_TYPE, APPLICATION_JSON);
			// The TokenParam getters supply the body fields: secret, timestamp, scope and eid.
			final String tokenResp = HttpClientUtils.postjson(tokenUrl, header, JSONUtils.toString(tokenParam));
			if (StringUtils.isEmpty(tokenResp)) {
				logger.error("添加云之家群组主题时获取token信息返回值为空");
				return StringUtils.getEmpty();
			}
			final JSONObject tokenJson = JSON.parseObject(tokenResp);
			final JSONObject data = tokenJson.getJSONObject("data");
			if (!tokenJson.getBoolean(SUCCESS) || null == data) {
				logger.error("添加云之家群组主题时无法获取token信息");
				return StringUtils.getEmpty();
			}
			return data.getString("accessToken");
		} catch (Exception e) {
			// the token parameters carry the service secret, so only the eid is logged
			logger.error("调用获取token信息接口失败，接口地址为【" + tokenUrl + "】,参数信息为【" + (tokenParam == null ? null : tokenParam.getEid()) + "】,", e);
			return StringUtils.getEmpty();
		}
	}

	/**
	 * Throws IllegalArgumentException when no source holds a complete configuration;
	 * getAccessToken catches it.
	 */
	private TokenParam getTokenParam() {
		final JSONObject systemParam = getSystemParam();
		if (Objects.isNull(systemParam)) {
			throw new IllegalArgumentException("之家相关工作圈eid不存在，或者im服务秘钥没有配置不存在，请先配置");
		}
		final String eid = systemParam.getString("eid");
		final String secret = systemParam.getString("imservicekey");
		return new TokenParam(secret, eid);
	}

	/**
	 * Looks up configuration under the key "<cluster>.<accountId>", trying the local cache, then
	 * the distributed cache, then the database. Each source returns null unless eid, imservicekey
	 * and yzjkey are all non-empty, so an incomplete entry falls through to the next source.
	 * Values found lower down are not written back to the caches here.
	 */
	private static JSONObject getSystemParam() {
		final String acctId = Instance.getClusterName() + "." + RequestContext.get().getAccountId();
		JSONObject config = getSystemParamFromLocalCache(acctId);
		if (Objects.isNull(config)) {
			config = getSystemParamFromRedisCache(acctId);
			if (Objects.isNull(config)) {
				config = getSystemParamFromDB();
			}
		}
		return config;
	}

	private static JSONObject getSystemParamFromLocalCache(String acctId) {
		CacheConfigInfo info = new CacheConfigInfo();
		// These timeout and size settings only take effect when this call creates the cache; an
		// existing cache is reused as it is.
		info.setTimeout(43200);
		info.setMaxMemSize(10000);
		LocalMemoryCache localCache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(acctId, "SYSTEM_PARAMETER", info);
		Object cacheData = localCache.get(CACHE_OUTER_KEY);
		if (Objects.isNull(cacheData)) {
			return null;
		}
		// The outer entry is a map; its inner value is re-serialized to a JSON string so the
		// shared validator can check it.
		Object cache = ((Map) cacheData).get(LOCAL_CACHE_APP_INNER_KEY);
		if (Objects.isNull(cache)) {
			return null;
		}
		return getSystemParam(JSON.toJSONString(cache));
	}

	private static JSONObject getSystemParamFromRedisCache(String acctId) {
		// Example: acctId "c1.42" gives the root key "c1.42.SYSTEM_PARAMETER".
		String rootCacheKey = String.format(ROOT_CACHE_FORMAT_KEY, acctId);
		DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(LOCAL_CACHE_REGION,
				new DistributeCacheHAPolicy(true, true));
		// The distributed entry is a JSON string, whose inner key holds the parameter JSON as
		// another string.
		String cacheData = (String) redisCache.get(rootCacheKey, CACHE_OUTER_KEY);
		if (StringUtils.isEmpty(cacheData)) {
			return null;
		}
		cacheData = JSON.parseObject(cacheData).getString(REDIS_CACHE_APP_INNER_KEY);
		if (StringUtils.isEmpty(cacheData)) {
			return null;
		}
		return getSystemParam(cacheData);
	}

	/**
	 * Reads only the first matching row; when no row matches, the empty string is passed on to
	 * validation.
	 */
	private static JSONObject getSystemParamFromDB() {
		final String sql = "SELECT p.fdata FROM t_bas_sysparameter p JOIN t_bas_sysparaconsole c ON p.FPARAMID = c.FID WHERE  p.FVIEWTYPEID = '15' and p.FSUBSYSTEM = 'application/SYS/base' and c.FFORMID = 'bos_base_parameter'";
		final String selectResult = DB.query(DBRoute.basedata, sql, resultSet -> {
			String result = StringUtils.getEmpty();
			if (resultSet.next()) {
				result = resultSet.getString(1);
			}
			return result;
		});
		return getSystemParam(selectResult);
	}

	/**
	 * Returns the parsed object only when it parses and all three of eid, imservicekey and yzjkey
	 * are non-empty; otherwise returns null.
	 */
	private static JSONObject getSystemParam(String config) {
		final JSONObject json = JSON.parseObject(config);
		if (json == null) {
			return null;
		}
		final String eid = json.getString("eid");
		final String secret = json.getString("imservicekey");
		final String yzjKey = json.getString("yzjkey");
		if (StringUtils.isEmpty(eid) || StringUtils.isEmpty(yzjKey) || StringUtils.isEmpty(secret)) {
			return null;
		}
		return json;
	}

	/**
	 * Ticket-path lookup. Unlike the gateway overload, each openId is taken whole without
	 * splitting, and the cache key uses the user id rather than the open id. A ticket is required
	 * even for a cache hit; without one, the result is an empty map.
	 */
	public Map<String, Object> getImGroupIdByOpenIds(List<Map<String, String>> chatUsers) {
		logger.info("@Yunzhijiachat:开始调用getImGroupIdByOpenIds。");
		Map<String, Object> groupInfo = new HashMap<>(2);
		if ((chatUsers == null) || (chatUsers.size() == 0)) {
			return groupInfo;
		}

		logger.info("@Yunzhijiachat:准备获取tenantId");
		String tenantId = RequestContext.get().getTenantId();
		logger.info("@Yunzhijiachat:获取tenantId=" + tenantId);
		String curUserId = RequestContext.get().getUserId();
		logger.info("@Yunzhijiachat:获取curUserId=" + curUserId);
		String curUserName = RequestContext.get().getUserName();
		logger.info("@Yunzhijiachat:获取curUserName=" + curUserName);
		String curUserOpenId = RequestContext.get().getUserOpenId();
		logger.info("@Yunzhijiachat:获取curUserOpenId=" + curUserOpenId);

		logger.info("@Yunzhijiachat:开始获取ticket");
		String imsdkTicket = getImsdkTicket(tenantId, curUserId, curUserOpenId);
		logger.info("@Yunzhijiachat:获取imsdkTicket=" + imsdkTicket);
		if (StringUtils.isEmpty(imsdkTicket)) {
			logger.warn("@Yunzhijiachat:无法从云之家获取imsdk的ticket。");
			return groupInfo;
		}
		logger.info("@Yunzhijiachat:成功从云之家获取imsdk的ticket。");
		List<String> openIds = new ArrayList<>(10);
		Set<Object> userNames = new HashSet<>(16);
		String businessKey = StringUtils.getEmpty();
		Boolean assignGroupOwner = Boolean.TRUE;
		for (Map<String, String> mp : chatUsers) {
			openIds.add(mp.get("openId"));
			userNames.add(mp.get(USER_NAME));
			businessKey = mp.get("businessKey");
			assignGroupOwner = Boolean.parseBoolean(mp.get("assignGroupOwner"));
		}
		String erpCachedGroupType = getErpCachedGroupType(tenantId, curUserId, openIds, businessKey, assignGroupOwner);
		Map<String, String> cachedErpChatGroup = CacheLoginData.getCache(erpCachedGroupType);
		if (cachedErpChatGroup == null || cachedErpChatGroup.size() == 0) {
			String destGroupId = "";
			try {
				// Any exception from creation is swallowed here, so destGroupId stays empty and no
				// groupId is returned.
				destGroupId = createYzjChatGroup(imsdkTicket, openIds, userNames);
			} catch (Exception e) {
				logger.error("@Yunzhijiachat:在云之家中创建群组失败。");
			}
			if (!StringUtils.isEmpty(destGroupId)) {
				logger.info("@Yunzhijiachat:成功在云之家中创建群组。");
				Map<String, String> mp = new HashMap<>(1);
				mp.put("groupId", destGroupId);
				CacheLoginData.setAttributes(erpCachedGroupType, mp);
				groupInfo.put(GROUP_ID, destGroupId);
				groupInfo.put(CREATED, true);
			} else {
				logger.warn("@Yunzhijiachat:在云之家中创建群组失败，详细：" + destGroupId);
			}
		} else {
			logger.info("@Yunzhijiachat:成功从云ERP缓存中获取群组。");
			// A cached id is returned as is, with no check that the group still exists.
			groupInfo.put(GROUP_ID, cachedErpChatGroup.get(GROUP_ID));
			groupInfo.put(CREATED, false);
		}
		logger.info("@Yunzhijiachat:完成调用getImGroupIdByOpenIds。");
		return groupInfo;
	}

	/**
	 * Exchanges the cached Eid and KeyData for a ticket, first rebuilding the cache entry when it
	 * is missing or lacks Eid. Any exception, including one from a key cache that is still empty
	 * after the rebuild, is logged at info level and yields the empty string.
	 */
	public String getImsdkTicket(String tenantId, String userId, String openId) {
		String url = YUNZHIJIA_HOST + IMSDK_TICKET_GET;
		String sTicket = "";
		try {
			String ctEkey = CacheLoginData.getType4UserImsdkKeyData(tenantId, userId);
			logger.info("@getImsdkTicket:获取ctEkey=" + ctEkey);
			Map<String, String> mpEkey = CacheLoginData.getCache(ctEkey);
			logger.info("@getImsdkTicket:获取mpEkey完成=" + mpEkey);
			if ((mpEkey == null) || (mpEkey.size() == 0) || (!mpEkey.containsKey("Eid"))) {
				logger.info("@getImsdkTicket:重新生成rebuildIMSDKKey" + mpEkey);
				rebuildIMSDKKey(tenantId, userId, openId);
				// Read again because rebuildIMSDKKey writes to the cache rather than returning the
				// key.
				mpEkey = CacheLoginData.getCache(ctEkey);
			}
			Map<String, Object> para = new HashMap<String, Object>(2);
			para.put("eid", mpEkey.get("Eid"));
			para.put("data", mpEkey.get("KeyData"));
			logger.info("@getImsdkTicket:开始获取UserKeyData" + mpEkey.get("UserKeyData"));
			logger.info("@getImsdkTicket:开始获取sTicket");
			sTicket = HttpClientUtils.get(url, para);
			logger.info("@getImsdkTicket:获取sTicket=" + sTicket);
			if (StringUtils.isNotEmpty(sTicket)) {
				Map<String, Object> mpTicket = (Map) JSONUtils.cast(sTicket, HashMap.class);
				// The data field is returned only when the response parses and success is true;
				// otherwise the method ends with the empty string.
				if ((mpTicket != null) && ((Boolean) mpTicket.get("success")).booleanValue())
					return mpTicket.get("data").toString();
			}
		} catch (Exception e) {
			logger.info(e.getMessage());
		}

		return StringUtils.getEmpty();
	}

	/**
	 * Joins the member names into the group name; the HashSet gives no fixed order.
	 */
	private String createYzjChatGroup(String imsdkTicket, List<String> openIds, Set<Object> userNames) throws Exception {
		String sNewGroupName = org.apache.commons.lang.StringUtils.join(userNames.toArray(), ",");
		return createYzjChatGroup(imsdkTicket, openIds, sNewGroupName);
	}

	/**
	 * Returns the new group id, or the empty string when the response is empty or unsuccessful. An
	 * IOException is rethrown as a KDException with a localized message.
	 */
	private static String createYzjChatGroup(String imsdkTicket, List<String> openIds, String groupName) {
		String groupId = "";
		Map<String, String> mpHeader = new HashMap<String, String>();
		mpHeader.put(CONTENT_TYPE, APPLICATION_JSON);
		Map<String, Object> mpJson = new HashMap<String, Object>(3);
		mpJson.put(USER_IDS, openIds);
		mpJson.put("groupName", groupName);
		// Only a list holding exactly one id adds the forceMultiGroup flag.
		if (openIds.size() == 1) {
			mpJson.put("forceMultiGroup", true);
		}
		try {
			String jsonPara = JSONUtils.toString(mpJson);
			// The property is re-read on every call, so a change made at runtime takes effect on
			// this path.
			if ((System.getProperty(YUN_ZHI_JIA_CREATE_GROUP_URL) != null)
					&& (System.getProperty(YUN_ZHI_JIA_CREATE_GROUP_URL).trim().length() > 0))
				IMSDK_GROUP_CREATE = System.getProperty(YUN_ZHI_JIA_CREATE_GROUP_URL);
			String url = YUNZHIJIA_HOST + IMSDK_GROUP_CREATE + "?ticket=" + imsdkTicket;

			logger.info("create group url : " + url);
			logger.info("params: " + jsonPara);

			String newGroup = HttpClientUtils.postjson(url, mpHeader, jsonPara);

			logger.info("调用云之家接口返回结果: " + newGroup);

			if (StringUtils.isEmpty(newGroup)) {
				logger.error(jsonPara + "：创建云之家群组失败：接口返回信息为空");
				return groupId;
			}
			Map<String, Object> data = (Map) JSONUtils.cast(newGroup, HashMap.class);
			if ((data != null) && ((Boolean) data.get("success")).booleanValue() && data.get("data") != null) {
				Map<String, Object> dest = (Map) data.get("data");
				// The groupId field must be present once data exists, because toString is called
				// on it.
				groupId = dest.get(GROUP_ID).toString();
			}
		} catch (IOException e) {
			logger.error(e);
			throw new KDException(LoginErrorCode.loginBizException,
					Resources.getString("创建云之家聊天组失败。", "YunzhijiaUtils_0", "bos-login") + e.getMessage());
		}

		return groupId;
	}

	/**
	 * Returns true only when the service reports success and the response has a data field. An
	 * empty ticket is still sent in the URL, and an IOException becomes a KDException.
	 */
	public Boolean addUserToChatGroup(Map<String, String> user, List<String> openIds, String groupId) {
		String imsdkTicket = getImSdkTicket(user);
		Map<String, String> mpHeader = new HashMap<String, String>(1);
		mpHeader.put(CONTENT_TYPE, APPLICATION_JSON);
		Map<String, Object> mpJson = new HashMap<String, Object>(2);
		mpJson.put(USER_IDS, openIds);
		mpJson.put(GROUP_ID, groupId);
		try {
			String jsonPara = JSONUtils.toString(mpJson);
			logger.info("@addUserToChatGroup:开始添加新成员到群组中");
			String result = HttpClientUtils.postjson(YUNZHIJIA_HOST + IMSDK_GROUP_ADDUSER + "?ticket=" + imsdkTicket,
					mpHeader, jsonPara);
			JSONObject json = JSON.parseObject(result);
			if ((null != json) && (json.getBoolean(SUCCESS)))
				return Boolean.valueOf(json.get("data") != null);
		} catch (IOException e) {
			logger.error(e);
			throw new KDException(LoginErrorCode.loginBizException,
					Resources.getString("添加人员到聊天群组失败。", "YunzhijiaUtils_1", "bos-login") + e.getMessage());
		}
		return Boolean.valueOf(false);
	}

	/**
	 * Takes tenantId, userId and userOpenId from the map for the ticket; the user name is only
	 * logged.
	 */
	private String getImSdkTicket(Map<String, String> user) {
		logger.info("@Yunzhijiachat:准备获取tenantId");
		String tenantId = user.get("tenantId");
		logger.info("@Yunzhijiachat:获取tenantId=" + tenantId);
		String curUserId = user.get("userId");
		logger.info("@Yunzhijiachat:获取curUserId=" + curUserId);
		String curUserName = user.get(USER_NAME);
		logger.info("@Yunzhijiachat:获取curUserName=" + curUserName);
		String curUserOpenid = user.get("userOpenId");
		logger.info("@Yunzhijiachat:获取curUserOpenid=" + curUserOpenid);
		logger.info("@Yunzhijiachat:开始获取Ticket");
		return getImsdkTicket(tenantId, curUserId, curUserOpenid);
	}

	/**
	 * Builds a small JSON payload around the open id, encrypts it with the private key decoded
	 * from the base64 yzjkey, and caches Eid and KeyData under the tenant and user key. If
	 * restoring the key or encrypting fails, the method logs and returns without caching anything.
	 */
	public static void rebuildIMSDKKey(String tenantId, String userId, String openId) {
		String sKeyData = StringUtils.getEmpty();
		String sEid = StringUtils.getEmpty();
		final JSONObject systemParam = getSystemParam();
		if (!Objects.isNull(systemParam)) {
			sEid = systemParam.getString("eid");
			sKeyData = systemParam.getString("yzjkey");
		}
		byte[] keyByte = Base64.decodeBase64(sKeyData);
		String sIMSdkKey = "";
		Key privateKey = null;
		// The open id is inserted without quotes, so an open id of 123 gives "privatevalue":123 in
		// the payload.
		String sYzjPara = String.format("{\"privatevalue\":%s,\"flag\":\"0\",\"bizNo\":\"NEXTCLOUDERP\"}", new Object[] { openId });
		try {
			privateKey = EncryptUtils.restorePrivateKey(keyByte);
			sIMSdkKey = EncryptUtils.encryptWithEncodeBase64UTF8(sYzjPara, privateKey);
		} catch (Exception e) {
			logger.error("获取用租户的KeyFile失败，导致无法无法调用云之家即时通讯组件。");
			return;
		}
		Map<String, String> mpKey = new HashMap<String, String>();
		mpKey.put("Eid", sEid);
		mpKey.put("KeyData", sIMSdkKey);
		String ctKeyData = CacheLoginData.getType4UserImsdkKeyData(tenantId, userId);
		CacheLoginData.setAttributes(ctKeyData, mpKey);
	}

	/**
	 * Banner body that fastjson writes through its getters under the "params" field of the theme
	 * request. Optional fields left null are omitted by fastjson's default output.
	 */
	static class ThemeParam {
		private String title;

		private String content;

		private String lightAppId;

		private String thumbUrl;

		private String webpageUrl;

		private String primaryContent;

		private String contentUrl;

		ThemeParam(Map<String, Object> params) {
			// Content and title are required, because toString is called on each; every other key
			// is optional.
			this.content = params.get("content").toString();
			this.title = params.get("title").toString();
			Object lightAppId = params.get("lightAppId");
			if (!Objects.isNull(lightAppId)) {
				this.lightAppId = lightAppId.toString();
			}
			Object thumbUrl = params.get("thumbUrl");
			if (!Objects.isNull(thumbUrl)) {
				this.thumbUrl = thumbUrl.toString();
			}
			Object webpageUrl = params.get("webpageUrl");
			if (!Objects.isNull(webpageUrl)) {
				this.webpageUrl = webpageUrl.toString();
			}
			Object primaryContent = params.get("primaryContent");
			if (!Objects.isNull(primaryContent)) {
				this.primaryContent = primaryContent.toString();
			}
			Object contentUrl = params.get("contentUrl");
			if (!Objects.isNull(contentUrl)) {
				this.contentUrl = contentUrl.toString();
			}
		}

		public String getTitle() {
			return this.title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getContent() {
			return this.content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public String getLightAppId() {
			return this.lightAppId;
		}

		public void setLightAppId(String lightAppId) {
			this.lightAppId = lightAppId;
		}

		public String getThumbUrl() {
			return this.thumbUrl;
		}

		public void setThumbUrl(String thumbUrl) {
			this.thumbUrl = thumbUrl;
		}

		public String getWebpageUrl() {
			return this.webpageUrl;
		}

		public void setWebpageUrl(String webpageUrl) {
			this.webpageUrl = webpageUrl;
		}

		public String getPrimaryContent() {
			return this.primaryContent;
		}

		public void setPrimaryContent(String primaryContent) {
			this.primaryContent = primaryContent;
		}

		public String getContentUrl() {
			return this.contentUrl;
		}

		public void setContentUrl(String contentUrl) {
			this.contentUrl = contentUrl;
		}
	}

	/**
	 * Request body for the token endpoint, written out through its getters. It carries the service
	 * key and eid together with a fixed scope.
	 */
	static class TokenParam {
		private String secret;

		private Long timestamp;

		private String scope = "resGroupSecret";

		private String eid;

		TokenParam(String secret, String eid) {
			this.secret = secret;
			// The timestamp is taken when the object is built, and getAccessToken sends it right
			// away.
			this.timestamp = System.currentTimeMillis();
			this.eid = eid;
		}

		public String getSecret() {
			return this.secret;
		}

		public void setSecret(String secret) {
			this.secret = secret;
		}

		public Long getTimestamp() {
			return this.timestamp;
		}

		public void setTimestamp(Long timestamp) {
			this.timestamp = timestamp;
		}

		public String getScope() {
			return this.scope;
		}

		public void setScope(String scope) {
			this.scope = scope;
		}

		public String getEid() {
			return this.eid;
		}

		public void setEid(String eid) {
			this.eid = eid;
		}
	}
}
