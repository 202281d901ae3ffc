package kd.bos.login.install;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Properties;

import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.user.DefaultParameterService;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.MCUtils;
import kd.bos.login.utils.SecurityUtils;
import kd.bos.login.utils.ZKUtils;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.bos.zk.ZKFactory;

import org.apache.commons.lang.time.DateFormatUtils;

/**
 * All members are static, and several steps also copy what they write to ZooKeeper into JVM system
 * properties, which stay set for the rest of the process.
 */
public class MCInstall {

    /**
     * Cluster name used as the path segment for cosmic-side ZooKeeper keys; getCosmicClusterName
     * returns it.
     */
    private static final String COSMIC = "cosmic";

    /**
     * Variable name read through getEnv to build the MC service URL from the database host.
     */
    private static final String MC_PORT = "MC_PORT";

    /**
     * Variable naming the install directory; getCurrentDir strips double quotes from its value.
     */
    private static final String CURRENT_DIR = "CURRENT_DIR";

    /**
     * Path segment placed between the cluster name and the property key, e.g. root + cosmic + this
     * + domain.contextUrl.
     */
    private static final String CONFIG_COMMON_PROP = "/config/common/prop/";

    private static final String FILE_S = "file://%s";

    // 数据中心数据库参数设置不正确，请联系系统管理员检查数据 
    private static final String DATA_CENTER_CONFIG_ERROR = "数据中心数据库参数设置不正确，请联系系统管理员检查数据 。";

    // 无法加载DBDriver。
    private static final String UNLOAD_DB_DRIVER = "无法加载DBDriver。";

    // 数据库配置或表结构不正确，请联系系统管理员!
    private static final String DATABASE_CONFIG_OR_TABLE_ERROR = "数据库配置或表结构不正确，请联系系统管理员!";

    /**
     * Pattern element shared by the console layouts and the web file encoder; the doubled
     * backslashes leave \( and \) in the text, so the parentheses around %L stay literal for
     * logback.
     */
    private static final String PATTERN_D_HH_MM_SS_THREAD_LEVEL_LOGGER_M_L_M_N_PATTERN = "            <pattern>%d{HH:mm:ss} [%thread] %level %logger.%M\\(%L\\):%m%n</pattern>";

    /**
     * Closing tags and the console appender reference, reused by both generated log
     * configurations.
     */
    private static final String APPENDER = "    </appender>";

    private static final String APPEND_LOGGER = "    </logger>";

    /**
     * Refers to the appender named stdot, which both configurations define as a ConsoleAppender.
     */
    private static final String APPENDER_REF_REF_STDOT = "        <appender-ref ref=\"stdot\" />";

    private static final Log logger = LogFactory.getLog(MCInstall.class);

    /**
     * Id shared by the machine row inserted in gernerateMachine and by the machine columns and
     * conf entries that point at it; it is static and not final.
     */
    static String fid = "619413166509558784";

    /*
     * 获取环境变量
     */
    private static String getEnv(String key) {
        // The environment variable is read first; when StringUtils.isEmpty reports it empty, the
        // system property of the same name is used, so -DconfigUrl=... works without a variable.
        // Null is returned when neither exists.
        String returnValue = System.getenv(key);
        if (StringUtils.isEmpty(returnValue)) {
            returnValue = System.getProperty(key);
        }
        return returnValue;
    }

    /**
     * Logs the main inputs read through getEnv, one per line, so the environment can be checked
     * before an install.
     */
    private static void printTestData() {
        logger.info("configUrl=" + getEnv("configUrl"));
        logger.info("DB_PORT=" + getEnv("DB_PORT"));
        logger.info("MC_PORT" + getEnv("MC_PORT"));
        logger.info("clusterName=" + getEnv("clusterName"));
        logger.info("COSMIC_PORT" + getCosmicPort());
        logger.info(CURRENT_DIR + getEnv(CURRENT_DIR));
    }

    /**
     * Order of steps: MC database and new-mc tenant, cosmic tenant data, domain URL, ID service,
     * schedule address, environment row, log configurations, then the t_mc_datasave table.
     */
    public static void executeUpdatingLogic() {

        try {

            // Database name for the cosmic-side tenant; the MC side uses the database cosmic, held
            // in mcDB below.
            String cqDB = "hq_cosmic_sys";
            String zkUrl = getZKUrl();
            // Kept as text and parsed later with Integer.parseInt; if DB_PORT is unset, that parse
            // fails inside setMCDBSetting, the exception reaches the catch below, and the process
            // does not exit.
            String dbPort = getEnv("DB_PORT");

            // Credentials are looked up by key through DefaultParameterService, and both
            // DBInstance objects below share them.
            String dbPassword = DefaultParameterService.getDefaultValueByKey("cosmic_sys_dbPassword", "1");
            String mcDB = "cosmic";
            String dbInsatnce = mcDB;
            String dbUser = DefaultParameterService.getDefaultValueByKey("cosmic_sys_dbUser", "1");
            String dbHost = "127.0.0.1";
            // Type code 2 selects the MariaDB or MySQL branch in getPropertiesByDBInstance and is
            // stored as mysql by getDBType.
            String dbType = "2";

            /** 对MC数据进行初始化 */

            // 1:创建数据库连接
            DBInstance mcDBInstance = new DBInstance();
            mcDBInstance.setDbuser(dbUser);
            mcDBInstance.setDbpassword(dbPassword);
            mcDBInstance.setDbip(dbHost);
            mcDBInstance.setDbport(dbPort);

            mcDBInstance.setDbtype(dbType);
            mcDBInstance.setDBInsatnce(dbInsatnce);
            logger.info("");

            // Writes the MC database's connection row, conf entries and machine row, and then
            // publishes the new-mc tenant data to ZooKeeper.
            setMCDBSetting(zkUrl, dbInsatnce, mcDBInstance);

            // Same host, port and credentials as the MC instance; only the database name differs.
            DBInstance cqDBInstance = new DBInstance();
            cqDBInstance.setDbuser(dbUser);
            cqDBInstance.setDbpassword(dbPassword);
            cqDBInstance.setDbip(dbHost);
            cqDBInstance.setDbport(dbPort);

            cqDBInstance.setDbtype(dbType);
            cqDBInstance.setDBInsatnce(cqDB);


            String cqTenant = "cosmic-simple";

            String cosimicClusterName = getCosmicClusterName();
            // Publishes the hq_cosmic_sys connection data as tenant cosmic-simple under the cosmic
            // cluster path.
            setCQDBString(zkUrl, cqDBInstance, cqTenant, cosimicClusterName);

            setDomainConext(zkUrl, cosimicClusterName);

            // 设置云枢分布式id
            String idKey = "IDService.store.zookeeper";
            String idZKKey = "/config/common/var/";
            // The value is the configUrl string itself; if configUrl is unset it is null, and
            // System.setProperty inside setCQKeyValue throws NullPointerException, which ends the
            // run in the catch below.
            setCQKeyValue(idKey, idZKKey, getZKUrl());

            // 设置新MC分布式id
            String mcTenant = getMCTenantClustername();
            String mcClusterName = mcTenant;
            // Same key and value as the previous call, written under the new-mc cluster path
            // instead of cosmic.
            setMCKeyValue(idKey, idZKKey, getZKUrl());

            // 分布式ID
            String idSKey = "IDService.properties";
            String idSZKKey = CONFIG_COMMON_PROP;

            // Builds a three-line properties text joined with \n; {{clusterName}} and {{appName}}
            // are left unexpanded here.
            StringBuilder sb = new StringBuilder();
            sb.append("IDService.store.path=/{{clusterName}}/runtime/{{appName}}/idService/store\n");
            sb.append("IDService.store.zookeeper=" + getZKUrl() + "\n");
            sb.append("IDService.worker=2");
            // The text is written to both clusters, so each side reads the same ID service
            // settings.
            setCQKeyValue(idSKey, idSZKKey, sb.toString());
            setMCKeyValue(idSKey, idSZKKey, sb.toString());

            String sId = "Schedule.zk.server.ip_port";
            String sIdKey = "/config/common/var/";
            String zkValue = getZKUrl().replace("127.0.0.1", dbHost);
            setCQKeyValue(sId, sIdKey, zkValue);

            // 保存定时同步地址
            Properties mcProperties = getPropertiesByDBInstance(mcDBInstance);
            Connection conn = MCDBUtil.getConnection(mcProperties);
            // Inserts or updates the schedule ZooKeeper address in t_mc_commonconf under a fixed
            // id.
            saveCommonConfValue(conn, Long.valueOf("625985344449282082"), zkValue);

            String currentDir = getCurrentDir();
            String cqSeriveUrl = String.format("%s:%s", dbHost, getCosmicPort());
            // Stores file URLs under the install directory, plus the ZooKeeper and service
            // addresses, into the environment row.
            saveCosmicEnvironmentInfo(mcDBInstance, currentDir, zkValue, cqSeriveUrl);

            // The same XML texts are published to ZooKeeper just below, so the database rows and
            // the ZooKeeper nodes carry identical content.
            saveWebDBLog(mcDBInstance);
            saveServiceDBLog(mcDBInstance);

            String webLogKey = getWebLogkey();
            // Uses the two-argument overload: the key already holds the whole
            // /config/web/prop/log.config tail, and no system property is set.
            setCQKeyValue(webLogKey, getWebLogString());

            setCQKeyValue(getServiceLogKey(), getServiceLogString());

            // Drops and recreates the table, so any data already in t_mc_datasave is lost when the
            // install runs again.
            createDataSaveTable(mcDBInstance);

            // Reached only when every step above returned normally; the process then exits with
            // status 0.
            logger.info("Installed successfully.");

            // 退出程序
            System.exit(0);

        } catch (Exception e) {
            // The failure is logged at info level with its stack trace and then swallowed, so the
            // JVM keeps running without reaching the exit above.
            logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    private static String getCosmicClusterName() {
        return COSMIC;
    }

    private static void setCQKeyValue(String key, String zkKey, String value)
            throws Exception {
        // Pieces are concatenated with no separator added, so zkKey supplies the slashes, e.g.
        // root + cosmic + /config/common/var/ + IDService.store.zookeeper.
        String cqIDZKKey = getZKRootPath() + getCosmicClusterName() + zkKey + key;
        // Copies the value into a system property named by the bare key; System.setProperty throws
        // NullPointerException when the value is null.
        System.setProperty(key, value);
        String zkUrl = getZKUrl();
        ZKUtils.setZkData(zkUrl, cqIDZKKey, value);
        logger.info("cqIDZKKey=" + value);
    }

    /**
     * Overload for a zkKey that already ends in the property name; it sets no system property.
     */
    private static void setCQKeyValue(String zkKey, String value)
            throws Exception {
        String cqIDZKKey = getZKRootPath() + getCosmicClusterName() + zkKey;
        String zkUrl = getZKUrl();
        ZKUtils.setZkData(zkUrl, cqIDZKKey, value);
        logger.info("cqIDZKKey=" + value);
    }

    /**
     * Same as the three-argument setCQKeyValue, but under the new-mc cluster and without the log
     * line.
     */
    private static void setMCKeyValue(String key, String zkKey, String value)
            throws Exception {
        String cqIDZKKey = getZKRootPath() + getMCTenantClustername() + zkKey + key;
        System.setProperty(key, value);
        String zkUrl = getZKUrl();
        ZKUtils.setZkData(zkUrl, cqIDZKKey, value);
    }

    private static void setDomainConext(String zkUrl, String cosimicClusterName)
            throws Exception {
        String domainKey = "domain.contextUrl";
        String domainZKKey = getZKRootPath() + cosimicClusterName + CONFIG_COMMON_PROP + domainKey;
        String cosmicPort = getCosmicPort();
        String domainValue = String.format("http://127.0.0.1:%s/ierp", cosmicPort);
        // Unlike the other setters, this uses the full ZooKeeper path as the system property key
        // rather than the bare property name.
        System.setProperty(domainZKKey, domainValue);
        ZKUtils.setZkData(zkUrl, domainZKKey, domainValue);
    }

    private static String getCosmicPort() {
        return getEnv("COSMIC_PORT");
    }

    private static String getCurrentDir() {
        String dir = getEnv(CURRENT_DIR);
        if (dir != null) {
            // Removes every double quote, so the value "D:\app" becomes D:\app; a null value is
            // returned unchanged.
            dir = dir.replaceAll("\"", "");
        }
        return dir;
    }

    private static void saveWebDBLog(DBInstance mcDBInstance) {
        // The XML goes inside single quotes in the statement text; the update changes nothing if
        // no row has that id.
        String sql = String.format("update t_mc_commonconf set fvalue='%s' where fid=612946159022900227",
                getWebLogString());

        Properties mcProperties = getPropertiesByDBInstance(mcDBInstance);
        exeSQl(sql, mcProperties);

    }

    private static void createDataSaveTable(DBInstance mcDBInstance) {
        try {
            // Drop and create run in separate try blocks, so a failed drop, which exeSQl turns
            // into a KDException, is only logged and the create still runs.
            String sql = String.format("DROP TABLE IF EXISTS t_mc_datasave");
            Properties mcProperties = getPropertiesByDBInstance(mcDBInstance);
            exeSQl(sql, mcProperties);
        } catch (Exception e) {
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        try {

            // The DDL is MySQL/MariaDB syntax (bigint(20), ENGINE = InnoDB), matching the type 2
            // instance passed in here.
            String sql = getCreateDataSaveTableString();

            Properties mcProperties = getPropertiesByDBInstance(mcDBInstance);
            exeSQl(sql, mcProperties);

        } catch (Exception e) {
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * Defines a bigint primary key plus the text columns fkey, fvalue, fdcid and fvalue_tag in
     * utf8; the trailing semicolon is passed to exeSQl as part of the statement.
     */
    private static String getCreateDataSaveTableString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE t_mc_datasave  (");
        sb.append("  FID bigint(20) NOT NULL,");
        sb.append("  fkey varchar(100) CHARACTER SET utf8 COLLATE utf8_general_ci NOT NULL DEFAULT ' ',");
        sb.append(
                "  fvalue varchar(2000) CHARACTER SET utf8 COLLATE utf8_general_ci NOT NULL DEFAULT ' ',");
        sb.append("  fdcid varchar(100) CHARACTER SET utf8 COLLATE utf8_general_ci NOT NULL DEFAULT ' ',");
        sb.append("  fvalue_tag varchar(2000) CHARACTER SET utf8 COLLATE utf8_general_ci DEFAULT NULL,");
        sb.append("  PRIMARY KEY (FID) USING BTREE");
        sb.append(
                ") ENGINE = InnoDB CHARACTER SET = utf8 COLLATE = utf8_general_ci ROW_FORMAT = Dynamic;");

        return sb.toString();
    }

    private static void saveServiceDBLog(DBInstance mcDBInstance) {
        // Same as saveWebDBLog, but for the service log XML and a different fixed row.
        String sql = String.format("update t_mc_commonconf set fvalue='%s' where fid=612923093110752256",
                getServiceLogString());

        Properties mcProperties = getPropertiesByDBInstance(mcDBInstance);
        exeSQl(sql, mcProperties);

    }

    private static void saveCosmicEnvironmentInfo(DBInstance mcDBInstance, String currentDir, String zkUrl,
            String serviceUrl) {
        String staticPath = String.format(FILE_S + File.separator + "static-file-service", currentDir);
        String cqAppstoteUrl = String.format(FILE_S + File.separator + "apppackage-cosmic", currentDir);
        // Both machine columns take the shared fid, linking this environment row to the machine
        // row that gernerateMachine inserts.
        String sql = String.format(
                "update  t_mc_environment  set fstatic_rs_path='%s',fappstoremachineid=%s,fstatic_rs_machineid=%s ,fpath='%s',furl='%s' ,fzkurl='%s',fserviceurl='%s' where fid=678095010368848896",
                staticPath, fid, fid, cqAppstoteUrl, cqAppstoteUrl, zkUrl, serviceUrl);

        // Doubles every backslash, so a Windows path keeps its separators through the
        // string-literal escaping of MySQL and MariaDB: D:\app appears as D:\\app in the SQL and
        // is stored as D:\app.
        sql = sql.replaceAll("\\\\", "\\\\\\\\");

        Properties mcProperties = getPropertiesByDBInstance(mcDBInstance);

        exeSQl(sql, mcProperties);
    }

    private static void setMCDBSetting(String zkUrl, String dbInsatnce, DBInstance db) {
        // 设置新MC租户配置
        String mcTenant = getMCTenantClustername();
        String mcClusterName = mcTenant;
        // The tenant data carries type 2, host, numeric port, user, the Encrypters-encoded
        // password and the database name; a missing or non-numeric port throws
        // NumberFormatException here, before anything is written.
        String data = MCUtils.getTenantData(2, db.getDbip(), Integer.parseInt(db.getDbport()),
                db.getDbuser(), Encrypters.encode(db.getDbpassword()), db.getDBInsatnce());

        String dbKey = String.format("mc.tenant.%s.data", mcTenant);
        String dbZKKey = getZKRootPath() + mcClusterName + CONFIG_COMMON_PROP + dbKey;
        // Both system properties are set in this JVM before the ZooKeeper write at the end of the
        // method.
        System.setProperty(dbKey, data);
        System.setProperty("mc.type", "ZK");

        // Each saveConfData call below opens and closes its own connection from these properties.
        Properties mcProperties = getPropertiesByDBInstance(db);
        saveDBData(db.getDbport(), db.getDbpassword(), db.getDbtype(), db.getDbuser(), db.getDbip(),
                db.getDBInsatnce(), mcProperties);
        // saveConfData updates the entry when t_mc_selfconf_l already maps the name to an id and
        // otherwise inserts a new pair of rows, so a rerun updates entries instead of duplicating
        // them.
        saveConfData("dbname", dbInsatnce, mcProperties);
        saveConfData("dbconnection", "1", mcProperties);

        // save machine
        gernerateMachine(db, mcProperties, fid);

        // MC服务地址
        saveConfData("mcserviceurl", "http://" + db.getDbip() + ":" + getEnv(MC_PORT), mcProperties);

        // 附件信息
        saveConfData("attachmenthttpport", "8100", mcProperties);
        saveConfData("attachmentip", db.getDbip(), mcProperties);
        saveConfData("attachmenttcpport", "8765", mcProperties);
        saveConfData("attachmenturl", db.getDbip() + ":" + 8100, mcProperties);

        // appPack etc
        String currentDir = getCurrentDir();
        // Directory-based URLs for the MC app packages and static resources, each stored next to
        // an entry holding the shared machine id fid.
        String mcAppstoteUrl = String.format(FILE_S + File.separator + "apppackage", currentDir);
        String staticPath = String.format(FILE_S + File.separator + "static-mc-service", currentDir);
        saveConfData("mcappstoremachine", fid, mcProperties);
        saveConfData("mcappstorepath", mcAppstoteUrl, mcProperties);

        saveConfData("mcstaticresourcemachine", fid, mcProperties);
        saveConfData("mcstaticresourcepath", staticPath, mcProperties);

        // patchMachine etc
        String patchStore = String.format(FILE_S + File.separator + "patchwarehouse", currentDir);
        // The URL and the path entries both take the same file URL.
        saveConfData("patchwarehouseurl", patchStore, mcProperties);
        saveConfData("patchwarehousepath", patchStore, mcProperties);
        saveConfData("patchwarehousemachine", fid, mcProperties);

        // If any step above threw, this node is never written.
        ZKUtils.setZkData(zkUrl, dbZKKey, data);

    }

    private static String getMCTenantClustername() {
        return "new-mc";
    }

    private static void gernerateMachine(DBInstance mcDBInstance, Properties mcProperties, String fid) {
        // Deleting rows with this id from t_mc_machine and t_mc_machine_l before inserting lets a
        // rerun replace the rows rather than collide on the key.
        String delSql = "delete from `t_mc_machine` where fid=" + fid;
        exeSQl(delSql, mcProperties);

        delSql = "delete from t_mc_machine_l where fid=" + fid;
        exeSQl(delSql, mcProperties);

        // The insert literal uses the same id as the default fid and has three %s slots: create
        // time, modify time and host IP. Port 22 and the login user are fixed.
        String sql = "INSERT INTO `t_mc_machine`(`FID`, `fnumber`, `fstatus`, `fcreatorid`, `fmodifierid`, `fenable`, `fcreatetime`, `fmodifytime`, `fmasterid`, `fip`, `fport`, `floginuser`, `floginpassword`) VALUES (619413166509558784, ' ', 'C', 14065, 13648, '1', '%s', '%s', 619413166509558784, '%s', 22, 'demo_user', '')";
        // Formatted as yyyy-MM-dd HH:mm:ss and used for both time columns.
        String now = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        sql = String.format(sql, now, now, mcDBInstance.getDbip());
        exeSQl(sql, mcProperties);

        // zh_CN locale row that gives a display name to the same machine id.
        sql = "INSERT INTO `t_mc_machine_l`(`FPKID`, `FID`, `FLocaleID`, `fname`) VALUES ('213124', 619413166509558784, 'zh_CN', ' 本机');";
        exeSQl(sql, mcProperties);

    }

    private static void setCQDBString(String zkUrl, DBInstance db, String cqTenant, String cosimicClusterName) throws Exception {

        // Builds tenant data for cosmic-simple from db, with an ip:port label, replaces one fixed
        // display name inside it, and publishes it under the cosmic cluster.
        String ip = db.getDbip();
        int port = Integer.parseInt(db.getDbport());

        // This eight-argument getTenantData call takes the ip:port text, host, port, user, encoded
        // password, database name and a fixed long id; the port string is parsed twice.
        String dbCenter = MCUtils.getTenantData(2, ip + ":" + port, db.getDbip(), Integer.parseInt(db.getDbport()),
                db.getDbuser(),
                Encrypters.encode(db.getDbpassword()), db.getDBInsatnce(), 679008189806542848L).replaceAll("租户管理中心测试库", "环球国际");

        // For example, tenant cosmic-simple gives the key mc.tenant.cosmic-simple.data.
        String dbKey = String.format("mc.tenant.%s.data", cqTenant);
        String dbZKKey = getZKRootPath() + cosimicClusterName + CONFIG_COMMON_PROP + dbKey;
        System.setProperty(dbKey, dbCenter);
        System.setProperty("mc.type", "ZK");

        ZKUtils.setZkData(zkUrl, dbZKKey, dbCenter);
    }

    /**
     * Maps a DBInstance to JDBC Properties by type code: 0 is Oracle, 2 is MariaDB or MySQL, and
     * any other code is PostgreSQL. Host, port, database name and credentials come from the
     * instance.
     */
    public static Properties getPropertiesByDBInstance(DBInstance instance) {
        // Fails at once when there is no instance or no host.
        if (instance == null || StringUtils.isEmpty(instance.getDbip())) {
            throw new KDException(LoginErrorCode.loginBizException, "数据中心数据库获取失败，请联系系统管理员检查数据 。。");
        }
        // A null or non-numeric type code throws NumberFormatException here.
        int dbType = Integer.parseInt(instance.getDbtype());
        String user = instance.getDbuser();
        String ip = instance.getDbip();

        String password = instance.getDbpassword();
        String port = instance.getDbport();
        String dbInstance = instance.getDBInsatnce();

        String driver = "";
        String url = "";

        if (dbType == 0) {
            driver = "oracle.jdbc.driver.OracleDriver";
            // The Oracle thin URL uses the host:port:SID form.
            url = "jdbc:oracle:thin:@" + ip + ":" + port + ":" + dbInstance;
        } else if (dbType == 2) {
            boolean mariaDB = Boolean.valueOf(System.getProperty("datasource.mariadb", "true"));
            if (mariaDB) {
                driver = "org.mariadb.jdbc.Driver";
                url = "jdbc:mariadb://" + ip + ":" + port + "/" + dbInstance;
            } else {
                driver = "com.mysql.cj.jdbc.Driver";
                url = "jdbc:mysql://" + ip + ":" + port + "/" + dbInstance;
            }
        } else {

            driver = "org.postgresql.Driver";
            url = "jdbc:postgresql://" + ip + ":" + port + "/" + dbInstance;
        }
        Properties dbProperties = putDBInfo(driver, url, user, password);
        return dbProperties;
    }

    private static Properties putDBInfo(String driver, String url, String user, String password) {
        // Credentials are set under both the username and user keys alongside the driver class and
        // URL.
        Properties props = new Properties();
        props.setProperty("driverClassName", driver);
        props.setProperty("url", url);

        props.setProperty("username", user);
        props.setProperty("password", password);

        props.setProperty("user", user);
        props.setProperty("password", password);
        return props;
    }

    /**
     * The root path comes from ZKFactory for the configUrl; every ZooKeeper key written here
     * starts with it.
     */
    public static String getZKRootPath() {
        String url = getZKUrl();
        return ZKFactory.getZkRootPath(url);
    }

    /**
     * The ZooKeeper address and the root path both derive from this one configUrl value.
     */
    public static String getZKUrl() {
        return getEnv("configUrl");
    }

    /**
     * Select, then update or insert, on t_mc_selfconf by id. A null connection makes it a no-op,
     * and the connection is left open for the caller.
     */
    private static void saveConfValue(Connection conn, long fid, String confValue) throws SQLException {
        if (conn != null) {
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            try {
                String sql = "select fvalue from t_mc_selfconf where fid=?";
                pstmt = conn.prepareStatement(sql);
                pstmt.setLong(1, fid);
                rs = pstmt.executeQuery();
                if (rs.next()) { // 存在
                    sql = "update t_mc_selfconf set fvalue=? where fid=?";
                    pstmt = conn.prepareStatement(sql);
                    pstmt.setString(1, confValue);
                    pstmt.setLong(2, fid);
                    pstmt.execute();
                } else { // 不存在
                    sql = "insert into t_mc_selfconf(fid,fvalue)  values(?,?)";
                    pstmt = conn.prepareStatement(sql);
                    pstmt.setLong(1, fid);
                    pstmt.setString(2, confValue);
                    pstmt.execute();
                }
            } catch (SQLException e) {
                // SQL errors are rethrown unchanged once the finally block has closed the
                // statement and result set.
                throw e;
            } finally {
                if (pstmt != null) {
                    try {
                        pstmt.close();
                    } catch (Exception e) {
                        logger.error(e);
                    }
                }

                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception e) {
                        logger.error(e);
                    }
                }
            }
        }
    }

    /**
     * Same select-then-update-or-insert as saveConfValue, on t_mc_commonconf.
     */
    private static void saveCommonConfValue(Connection conn, long fid, String confValue)
            throws SQLException {
        if (conn != null) {
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            try {
                String sql = "select fvalue from t_mc_commonconf where fid=?";
                pstmt = conn.prepareStatement(sql);
                pstmt.setLong(1, fid);
                rs = pstmt.executeQuery();
                if (rs.next()) { // 存在
                    sql = "update t_mc_commonconf set fvalue=? where fid=?";
                    pstmt = conn.prepareStatement(sql);
                    pstmt.setString(1, confValue);
                    pstmt.setLong(2, fid);
                    pstmt.execute();
                } else { // 不存在
                    sql = "insert into t_mc_commonconf(fid,fvalue)  values(?,?)";
                    pstmt = conn.prepareStatement(sql);
                    pstmt.setLong(1, fid);
                    pstmt.setString(2, confValue);
                    pstmt.execute();
                }
            } catch (SQLException e) {
                throw e;
            } finally {
                if (pstmt != null) {
                    try {
                        pstmt.close();
                    } catch (Exception e) {
                        logger.error(e);
                    }
                }

                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception e) {
                        logger.error(e);
                    }
                }
            }
        }
    }

    /**
     * Saves a named setting: the name lives in t_mc_selfconf_l.fkey and the value in
     * t_mc_selfconf, under the same FID.
     */
    public static void saveConfData(String confName, String confValue, Properties dataBaseProperties) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String sql = "";
        try {
            if (dataBaseProperties == null) {
                throw new KDException(LoginErrorCode.loginBizException, DATA_CENTER_CONFIG_ERROR);
            }
            conn = MCDBUtil.getConnection(dataBaseProperties);

            // Zero means no row maps this name; getFidByKey also returns zero for a null
            // connection.
            long fid = getFidByKey(conn, confName);
            if (fid != 0L) { // 键存在
                saveConfValue(conn, fid, confValue);
            } else { // 键值不存在
                // The new id is parsed from a 15-digit random number string, which fits in a long,
                // since a long holds up to 19 digits.
                fid = Long.parseLong(StringUtils.randomNumber(15));
                sql = "INSERT INTO t_mc_selfconf(FID, fvalue) VALUES (?, ?)";
                pstmt = conn.prepareStatement(sql);
                pstmt.setLong(1, fid);
                pstmt.setString(2, confValue);
                pstmt.execute();

                // The locale row ties the name to the new id; its primary key is a 12-character
                // random word.
                sql = "INSERT INTO t_mc_selfconf_l(FPKID, FID, FLocaleID, fkey) VALUES (?, ?, 'zh_CN', ?)";
                String pkId = StringUtils.randomWord(12);
                pstmt = conn.prepareStatement(sql);
                pstmt.setString(1, pkId);
                pstmt.setLong(2, fid);
                pstmt.setString(3, confName);
                pstmt.execute();
            }
        } catch (ClassNotFoundException e) {
            logError(e);
            throw new KDException(e, BosErrorCode.cannotLoadBeanClass, UNLOAD_DB_DRIVER);
        } catch (SQLException e) {
            logError(e);
            throw new KDException(e, BosErrorCode.sQLConnection,
                    DATABASE_CONFIG_OR_TABLE_ERROR + LoginUtils.SPLIT_SIGN
                            + ExceptionUtils.getExceptionStackTraceMessage(e));
        } catch (Exception e) {
            logError(e);
            throw new KDException(e, BosErrorCode.sQLConnection,
                    DATABASE_CONFIG_OR_TABLE_ERROR + LoginUtils.SPLIT_SIGN
                            + ExceptionUtils.getExceptionStackTraceMessage(e));
        } finally {
            // Closes the result set, statement and connection whether or not the save succeeded.
            cleanup(rs, pstmt, conn);
        }
    }

    /**
     * Writes the t_mc_dbconnection row with FID 1 in one transaction: updates it if present,
     * otherwise inserts it together with its zh_CN locale row.
     */
    public static void saveDBData(String dbPort, String dbPassword, String dbType, String dbUser, String dbHost,
            String dbInsatnce, Properties dataBaseProperties) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        boolean Succeed = false;
        try {
            if (dataBaseProperties == null) {
                throw new KDException(LoginErrorCode.loginBizException, DATA_CENTER_CONFIG_ERROR);
            }
            conn = MCDBUtil.getConnection(dataBaseProperties);
            // With autocommit off, the two inserts commit together; the finally block rolls back
            // unless Succeed was set after the commit.
            conn.setAutoCommit(false);

            String sql = "select * from t_mc_dbconnection where fid=1";
            pstmt = conn.prepareStatement(sql);

            rs = pstmt.executeQuery();
            if (rs.next()) {

                sql = "UPDATE t_mc_dbconnection SET  fstatus = 'C', fcreatorid = 13648, fmodifierid = 14065, fenable = '1',  fmodifytime = ?, fmasterid = 603561364304233472, fip = ?, fpassword = ?, fusername = ?, fdbtype =?, fport = ?, fconnectstatus = '1',  finstancename = ' ', finstancename_enp = NULL WHERE FID = 1; ";
                pstmt = conn.prepareStatement(sql);

                // java.sql.Date carries only the date, so the stored modify time has no time of
                // day.
                pstmt.setDate(1, new java.sql.Date(System.currentTimeMillis()));
                pstmt.setString(2, dbHost);
                pstmt.setString(3, Encrypters.encode(dbPassword));
                pstmt.setString(4, dbUser);
                // Type code 1 is stored as oracle; every other code is stored as mysql.
                pstmt.setString(5, getDBType(dbType));
                // The port must be numeric; otherwise NumberFormatException reaches the general
                // catch and becomes a KDException.
                pstmt.setInt(6, Integer.parseInt(dbPort));
                pstmt.execute();

            } else {
                sql = "INSERT INTO t_mc_dbconnection(FID, fnumber, fstatus, fcreatorid, fmodifierid, fenable, fcreatetime, fmodifytime, fmasterid, fip, fpassword, fusername, fdbtype, fport, fconnectstatus, finstancename, finstancename_enp) VALUES (1, 'mc_DB', 'C', 13648, 14065, '1', ?, ?, 1, ?, ?, ?, ?, ?, '1',  ' ', NULL);";
                pstmt = conn.prepareStatement(sql);
                pstmt.setDate(1, new java.sql.Date(System.currentTimeMillis()));
                pstmt.setDate(2, new java.sql.Date(System.currentTimeMillis()));
                pstmt.setString(3, dbHost);
                pstmt.setString(4, Encrypters.encode(dbPassword));
                pstmt.setString(5, dbUser);
                pstmt.setString(6, getDBType(dbType));
                pstmt.setInt(7, Integer.parseInt(dbPort));
                pstmt.execute();

                sql = "INSERT INTO t_mc_dbconnection_l(FPKID, FID, FLocaleID,fname) VALUES (1, 1, 'zh_CN', 'mc_DB')";
                pstmt = conn.prepareStatement(sql);
                pstmt.execute();
            }
            conn.commit();
            Succeed = true;
        } catch (ClassNotFoundException e) {
            logError(e);
            throw new KDException(e, BosErrorCode.cannotLoadBeanClass, UNLOAD_DB_DRIVER);
        } catch (SQLException e) {
            logError(e);
            throw new KDException(e, BosErrorCode.sQLConnection,
                    DATABASE_CONFIG_OR_TABLE_ERROR + LoginUtils.SPLIT_SIGN
                            + ExceptionUtils.getExceptionStackTraceMessage(e));
        } catch (Exception e) {
            logError(e);
            throw new KDException(e, BosErrorCode.sQLConnection,
                    DATABASE_CONFIG_OR_TABLE_ERROR + LoginUtils.SPLIT_SIGN
                            + ExceptionUtils.getExceptionStackTraceMessage(e));
        } finally {
            try {
                // Succeed is set only after the commit, so any exception before that point rolls
                // back the open work.
                if (conn != null && !Succeed) {
                    conn.rollback();
                }
            } catch (Exception e) {
                logger.error(e);
            }
            cleanup(rs, pstmt, conn);
        }
    }

    /**
     * Runs one statement on its own connection and in its own transaction.
     */
    public static void exeSQl(String sql, Properties dataBaseProperties) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        boolean Succeed = false;
        try {
            if (dataBaseProperties == null) {
                throw new KDException(LoginErrorCode.loginBizException, DATA_CENTER_CONFIG_ERROR);
            }
            conn = MCDBUtil.getConnection(dataBaseProperties);
            conn.setAutoCommit(false);
            // An empty statement, or one that SecurityUtils.containsSqlInjection flags, is logged
            // and not run; no exception is raised, and the finally block rolls back because
            // Succeed stays false.
            if (StringUtils.isEmpty(sql) || SecurityUtils.containsSqlInjection(sql)) {
                logger.info("exeSQl--containsSqlInjection:" + sql);
            } else {
                pstmt = conn.prepareStatement(sql);
                pstmt.execute();
                conn.commit();
                Succeed = true;
            }
        } catch (ClassNotFoundException e) {
            logError(e);
            throw new KDException(e, BosErrorCode.cannotLoadBeanClass, UNLOAD_DB_DRIVER);
        } catch (SQLException e) {
            logError(e);
            throw new KDException(e, BosErrorCode.sQLConnection,
                    DATABASE_CONFIG_OR_TABLE_ERROR + LoginUtils.SPLIT_SIGN
                            + ExceptionUtils.getExceptionStackTraceMessage(e));
        } catch (Exception e) {
            logError(e);
            throw new KDException(e, BosErrorCode.sQLConnection,
                    DATABASE_CONFIG_OR_TABLE_ERROR + LoginUtils.SPLIT_SIGN
                            + ExceptionUtils.getExceptionStackTraceMessage(e));
        } finally {
            try {
                if (conn != null && !Succeed) {
                    conn.rollback();
                }
            } catch (Exception e) {
                logger.error(e);
            }
            cleanup(rs, pstmt, conn);
        }
    }

    /**
     * Closes the result set, then the statement, then the connection; if one close fails it is
     * logged and the others still run.
     */
    public static void cleanup(ResultSet rs, Statement stmt, Connection cn) {
        if (rs != null) {
            try {
                rs.close();
            } catch (Exception e) {
                logError(e);
            }
            rs = null;
        }
        if (stmt != null) {
            try {
                stmt.close();
            } catch (Exception e) {
                logError(e);
            }
            stmt = null;
        }
        if (cn != null) {
            try {
                cn.close();
            } catch (Exception e) {
                logError(e);
            }
            cn = null;
        }
    }

    /**
     * Logs the full stack trace at info level.
     */
    public static void logError(Exception e) {
        logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
    }

    /**
     * Any code other than 1 maps to mysql, including null.
     */
    private static String getDBType(String dbType) {
        String returnType = "mysql";
        if ("1".equals(dbType)) {
            returnType = "oracle";
        } else if ("2".equals(dbType)) {
            returnType = "mysql";
        }

        return returnType;
    }

    /**
     * Returns the fid of the first t_mc_selfconf_l row whose fkey matches, or 0 when no row
     * matches or conn is null.
     */
    private static long getFidByKey(Connection conn, String confName) throws SQLException {
        long fid = 0L;

        if (conn != null) {
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            try {
                String sql = "select fid from t_mc_selfconf_l  where fkey=?";
                pstmt = conn.prepareStatement(sql);
                pstmt.setString(1, confName);
                rs = pstmt.executeQuery();
                if (rs.next()) {
                    fid = rs.getLong("fid");
                }
            } catch (SQLException e) {
                throw e;
            } finally {
                if (pstmt != null) {
                    try {
                        pstmt.close();
                    } catch (Exception e) {
                        logger.error(e);
                    }
                }

                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception e) {
                        logger.error(e);
                    }
                }
            }
        }

        return fid;
    }

    /**
     * ZooKeeper key tail for the service log configuration, appended after root + cosmic.
     */
    private static String getServiceLogKey() {
        return "/config/mservice/prop/log.config";
    }

    /**
     * Builds a logback configuration as one line with no newlines, defining metric, console, Kafka
     * and rolling file appenders; the root logger sends INFO to the file and the console.
     */
    private static String getServiceLogString() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        sb.append("<!--30 seconds  scan=\"true\" scanPeriod=\"1 minutes\" -->");
        sb.append("<configuration>");
        sb.append("    <property name=\"LOG_HOME\" value=\"../logs\"/>");
        sb.append("");
        sb.append("    <appender name=\"metric\" class=\"kd.bos.metric.instruments.logback.MetricAppender\">");
        sb.append("   </appender>");
        sb.append("    <appender name=\"stdot\" class=\"ch.qos.logback.core.ConsoleAppender\">");
        sb.append("        <layout class=\"ch.qos.logback.classic.PatternLayout\">");
        sb.append(PATTERN_D_HH_MM_SS_THREAD_LEVEL_LOGGER_M_L_M_N_PATTERN);
        sb.append("        </layout>");
        sb.append(APPENDER);
        sb.append("");
        sb.append("");
        sb.append("    <appender name=\"kafka\" class=\"kd.bos.logging.console.slf4j.logback.KafkaAppender\">");
        // {{clusterName}} and {{log.kafka.ip_port}} are written as literal placeholders and are
        // not filled in here.
        sb.append("        <topic>{{clusterName}}-log</topic>");
        sb.append("        <brokerList>{{log.kafka.ip_port}}</brokerList>");
        sb.append("        <compressionType>none</compressionType>");
        sb.append("        <syncSend>false</syncSend>");
        sb.append("        <keySerializerClass>org.apache.kafka.common.serialization.StringSerializer</keySerializerClass>");
        sb.append("        <valueSerializerClass>org.apache.kafka.common.serialization.StringSerializer</valueSerializerClass>");
        sb.append(APPENDER);
        sb.append("");
        sb.append("");
        sb.append("    <appender name=\"file\" class=\"ch.qos.logback.core.rolling.RollingFileAppender\">");
        sb.append("        <rollingPolicy class=\"ch.qos.logback.core.rolling.TimeBasedRollingPolicy\">");
        // Rolls daily and by size: a file over 10MB gets an index %i, five periods of history are
        // kept, and old files are removed at start.
        sb.append("            <FileNamePattern>${LOG_HOME}/log.%d{yyyy-MM-dd}(%i).log</FileNamePattern>");
        sb.append("            <cleanHistoryOnStart>true</cleanHistoryOnStart>");
        sb.append("            <maxHistory>5</maxHistory>");
        sb.append("            <TimeBasedFileNamingAndTriggeringPolicy class=\"ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP\">");
        sb.append("                <MaxFileSize>10MB</MaxFileSize>");
        sb.append("            </TimeBasedFileNamingAndTriggeringPolicy>");
        sb.append("        </rollingPolicy>");
        sb.append("        <encoder>");
        sb.append("            <charset>utf-8</charset>");
        sb.append("            <pattern>%d{HH:mm:ss} [%thread] %level %logger.%M\\(%L\\):%m%n</pattern>");
        sb.append("        </encoder>");
        sb.append("        <append>false</append>");
        sb.append("        <prudent>false</prudent>");
        sb.append(APPENDER);
        sb.append("");
        // org.apache logs only ERROR, to the console, and with additivity off it does not also
        // reach root.
        sb.append("    <logger name=\"org.apache\" additivity=\"false\"  level=\"ERROR\">");
        sb.append(APPENDER_REF_REF_STDOT);
        sb.append(APPEND_LOGGER);
        sb.append("    <logger name=\"org.javaswift.joss.command.impl.core.AbstractCommand\" additivity=\"false\"  level=\"OFF\">");
        sb.append(APPENDER_REF_REF_STDOT);
        sb.append(APPEND_LOGGER);
        sb.append("    ");
        // Sends ERROR from this logger to the Kafka appender and, with additivity off, nowhere
        // else.
        sb.append("   <logger name=\"kd.bos.dc.utils.AccountUtils\" additivity=\"false\"  level=\"ERROR\">");
        sb.append("        <appender-ref ref=\"kafka\" />");
        sb.append(APPEND_LOGGER);
        sb.append("");
        sb.append("");
        sb.append("    <root level=\"INFO\">");
        sb.append("");
        sb.append("        ");
        sb.append("        <appender-ref ref=\"file\" />");
        sb.append(APPENDER_REF_REF_STDOT);
        sb.append("");
        sb.append("    </root>");
        sb.append("");
        sb.append("</configuration>");

        return sb.toString();

    }

    /**
     * ZooKeeper key tail for the web log configuration.
     */
    private static String getWebLogkey() {
        return "/config/web/prop/log.config";
    }

    /**
     * Same structure as the service configuration, but the file name has a dash before the index,
     * the report appender sits inside an XML comment, and only org.apache gets its own logger.
     */
    private static String getWebLogString() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        sb.append("<!--30 seconds  scan=\"true\" scanPeriod=\"1 minutes\" -->");
        sb.append("<configuration>");
        sb.append("    <property name=\"LOG_HOME\" value=\"../logs\"/>");
        sb.append("");
        sb.append("    <appender name=\"metric\" class=\"kd.bos.metric.instruments.logback.MetricAppender\">");
        sb.append("   </appender>");
        sb.append("    <appender name=\"stdot\" class=\"ch.qos.logback.core.ConsoleAppender\">");
        sb.append("        <layout class=\"ch.qos.logback.classic.PatternLayout\">");
        sb.append(PATTERN_D_HH_MM_SS_THREAD_LEVEL_LOGGER_M_L_M_N_PATTERN);
        sb.append("        </layout>");
        sb.append(APPENDER);
        sb.append("");
        sb.append("    <appender name=\"kafka\" class=\"kd.bos.logging.console.slf4j.logback.KafkaAppender\">");
        sb.append("        <topic>{{clusterName}}-log</topic>");
        sb.append("        <brokerList>{{log.kafka.ip_port}}</brokerList>");
        sb.append("        <compressionType>none</compressionType>");
        sb.append("        <syncSend>false</syncSend>");
        sb.append("        <keySerializerClass>org.apache.kafka.common.serialization.StringSerializer</keySerializerClass>");
        sb.append("        <valueSerializerClass>org.apache.kafka.common.serialization.StringSerializer</valueSerializerClass>");
        sb.append(APPENDER);
        sb.append("");
        sb.append("    <appender name=\"file\" class=\"ch.qos.logback.core.rolling.RollingFileAppender\">");
        sb.append("        <rollingPolicy class=\"ch.qos.logback.core.rolling.TimeBasedRollingPolicy\">");
        sb.append("            <FileNamePattern>${LOG_HOME}/log.%d{yyyy-MM-dd}-(%i).log</FileNamePattern>");
        sb.append("            <cleanHistoryOnStart>true</cleanHistoryOnStart>");
        sb.append("            <maxHistory>5</maxHistory>");
        sb.append("            <TimeBasedFileNamingAndTriggeringPolicy class=\"ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP\">");
        sb.append("                <MaxFileSize>10MB</MaxFileSize>");
        sb.append("            </TimeBasedFileNamingAndTriggeringPolicy>");
        sb.append("        </rollingPolicy>");
        sb.append("        <encoder>");
        sb.append("            <charset>utf-8</charset>");
        sb.append(PATTERN_D_HH_MM_SS_THREAD_LEVEL_LOGGER_M_L_M_N_PATTERN);
        sb.append("        </encoder>");
        sb.append("        <append>false</append>");
        sb.append("        <prudent>false</prudent>");
        sb.append(APPENDER);
        // Everything appended between <!-- and --> ends up inside an XML comment, so no report
        // appender is defined.
        sb.append("<!--");
        sb.append("        <appender name=\"report\" class=\"kd.bos.logging.logback.report.ExceptionReportAppender\">");
        sb.append("        ");
        sb.append(APPENDER);
        sb.append("-->");
        sb.append("    <logger name=\"org.apache\" additivity=\"false\"  level=\"ERROR\">");
        sb.append(APPENDER_REF_REF_STDOT);
        sb.append(APPEND_LOGGER);
        sb.append("");
        sb.append("    <root level=\"INFO\">");
        sb.append("");
        sb.append("        <!--<appender-ref ref=\"file\" />-->");
        sb.append("        <appender-ref ref=\"file\" />");
        sb.append("\t\t <appender-ref ref=\"stdot\" />");
        sb.append("        <!--<appender-ref ref=\"report\" />-->");
        sb.append("");
        sb.append("    </root>");
        sb.append("");
        sb.append("</configuration>");

        return sb.toString();
    }

}
