package kd.bos.login.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.login.TestTenant;
import kd.bos.login.thirdauth.TestHttp;

/**
 * auth/switchTenants.do through the launcher: a logged-in user gets a session of the user with their own uid, then the
 * portal page; no one else gets one.
 */
class SwitchTenantActionTest {

	@Test
	void theUsersSessionAndThePortalPage() throws Exception {
		String base = TestTenant.start();
		TestTenant.user(150101, "j15_switch", "13815010101", "j15_switch@example.com", "Secret#150101");
		TestTenant.user(150103, "j15_other", "13815010103", "j15_other@example.com", "Secret#150103");
		TestTenant.sql("update t_sec_user set fuid = 9150101 where fid = 150101");
		TestTenant.sql("update t_sec_user set fuid = 9150103 where fid = 150103");
		String login = TestTenant.login("j15_switch", "Secret#150101", "").sessionCookie();
		TestHttp sw = TestHttp.get(base + "auth/switchTenants.do?tenantId=kd_tenant&userid=9150101", login);
		assertEquals(base + "index.html", sw.location);
		assertEquals("150101", sw.sessionUserId());
		assertEquals(200, TestHttp.get(sw.location, sw.sessionCookie()).status);
		// without a session, or for another user's uid, or a user id that is not a number: refused, no session
		for (TestHttp refused : new TestHttp[] { TestHttp.get(base + "auth/switchTenants.do?tenantId=kd_tenant&userid=9150103"),
				TestHttp.get(base + "auth/switchTenants.do?tenantId=kd_tenant&userid=9150103", login),
				TestHttp.get(base + "auth/switchTenants.do?tenantId=kd_tenant&userid=x", login) }) {
			assertEquals("loginBizException", refused.json().getString("errorcode"), refused.body);
			assertNull(refused.sessionCookie());
		}
	}
}
