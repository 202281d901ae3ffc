/*
 * Drives the setup wizard's dbSetting.do endpoint over HTTP against a running tenant, a local
 * MariaDB and a ZooKeeper that start() launches once and stop() closes, plus one standalone check
 * of ProcessHelper. Each wizard test points the console at ZooKeeper and its own cluster name
 * through system properties via set() and put(), and must call restore() in finally so later tests
 * see the earlier properties again. step() turns alternating name/value arguments into a form post
 * and parses the JSON answer, which ok() and message() then check by errorcode. Distinct cluster
 * names keep each test's ZooKeeper paths apart.
 */
package kd.bos.login.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.encrypt.Encrypters;
import kd.bos.login.TestMariaDB;
import kd.bos.login.TestTenant;
import kd.bos.login.mc.ProcessHelper;
import kd.bos.login.mc.service.MCService;
import kd.bos.login.thirdauth.TestHttp;
import kd.bos.login.utils.MCUtils;
import kd.bos.login.utils.ZKUtils;

/**
 * The setup wizard (auth/mc/dbSetting.do) through the launcher, as the setup console: the machine's MariaDB (a user
 * with a password, which the wizard hands its mysql client as MYSQL_PWD), RabbitMQ (guest/guest) and Redis, a real
 * ZooKeeper, and the mysql client and script of mc/ (mc/bin as the working folder).
 */
class MCServerActionTest {

	private static TestingServer zk;
	private static String base;
	/**
	 * Holds each property's value from before its first put() in a test, with null meaning the
	 * property was unset, so restore() knows whether to clear or reset it.
	 */
	private static final Map<String, String> saved = new HashMap<>();
	private static final String PASSWORD = "Mc-wizard-1";

	@BeforeAll
	static void start() throws Exception {
		base = TestTenant.start();
		TestMariaDB.ensureRunning();
		// The wizard's database steps log in as this user with PASSWORD; "if not exists" lets the
		// statement run again on a server that already has the user.
		TestMariaDB.execute("create user if not exists 'mcwizard'@'127.0.0.1' identified by '" + PASSWORD + "'",
				"grant all on *.* to 'mcwizard'@'127.0.0.1'");
		// Port -1 lets the server choose a free port, and true starts it at once; tests read the
		// address back through getConnectString().
		zk = new TestingServer(-1, true);
	}

	@AfterAll
	static void stop() throws Exception {
		zk.close();
	}

	/** Sets the console's settings (restored by restore()). */
	private static void set(String cluster) {
		put("mc.system", "true");
		put("configUrl", zk.getConnectString());
		put("clusterName", cluster);
		put("user.dir", new File("mc/bin").getAbsolutePath());
	}

	private static void put(String key, String value) {
		// Only the first put() of a key records the old value, so a second put() in one test
		// (mc.system set to "false" after set()) still restores the value from before the test.
		if (!saved.containsKey(key)) {
			saved.put(key, System.getProperty(key));
		}
		System.setProperty(key, value);
	}

	private static void restore() {
		for (Map.Entry<String, String> e : saved.entrySet()) {
			if (e.getValue() == null) {
				System.clearProperty(e.getKey());
			} else {
				System.setProperty(e.getKey(), e.getValue());
			}
		}
		saved.clear();
		MCService.removeZKCache();
	}

	/** One wizard step: type and name/value pairs; the answer's JSON. */
	private static JSONObject step(String type, String... params) throws Exception {
		StringBuilder form = new StringBuilder("type=").append(type);
		// Arguments are read in pairs, so an odd count fails at params[i + 1]; only values are
		// URL-encoded, e.g. step("doAuth", "dbpassword", "eA==") posts
		// "type=doAuth&dbpassword=eA%3D%3D".
		for (int i = 0; i < params.length; i += 2) {
			form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		return JSON.parseObject(TestHttp.post(base + "auth/mc/dbSetting.do", form.toString()).body);
	}

	private static String b64(String text) {
		// Passwords go to the endpoint Base64-encoded, e.g. b64("guest") is "Z3Vlc3Q=".
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	private static String[] database(String name, String password) {
		// Six name/value pairs pointing at the local MariaDB as the mcwizard user; the password is
		// Base64-encoded like every other password field.
		return new String[] { "dbtype", "1", "dbhost", "127.0.0.1", "dbport", "3306", "dbinstance", name, "dbuser", "mcwizard",
				"dbpassword", b64(password) };
	}

	private static String[] with(String[] first, String... more) {
		// Appends extra pairs to a ready-made list, as when a doNext step adds "conf",
		// "doDatabase" to the database fields.
		String[] all = new String[first.length + more.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(more, 0, all, first.length, more.length);
		return all;
	}

	private static JSONObject ok(JSONObject answer) {
		// "100" is the success errorcode; on failure the whole answer is shown.
		assertEquals("100", answer.getString("errorcode"), answer.toJSONString());
		return answer;
	}

	private static String message(JSONObject answer) {
		// Joins code and description, e.g. "300 " followed by the description, so one assertEquals
		// checks both.
		return answer.getString("errorcode") + " " + answer.getString("description");
	}

	private static String scalar(String db, String sql) throws Exception {
		try (Connection conn = TestMariaDB.connect(db); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			// First column of the first row, or null when the query returns no rows.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@Test
	void wizardCreatesTheDatabaseSavesAndPublishesTheSettingsThenAsksForAuthenticationAndLocks() throws Exception {
		// A random ten-character suffix gives each run its own database, which the finally block
		// drops.
		String db = "mc11_" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
		set("mc11wizard");
		put("monitor.password", "Mc-monitor-1");
		try {
			// Before any settings exist, doAuth succeeds whatever password is sent.
			assertEquals("未初始化MC，无需认证", ok(step("doAuth", "dbpassword", b64("x"))).getString("data"));
			assertTrue(ok(step("doUrl")).getString("data").contains("mcserviceurl"));
			// Errorcode 300 marks a database that does not exist yet; the wizard goes on and
			// creates it.
			assertEquals("300 指定实例不存在，初始化操作将执行建库！", message(step("doTestDatabase", database(db, PASSWORD))));
			// Each doNext names the part it stores in "conf"; doSetting later saves all parts
			// together.
			ok(step("doNext", with(database(db, PASSWORD), "conf", "doDatabase")));
			ok(step("doNext", "conf", "doUrl", "mcserviceurl", "http://127.0.0.1:18411"));
			ok(step("doNext", "conf", "doMq", "mqtype", "rabbitmq", "mqhost", "127.0.0.1", "mqport", "5672", "mquser", "guest",
					"mqpassword", b64("guest"), "mqvhost", "/"));
			ok(step("doNext", "conf", "doRedis", "redismodel", "standalone", "redisurl", "127.0.0.1:6379", "redispassword", ""));
			ok(step("doNext", "conf", "doEs", "esurl", "http://127.0.0.1:9200", "logesurl", "127.0.0.1:9200"));
			// doConfirm's data field is itself a JSON string, so it is parsed a second time.
			JSONObject confirm = JSON.parseObject(ok(step("doConfirm")).getString("data"));
			assertEquals("127.0.0.1:6379", confirm.getString("redisurl"));
			assertEquals(db, confirm.getString("dbinstance"));

			// the database and its tables made by mc.sql through the mysql client, the settings saved in it
			ok(step("doSetting"));
			assertEquals("http://127.0.0.1:18411", scalar(db, "select s.fvalue from t_mc_selfconf s join t_mc_selfconf_l l on s.fid = l.fid where l.fkey = 'mcserviceurl'"));
			assertEquals("rabbitmq", scalar(db, "select s.fvalue from t_mc_selfconf s join t_mc_selfconf_l l on s.fid = l.fid where l.fkey = 'mqtype'"));
			assertEquals("http://127.0.0.1:18411", scalar(db, "select s.fvalue from t_mc_commonconf s join t_mc_commonconf_l l on s.fid = l.fid where l.fkey = 'mc.server.url'"));
			assertEquals(db, scalar(db, "select finstancename from t_mc_dbconnection where fid = 1"));
			// and published to ZooKeeper
			String zkUrl = zk.getConnectString();
			assertTrue(ZKUtils.getZkData(zkUrl, "/mc11wizard/config/common/prop/mc.tenant.kd_tenant.data").contains("\"dbinsatnce\":\"" + db + "\""));
			assertEquals("127.0.0.1", ZKUtils.getZkData(zkUrl, "/mc11wizard/config/common/var/mq.server.ip"));
			assertEquals("127.0.0.1:6379", ZKUtils.getZkData(zkUrl, "/mc11wizard/config/common/var/redis.serversForCache.ip_port"));
			// the monitor login from the settings
			assertTrue(ZKUtils.getZkData(zkUrl, "/mc11wizard/config/common/prop/monitor.properties").endsWith("monitor.password=Mc-monitor-1"));

			// a second run asks for the database password, and locks after five wrong ones
			assertEquals("400 当前操作需要认证", message(step("doUrl")));
			// Once settings exist, every step needs authentication; each wrong password lowers the
			// count from 4 to 1, and the fifth wrong one answers with the lock message.
			for (int left = 4; left > 0; left--) {
				assertEquals("0 数据库密码错误，请重试！(仍可尝试 " + left + " 次)", message(step("doAuth", "dbpassword", b64("bad"))));
			}
			assertEquals("0 身份认证已锁定，请联系管理员", message(step("doAuth", "dbpassword", b64("bad"))));
			// A different password still gets the lock message, so the lock does not depend on
			// which password is tried.
			assertEquals("0 身份认证已锁定，请联系管理员", message(step("doAuth", "dbpassword", b64("other"))));
		} finally {
			restore();
			TestMariaDB.execute("drop database if exists " + db);
		}
	}

	@Test
	void aCommandThatWritesMuchToItsStandardOutputEnds() {
		// The command writes 100000 lines; assertTimeoutPreemptively aborts the run after 60
		// seconds, and the helper's message is shown when execute returns false.
		ProcessHelper helper = new ProcessHelper(new String[] { "seq", "1", "100000" });
		assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(60), helper::execute), helper.getMessage());
	}

	@Test
	void anInitializedConsoleOpensToItsDatabasePasswordOnlyAndOnlyOnTheSetupConsole() throws Exception {
		set("mc11auth");
		try {
			// a console set up before: its database settings (password mc11-secret) published to ZooKeeper (another
			// host than the other tests' consoles: the setup token's key is the end of the settings, the host)
			ZKUtils.setZkData(zk.getConnectString(), "/mc11auth/config/common/prop/mc.tenant.kd_tenant.data",
					MCUtils.getTenantData(2, "localhost", 3306, "mc11", Encrypters.encode("mc11-secret"), "mc11_auth"));
			// With tenant data already in ZooKeeper, even a read step is refused with errorcode
			// 400 until doAuth succeeds.
			assertEquals("400 当前操作需要认证", message(step("doDatabase")));
			// An empty password is rejected without counting as a try: the next wrong password
			// still reports four tries left.
			assertEquals("0 请输入数据库密码", message(step("doAuth", "dbpassword", "")));
			assertEquals("0 数据库密码错误，请重试！(仍可尝试 4 次)", message(step("doAuth", "dbpassword", b64("wrong"))));
			assertEquals("认证成功", ok(step("doAuth", "dbpassword", b64("mc11-secret"))).getString("data"));
			JSONObject settings = JSON.parseObject(ok(step("doDatabase")).getString("data"));
			assertEquals("mc11_auth", settings.getString("dbinstance"));
			// The stored settings come back without the database password.
			assertEquals(null, settings.getString("dbpassword"));
			assertEquals("0 未知的请求类型：doNothing", message(step("doNothing")));

			// With mc.system false the console refuses setup steps; restore() still returns the
			// property to its value from before set().
			put("mc.system", "false");
			String refused = message(step("doUrl"));
			assertTrue(refused.startsWith("0 ") && refused.contains("不支持初始化操作"), refused);
		} finally {
			restore();
		}
	}

	@Test
	void stepsCheckTheDatabaseQueueAndCacheTheyAreGiven() throws Exception {
		String db = "mc11_" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
		// The database exists but has no tables, which gives errorcode 300 with a different
		// description than a missing database.
		TestMariaDB.execute("create database " + db);
		set("mc11checks");
		try {
			assertEquals("300 指定实例无相关数据表，初始化操作将执行建库！", message(step("doTestDatabase", database(db, PASSWORD))));
			assertEquals("0 数据库连接失败，请检查配置参数！", message(step("doTestDatabase", database(db, "not-the-password"))));
			assertEquals("0 未指定配置数据类型", message(step("doNext")));
			String[] mq = { "conf", "doMq", "mqtype", "rabbitmq", "mqhost", "127.0.0.1", "mqport", "5672", "mquser", "guest",
					"mqpassword", b64("not-guest"), "mqvhost", "/" };
			// The MQ step opens a real connection, so the wrong guest password comes back as an
			// ACCESS_REFUSED failure; the Redis step likewise fails on port 1.
			assertTrue(message(step("doNext", mq)).startsWith("0 MQ连接失败：ACCESS_REFUSED"));
			assertTrue(message(step("doNext", "conf", "doRedis", "redismodel", "standalone", "redisurl", "127.0.0.1:1"))
					.startsWith("0 Redis连接失败："));
			// the single-server console checks neither
			put("mc.mode", "single");
			// With mc.mode set to single, the same MQ settings with the wrong password are
			// accepted.
			ok(step("doNext", mq));
		} finally {
			restore();
			TestMariaDB.execute("drop database if exists " + db);
		}
	}
}
