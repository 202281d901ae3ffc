/*
 * Runs MC's first-time initialization as a sequence of HTTP calls. dbSetting reads the "type"
 * parameter and invokes the declared method of that name by reflection, checking authentication
 * first for every type except doAuth. The doUrl, doDatabase, doMq, doRedis and doEs handlers
 * return values staged in MCService's cache, falling back to ZooKeeper or to MC's own database.
 * doNext validates and stages one section per call, and doConfirm merges them. doSetting then
 * creates the database, saves MC's configs in one transaction, publishes templates and variables
 * to ZooKeeper, drops the auth token and clears the staged cache.
 */
package kd.bos.login.actions;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.config.client.ConfigurationFactory;
import kd.bos.encrypt.Encrypters;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.emun.MCDBType;
import kd.bos.login.mc.exception.MCInitException;
import kd.bos.login.mc.model.Database;
import kd.bos.login.mc.service.MCService;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.MCUtils;
import kd.bos.login.utils.MQUtils;
import kd.bos.login.utils.ZKUtils;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;
import kd.bos.util.SystemProperties;

/**
 * MC启动初始化接入controller
 */
public class MCServerAction {
   /**
    * Request parameter names: "type" selects the handler, "conf" names the section doNext stages,
    * and neither is copied into staged data.
    */
   private static final String PARAM_TYPE = "type";
   private static final String PARAM_CONF_TYPE = "conf";
   private static final String PARAM_SESSION_ID = "sessionId";

   /**
    * The one handler reachable without a stored token, because it is the call that creates the
    * token.
    */
   private static final String TYPE_AUTH = "doAuth";

   private static final String BOS_LOGIN = "bos-login";

   /**
    * Error codes written to the response: "0" for plain failures, "100" for success, and "400"
    * when checkAuthenticated finds no valid token.
    */
   private static final String DEFAULT_ERROR_CODE = "0";
   private static final String DEFAULT_SUCCESS_CODE = "100";
   private static final String DEFAULT_NO_AUTH_CODE = "400";

   /**
    * Number of wrong passwords after which doAuth refuses further attempts for the same token key.
    */
   private static final int DEFAULT_AUTH_TIME = 5;

   /**
    * Separators for parsing properties text of the form "key=value" lines, and redis URLs of the
    * form "mode:host:port/password".
    */
   private static final String ENTER_SEP = "\n";
   private static final String PARAM_SEP = "=";

   private static final String REDIS_URL_SEP = ":";
   private static final String REDIS_PWD_SEP = "/";

   private static final String FORMAT_S_S = "%s:%s";

   // db
   private static final String KEY_URL = "doUrl";
   /**
    * Key of the service URL inside the doUrl section; it is also passed to getSelfConfigs as the
    * config to read.
    */
   private static final String URL_INFO = "mcserviceurl";

   /**
    * Section names match handler names, so a doNext call with conf=doMq stages what doMq later
    * returns.
    */
   private static final String KEY_DATABASE = "doDatabase";
   private static final String DB_TYPE = "dbtype";

   private static final String DB_HOST = "dbhost";
   private static final String DB_PORT = "dbport";
   private static final String DB_INSTANCE = "dbinstance";
   private static final String DB_USER = "dbuser";
   private static final String DB_PWD = "dbpassword";
   private static final String DB_NAME = "dbname";
   private static final String DB_CONNECTION = "dbconnection";

   //redis
   private static final String KEYSTR_REDIS = "doRedis";
   private static final String REDIS_MODEL = "redismodel";
   private static final String REDIS_URL = "redisurl";
   private static final String REDIS_PWD = "redispassword";
   private static final String REDIS_HOST = "redishost";
   private static final String REDIS_PORT = "redisport";

   // mq
   private static final String KEY_MQ = "doMq";
   private static final String MQ_TYPE = "mqtype";
   private static final String MQ_HOST = "mqhost";
   private static final String MQ_PORT = "mqport";
   private static final String MQ_USER = "mquser";
   private static final String MQ_PWD = "mqpassword";
   private static final String MQ_V_HOST = "mqvhost";
   private static final String MQ_IP = "mqip";

   // es
   private static final String KEY_ES = "doEs";
   private static final String ES_URL = "esurl";
   private static final String ES_USERNAME = "esusername";
   private static final String ES_PWD = "espassword";
   private static final String LOG_ES = "logesurl";
   private static final String LOG_KAFKA = "logkafkaurl";

   /**
    * Defaults written into monitor.properties when the monitor.user or monitor.password system
    * property is unset.
    */
   private static final String MONITOR_USER_DEFAULT = "admin";
   private static final String MONITOR_PSD_DEFAULT = "admin";

   /**
    * Route key of the instancelist entry that holds MC's own database connection.
    */
   private static final String MC_ROUTE_KEY = "sys";
   private static final int CONNECTION_TIMEOUT = 3000;

   /**
    * Logger used for progress, fallback and failure messages.
    */
   private static final Log LOGGER = LogFactory.getLog(MCServerAction.class);

   /**
    * Single HTTP entry point; a handler's result or error is always written as JSON rather than
    * thrown, except for exceptions outside the three caught types.
    */
   public void dbSetting(HttpServletRequest request, HttpServletResponse response) throws Exception {
      String type = request.getParameter(PARAM_TYPE);
      try {
         // Any other type, including unknown ones, must pass checkAuthenticated before the name is
         // even looked up.
         if (!TYPE_AUTH.equals(type)) {
            checkAuthenticated(request);
         }

         // Looks up any declared method with the (request, response) signature, so a new handler
         // becomes reachable just by adding a method of that shape.
         Method method = getClass().getDeclaredMethod(type, HttpServletRequest.class, HttpServletResponse.class);
         method.invoke(this, request, response);
      } catch (MCInitException e) {
         error(response, e);
      } catch (NoSuchMethodException e) {
         error(response, String.format("未知的请求类型：%s", type));
      } catch (InvocationTargetException e) {
         // Handler exceptions arrive wrapped; MCInitException is unwrapped so its own code, such
         // as "400", reaches the client, and anything else is reported by its message.
         Throwable exception = e.getTargetException();
         if (exception instanceof MCInitException) {
            error(response, (MCInitException) exception);
         } else {
            error(response, exception.getMessage());
         }
      }
   }

   /**
    * 权限校验接口
    */
   public void doAuth(HttpServletRequest request, HttpServletResponse response) throws Exception {
      // The password arrives Base64-encoded; malformed Base64 makes decode throw, which dbSetting
      // reports as a plain error.
      String dbPsd = request.getParameter(DB_PWD);
      if (StringUtils.isEmpty(dbPsd)) {
         throw new MCInitException("请输入数据库密码");
      }
      byte[] psd = Base64.getDecoder().decode(dbPsd);
      JSONObject settings = getDBSettingsFromZK(request);

      // With no tenant settings in ZooKeeper there is nothing to authenticate against, and
      // checkAuthenticated lets every call through in the same case.
      if (settings.isEmpty()) {
         success(response, "未初始化MC，无需认证");
         return;
      }

      // One key holds both the failure count and, after success, the token, so a successful login
      // replaces the counter.
      String tokenKey = getTokenKey(settings, request);
      // The lock is checked before comparing, so a locked key rejects even the right password.
      if (getAuthTimes(tokenKey) >= DEFAULT_AUTH_TIME) {
         throw new MCInitException("身份认证已锁定，请联系管理员");
      }

      String pdFromZK = settings.getString(DB_PWD);
      String pdDecrypted = Encrypters.decode(pdFromZK);
      // Compares raw bytes using the platform default charset for the stored password.
      if (!Arrays.equals(psd, pdDecrypted.getBytes())) {
         // Example: after three failures the stored value is "3"; the next failure stores "4" and
         // reports 5 - 4 = 1 remaining try; the failure after that stores "5" and reports the
         // lock.
         int authTimes = getAuthTimes(tokenKey) + 1;
         MCService.setMCInitToken(tokenKey, String.valueOf(authTimes));

         if (authTimes >= DEFAULT_AUTH_TIME) {
            throw new MCInitException("身份认证已锁定，请联系管理员");
         }

         int restChances = DEFAULT_AUTH_TIME - authTimes;
         throw new MCInitException(String.format("数据库密码错误，请重试！(仍可尝试 %s 次)", restChances));
      }

      // Stores the encrypted password as the token; checkAuthenticated later decodes it and
      // compares it with the ZooKeeper password.
      MCService.setMCInitToken(tokenKey, Encrypters.encode(new String(psd)));
      LOGGER.info("Operation for MC initializing is authenticated.");
      // Zeroes the decoded bytes once the token is stored.
      Arrays.fill(psd, (byte) 0);
      // Clears the staged sections through MCService after each successful authentication.
      MCService.removeZKCache();
      success(response, "认证成功");
   }

   /**
    * 获取url
    */
   public void doUrl(HttpServletRequest request, HttpServletResponse response) throws Exception {
      JSONObject res = MCService.getZKCache(KEY_URL);
      if (res.isEmpty()) {
         // 由请求的本地地址拼接url
         String url = request.getScheme() + "://" + request.getLocalAddr() + ":" + request.getLocalPort();
         res.put(URL_INFO, url);
      }
      success(response, res.toJSONString());
   }

   /**
    * 获取数据库
    */
   public void doDatabase(HttpServletRequest request, HttpServletResponse response) throws Exception {
      // Database settings are never staged by doNext, so this normally falls back to the tenant
      // settings read from ZooKeeper.
      JSONObject res = MCService.getZKCache(KEY_DATABASE);
      if (res.isEmpty()) {
         res = getDBSettingsFromZK(request);
      }
      // The password is removed before the settings are returned to the client.
      res.remove(DB_PWD);
      success(response, res.toJSONString());
   }

   /**
    * Builds a Database from the request parameters and marks it as a test; getSelfConfigs performs
    * the connection, and any failure surfaces as an error response.
    */
   public void doTestDatabase(HttpServletRequest request, HttpServletResponse response) throws Exception {
      Database database = new Database(request);
      database.setTestConnection(true);
      MCService.getSelfConfigs(database, URL_INFO);
      success(response, StringUtils.getEmpty());
   }

   /**
    * 获取mq
    */
   public void doMq(HttpServletRequest request, HttpServletResponse response) throws Exception {
      // Lookup order: staged section, then ZooKeeper variables, then MC's own database.
      JSONObject res = MCService.getZKCache(KEY_MQ);
      if (!res.isEmpty()) {
         success(response, res.toJSONString());
         return;
      }
      // If the ZooKeeper read throws, res stays empty and the database fallback runs; a completed
      // read has already put all five keys.
      try {
         res = getMq(MCService.getZKUrl());
      } catch (Exception e) {
         LOGGER.info("get mq from zk error: " + e.getMessage());
      }
      if (res.isEmpty()) {
         res = getMq(new Database());
      }
      success(response, res.toJSONString());
   }

   /**
    * 获取redis
    */
   public void doRedis(HttpServletRequest request, HttpServletResponse response) throws Exception {
      // Same three-level lookup as doMq, using the redis section.
      JSONObject res = MCService.getZKCache(KEYSTR_REDIS);
      if (!res.isEmpty()) {
         success(response, res.toJSONString());
         return;
      }
      try {
         res = getRedis(MCService.getZKUrl());
      } catch (Exception e) {
         LOGGER.info("get redis from zk error: " + e.getMessage());
      }
      if (res.isEmpty()) {
         res = getRedis(new Database());
      }
      success(response, res.toJSONString());
   }

   /**
    * 获取Es
    */
   public void doEs(HttpServletRequest request, HttpServletResponse response) throws Exception {
      // Unlike doMq and doRedis, there is no database fallback; a ZooKeeper failure returns an
      // empty object.
      JSONObject res = MCService.getZKCache(KEY_ES);

      if (!res.isEmpty()) {
         success(response, res.toJSONString());
         return;
      }
      try {
         res = getEs(MCService.getZKUrl());
      } catch (Exception e) {
         LOGGER.info("get es from zk error: " + e.getMessage());
      }

      success(response, res.toJSONString());
   }

   /**
    * 放到缓存中
    */
   public void doNext(HttpServletRequest request, HttpServletResponse response) throws Exception {
      // The "conf" parameter names the section being staged, for example doMq.
      String confType = request.getParameter(PARAM_CONF_TYPE);
      if (StringUtils.isEmpty(confType)) {
         throw new MCInitException("未指定配置数据类型");
      }

      JSONObject data = new JSONObject();
      // Copies every parameter except type and conf into the staged object.
      Enumeration<String> params = request.getParameterNames();
      while (params.hasMoreElements()) {
         String name = params.nextElement();
         if (!PARAM_CONF_TYPE.equals(name) && !PARAM_TYPE.equals(name)) {
            String val = request.getParameter(name);
            // Any parameter whose name contains "password", such as mqpassword or redispassword,
            // is Base64-decoded before staging.
            if (name.contains("password")) {
               val = new String(Base64.getDecoder().decode(val));
            }
            data.put(name, val);
         }
      }

      // 验证数据库连接
      boolean isDatabase = KEY_DATABASE.equals(confType);
      if (isDatabase) {
         Database database = new Database(request);
         MCService.getSelfConfigs(database, URL_INFO);
      }

      // Connectivity checks run only outside MC single mode, and the MQ check runs only for the
      // "rabbitmq" type; a failed check throws before anything is staged.
      if (!LoginUtils.isMCSingleMode()) {
         // 验证mq
         if (KEY_MQ.equals(confType)) {
            String mqType = data.getString(MQ_TYPE);
            if ("rabbitmq".equals(mqType)) {
               checkMQ(data);
            }
         } else if (KEYSTR_REDIS.equals(confType)) {
            // 验证redis
            checkRedis(data);
         }
      }
      // 数据库数据不放入缓存
      if (!isDatabase) {
         // Staged under the section name; doSetting and its helpers read it back by the same name.
         MCService.setZKCache(confType, data);
      }
      success(response, null);
   }

   public void doConfirm(HttpServletRequest request, HttpServletResponse response) throws Exception {
      // An empty key returns all staged sections, each expected to be a JSONObject.
      JSONObject info = MCService.getZKCache(StringUtils.getEmpty());
      JSONObject res = new JSONObject();

      // Flattens the sections into one object; a key present in two sections keeps the value of
      // whichever is visited last.
      for (Map.Entry<String, Object> e : info.entrySet()) {
         JSONObject cnf = (JSONObject) e.getValue();
         res.putAll(cnf);
      }
      success(response, res.toJSONString());
   }

   /**
    * 设置
    */
   public void doSetting(HttpServletRequest request, HttpServletResponse response) throws Exception {
      // replace tag
      MCService.setReplaceConfigs();

      // 创建数据库
      dbInitExecutor();

      // 1、保存自身配置到mc库
      dbSaveExecutor();
      // Read before step 2 rewrites the tenant data node, so the token key matches the one doAuth
      // and checkAuthenticated derived from the same settings.
      JSONObject settings = getDBSettingsFromZK(request);
      // Ensures tenantCode is present even when the ZooKeeper read returned an empty object, since
      // zkSendExecutor builds its node key from it.
      settings.put("tenantCode", RevProxyUtil.getTenantCode(request));

      // 2、保存其他配置到zk
      zkSendExecutor(settings);

      // 3、失效授权
      invalidAuthentication(settings, request);

      // 删除zk缓存
      MCService.removeZKCache();
      success(response, StringUtils.getEmpty());
   }

   /**
    * 创建db,表，执行基础数据导入脚本
    */
   private static void dbInitExecutor() {
      // getSelfConfigs connects with MC's own settings and records whether the database and the
      // tables still need creating.
      Database db = new Database();
      MCService.getSelfConfigs(db, URL_INFO);

      // Flags are read before close because the connection is reopened below with a different
      // instance.
      boolean needCreateDB = db.isNeedCreateDB();
      boolean needCreateTB = db.isNeedCreateTB();

      db.close();

      // 设置为可写库
      db.setWriteable();
      // The instance name is kept because the instance is switched below.
      String instance = db.getInstance();
      if (needCreateDB) {
         LOGGER.info("执行建库，目标实例：" + instance);

         // 切换连接到不存在的数据库，建议使用默认数据库
         String defaultInstance = StringUtils.getEmpty();
         if (db.getType().equals(MCDBType.PG)) {
            defaultInstance = "postgres";
         }
         db.setInstance(defaultInstance);

         // The instance name is appended directly into the statement text.
         db.execute("create database " + instance);
      }
      if (needCreateTB) {
         LOGGER.info("执行建表，目标实例：" + instance);
         try {
            // Runs the table script against the new instance; any failure is logged with its stack
            // trace and rethrown as MCInitException.
            db.exeSqlFile(instance);
         } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new MCInitException("建表失败：", e);
         }
      }
   }

   /**
    * 保存数据库相关
    */
   private static void dbSaveExecutor() {
      // All saves share this one connection so they commit or roll back together.
      Database database = new Database();

      // 事务管理，要么全部成功，要么全部失败
      database.setWriteable();
      try {
         // Passes false to connect, leaving commit and rollback to this method.
         database.connect(false);

         LOGGER.info("正在保存MC连接信息...");
         // 1、连接信息保存
         MCService.saveDbConnection(database);

         LOGGER.info("正在保存MC自身配置...");
         // 2、基本配置信息保存数据库，需要前端传参
         JSONObject cfs = new JSONObject();
         // mc服务url
         JSONObject data = MCService.getZKCache(KEY_URL);
         // The service URL comes from the staged doUrl section and is reused for the common
         // mc.server.url config.
         String url = data.getString(URL_INFO);

         // 填入前端参数
         cfs.put(URL_INFO, url);
         cfs.put(DB_NAME, database.getInstance());
         // The connection id is always "1".
         cfs.put(DB_CONNECTION, String.valueOf(1L));

         // 填入mq，redis
         JSONObject mq = MCService.getZKCache(KEY_MQ);
         cfs.putAll(mq);
         // add mqip, 兼容mqip
         cfs.put(MQ_IP, mq.get(MQ_HOST));

         JSONObject redis = MCService.getZKCache(KEYSTR_REDIS);
         cfs.put(REDIS_MODEL, redis.getString(REDIS_MODEL));
         // Stores the redis URL with the encrypted password appended after "/".
         cfs.put(REDIS_URL, getEncryptedRedisUrl(redis));
         // add server tag
         cfs.putAll(MCUtils.getReplaceMap());

         // json数据入库
         MCService.saveSelfConfigs(database, cfs);

         LOGGER.info("正在保存MC公共配置...");
         Map<String, String> commonConfigs = new HashMap<>();
         // The same service URL is also saved as the common config mc.server.url.
         commonConfigs.put("mc.server.url", url);
         // 更新mc配置到数据库
         MCService.updateCommonConfigs(database, commonConfigs);
         // Commit happens only after every save succeeded.
         database.commit();
      } catch (MCInitException e) {
         // Only MCInitException triggers rollback before being rethrown; close runs in every case.
         database.rollback();
         throw e;
      } finally {
         // 关闭连接
         database.close();
      }
   }

   /**
    * 发送其他配置数据(非mc自身的库信息)到zk
    */
   private static void zkSendExecutor(JSONObject settings) {
      // Database built from MC's own settings, used to produce the tenant data value.
      Database database = new Database();
      String zkUrl = MCService.getZKUrl();

      Map<String, String> kv = new HashMap<>();

      // The accountId comes from the tenant's datacenterid when present; otherwise a random
      // 19-digit number is generated.
      String accountId = settings.getString("accountId");
      if (StringUtils.isEmpty(accountId)) {
         accountId = StringUtils.randomNumber(19);
      }

      String tenantCode = settings.getString("tenantCode");
      // Example: tenant code "t1" gives "mc.tenant.t1.data", the same key getDBSettingsFromZK
      // reads back.
      String key = String.format("mc.tenant.%s.data", tenantCode);
      String value = MCService.getDBZKValue(database, accountId);
      kv.put(MCService.getZKCommonPropPath(key), value);
      // 将key-value放到当前jvm中
      System.setProperty(key, value);

      // 保存mq配置
      saveMq2ZK(kv);
      // 保存redis配置
      saveRedis2ZK(kv);
      // 保存es配置
      saveEs2ZK(kv);
      saveFileServer2ZK(kv);
      // 保存dubbo配置
      kv.put(MCService.getZKCommonVarPath("dubbo.zookeeper.ip_port"), zkUrl);
      kv.put(MCService.getZKCommonVarPath("Schedule.zk.server.ip_port"), zkUrl);

      // Template whose {{clusterName}} and {{appName}} placeholders are left for the configuration
      // client to fill.
      String idBuilder = "IDService.store.path=/{{clusterName}}/runtime/{{appName}}/" + "idService/store\n"
            + "IDService.store.zookeeper=" + zkUrl + "\n" + "IDService.worker=2\n";
      kv.put(MCService.getZKCommonPropPath("IDService.properties"), idBuilder);

      // 保存域名contextUrl
      String domainUrl = SystemProperties.getWithEnv("domain.contextUrl");
      // The domain URL is published only when the environment defines one.
      if (StringUtils.isNotEmpty(domainUrl)) {
         kv.put(MCService.getZKCommonPropPath("domain.contextUrl"), domainUrl);
      }

      // Disables CA for the tenant by writing "<tenantCode>_enableUseCA=false".
      kv.put(MCService.getZKCommonPropPath("bos.ca.properties"), tenantCode + "_enableUseCA=false");

      // Writes nodes one at a time in HashMap order; if a write throws, the nodes already written
      // stay.
      for (Map.Entry<String, String> e : kv.entrySet()) {
         String node = e.getKey();
         LOGGER.info("发布节点：" + node);
         ZKUtils.setZkData(zkUrl, node, e.getValue());
      }

      // 重新加载配置
      ConfigurationFactory.reinit();
   }

   /**
    * 效验是否认证
    */
   private static void checkAuthenticated(HttpServletRequest request) {
      // Initialization is refused outright unless this is an MC system.
      if (!LoginUtils.isMCSystem()) {
         throw new MCInitException("苍穹不支持初始化操作，请到管理中心执行发布集群");
      }

      // Before any tenant settings exist in ZooKeeper, no token is required.
      JSONObject settings = getDBSettingsFromZK(request);
      if (settings.isEmpty()) {
         return;
      }

      String tokenKey = getTokenKey(settings, request);
      // A missing token, or a token whose decoded value differs from the decoded ZooKeeper
      // password, is answered with code "400".
      String token = MCService.getMCInitToken(tokenKey);
      if (StringUtils.isEmpty(token)) {
         throw new MCInitException(DEFAULT_NO_AUTH_CODE, "当前操作需要认证");
      }
      String pwdFromZK = settings.getString(DB_PWD);

      // 对比一致
      if (!Encrypters.decode(pwdFromZK).equals(Encrypters.decode(token))) {
         throw new MCInitException(DEFAULT_NO_AUTH_CODE, "当前操作需要认证");
      }
   }

   /**
    * 失效鉴权信息
    */
   private static void invalidAuthentication(JSONObject settings, HttpServletRequest request) {
      if (settings.isEmpty()) {
         return;
      }

      String tokenKey = getTokenKey(settings, request);
      MCService.removeMCInitToken(tokenKey);
   }

   private static int getAuthTimes(String tokenKey) {
      // The stored value is a failure count while numeric; a missing or non-numeric value counts
      // as 0.
      String token = MCService.getMCInitToken(tokenKey);
      if (!StringUtils.isEmpty(token) && StringUtils.isNumeric(token)) {
         return Integer.parseInt(token);
      }
      return 0;
   }

   private static String getTokenKey(JSONObject sets, HttpServletRequest request) {
      // Base64-encodes the settings JSON, strips '/', '=' and backslash characters, and keeps the
      // last 16 characters, so any change to the settings gives a different key.
      String src = sets.toJSONString();
      String encodedText = Base64.getEncoder().encodeToString(src.getBytes()).replaceAll("[\\\\/=]+",
            StringUtils.getEmpty());
      // Callers pass non-empty settings; a stripped encoding shorter than 16 characters would make
      // substring throw.
      return encodedText.substring(encodedText.length() - 16);
   }

   /**
    * 由zookeeper拉取数据库连接信息
    */
   private static JSONObject getDBSettingsFromZK(HttpServletRequest request) {
      // Returns an empty object when the ZooKeeper read fails or yields nothing, when the array is
      // empty, or when its first element is null.
      JSONObject res = new JSONObject();

      // 构造key
      String dbKey = String.format("mc.tenant.%s.data", RevProxyUtil.getTenantCode(request));
      String zkValue = StringUtils.getEmpty();
      try {
         // 数据库信息
         zkValue = ZKUtils.getZkData(MCService.getZKUrl(), MCService.getZKCommonPropPath(dbKey));
      } catch (Exception e) {
         LOGGER.info(e.getMessage());
      }
      if (StringUtils.isEmpty(zkValue)) {
         return res;
      }
      JSONArray tenantData = JSONArray.parseArray(zkValue);
      if (tenantData.isEmpty()) {
         return res;
      }
      // Only the first element of the tenant data array is used.
      JSONObject prop = tenantData.getJSONObject(0);
      if (Objects.isNull(prop)) {
         return res;
      }

      // 获取mc db连接信息
      for (Object it : prop.getJSONArray("instancelist")) {
         JSONObject ins = (JSONObject) it;
         if (!Objects.nonNull(ins.get("routekey")) || !ins.getString("routekey").equals(MC_ROUTE_KEY)) {
            continue;
         }
         String dbType = ins.getString("dbtype");
         // The raw dbtype is mapped to its MCDBType code.
         res.put(DB_TYPE, MCDBType.getCode(dbType));
         res.put(DB_HOST, ins.get("dbip"));
         res.put(DB_PORT, ins.get("dbport"));
         res.put(DB_USER, ins.get("dbuser"));
         res.put(DB_INSTANCE, ins.get("dbinsatnce"));
         res.put(DB_PWD, ins.get("dbpassword"));
         break;
      }

      // Added even when no instance matched, so the result is non-empty whenever the first element
      // exists.
      res.put("clusterName", Instance.getClusterName());
      // 记录根据企业获取的tenant code
      res.put("tenantCode", RevProxyUtil.getTenantCode(request));

      // datacenterid becomes the accountId that zkSendExecutor reuses.
      String datacenterid = prop.getString("datacenterid");
      if (StringUtils.isNotEmpty(datacenterid)) {
         res.put("accountId", datacenterid);
      }

      return res;
   }

   // region 信息获取
   private JSONObject getMq(String zkUrl) {
      // Reads the MQ variables that saveMq2ZK writes; the password is not read back.
      JSONObject res = new JSONObject();

      res.put(MQ_TYPE, ZKUtils.getZkData(zkUrl, MCService.getZKCommonVarPath("mq.server.type")));
      res.put(MQ_HOST, ZKUtils.getZkData(zkUrl, MCService.getZKCommonVarPath("mq.server.ip")));
      res.put(MQ_PORT, ZKUtils.getZkData(zkUrl, MCService.getZKCommonVarPath("mq.server.port")));
      res.put(MQ_USER, ZKUtils.getZkData(zkUrl, MCService.getZKCommonVarPath("mq.server.user")));
      res.put(MQ_V_HOST, ZKUtils.getZkData(zkUrl, MCService.getZKCommonVarPath("mq.server.vhost")));

      return res;
   }

   private static JSONObject getRedis(String zkUrl) {
      JSONObject res = new JSONObject();
      String model = StringUtils.getEmpty();
      String redisUrl = StringUtils.getEmpty();

      // Parses the first line, "key=mode:url": the text after the first "=" is split at its first
      // ":".
      String redisProp = ZKUtils.getZkData(zkUrl, MCService.getZKCommonPropPath("redis.properties"));
      if (StringUtils.isNotEmpty(redisProp)) {
         String param = redisProp.split(ENTER_SEP)[0];
         int idx = param.indexOf(PARAM_SEP);
         String redisUrlWithModel = param.substring(idx + 1);
         idx = redisUrlWithModel.indexOf(REDIS_URL_SEP);
         model = redisUrlWithModel.substring(0, idx);
         redisUrl = redisUrlWithModel.substring(idx + 1);
      }
      // 未解析成功则使用旧值替代
      if (StringUtils.isEmpty(redisUrl) || redisUrl.contains("{{")) {
         try {
            redisUrl = ZKUtils.getZkData(zkUrl, MCService.getZKCommonVarPath("redis.serversForCache.ip_port"));
         } catch (Exception e) {
            LOGGER.info("get redis.serversForCache.ip_port from zk error: " + e.getMessage());
         }
      }
      if (StringUtils.isEmpty(model) || model.contains("{{")) {
         try {
            model = ZKUtils.getZkData(zkUrl, MCService.getZKCommonVarPath("redis.session.mode"));
         } catch (Exception e) {
            LOGGER.info("get redis.session.mode from zk error: " + e.getMessage());
         }
      }

      res.put(REDIS_MODEL, model);
      // The URL is split into host part and password by getDisplayRedisUrl.
      getDisplayRedisUrl(res, redisUrl);
      return res;
   }

   private static JSONObject getEs(String zkUrl) {
      JSONObject res = new JSONObject();
      // Each line must contain "="; the value is the text between the first and second "=".
      String monitorProp = ZKUtils.getZkData(zkUrl, MCService.getZKCommonPropPath("monitor.properties"));
      for (String prop : monitorProp.split(ENTER_SEP)) {
         String[] keyValue = prop.split(PARAM_SEP);
         String key = keyValue[0];
         String value = keyValue[1];
         if ("monitor.es.url".equals(key)) {
            res.put(ES_URL, value);
         } else if ("monitor.es.user".equals(key)) {
            res.put(ES_USERNAME, value);
         } else if ("monitor.es.password".equals(key)) {
            res.put(ES_PWD, value);
         }
      }

      // The log endpoints are read from variables, not from monitor.properties.
      res.put(LOG_ES, ZKUtils.getZkData(zkUrl, MCService.getZKCommonVarPath("log.es.ip_port")));
      res.put(LOG_KAFKA, ZKUtils.getZkData(zkUrl, MCService.getZKCommonVarPath("log.kafka.ip_port")));

      return res;
   }
   // endregion

   // region mc自身配置获取
   private static JSONObject getMq(Database database) {
      // Reads the MQ values MC saved in its own database during dbSaveExecutor.
      JSONObject res = MCService.getSelfConfigs(database, MQ_TYPE, MQ_IP, MQ_HOST, MQ_PORT, MQ_USER, MQ_V_HOST);
      if (StringUtils.isEmpty(res.getString(MQ_HOST))) {
         res.put(MQ_HOST, res.get(MQ_IP));
      }
      return res;
   }

   private static JSONObject getRedis(Database database) {
      // Reads the redis values MC saved in its own database.
      JSONObject res = MCService.getSelfConfigs(database, REDIS_MODEL, REDIS_URL, REDIS_HOST, REDIS_PORT);

      // 存在host时由host,port拼接url
      String host = res.getString("redishost");
      // Example: host "h" and port 6379 give the URL "h:6379", replacing any stored URL.
      if (StringUtils.isNotEmpty(host)) {
         res.put("redisurl", String.format(FORMAT_S_S, host, res.get("redisport")));
      }

      // The URL is split only when present, leaving the object unchanged otherwise.
      if (Objects.nonNull(res.get("redisurl"))) {
         getDisplayRedisUrl(res, res.getString("redisurl"));
      }
      return res;
   }
   // endregion

   // region redis获取获取密码
   private static void getDisplayRedisUrl(JSONObject res, String url) {
      // Splits at the first "/": "h:6379/p" puts "h:6379" into redisurl and "p" into
      // redispassword; with no "/" the URL is kept whole.
      if (StringUtils.isEmpty(url)) {
         return;
      }

      int idx = url.indexOf(REDIS_PWD_SEP);
      // 不带有/，密码为空
      if (idx == -1) {
         res.put(REDIS_URL, url);
      } else {
         res.put(REDIS_URL, url.substring(0, idx));
         res.put(REDIS_PWD, url.substring(idx + 1));
      }

   }

   private static String getEncryptedRedisUrl(JSONObject redis) {
      // Reverses getDisplayRedisUrl, rebuilding "url/password".
      String url = redis.getString(REDIS_URL);
      String pwd = redis.getString(REDIS_PWD);

      // 密码加密
      if (StringUtils.isNotEmpty(pwd)) {
         // Already-encrypted passwords, such as ones read back from storage, are not encrypted
         // again.
         if (!Encrypters.isEncrypted(pwd)) {
            pwd = Encrypters.encode(pwd);
         }
         url = url + REDIS_PWD_SEP + pwd;
      }
      return url;
   }
   // endregion

   // region 测试连接
   // 测试redis连接
   private static void checkRedis(JSONObject data) {
      // Rebuilds "mode:url/password" to match the form getEncryptedRedisUrl stores.
      String redisUrl = data.getString(REDIS_URL);
      String pwd = data.getString(REDIS_PWD);
      if (StringUtils.isNotEmpty(pwd)) {
         redisUrl = redisUrl + REDIS_PWD_SEP + Encrypters.decode(pwd);
      }
      JedisClient client = null;
      try {
         String url = String.format(FORMAT_S_S, data.getString(REDIS_MODEL), redisUrl);
         // Writes and then deletes a probe key to prove both read and write access.
         String keyVal = KEYSTR_REDIS + REDIS_URL;
         client = RedisFactory.getJedisClient(url);
         client.set(keyVal, url);
         client.del(keyVal);
      } catch (Exception e) {
         LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
         throw new MCInitException("Redis连接失败：" + e.getMessage());
      } finally {
         // The client is closed whether or not the probe succeeded.
         if (Objects.nonNull(client)) {
            client.close();
         }
      }
   }

   // 测试mq连接
   private static void checkMQ(JSONObject data) {
      Connection conn = null;
      Channel channel = null;
      try {
         // A non-numeric port makes parseInt throw, which is reported as an MQ connection failure.
         conn = MQUtils.getConnection(data.getString(MQ_HOST), Integer.parseInt(data.getString(MQ_PORT)),
               data.getString(MQ_V_HOST), data.getString(MQ_USER), data.getString(MQ_PWD), CONNECTION_TIMEOUT);
         // Declares a non-durable queue, publishes one message through the default exchange by
         // queue name, then deletes the queue.
         String queueName = "mc.test";
         channel = conn.createChannel();
         // 声明队列(队列名称,durable,exclusive,autoDelete,arguments)
         channel.queueDeclare(queueName, false, false, false, null);
         String test = "test for mc initialize";
         channel.basicPublish("", queueName, null, test.getBytes());
         channel.queueDelete(queueName);
      } catch (Exception e) {
         LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
         throw new MCInitException("MQ连接失败：" + e.getMessage());
      } finally {
         // Close failures are only logged, so they cannot hide the result of the check.
         if (null != channel) {
            try {
               channel.close();
            } catch (Exception e) {
               LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
         }
         if (null != conn) {
            try {
               conn.close();
            } catch (IOException e) {
               LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
         }
      }
   }
   // endregion

   // region 保存到zk
   // 保存redis
   private static void saveRedis2ZK(Map<String, String> kv) {
      // properties
      kv.put(MCService.getZKCommonPropPath("redis.properties"),
            "redis.serversForCache={{redis.session.mode}}:{{redis.serversForCache.ip_port}}\n"
                  + "redis.serversForSession={{redis.session.mode}}:{{redis.serversForSession.ip_port}}\n"
                  + "redis.pool.maxTotal=200\n" + "redis.defaulttimeout=28800");
      // 从缓存取数据
      JSONObject data = MCService.getZKCache(KEYSTR_REDIS);
      String url = getEncryptedRedisUrl(data);

      // variables
      kv.put(MCService.getZKCommonVarPath("redis.session.mode"), data.getString(REDIS_MODEL));
      kv.put(MCService.getZKCommonVarPath("redis.serversForCache.ip_port"), url);
      kv.put(MCService.getZKCommonVarPath("redis.serversForSession.ip_port"), url);
   }

   // 保存mq
   private static void saveMq2ZK(Map<String, String> kv) {
      // properties
      kv.put(MCService.getZKCommonPropPath("mq.server"),
            "type={{mq.server.type}}\n" + "host={{mq.server.ip}}\n" + "port={{mq.server.port}}\n"
                  + "user={{mq.server.user}}\n" + "password={{mq.server.password}}\n"
                  + "vhost={{mq.server.vhost}}");

      // 从缓存取数据
      JSONObject data = MCService.getZKCache(KEY_MQ);
      // variables
      kv.put(MCService.getZKCommonVarPath("mq.server.type"), data.getString(MQ_TYPE));
      kv.put(MCService.getZKCommonVarPath("mq.server.ip"), data.getString(MQ_HOST));
      kv.put(MCService.getZKCommonVarPath("mq.server.port"), data.getString(MQ_PORT));
      kv.put(MCService.getZKCommonVarPath("mq.server.user"), data.getString(MQ_USER));
      // Only the password is encrypted before publishing.
      kv.put(MCService.getZKCommonVarPath("mq.server.password"), Encrypters.encode(data.getString(MQ_PWD)));
      kv.put(MCService.getZKCommonVarPath("mq.server.vhost"), data.getString(MQ_V_HOST));
   }

   // 保存Es
   private static void saveEs2ZK(Map<String, String> kv) {
      // String.format writes "null" for any ES value missing from the staged section.
      JSONObject data = MCService.getZKCache(KEY_ES);
      String conf = String.format(
            "monitor.es.url=%s\n" + "monitor.es.user=%s\n" + "monitor.es.password=%s\n" + "monitor.user=%s\n"
                  + "monitor.password=%s",
            data.get(ES_URL), data.get(ES_USERNAME), data.get(ES_PWD), System.getProperty("monitor.user", MONITOR_USER_DEFAULT),
            System.getProperty("monitor.password", MONITOR_PSD_DEFAULT));
      //properties
      kv.put(MCService.getZKCommonPropPath("monitor.properties"), conf);

      //variables
      kv.put(MCService.getZKCommonVarPath("log.es.ip_port"), data.getString(LOG_ES));
      kv.put(MCService.getZKCommonVarPath("log.kafka.ip_port"), data.getString(LOG_KAFKA));
   }

   // 保存文件服务
   private static void saveFileServer2ZK(Map<String, String> kv) {
      // properties
      String conf = "attachmentServer.maxFileSize=1052428800\n"
            + "attachmentServer.tcpUrl={{attachmentServer.ip}}:{{attachmentServer.tcpport}}\n"
            + "attachmentServer.url=http://{{attachmentServer.ip}}:{{attachmentServer.httpport}}/fileserver\n"
            + "attachment.fileserver=http://{{attachment.fileserver.ip_port}}/attachment/download.do?path=/\n"
            + "fileserver=http://{{attachmentServer.ip}}:{{attachmentServer.httpport}}/fileserver";

      kv.put(MCService.getZKCommonPropPath("attachmentServer.properties"), conf);

      // variables
      String ip = "127.0.0.1";
      String port = "8100";
      kv.put(MCService.getZKCommonVarPath("attachmentServer.ip"), ip);
      kv.put(MCService.getZKCommonVarPath("attachmentServer.httpport"), port);
      kv.put(MCService.getZKCommonVarPath("attachmentServer.tcpport"), port);
      kv.put(MCService.getZKCommonVarPath("attachment.fileserver.ip_port"), ip + ":" + port);
   }
   // endregion

   private static void success(HttpServletResponse response, String data) throws Exception {
      // The data is embedded as a JSON string, not as a nested object, so clients must parse it
      // again.
      JSONObject res = new JSONObject();
      res.put("errorcode", DEFAULT_SUCCESS_CODE);
      res.put("data", data);
      ActionUtil.writeResponseJson(response, res.toJSONString());
   }

   /**
    * Plain failures are built by LoginUtils with error code "0".
    */
   private static void error(HttpServletResponse response, String msg) throws Exception {
      String resp = LoginUtils.getLoginResponse(DEFAULT_ERROR_CODE,
            msg);
      ActionUtil.writeResponseJson(response, resp);
   }

   /**
    * Uses the exception's own code and puts its message in both description fields.
    */
   private static void error(HttpServletResponse response, MCInitException ex) throws Exception {
      JSONObject res = new JSONObject();
      res.put("errorcode", ex.getErrCode());
      res.put("description", ex.getMessage());
      res.put("description_cn", ex.getMessage());
      ActionUtil.writeResponseJson(response, res.toJSONString());
   }
}
