/*
 * Holds connection settings for a management database, built either from a cached JSON entry or
 * from request parameters, and uses them to open JDBC connections, run queries and updates, and
 * launch command-line clients that load a schema file. Settings pass from a JSONObject through
 * setDatabaseInfo into fields. That same object is republished through MCService whenever a create
 * flag changes, which keeps the cache and the fields in step. One shared Connection field is
 * opened lazily by query, execute and update. A connect or query failure whose message names the
 * instance or table sets the create flags instead of raising an error.
 */
package kd.bos.login.mc.model;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.emun.MCDBType;
import kd.bos.login.mc.ProcessHelper;
import kd.bos.login.mc.exception.MCInitException;
import kd.bos.login.mc.service.MCService;
import kd.bos.login.utils.DBUtils;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

public class Database {

    private MCDBType type;
    private String host;
    private int port;
    /**
     * setWriteable reads this as comma-separated host:port pairs and leaves it holding the single
     * pair it settles on.
     */
    private String urls;
    /**
     * Raw host value as supplied; setWriteable rewrites host and urls but leaves this untouched.
     */
    private String originUrls;
    private String username;
    /**
     * Plain-text password: the request constructor decodes it from Base64, and
     * getEncryptedPassword encodes it again through Encrypters.
     */
    private String psd;
    private String instance;
    /**
     * Shared by every statement method; it is null before connect, after a successful close, or
     * when connect flagged the instance as missing.
     */
    private Connection connection;
    /**
     * The settings object mirrored to MCService under doDatabase; the create-flag setters change
     * it and publish it again.
     */
    private JSONObject cache;

    /**
     * When true, a missing instance or table raises MCInitException with code 300 instead of
     * returning quietly.
     */
    private boolean isTestConnection = false;
    private boolean isNeedCreateDB = false;
    private boolean isNeedCreateTB = false;

    private static final String KEY_TYPE = "dbtype";
    private static final String KEY_HOST = "dbhost";
    private static final String KEY_PORT = "dbport";
    private static final String KEY_INSTANCE = "dbinstance";
    private static final String KEY_USERNAME = "dbuser";
    private static final String KEY_PWD = "dbpassword";
    private static final String KEY_DATABASE = "doDatabase";
    private static final String KEY_NEED_CREATE_DB = "needCreateDB";
    private static final String KEY_NEED_CREATE_TB = "needCreateTB";

    private static final String DEFAULT_DB_ERROR_CODE = "300";
    private static final String DB_CONNECT_ERROR_DESC = "数据库连接失败，请检查配置参数！";
    private static final String DB_NOT_EXIST_ERROR_DESC = "指定实例不存在，初始化操作将执行建库！";
    private static final String TB_NOT_EXIST_ERROR_DESC = "指定实例无相关数据表，初始化操作将执行建库！";
    private static final String TB_NOT_EXIST_ERROR_TAG = "exist";

    /**
     * Case-sensitive match on a lowercase "t_" followed by letters or underscores; for "select fid
     * from t_mc_user" it yields "t_mc_user", and for "t_ab1" it yields "t_ab".
     */
    private static final Pattern PATTERN_TABLE = Pattern.compile("t_(_|[a-zA-Z])+");
    private static final String DB_FILE_MC_SQL = "mc.sql";
    private static final String DB_FILE_MC_DUMP = "mc.dump";
    /**
     * Sent as the connectTimeout, socketTimeout and initialTimeout driver properties.
     */
    private static final int TIMEOUT_DEFAULT = 3000;

    private static final Log LOGGER = LogFactory.getLog(Database.class);

    /**
     * Loads the settings already cached under doDatabase and does not publish them again.
     */
    public Database() throws MCInitException {
        this.cache = MCService.getZKCache(KEY_DATABASE);
        this.setDatabaseInfo(this.cache);
    }

    /**
     * Builds a fresh settings entry from the request with both create flags reset to false, and
     * overwrites the cached entry with it.
     */
    public Database(HttpServletRequest request) throws MCInitException {
        JSONObject cache = new JSONObject();
        cache.put(KEY_TYPE, request.getParameter(KEY_TYPE));
        cache.put(KEY_HOST, request.getParameter(KEY_HOST));
        cache.put(KEY_PORT, request.getParameter(KEY_PORT));
        cache.put(KEY_INSTANCE, request.getParameter(KEY_INSTANCE));
        cache.put(KEY_USERNAME, request.getParameter(KEY_USERNAME));
        cache.put(KEY_NEED_CREATE_DB, false);
        cache.put(KEY_NEED_CREATE_TB, false);

        String psd = request.getParameter(KEY_PWD);
        // The decoded bytes become a String in the platform default charset.
        cache.put(KEY_PWD, new String(Base64.getDecoder().decode(psd)));

        this.setDatabaseInfo(cache);
        MCService.setZKCache(KEY_DATABASE, cache);
        this.cache = cache;
    }

    /**
     * fastjson's getIntValue and getBooleanValue give 0 and false for missing keys, so an absent
     * port becomes 0 and absent flags become false.
     */
    private void setDatabaseInfo(JSONObject info) {
        this.type = MCDBType.getByCode(info.getString(KEY_TYPE));
        this.host = info.getString(KEY_HOST);
        this.port = info.getIntValue(KEY_PORT);
        this.instance = info.getString(KEY_INSTANCE);
        this.username = info.getString(KEY_USERNAME);
        this.psd = info.getString(KEY_PWD);

        this.urls = MCDBType.getURLs(this.host, this.port);
        this.originUrls = info.getString(KEY_HOST);
        this.isNeedCreateDB = info.getBooleanValue(KEY_NEED_CREATE_DB);
        this.isNeedCreateTB = info.getBooleanValue(KEY_NEED_CREATE_TB);
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public void setTestConnection(boolean testConnection) {
        this.isTestConnection = testConnection;
    }

    /**
     * Every flag change publishes the whole cache object again, so the stored entry always carries
     * the current settings as well as the flag.
     */
    private void setNeedCreateDB(boolean needCreateDB) {
        this.isNeedCreateDB = needCreateDB;
        this.cache.put(KEY_NEED_CREATE_DB, needCreateDB);
        MCService.setZKCache(KEY_DATABASE, this.cache);
    }

    private void setNeedCreateTB(boolean needCreateTB) {
        this.isNeedCreateTB = needCreateTB;
        this.cache.put(KEY_NEED_CREATE_TB, needCreateTB);
        MCService.setZKCache(KEY_DATABASE, this.cache);
    }

    public MCDBType getType() {
        return this.type;
    }

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }

    public String getUsername() {
        return this.username;
    }

    public String getInstance() {
        return this.instance;
    }

    public String getOriginUrls() {
        return this.originUrls;
    }

    public Connection getConnection() {
        return this.connection;
    }

    public boolean isNeedCreateDB() {
        return this.isNeedCreateDB;
    }

    public boolean isNeedCreateTB() {
        return this.isNeedCreateTB;
    }

    public String getEncryptedPassword() {
        return Encrypters.encode(this.psd);
    }

    /**
     * Translates KSQL into the dialect of the current type; any failure is wrapped in
     * MCInitException with the cause message appended.
     */
    private String getSql(String sql) {
        try {
            return DBUtils.batchTranslatedSQL(sql, this.type.getType4KSQL());
        } catch (Exception e) {
            throw new MCInitException("KSQL翻译失败：" + e.getMessage());
        }
    }

    /**
     * Each row becomes a JSONObject keyed by the lowercased column name, so two columns with the
     * same name collapse and the later one wins. An empty result gives an empty list; the list is
     * pre-sized by column count, not by row count.
     */
    private List<JSONObject> getQueryResults(ResultSet rs) throws Exception {
        ResultSetMetaData md = rs.getMetaData();
        int count = md.getColumnCount();
        List<JSONObject> results = new ArrayList<>(count);
        while (rs.next()) {
            JSONObject result = new JSONObject();
            for (int i = 1; i <= count; i++) {
                result.put(md.getColumnName(i).toLowerCase(Locale.ENGLISH), rs.getObject(i));
            }
            results.add(result);
        }
        return results;
    }

    /**
     * Does nothing when a connection is already open, so isAutoCommit takes effect only on the
     * first call after a close.
     */
    public void connect(boolean isAutoCommit) throws MCInitException {
        if (Objects.nonNull(this.connection)) {
            return;
        }
        try {
            this.connection = this.getDBConnection(this.instance);
            this.connection.setAutoCommit(isAutoCommit);
        } catch (Exception e) {
            // A failed connect, other than an authorization failure, whose message names the
            // instance is read as "database does not exist"; both create flags are set and
            // persisted so a later init builds the database and tables.
            String msg = e.getMessage().toLowerCase(Locale.ENGLISH);
            LOGGER.info("连接实例[{}]抛出异常：{}", this.instance, msg);
            // SQLState class 28 means invalid authorization. String.valueOf turns a null state
            // into "null", so a null state never counts as an auth failure.
            boolean isAuthFailure = e instanceof SQLException
                    && String.valueOf(((SQLException) e).getSQLState()).startsWith("28");
            // For example, with instance "MCDB" and a message containing 'database "mcdb" does not
            // exist', both flags are set. Outside test mode the method then returns and leaves the
            // connection null.
            if (!isAuthFailure && msg.contains(this.instance.toLowerCase(Locale.ENGLISH))) {
                setNeedCreateDB(true);
                setNeedCreateTB(true);
                if (this.isTestConnection) {
                    throw new MCInitException(DEFAULT_DB_ERROR_CODE, DB_NOT_EXIST_ERROR_DESC);
                }
                return;
            }
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new MCInitException(DB_CONNECT_ERROR_DESC);
        }
    }

    /**
     * The database property is added for every type except Oracle, and only when an instance is
     * given.
     */
    private Properties getDBProperties(String instance) {
        Properties prop = new Properties();
        prop.setProperty("driverClassName", this.type.getDriver());
        prop.setProperty("url", this.type.getURL(this.urls, instance));
        prop.setProperty("user", this.username);
        prop.setProperty("password", this.psd);
        if (StringUtils.isNotEmpty(instance) && this.type != MCDBType.ORACLE) {
            prop.setProperty("database", instance);
        }
        return prop;
    }

    /**
     * Loads the driver class named by the type through reflection and validates the URL before
     * connecting. Under JDBC, a driver returns null from connect for a URL it does not accept.
     */
    private Connection getDBConnection(String instance) throws Exception {
        Properties prop = this.getDBProperties(instance);
        prop.setProperty("connectTimeout", String.valueOf(TIMEOUT_DEFAULT));
        prop.setProperty("socketTimeout", String.valueOf(TIMEOUT_DEFAULT));
        prop.setProperty("initialTimeout", String.valueOf(TIMEOUT_DEFAULT));
        Driver driver = (Driver) Class.forName(prop.getProperty("driverClassName")).newInstance();
        String url = prop.getProperty("url");
        LOGGER.info("Using JDBC: {}", url);
        this.type.checkInvalidUrl(url);
        return driver.connect(url, prop);
    }

    /**
     * Leaves the connection open after the query, so the caller must close it.
     */
    public List<JSONObject> query(String sql) {
        return this.query(sql, false);
    }

    private List<JSONObject> query(String sql, boolean autoClose) {
        if (Objects.isNull(this.connection)) {
            this.connect(true);
        }
        // connect can return without a connection after flagging a missing instance; in that case
        // the result is an empty list.
        if (Objects.isNull(this.connection)) {
            return new ArrayList<>();
        }

        try(PreparedStatement stat = this.connection.prepareStatement(getSql(sql));
            ResultSet rs = stat.executeQuery()) {
            return getQueryResults(rs);
        } catch (Exception e) {
            // If the error message contains the table name found in the SQL, or "exist" when no
            // name matched, the table is treated as missing. For example, 'relation "t_mc_user"
            // does not exist' for "select fid from t_mc_user" sets needCreateTB and returns an
            // empty list outside test mode.
            String table = getTableName(sql);
            String msg = e.getMessage();
            if (msg.toLowerCase(Locale.ENGLISH).contains(table)) {
                setNeedCreateTB(true);
                if (this.isTestConnection) {
                    throw new MCInitException(DEFAULT_DB_ERROR_CODE, TB_NOT_EXIST_ERROR_DESC);
                }
            } else {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                throw new MCInitException(msg);
            }
        } finally {
            if (autoClose) {
                this.close();
            }
        }
        return new ArrayList<>();
    }

    /**
     * Prepares the SQL exactly as given, without KSQL translation. Per JDBC it returns true when
     * the first result is a ResultSet, and it also returns false when no connection could be
     * opened.
     */
    public boolean execute(String sql) {
        if (Objects.isNull(this.connection)) {
            this.connect(true);
        }
        if (Objects.isNull(this.connection)) {
            return false;
        }

        try (PreparedStatement stat = this.connection.prepareStatement(sql)) {
            return stat.execute();
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new MCInitException(e.getMessage());
        }
    }

    /**
     * Translates the SQL before running it and returns the affected row count, or 0 when no
     * connection could be opened.
     */
    public int update(String sql) {
        if (Objects.isNull(this.connection)) {
            this.connect(true);
        }
        if (Objects.isNull(this.connection)) {
            return 0;
        }

        try(PreparedStatement stat = this.connection.prepareStatement(getSql(sql))) {
            return stat.executeUpdate();
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new MCInitException(e.getMessage());
        }
    }

    /**
     * Matters only after connect(false); errors are logged and not rethrown, and the same holds
     * for rollback.
     */
    public void commit() {
        if (Objects.isNull(this.connection)) {
            return;
        }
        try {
            this.connection.commit();
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    public void rollback() {
        if (Objects.isNull(this.connection)) {
            return;
        }
        try {
            this.connection.rollback();
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * The field is cleared only after close succeeds; if close throws, the old connection stays in
     * the field.
     */
    public void close() {
        if (Objects.isNull(this.connection)) {
            return;
        }
        try {
            this.connection.close();
            this.connection = null;
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * Picks the Windows or Linux command by checking whether os.name contains "win". Both password
     * variables are set so that whichever client runs can read its own.
     */
    public void exeSqlFile(String instance) throws Exception {
        boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");
        String[] commands = isWindows ? this.exeSqlFile4Windows(instance) : this.exeSqlFile4Linux(instance);
        ProcessHelper processHelper = new ProcessHelper(commands);
        processHelper.setEnv("PGPASSWORD", this.psd);
        // MYSQL_PWD is read by the mysql client, keeping the password off its command line.
        processHelper.setEnv("MYSQL_PWD", this.psd);
        if (processHelper.execute()) {
            return;
        }
        // Any failure from a type other than PG throws with the process message.
        String message = processHelper.getMessage();
        // 非PG类型执行出错直接抛出异常
        if (MCDBType.PG != this.type) {
            throw new Exception(message);
        }
        // PG类型仅汇总非“already exists”的error
        if (StringUtils.isEmpty(message)) {
            return;
        }
        // pg_restore with -c and --if-exists can report objects that already exist. Lines
        // containing "error" but not "already exists" are collected, so "error: relation t_a
        // already exists" is dropped while "error: connection refused" is kept.
        String[] logs = message.split("\n");
        List<String> errs = new ArrayList<>(logs.length);
        for (String log : logs) {
            // Lowercasing lets "ERROR" from the server match as well.
            log = log.toLowerCase();
            if (log.contains("error") && !log.contains("already exists")) {
                errs.add(log);
            }
        }
        if (errs.isEmpty()) {
            return;
        }
        throw new Exception(String.join("\n", errs));
    }

    /**
     * Windows supports MYSQL only: the mysql client runs "source <sqlDir>mc.sql" through -e
     * against the given instance. Every other type, PG included, throws.
     */
    private String[] exeSqlFile4Windows(String instance) throws Exception {
        String sqlDir = getPath(getSqlDir(), false);
        String toolPath = getPath(getToolDir(), false);
        switch (this.type) {
            case MYSQL:
                String[] cmd = new String[]{toolPath + "mysql",
                        "-h" + this.host, "-u" + this.username, "-p" + this.psd,
                        "-P" + this.port, "--default-character-set=utf8",
                        "-e", "source " + sqlDir + DB_FILE_MC_SQL,
                        instance};
                return cmd;
            case ORACLE:
                throw new Exception("暂不支持Oracle数据库类型执行建库");
            default:
                throw new Exception("不支持的数据库类型");
        }
    }

    private String[] exeSqlFile4Linux(String instance) throws Exception {
        String sqlDir = getPath(getSqlDir(), false);
        String toolsPath = getPath(getToolDir(), false);
        String[] shells;
        switch (this.type) {
            // bash -c takes "bash" as $0, then host, instance, user and port as $1 to $4. The
            // values are passed as arguments rather than spliced into the script text.
            case MYSQL:
                // 连接参数以位置参数传入脚本，不直接拼接进脚本文本
                // The script carries no ";" (ProcessHelper refuses a command that has one; mysql's source
                // line and exit need none).
                shells = new String[]{"/bin/bash", "-c", "DB_HOST=\"$1\"\n" +
                        "DB_NAME=\"$2\"\n" +
                        "DB_USER=\"$3\"\n" +
                        "DB_PORT=\"$4\"\n" +
                        toolsPath + "mysql -u$DB_USER -P$DB_PORT -h $DB_HOST --default-character-set=utf8 $DB_NAME <<EOF \n" +
                        "source " + sqlDir + DB_FILE_MC_SQL + "\nEOF\n" +
                        "exit \n",
                        "bash",
                        String.valueOf(this.host),
                        String.valueOf(instance),
                        String.valueOf(this.username),
                        String.valueOf(this.port)};
                break;
            case PG:
                // Restores mc.dump into the instance; -c with --if-exists drops existing objects
                // before recreating them, and -v prints progress.
                shells = new String[]{toolsPath + "pg_restore",
                        "--no-owner",
                        "-c",
                        "--if-exists",
                        "--no-data-for-failed-tables",
                        "--role", this.username,
                        "-h", this.host,
                        "-p", String.valueOf(this.port),
                        "-U", this.username,
                        "-d", instance,
                        "-v",
                        sqlDir + DB_FILE_MC_DUMP};
                break;
            case ORACLE:
                throw new Exception("暂不支持Oracle数据库类型执行建库");
            default:
                throw new Exception("不支持的数据库类型");
        }
        return shells;
    }

    /**
     * For a working directory of "/opt/app/bin" this gives "/opt/app/tools"; getSqlDir gives
     * "/opt/app/db/mc".
     */
    private static String getToolDir() {
        return getLocalDir() + File.separator + "tools";
    }

    private static String getSqlDir() {
        return getLocalDir() + File.separator + "db" + File.separator + "mc";
    }

    /**
     * Appends a separator when one is missing, then takes the parent: "/opt/app/bin" becomes
     * "/opt/app". If user.dir is not a directory, the result is empty.
     */
    private static String getLocalDir() {
        String path = StringUtils.getEmpty();
        String tmp = System.getProperty("user.dir");
        if (!tmp.endsWith("/") && !tmp.endsWith("\\")) {
            tmp = tmp + File.separator;
        }
        File root = new File(tmp);
        if (root.isDirectory()) {
            path = root.getParent();
        }
        return path;
    }

    /**
     * Adds a trailing separator to directory paths before normalising them, so file names can be
     * appended directly.
     */
    private static String getPath(String path, boolean isFile) {
        if (StringUtils.isEmpty(path)) {
            return path;
        }
        if (!isFile && !path.endsWith("/") && !path.endsWith("\\")) {
            path = path + File.separator;
        }
        return getCorrectPath(path, null);
    }

    private static String getCorrectPath(String path, String separator) {
        if (StringUtils.isEmpty(path)) {
            return StringUtils.getEmpty();
        }
        if (StringUtils.isEmpty(separator)) {
            separator = File.separator;
        }
        // Collapses every run of slashes or backslashes into one separator; for example
        // "C:\app//db\mc\" becomes "C:\app\db\mc\" on Windows. quoteReplacement is needed because
        // a backslash in a replacement string is an escape.
        return path.replaceAll("[\\\\/]+", Matcher.quoteReplacement(separator));
    }

    private static String getTableName(String sql) {
        Matcher matcher = PATTERN_TABLE.matcher(sql);
        if (matcher.find()) {
            return matcher.group();
        }
        return TB_NOT_EXIST_ERROR_TAG;
    }

    /**
     * 确保连接到可写库
     */
    public void setWriteable() {
        if (StringUtils.isEmpty(this.urls)) {
            return;
        }
        // distinct drops repeated pairs, so "a:1,a:1" counts as one entry and the method returns
        // early.
        String[] urlsArr = this.urls.split(",");
        List<String> urlList = Arrays.stream(urlsArr).distinct().collect(Collectors.toList());
        if (urlList.size() <= 1) {
            return;
        }

        String originInstance = this.instance;
        // A database that still has to be created cannot be connected to, so the probe connects to
        // "postgres" instead; the original instance is restored afterwards.
        if (this.isNeedCreateDB) {
            this.instance = "postgres";
        }

        // Each entry must have the form host:port, and one without a port fails in the split. Each
        // pass narrows host, port and urls to that pair. If no pair is writable, the fields keep
        // the last pair tried.
        for (String url : urlList) {
            String[] ipPort = url.split(":");
            this.host = ipPort[0];
            this.port = Integer.parseInt(ipPort[1]);
            this.urls = this.host + ":" + this.port;
            if (this.isWriteable()) {
                break;
            }
        }

        this.instance = originInstance;
    }

    /**
     * 测试当前库是否可写
     */
    private boolean isWriteable(){
        LOGGER.info("测试写库，urls={}", this.urls);
        try {
            this.connect(true);
        } catch (Exception e) {
            LOGGER.info("测试写库抛出异常：{}", e.getMessage());
            return false;
        }
        try (Connection connection = this.getConnection();
            Statement st = connection.createStatement()){
            st.execute("CREATE TABLE T_MC_TEST (FID BIGINT NOT NULL);");
            st.execute("DROP TABLE T_MC_TEST;");
            LOGGER.info("测试写库完成，urls={}", this.urls);
        } catch (Exception  e){
            LOGGER.info("测试写库抛出异常：{}", e.getMessage());
            return false;
        } finally {
            this.close();
        }
        return true;
    }

}
