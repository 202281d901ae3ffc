/*
 * Switches a logged-in web user to another data-center account. The account is resolved from the
 * accountId and tenantId request parameters, and the userid parameter must match the uid of the
 * session found through the login cookie. The user's details are then loaded for that account, a
 * new session is created and the browser is redirected to the index page. Any failure instead
 * writes a JSON body with an error code and description.
 */
package kd.bos.login.actions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.utils.JSONUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.SessionUtils;
import kd.bos.session.SessionInfo;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.resource.Resources;

/**
 * 切换中心帐户
 */
public class SwitchTenantAction {

    private static Log logger = LogFactory.getLog(SwitchTenantAction.class);
    /**
     * 业务人员切换中心帐号
     * 指定accountId切换
     */
    public void switchTenants(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
    	Lang lang = LoginLangUtils.getLoginLanguage(request);
    	LoginLangUtils.setLang(lang);
    	//获取userid和tenantId
        String tnantId = request.getParameter("tenantId");
        String userYzjUid =  request.getParameter("userid");
        logger.info("切换租户，获取登录用户的身份信息.");
        try
        {
        	String accountIdParameter = request.getParameter("accountId");
        	// The account is resolved before the session check, so a bad account id fails first
        	// and is reported through the catch blocks below.
        	Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter,tnantId);
        	//只能切换当前登录用户自己的帐号
        	SessionInfo si = LoginUtils.getSessinInfoBySessionId(LoginUtils.getKDCookieValue(request));
        	// Rejects the call when there is no session for the cookie, no userid parameter, or a
        	// userid that differs from the session's uid.
        	if (si == null || userYzjUid == null || !userYzjUid.equals(si.getUid())) {
        		throw new KDException(LoginErrorCode.loginBizException, Resources.getString("请先登录，只能切换当前登录用户的帐号。", "SwitchTenantAction_1", "bos-login"));
        	}
            
        	//根据登录用户的Uid，获取登录用户的身份信息
        	Map<String, String> mpuser = LoginUserService.getErpUserInfo(currentCenter,Long.parseLong(userYzjUid),lang.name());
            SessionUtils.createNewSession(request, response, currentCenter, LoginLangUtils.getLoginLanguage(request),
                    NetAddressUtils.getRemoteHost(request), mpuser, LoginClientEnum.WEB);
            logger.info("切换租户，创建Session成功.");
            // Redirects only on success; every failure path writes JSON instead.
            response.sendRedirect("../index.html");
        } catch (KDException ex) {
            ErrorCode code = ex.getErrorCode();
            String resp = getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
            ActionUtil.writeResponseJson(response, resp);
         } catch (Exception e) { //处理程序本身产生的异常，防止失败
        	 logger.error(e);
        	 // Unexpected exceptions always use code "1", with the exception message appended to
        	 // the localized text.
        	 String resp = getLoginResponse("1", Resources.getString("系统错误，请联系系统管理员\n", "SwitchTenantAction_0", "bos-login") + e.getMessage());
 			 ActionUtil.writeResponseJson(response, resp);
         }
    }

    /**
     * 构建登录错误响应的JSON
     */
    private static String getLoginResponse(String errCode, String msg) throws IOException
    {
        Map<String, Object> lptaEx = new HashMap();
        lptaEx.put("errorcode", errCode);
        // The same message fills both description fields.
        lptaEx.put("description_cn", msg);
        lptaEx.put("description", msg);
        return JSONUtils.toString(lptaEx);
    }

}
