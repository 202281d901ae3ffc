// An example third-party SSO plugin, not the platform's nor the module's: the kind of class a deployer hands in as the
// data center's SSO plugin (datacenter.ssoPlugin). It signs users in at a ticket sign-in server (TicketSignInHost; here
// the stand-in kd.bos.launcher.services.TicketSignIn) and turns a ticket that server validates into the user's name.
package kd.bos.launcher.sso;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.login.thirdauth.ThirdSSOAuthHandler;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

public class TicketSSOPlugin implements ThirdSSOAuthHandler {

	/** Sends the browser to the server's sign-in with the address to come back to and the one for the single sign-out. */
	@Override
	public void callTrdSSOLogin(HttpServletRequest request, HttpServletResponse response, String traceTenant) {
		try {
			response.sendRedirect(System.getProperty("TicketSignInHost") + "/login?service=" + URLEncoder.encode(traceTenant, "UTF-8")
					+ "&logoutUrl=" + URLEncoder.encode(RevProxyUtil.getURLContextPath(request), "UTF-8"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** None without a ticket; the user name the server validates the ticket for, or refused. */
	@Override
	public UserAuthResult getTrdSSOAuth(HttpServletRequest request, HttpServletResponse response) {
		String ticket = request.getParameter("ticket");
		if (StringUtils.isEmpty(ticket)) {
			return null;
		}
		String[] answer;
		try {
			answer = HttpClientUtils.get(System.getProperty("TicketSignInHost") + "/validate",
					Collections.<String, Object>singletonMap("ticket", ticket)).split("\n");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		if (answer.length < 2 || !"yes".equals(answer[0])) {
			throw new KDException(LoginErrorCode.loginBizException,
					new Object[] { Resources.getString("登录票据无效或已使用。", "TicketSSOPlugin_0", "bos-login") });
		}
		UserAuthResult uar = new UserAuthResult();
		uar.setUserType(UserProperType.UserName);
		uar.setUser(answer[1]);
		uar.setSucess(true);
		return uar;
	}
}
