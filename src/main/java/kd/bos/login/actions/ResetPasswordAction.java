/*
 * Serves the login page's forgot-password and account-activation endpoints. Each public servlet
 * method reads request parameters, keeps short-lived state in CacheLoginData under the resetpwd
 * region (reset) or the activepwd region (activation), and writes a JSON map with a success flag
 * and a message. A phone reset runs getVerifyCode, verifyCode, verifyPhone (sends an SMS),
 * verifyPhoneCode (issues a random code) and then resetPassword. An email reset runs the
 * picture-code steps, then verifyEmail, which mails a link carrying a userKey that resetPassword
 * later redeems. Activation asks a remote service to send and check codes, signed with SHA-1 over
 * client credentials, then flags the user as activated in the tenant database. Each step checks
 * cache entries written by the step before it, so calls must come in that order and within those
 * entries' lifetimes.
 */
package kd.bos.login.actions;

import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.LoginErrorCode;
import kd.bos.lang.Lang;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.service.LicenseServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.VerifyCode;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.login.user.DefaultParameterService;
import kd.bos.login.user.LicenseService;
import kd.bos.login.user.LoginUserService;
import kd.bos.login.user.PrivacyPolicyService;
import kd.bos.login.user.PswStrategyService;
import kd.bos.login.user.SmsService;
import kd.bos.login.utils.AdminUtils;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.login.utils.JSONUtils;
import kd.bos.login.utils.LocalCacheUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.MLogUtils;
import kd.bos.login.utils.MessageUtils;
import kd.bos.login.utils.ParametersUtils;
import kd.bos.login.utils.SecurityUtils;
import kd.bos.login.utils.StrategeUtils;
import kd.bos.login.utils.TransferUtil;
import kd.bos.login.utils.ValidationUtils;
import kd.bos.url.UrlService;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.PasswordEncryptUtil;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.resource.Resources;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

/**
 * 重置密码Action
 */
public class ResetPasswordAction {

	/**
	 * Used both as a cache key suffix and as a response field name for the one-time UUID that a
	 * successful code check hands to the page; the final submit must echo it back.
	 */
	private static final String RANDOM_CODE = "randomCode";
	private static final String MSG = "msg";
	private static final String PASSWORD_WARNING = "passwordWarning";
	private static final String OVER_TIME = "overTime";
	/**
	 * Prefix for two entries written by sendEmail for 1800 seconds: one maps the emailed key to
	 * the user id, the other maps the user id to the account id. resetPassword reads both.
	 */
	private static final String FIND_PSW_BY_EMAIL_KEY = "findPswByEmail_";
	private static final String DESCRIPTION_CN = "description_cn";
	private static final String ERRCODE = "errcode";
	/**
	 * The fragments from here down are pasted straight into GET query strings, so each one carries
	 * its own leading '&' or '?'.
	 */
	private static final String SIGNITURE_STR = "&signiture=";
	private static final String TIMESTAMP_STR = "&timestamp=";
	private static final String PROD_INST_CODE_STR = "&prod_inst_code=";
	private static final String UTF_8 = "UTF-8";
	private static final String CLIENT_ID2 = "?client_id=";
	private static final String UID_STR = "&uid=";

	private static final String PROD_INST_CODE = "prod_inst_code";

	private static final String NUMBER = "number";

	private static final String ERROR_TIME = "errorTime";

	private static final String P_CODE = "pCode";

	/**
	 * Default "user not registered" text, reused by several lookups under different resource keys.
	 */
	private static final String REGISTED_MSG = "该用户未注册，请联系管理员。";

	private static final String ERROR = "error";

	private static final String DATACENTER_EXCEPTION_MSG = "访问数据中心异常!";

	private static final String RESET_PASSWORD_ACTION_7 = "ResetPasswordAction_7";

	private static final String ACCOUNT_ID = "accountId";

	private static final String TOTAL_TIME = "totalTime";

	private static final String E_MAIL = "eMail";

	private static final String LEVEL = "level";

	private static final String SUCCESS = "success";

	private static final String BOS_LOGIN = "bos-login";

	private static final String V_CODE_TIME = "vCodeTime";

	private static final String V_CODE = "vCode";

	private static final String REFRESH_CODE = "refreshCode";

	private static final String EMAIL = "email";

	private static Log logger = LogFactory.getLog(ResetPasswordAction.class);

	public static final String CLIENT_ID = "client_id";

	public static final String CLIENT_SECRET = "client_secret";

	public static final String PHONE = "phone";

	public static final String SMSCODE = "smscode";

	public static final String CONTENT = "content";

	public static final String SIGNATURE = "signature";

	public static final String COUNTRY_CODE = "country_code";

	private static final int HTTP_STATUS_OK = 200;

	/**
	 * Seconds. This is the lifetime of a picture code and of the 60-second SMS resend lock.
	 * Multiplied by 1000, it is sent to the page as vCodeTime in milliseconds (60000).
	 */
	private static final int VERIFYCODE_TIMEOUT = 60;

	/**
	 * Seconds (300, five minutes). This is the lifetime of a passed picture-code flag, a sent SMS
	 * code, the email resend lock and the random codes issued after a successful check.
	 */
	private static final int VERIFYCODE_LONGTIME = 5 * 60;

	/**
	 * Cache region shared by all the reset steps. Activation state lives apart in the activepwd
	 * region, so the two flows cannot consume each other's flags.
	 */
	private static final String RESETPWD = "resetpwd";

	// 激活流程使用的缓存区域
	private static final String ACTIVEPWD = "activepwd";

	/**
	 * 获取验证码图片
	 *
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	public void getVerifyCode(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Any failure while drawing or encoding the image falls to the catch below, which returns
		// error code "1" instead of throwing.
		try {
			Lang lang = LoginLangUtils.getLoginLanguage(request);
			LoginLangUtils.setLang(lang);

			// VerifyCode draws the picture and keeps its text. The image is written as JPEG into
			// memory only, so nothing touches disk.
			VerifyCode vc = new VerifyCode();
			BufferedImage bim = vc.getImage();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(bim, "JPEG", out);

			// The bytes are sent inline as a data URI in the JSON, which is why the response type
			// is JSON and not an image type.
			String content = Base64.encodeBase64String(out.toByteArray());
			response.setCharacterEncoding(UTF_8);
			response.setContentType("text/json;charset=UTF-8");
			String verifycode = vc.getText();
			// A fresh token per image lets one phone have several images in flight. The cache key
			// is phone + token, so a missing phone parameter yields a key starting with the text
			// "null".
			String vCodeToken = UUID.randomUUID().toString();
			// The expected text is cached under phone + token for VERIFYCODE_TIMEOUT seconds.
			// verifyCode looks it up with the same concatenation.
			String phone = request.getParameter("phone");
			// 缓存验证码
			CacheLoginData.setAttribute(RESETPWD, phone + vCodeToken, verifycode, VERIFYCODE_TIMEOUT);
			// The page gets the image, the token it must send back, and the countdown in
			// milliseconds.
			Map<String, String> map = new HashMap<>();
			map.put(CONTENT, "data:image/jpeg;base64," + content);
			map.put(V_CODE, vCodeToken);
			map.put(V_CODE_TIME, String.valueOf((VERIFYCODE_TIMEOUT * 1000)));
			ActionUtil.writeResponseJson(response, JSONUtils.toString(map));
		} catch (Exception e) {
			logger.error("getVerifyCode", e);
			// The localized prefix and the exception message are joined into one text for the
			// page.
			String resp = LoginUtils.getLoginResponse("1", Resources
					.getString("系统错误，请联系系统管理员\n", "getVerifyCode", BOS_LOGIN, new Object[0]) + e.getMessage());
			ActionUtil.writeResponseJson(response, resp);
		}
	}

	/**
	 * 校验验证码
	 *
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	public void verifyCode(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Sets the request language first so that ResManager lookups below return text in that
		// language.
		Lang lang = LoginLangUtils.getLoginLanguage(request);
		LoginLangUtils.setLang(lang);

		String token = request.getParameter("token");
		String vCode = request.getParameter("vCode");
		String phone = request.getParameter("phone");

		// The key must be built exactly as getVerifyCode built it. A different phone value with
		// the same token will not find the entry.
		String vCodeCache = CacheLoginData.getAttribute(RESETPWD, phone + token);

		Map<String, Object> mpData = new HashMap<>();
		// Null means the 60-second entry expired or the token was never issued, so the page must
		// fetch a new image.
		if (vCodeCache == null) {
			mpData.put(SUCCESS, false);
			mpData.put(MSG, ResManager.loadKDString("验证码超时，请刷新后重新输入。", "ResetPasswordAction_1", BOS_LOGIN, new Object[0]));
			String result = JSONUtils.toString(mpData);
			ActionUtil.writeResponseJson(response, result);
			return;
		}

		// The comparison ignores case, so typing "ab3k" matches a cached "AB3K".
		boolean isSame = vCodeCache.equalsIgnoreCase(vCode);
		if (isSame) {
			// On a match the entry's value becomes "true" with a five-minute life. verifyPhone and
			// verifyEmail accept only that exact value, so passing the picture check extends the
			// token's usefulness.
			CacheLoginData.setAttribute(RESETPWD, phone + token, "true", VERIFYCODE_LONGTIME);
			mpData.put(SUCCESS, true);
		} else {
			// On a mismatch the entry is overwritten with a value that is never "true". Later
			// steps therefore reject this token, and the user needs a new image.
			CacheLoginData.setAttribute(RESETPWD, phone + token, "verifyCodeFalse", 0);
			mpData.put(SUCCESS, false);
			mpData.put(MSG, ResManager.loadKDString("输入图形验证码错误，请重新输入。", "ResetPasswordAction_2", BOS_LOGIN, new Object[0]));
		}
		String result = JSONUtils.toString(mpData);
		ActionUtil.writeResponseJson(response, result);
	}

	/**
	 * 找回密码时校验手机号
	 *
	 * @param servletRequest
	 * @param servletResponse
	 * @throws IOException
	 */
	public void verifyPhone(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
		// This is the step that sends the SMS code. It requires a passed picture token and no
		// active resend lock.
		Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
		LoginLangUtils.setLang(lang);

		Map<String, Object> mpData;
		String phone = servletRequest.getParameter("phone");

		// An entry under the bare phone exists only while a sent SMS code is inside its 60-second
		// lock (written by prepareAndSendMsg). Null or blank means a new SMS may be sent.
		String attribute = CacheLoginData.getAttribute(RESETPWD, phone);
		mpData = new HashMap<>(8);
		if (attribute == null || attribute.trim().length() == 0) {
			String vCodeToken = servletRequest.getParameter(V_CODE);
			String vCodeTokenValue = CacheLoginData.getAttribute(RESETPWD, phone + vCodeToken);
			// Only the "true" written by verifyCode counts. An expired token, a failed one or a
			// never-checked one all make the page refresh the picture code.
			if (!"true".equals(vCodeTokenValue)) {
				mpData.put(SUCCESS, false);
				mpData.put(REFRESH_CODE, true);
				mpData.put(LEVEL, 2);
				mpData.put(MSG, ResManager.loadKDString("图片验证码失效，请重新输入。", "ResetPasswordAction_4", BOS_LOGIN, new Object[0]));
				String result = JSONUtils.toString(mpData);
				ActionUtil.writeResponseJson(servletResponse, result);
				return;
			}
			// 手机格式校验
			if (!ValidationUtils.isPhone(phone) && !AdminUtils.getAdminList().contains(phone)) {
				// Reached when the value is neither a phone number nor one of the admin names.
				// Admin names may stand in for a phone, and their SMS goes to the phone stored on
				// that user.
				mpData.put(SUCCESS, false);
				mpData.put(LEVEL, 2);
				mpData.put("customMsg", true);
				mpData.put(MSG, ResManager.loadKDString("手机格式不正确。", "ResetPasswordAction_81", BOS_LOGIN, new Object[0]));
				String result = JSONUtils.toString(mpData);
				ActionUtil.writeResponseJson(servletResponse, result);
				return;
			}
			// 发送手机验证码
			Map<String, Object> map = prepareAndSendMsg(servletRequest, servletResponse, phone, mpData);
			// The picture token is removed whatever the send result, so one picture pass allows
			// one send attempt.
			CacheLoginData.remove(RESETPWD, phone + vCodeToken);

			// 传送给页面
			String result = JSONUtils.toString(map);
			// The map returned by prepareAndSendMsg may be a new map rather than mpData, so that
			// map is what gets serialized.
			ActionUtil.writeResponseJson(servletResponse, result);

		} else {
			// The resend lock is still active. hasSent lets the page tell this case apart from
			// other failures.
			mpData.put(SUCCESS, false);
			mpData.put("hasSent", true);
			mpData.put(LEVEL, 2);
			mpData.put(MSG, ResManager.loadKDString("60秒内仅能获取一次手机验证码，请稍后重试。", "ResetPasswordAction_3", BOS_LOGIN, new Object[0]));
			String result = JSONUtils.toString(mpData);
			ActionUtil.writeResponseJson(servletResponse, result);
		}
	}

	/**
	 * 邮箱校验
	 *
	 * @param servletRequest
	 * @param servletResponse
	 * @throws IOException
	 */
	public void verifyEmail(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
		// Sends the reset link by email. It checks the email format, the passed picture token, a
		// five-minute resend lock and a daily cap of 10, in that order.
		Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
		LoginLangUtils.setLang(lang);

		Map<String, Object> mpData = new HashMap<>();
		String email = servletRequest.getParameter(EMAIL);
		String vCodeToken = servletRequest.getParameter(V_CODE);
		// The token entry is read before the format check, but it is only used once the format is
		// accepted.
		String vCodeTokenValue = CacheLoginData.getAttribute(RESETPWD, email + vCodeToken);
		// Admin names pass as well as real email addresses, mirroring verifyPhone.
		if (ValidationUtils.isEmail(email) || AdminUtils.getAdminList().contains(email)) {
			// After this check passes, the token entry is blanked with lifetime 0, so the same
			// picture pass cannot trigger a second email.
			if (!"true".equals(vCodeTokenValue)) {
				mpData.put(SUCCESS, false);
				mpData.put(REFRESH_CODE, true);
				mpData.put(LEVEL, 2);
				mpData.put(MSG, ResManager.loadKDString("图片验证码失效，请重新输入。", "ResetPasswordAction_4", BOS_LOGIN, new Object[0]));
				String result = JSONUtils.toString(mpData);
				ActionUtil.writeResponseJson(servletResponse, result);
				return;
			}
			// 邮箱验证成功之后将对应的视图验证码置为失效
			CacheLoginData.setAttribute(RESETPWD, email + vCodeToken, "", 0);
		} else {
			mpData.put(SUCCESS, false);
			mpData.put(LEVEL, 2);
			mpData.put("customMsg", true);
			mpData.put(MSG, ResManager.loadKDString("邮箱格式不正确。", "ResetPasswordAction_82", BOS_LOGIN, new Object[0]));
			String result = JSONUtils.toString(mpData);
			ActionUtil.writeResponseJson(servletResponse, result);
			return;
		}

		// 是否之前发送过，有效期5分钟
		String attribute = CacheLoginData.getAttribute(RESETPWD, email);
		// The bare-email entry holds "send" for five minutes after a successful mail. While it is
		// present, a new request only gets the "already sent" message.
		if (attribute == null || attribute.trim().length() == 0) {
			// 校验当天发送邮件次数，限制10次
			String total = CacheLoginData.getAttribute(RESETPWD, email + TOTAL_TIME);
			// The daily count lives under email + totalTime and expires at the next local
			// midnight. An absent entry counts as zero.
			int totalCount = 0;
			if (total != null) {
				totalCount = Integer.parseInt(total);
				// The 11th attempt of the day is refused. For example, a stored value of "10"
				// stops here before any mail is sent.
				if (totalCount >= 10) {
					mpData.put(SUCCESS, false);
					mpData.put(MSG, ResManager.loadKDString("超过每日发送邮箱次数限制10次", "ResetPasswordAction_6", BOS_LOGIN, new Object[0]));
					String result = JSONUtils.toString(mpData);
					ActionUtil.writeResponseJson(servletResponse, result);
					return;
				}
			}
			// The incremented count is written back only if the mail really goes out, so failed
			// sends do not use up the daily cap.
			totalCount++;
			String accountIdParameter = servletRequest.getParameter(ACCOUNT_ID);
			String tenantNo = RevProxyUtil.getTenantCode(servletRequest);
			// The account is resolved from the accountId parameter together with the tenant code
			// taken from the reverse-proxy request.
			Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantNo);

			// sendEmail returns success=false with a message unless the mail was handed to the
			// transport. On success it has already cached the link key.
			Map<String, Object> map = sendEmail(servletRequest, currentCenter, email);
			// The instanceof guard treats a missing or non-Boolean success value as failure.
			if (map.get(SUCCESS) instanceof Boolean && (Boolean) map.get(SUCCESS)) {
				// 成功才计数
				CacheLoginData.setAttribute(RESETPWD, email + TOTAL_TIME, String.valueOf(totalCount),
						getSecondsNextDay());
				// The count is stored first, then the five-minute resend lock, both only after a
				// successful send.
				CacheLoginData.setAttribute(RESETPWD, email, "send", VERIFYCODE_LONGTIME);
				mpData.put(SUCCESS, true);
				mpData.put(MSG, ResManager.loadKDString("邮件已发送!", "ResetPasswordAction_8", BOS_LOGIN, new Object[0]));
			} else {
				mpData.put(SUCCESS, false);
				mpData.put(MSG, map.get(MSG));
			}
		} else {
			// The lock is present, so no mail is sent and the counter is not touched.
			mpData.put(SUCCESS, false);
			mpData.put(MSG, ResManager.loadKDString("邮件已发送，有效期5分钟。", "ResetPasswordAction_5", BOS_LOGIN, new Object[0]));
		}
		String result = JSONUtils.toString(mpData);
		ActionUtil.writeResponseJson(servletResponse, result);

	}

	/**
	 * Returns the whole seconds left until the next local midnight, used as the lifetime of the
	 * daily send counters. For example, at 23:59:30 it returns 30, and at exactly 00:00:00 it
	 * returns 86400.
	 */
	public int getSecondsNextDay() {
		Calendar cal = Calendar.getInstance();
		// Moves the calendar forward one day, then zeroes the hour, minute, second and millisecond
		// fields, which yields the start of tomorrow in the default time zone.
		cal.add(Calendar.DAY_OF_YEAR, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// The integer division drops any partial second, so at 23:59:30.700 the result is 29.
		Long seconds = (cal.getTimeInMillis() - System.currentTimeMillis()) / 1000L;
		return seconds.intValue();
	}

	/**
	 * 使用手机找回密码时，发送短信验证码
	 *
	 * @param servletRequest
	 * @param servletResponse
	 * @param phone
	 * @param mpData
	 * @return
	 * @throws IOException
	 */
	private Map<String, Object> prepareAndSendMsg(HttpServletRequest servletRequest,
			HttpServletResponse servletResponse, String phone, Map<String, Object> mpData) throws IOException {
		// The accountId parameter and the tenant code together pick the data center, as in the
		// other endpoints.
		String accountIdParameter = servletRequest.getParameter(ACCOUNT_ID);
		String tenantNo = RevProxyUtil.getTenantCode(servletRequest);
		// 获取数据中心账号信息
		if (isEmpty(tenantNo)) {
			// With no tenant code, a fresh map is returned with the text under "error" rather than
			// "msg". The caller serializes whatever comes back.
			mpData = new HashMap<>();
			mpData.put(SUCCESS, false);
			mpData.put(ERROR, Resources.getString(DATACENTER_EXCEPTION_MSG, RESET_PASSWORD_ACTION_7, BOS_LOGIN,
					new Object[0]));
			return mpData;
		}
		// currentCenter is later used for the SMS signature config and for the admin phone lookup.
		Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantNo);
		//检验用户状态，被冻结的用户不允许使用手机号找回密码
		if (!AdminUtils.getAdminList().contains(phone)) {
			// checkUserStatus fills the same map and marks failure only when no user has this
			// mobile or every matching user is disabled or forbidden. Admin names skip this check.
			mpData = checkUserStatus(phone, mpData);
			// A missing success value means the check found nothing wrong, so only an explicit
			// false stops the send.
			if (mpData.get(SUCCESS) != null && !(Boolean) mpData.get(SUCCESS)) {
				return mpData;
			}
		}

		SecureRandom random = new SecureRandom();
		// nextInt(1000000) gives 0 to 999999 inclusive.
		int pCode = random.nextInt(1000000);
		// Prefixing five zeros and keeping the last six characters zero-pads the value. For
		// example, 4217 becomes "000004217" and then "004217".
		String pCodeStr = "00000" + String.valueOf(pCode);
		pCodeStr = pCodeStr.substring(pCodeStr.length() - 6);
		// modifyPhoneCode then changes any digit equal to its left neighbour, so "004217" becomes
		// "014217" before it is cached and sent.
		pCodeStr = modifyPhoneCode(pCodeStr);

		// The SMS text is assembled from three localized pieces around the code, including the
		// five-minute validity that matches VERIFYCODE_LONGTIME.
		String message = ResManager.loadKDString("验证码：", "ResetPasswordAction_10", BOS_LOGIN, new Object[0]) + pCodeStr
				+ ResManager.loadKDString("，来自手机找回密码，", "ResetPasswordAction_11", BOS_LOGIN, new Object[0]);
		message += ResManager.loadKDString("5分钟内有效。","ResetPasswordAction_61", BOS_LOGIN, new Object[0]);
		// The signature comes from the account's SMS config in the current language. A blank
		// result, including a parse failure inside parseSmsConfig, falls back to a localized
		// default.
		String signature = parseSmsConfig(SmsService.getSmsConfig(currentCenter));
		if (StringUtils.isBlank(signature)) {
			signature = ResManager.loadKDString("示例云", "ResetPasswordAction_12", BOS_LOGIN, new Object[0]);
		}
		String countryCode = "86";
		// 发送手机短信
		boolean sendMessage = false;
		// 校验当天发送短信次数，限制10次
		String total = CacheLoginData.getAttribute(RESETPWD, phone + TOTAL_TIME);
		// The daily counter lives under phone + totalTime and resets at midnight through the
		// lifetime set further down. An absent value counts as zero.
		int totalCount = 0;
		if (total != null) {
			totalCount = Integer.parseInt(total);
			// At 10 sends a fresh map is returned before the code is cached or sent.
			if (totalCount >= 10) {
				mpData = new HashMap<>(4);
				mpData.put(SUCCESS, false);
				mpData.put(MSG, ErrorCodeUtils.getSMSOverTimesError());
				return mpData;
			}
		}
		// The new count is only persisted after a successful send, below.
		totalCount++;
		// 缓存手机验证码
		CacheLoginData.setAttribute(RESETPWD, phone + P_CODE, String.valueOf(pCodeStr), VERIFYCODE_LONGTIME);
		// The code is cached under phone + pCode for five minutes before sending; verifyPhoneCode
		// compares against it. For an admin name, the SMS goes to the phone stored on the user
		// with that name, and a missing phone ends with the not-registered message.
		if (AdminUtils.getAdminList().contains(phone)) {
			// getAdminPhone returns the phone field of the first user found by user name, or null
			// when none is found.
			String adminPhone = getAdminPhone(currentCenter, phone);
			if (StringUtils.isEmpty(adminPhone)) {
				mpData.put(SUCCESS, false);
				mpData.put(MSG, Resources.getString(REGISTED_MSG, "ResetPasswordAction_9",
						BOS_LOGIN, new Object[0]));
				return mpData;
			}
			// MessageUtils.sendMessage reports delivery as a boolean, which decides between the
			// two branches below.
			sendMessage = MessageUtils.sendMessage(adminPhone, message, signature);
		} else {
			sendMessage = MessageUtils.sendMessage(phone, message, signature);
		}
		// Only a delivered message starts the resend lock and bumps the daily counter.
		if (sendMessage) {
			// 缓存已发送的手机验证码
			CacheLoginData.setAttribute(RESETPWD, phone, pCodeStr, VERIFYCODE_TIMEOUT);
			// The SMS code itself is stored under the bare phone for 60 seconds. That entry is the
			// resend lock checked by verifyPhone, and the response carries only the countdown.
			mpData = new HashMap<>();
			mpData.put(SUCCESS, true);
			mpData.put(V_CODE_TIME, VERIFYCODE_TIMEOUT * 1000);
			// The counter's lifetime runs to the next midnight, so the limit of 10 applies per
			// calendar day.
			CacheLoginData.setAttribute(RESETPWD, phone + TOTAL_TIME, String.valueOf(totalCount),
					getSecondsNextDay());
			logger.info("ResetPasswordAction.prepareAndSendMsg : phone = " + phone + "&totalCount = " + totalCount);

		} else {
			// On a send failure the cached pCode entry is left in place, but no lock or counter is
			// written.
			mpData = new HashMap<>();
			mpData.put(SUCCESS, false);
			mpData.put(MSG, Resources.getString("校验码发送失败!", "ResetPasswordAction_13", BOS_LOGIN, new Object[0]));
		}
		return mpData;
	}

	/**
	 * 解析短信配置
	 *
	 * @param smsConfig
	 * @return
	 */
	private String parseSmsConfig(String smsConfig) {
		// Expects JSON whose "signature" value is itself a JSON string keyed by language name. For
		// example, {"signature":"{\"zh_CN\":\"X\"}"} yields "X" when the current language is
		// zh_CN.
		String signature = null;
		if (StringUtils.isBlank(smsConfig)) {
			return null;
		}
		try {
			// fastjson parses the config into a plain Map. A malformed string throws and is caught
			// below.
			Map smsConfigMap = (Map) JSONObject.parseObject(smsConfig, Map.class);
			String signatureMultiLang = smsConfigMap.get("signature").toString();
			Map signatureMap = (Map) JSONObject.parseObject(signatureMultiLang, Map.class);
			// The language comes from LoginLangUtils.getLang(), which the calling endpoint set at
			// the start of the request. A missing language key throws on toString and ends in the
			// catch, giving null.
			signature = signatureMap.get(LoginLangUtils.getLang().name()).toString();
		} catch (Exception e) {
			// Failures are logged and swallowed, so the caller receives null and uses its default
			// signature.
			logger.error("ResetPasswordAction--parseSmsConfig error", e);
		}
		return signature;
	}

	/**
	 * True for null, for "" and for whitespace-only text such as "  ".
	 */
	private boolean isEmpty(String str) {
		if (str == null || str.trim().length() == 0)
			return true;
		return false;
	}

	/**
	 * 获取超级用户手机号
	 *
	 * @param currentAccount
	 * @param phone
	 * @return
	 */
	private String getAdminPhone(Account currentAccount, String phone) {
		// Looks the value up as a user name and returns the phone of the first match. The account
		// argument is not used in the lookup.
		DynamicObject[] userArray = LoginUserService.getUserList(phone, UserProperType.UserName, true);
		if (userArray != null && userArray.length > 0) {
			DynamicObject user = userArray[0];
			return user.getString(PHONE);
		}
		return null;
	}

	/**
	 * 查询：该用户是否存在
	 * 
	 * @param currentAccount
	 * @param account
	 * @return
	 */
	public static boolean getErpUserInfo(Account currentAccount, String account) {
		// Reports whether an enabled, non-admin user has this email or phone. The column is chosen
		// by whether the text looks like an email, and any row found is enough.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sql = null;
		boolean isExist = false;
		try {
			// Without tenant database properties no connection can be made, so that case is raised
			// as a configuration error.
			Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);

			if (dataBaseProperties == null) {
				logger.error(ErrorCodeUtils.getDBGetError());
				throw new KDException(BosErrorCode.configNotFound,
						new Object[] { ErrorCodeUtils.getDBGetError() });
			}

			// The connection is closed in the finally block together with the statement and result
			// set.
			conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);

			// The admin numbers are spliced into a NOT IN list from AdminUtils.getAdminStr(),
			// while the user's value is bound as a parameter.
			if (ValidationUtils.isEmail(account)) {
				sql = "SELECT b.fid from t_sec_user a LEFT JOIN t_sec_user_u b on a.fid = b.fid where a.femail = ? and a.fenable = '1'  and a.fnumber not in("
						+ AdminUtils.getAdminStr() + ") ";
			} else {
				sql = "SELECT b.fid from t_sec_user a LEFT JOIN t_sec_user_u b on a.fid = b.fid where a.fphone = ? and a.fenable = '1'  and a.fnumber not in("
						+ AdminUtils.getAdminStr() + ") ";
			}

			stmt = conn.prepareStatement(sql);
			stmt.setString(1, account);

			// Only the existence of a first row matters; its fid value is never read.
			rs = stmt.executeQuery();
			if (rs.next()) {
				isExist = true;
			}

		} catch (SQLException e) {
			// Both SQL and other failures are rethrown as a KDException carrying the
			// database-error text and the original message.
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection, new Object[] {
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage() });
		} catch (Exception e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection, new Object[] {
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage() });
		} finally {
			SQLUtils.cleanup(rs, stmt, conn);
		}
		logger.info("ResetPasswordAction.getErpUserInfo : phone = " + account + "&isExist = " + isExist);

		return isExist;
	}

	/**
	 * Checks the SMS code typed by the user. After two wrong entries, the next wrong entry wipes
	 * the code and forces a new SMS.
	 */
	public void verifyPhoneCode(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
			throws IOException {
		Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
		LoginLangUtils.setLang(lang);

		// The phone here must be the same value used in verifyPhone, because all cache keys are
		// built from it.
		String phone = servletRequest.getParameter(PHONE);
		String code = servletRequest.getParameter("code");

		// The code was cached for five minutes in prepareAndSendMsg. Blank or absent means it
		// expired, or was wiped after too many errors.
		String phoneVCode = CacheLoginData.getAttribute(RESETPWD, phone + P_CODE);
		Map<String, Object> mpData = new HashMap<>(8);
		// A new UUID is made on every call and returned in every response below, but it is cached
		// only when the code matches. Only then does resetPassword accept it.
		String randomCode = UUID.randomUUID().toString();
		if (phoneVCode == null || phoneVCode.trim().length() == 0) {
			mpData.put(SUCCESS, false);
			mpData.put(MSG, ResManager.loadKDString("短信验证码超时，请点击重新发送。", "ResetPasswordAction_14", BOS_LOGIN, new Object[0]));
		} else {
			mpData.put(SUCCESS, true);
			// This is an exact, case-sensitive string match on the six digits.
			if (!phoneVCode.equals(code)) {
				mpData.put(SUCCESS, false);
				mpData.put(MSG, ResManager.loadKDString("短信验证码输入有误，请重新输入。", "ResetPasswordAction_15", BOS_LOGIN, new Object[0]));
				// The error counter has no lifetime argument. It is reset to "0" on a correct code
				// or blanked when the limit is hit.
				String errorTime = CacheLoginData.getAttribute(RESETPWD, phone + ERROR_TIME);
				int errorCount = 0;
				// Trace: the first wrong entry stores 1, the second goes from 1 to 2, and the
				// third finds 2, which is at least 2, so it wipes the state and stops. The counter
				// is only examined when the code mismatches.
				if (errorTime == null || errorTime.trim().length() == 0) {
					errorCount++;
					CacheLoginData.setAttribute(RESETPWD, phone + ERROR_TIME, String.valueOf(errorCount));
				} else {
					errorCount = Integer.parseInt(errorTime);
					if (errorCount >= 2) {
						mpData = new HashMap<>();
						mpData.put(SUCCESS, false);
						mpData.put(MSG, ResManager.loadKDString("验证错误，已超过验证次数，请重新发送短信验证码。",
								"ResetPasswordAction_16", BOS_LOGIN, new Object[0]));
						mpData.put(REFRESH_CODE, true);
						// 错误次数已达上限，清理缓存
						CacheLoginData.setAttribute(RESETPWD, phone + ERROR_TIME, "");
						// Blanking the code and the bare-phone resend lock lets the user request a
						// new SMS at once instead of waiting out the 60 seconds.
						CacheLoginData.setAttribute(RESETPWD, phone + P_CODE, "");
						CacheLoginData.setAttribute(RESETPWD, phone, "");
						String result = JSONUtils.toString(mpData);
						ActionUtil.writeResponseJson(servletResponse, result);
						return;
					}
					errorCount++;
					CacheLoginData.setAttribute(RESETPWD, phone + ERROR_TIME, String.valueOf(errorCount));
				}
				logger.info("ResetPasswordAction.verifyPhoneCode : phone" + phone + "&errorCount = " + errorCount);
			} else {
				// On success the error count restarts at zero. The "number" flag and the random
				// code are cached for five minutes, and resetPassword requires both.
				CacheLoginData.setAttribute(RESETPWD, phone + ERROR_TIME, String.valueOf(0));
				CacheLoginData.setAttribute(RESETPWD, phone + NUMBER, "true", VERIFYCODE_LONGTIME);
				CacheLoginData.setAttribute(RESETPWD, phone + RANDOM_CODE, randomCode, VERIFYCODE_LONGTIME);
			}
		}
		// Every path that reaches here returns the random code, though it only works when the
		// branch above cached it.
		mpData.put(RANDOM_CODE, randomCode);
		String result = JSONUtils.toString(mpData);
		ActionUtil.writeResponseJson(servletResponse, result);
	}

	/**
	 * Activation counterpart of verifyPhone. It checks the picture code and then asks the remote
	 * service to send a code to the phone or email.
	 */
	public void getCloudPhoneCode(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
			throws IOException {
		// 国际化多语言设置
		Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
		LoginLangUtils.setLang(lang);

		// The phone parameter takes priority; the eMail parameter is read only when phone is
		// empty.
		String account = servletRequest.getParameter(PHONE);

		if (StringUtils.isEmpty(account)) {
			account = servletRequest.getParameter(E_MAIL);
		}
		String accountIdParameter = servletRequest.getParameter(ACCOUNT_ID);
		Map<String, Object> mpData = new HashMap<>(8);
		String token = servletRequest.getParameter("token");
		// 图片验证码验证
		String vCode = servletRequest.getParameter("vCode");
		// The picture entry is read from the reset region, where getVerifyCode stored it under its
		// own phone parameter. The image request must therefore have used this same account value.
		String vCodeCache = CacheLoginData.getAttribute(RESETPWD, account + token);

		// Expired or unknown tokens are reported under "error", not "msg", in this flow.
		if (vCodeCache == null) {
			mpData.put(SUCCESS, false);
			mpData.put(LEVEL, 2);
			mpData.put(ERROR, ResManager.loadKDString("验证码超时，请刷新后重新输入。", "ResetPasswordAction_1", BOS_LOGIN, new Object[0]));
			String result = JSONUtils.toString(mpData);
			ActionUtil.writeResponseJson(servletResponse, result);
			return;
		}

		// The comparison ignores case, as in verifyCode.
		boolean isSame = vCodeCache.equalsIgnoreCase(vCode);
		if (isSame) {
			// 已验证通过,随后可以进行发送验证码获取操作
			CacheLoginData.setAttribute(ACTIVEPWD, account + token, "true", VERIFYCODE_LONGTIME);
			// The pass is recorded in the activepwd region for five minutes under account + token.
			// activeUser treats that entry as proof the picture step passed.
			mpData.put(SUCCESS, true);
			// 校验是否获取过
			String attribute = CacheLoginData.getAttribute(ACTIVEPWD, account);
			// The bare-account entry in activepwd is the resend lock written by getActiveCode. Its
			// lifetime is the remote resend_in value or 60 seconds.
			if (attribute == null || attribute.trim().length() == 0) {
				// 获取accountId及tenantCode
				String tenantNo = RevProxyUtil.getTenantCode(servletRequest);
				// 获取数据中心账号信息
				if (isEmpty(tenantNo)) {
					mpData.put(SUCCESS, false);
					mpData.put(ERROR, ResManager.loadKDString(DATACENTER_EXCEPTION_MSG, RESET_PASSWORD_ACTION_7,
							BOS_LOGIN, new Object[0]));
					String result = JSONUtils.toString(mpData);
					ActionUtil.writeResponseJson(servletResponse, result);
					return;
				}
				// The account is resolved only after the tenant code is known to be present.
				Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantNo);
				// 判断是否为管理员
				if (AdminUtils.getAdminList().contains(account)) {
					// Admin names are refused here because they are not activated through this
					// flow.
					mpData.put(SUCCESS, false);
					mpData.put(ERROR, ResManager.loadKDString("管理员不需要激活", "ResetPasswordAction_17", BOS_LOGIN, new Object[0]));
					String result = JSONUtils.toString(mpData);
					ActionUtil.writeResponseJson(servletResponse, result);
					return;
				}
				// The remote call builds its own response map, which replaces mpData entirely.
				mpData = getActiveCode(currentCenter, account);
				String result = JSONUtils.toString(mpData);
				ActionUtil.writeResponseJson(servletResponse, result);
			} else {
				// The lock is still active, so the remote service is not called.
				mpData.put(SUCCESS, false);
				mpData.put(LEVEL, 2);
				mpData.put(ERROR, ResManager.loadKDString("60秒内仅能获取一次验证码，请稍后重试。", "ResetPasswordAction_3", BOS_LOGIN, new Object[0]));
				String result = JSONUtils.toString(mpData);
				ActionUtil.writeResponseJson(servletResponse, result);
			}
		} else {
			// A failed check writes a value other than "true" into activepwd, so activeUser does
			// not take this token as passed.
			CacheLoginData.setAttribute(ACTIVEPWD, account + token, "verifyCodeFalse", 0);
			mpData.put(SUCCESS, false);
			mpData.put(LEVEL, 2);
			mpData.put(ERROR, ResManager.loadKDString("输入图形验证码错误，请重新输入。", "ResetPasswordAction_2", BOS_LOGIN, new Object[0]));
			String result = JSONUtils.toString(mpData);
			ActionUtil.writeResponseJson(servletResponse, result);
		}
	}

	/**
	 * 获取云平台手机短信验证码
	 * 
	 * @param currentCenter
	 * @param account
	 * @return 状态
	 */
	private Map<String, Object> getActiveCode(Account currentCenter, String account) {
		// Asks the remote service to send an activation code. On success it caches a resend lock
		// and a random code that activeUser later demands.
		Map<String, Object> obj = new HashMap<>(8);
		boolean success = false;
		// getBaseUrl ends with the configured base; the path is appended without a leading slash.
		StringBuilder url = new StringBuilder(getBaseUrl());
		url.append("clouderp/account/vcode");

		// Defaults to 60 seconds and is replaced by the remote resend_in value when one comes
		// back.
		int reSendTime = VERIFYCODE_TIMEOUT;
		// This random code is cached only on a successful send, but it is returned to the page on
		// every path.
		String randomCode = UUID.randomUUID().toString();
		try {
			// One millisecond timestamp is used in both the signature and the query string, so the
			// two must stay the same value.
			long t1 = System.currentTimeMillis();

			// 1.获取该用户的信息（通过ERP获取）
			Map<String, String> paramMap = LoginUserService.getUserInfo(currentCenter, account);
			// A null or empty map from LoginUserService means no matching user; the not-registered
			// text goes out under "error".
			if (paramMap == null || paramMap.isEmpty()) {
				obj.put(SUCCESS, false);
				obj.put(ERROR, ResManager.loadKDString(REGISTED_MSG, "ResetPasswordAction_9",
						BOS_LOGIN, new Object[0]));
				return obj;
			} else {
				// "1" means already activated, and no code is requested.
				String isactived = paramMap.get("isactived");
				// 用户已激活
				if ("1".equals(isactived)) {
					obj.put(SUCCESS, false);
					obj.put(ERROR, ResManager.loadKDString("用户已激活。", "ResetPasswordAction_58", BOS_LOGIN, new Object[0]));
					return obj;
				}
			}

			// 2.获取产品实例code（通过ERP获取）prodInstId
			List<Map<String, Object>> productList = LicenseService.getProductList(currentCenter);
			// 如果取不到实例code 激活不成功返回false
			if (productList.isEmpty()) {
				// Without a product instance the request cannot be signed, so the call stops here.
				obj.put(SUCCESS, false);
				obj.put(ERROR,
						ResManager.loadKDString("产品实例码不能为空，请联系管理员。", "ResetPasswordAction_18", BOS_LOGIN, new Object[0]));

				return obj;
			}

			// The uid sent to the remote service and used in the signature is always "0" here.
			String uid = "0";
			String usertype = paramMap.get("usertype");
			String is_remove_network = null;
			// An empty usertype, "1" or "7" gives is_remove_network "0"; any other user type gives
			// "1".
			if (kd.bos.util.StringUtils.isEmpty(usertype) || usertype.equals("1") || usertype.equals("7")) {
				is_remove_network = "0";
			} else {
				is_remove_network = "1";
			}

			// 3.构造数字签名
			Map<String, Object> product = productList.get(0);
			// Only the first product in the list is used for the credentials and the instance
			// code.
			StringBuilder s = new StringBuilder();

			// Missing clientId or clientSecret on the product fall back to the JVM-wide values
			// from getCloudClientId and getClientSecret.
			Object clientId = product.get("clientId");
			Object clientSecret = product.get("clientSecret");
			Object prodInstId = product.get("prod_inst_code");
			if (ObjectUtils.isEmpty(clientId)) {
				clientId = getCloudClientId();
			}
			if (ObjectUtils.isEmpty(clientSecret)) {
				clientSecret = getClientSecret();
			}
			// The signature input is clientId, clientSecret, uid, instance code, account and
			// timestamp, concatenated with no separators. Only the SHA-1 digest goes into the URL;
			// the secret itself is not appended to it.
			s.append(clientId).append(clientSecret).append(uid).append(prodInstId).append(account).append(t1);

			String signiture = TransferUtil.sha1(s.toString());

			// 4.发送http请求
			boolean isEmail = ValidationUtils.isEmail(account);
			
			// 用户名或姓名为空时使用账号
			String erp_account = paramMap.get("username");
			// An empty true name or ERP user name falls back to the account, so the remote service
			// always receives non-empty values.
			String name = paramMap.get("truename");
			if(kd.bos.util.StringUtils.isEmpty(name)) {
				name = account;
			}
			if(kd.bos.util.StringUtils.isEmpty(erp_account)) {
				erp_account = account;
			}
			// The account is sent as email or as phone depending on its format, and the name
			// fields are URL-encoded as UTF-8.
			if (isEmail) {
				// 请求地址（GET请求）
				url.append(CLIENT_ID2).append(clientId).append(UID_STR).append(uid).append("&erp_account=").append(URLEncoder.encode(erp_account, UTF_8)).append("&name=").append(URLEncoder.encode(name, UTF_8)).append(PROD_INST_CODE_STR)
						.append(prodInstId).append(TIMESTAMP_STR).append(t1).append("&email=").append(account).append("&is_remove_network=").append(is_remove_network).append(SIGNITURE_STR).append(signiture);
			} else {
				// 请求地址（GET请求）
				url.append(CLIENT_ID2).append(clientId).append(UID_STR).append(uid).append("&erp_account=").append(URLEncoder.encode(erp_account, UTF_8)).append("&name=").append(URLEncoder.encode(name, UTF_8)).append(PROD_INST_CODE_STR)
						.append(prodInstId).append(TIMESTAMP_STR).append(t1).append("&phone=").append(account).append("&is_remove_network=").append(is_remove_network).append(SIGNITURE_STR).append(signiture);
			}
			// 5.返回值
			String returnValue = HttpClientUtils.get(url.toString());

			// A null or empty reply leaves success false and sets no error text.
			if (returnValue != null && returnValue.length() > 0) {
				// The reply is parsed as JSON into a Map; errcode is compared through
				// String.valueOf, so numeric 0 and string "0" both match.
				Map<?, ?> map = (Map<?, ?>) JSONObject.parseObject(returnValue, Map.class);

				// errcode "0" marks success even when no data object is present.
				if (map.get(ERRCODE) != null && "0".equals(String.valueOf(map.get(ERRCODE)))) {
					success = true;
					// resend_in, when present, becomes both the page countdown and the lifetime of
					// the bare-account resend lock. The random code is cached for five minutes
					// next to it, but only when data exists.
					Map<String, Object> data = null != map.get("data") ? (Map<String, Object>) map.get("data") : null;
					if (null != data) {
						reSendTime = null != data.get("resend_in")
								? Integer.parseInt(String.valueOf(data.get("resend_in"))) : reSendTime;
						CacheLoginData.setAttribute(ACTIVEPWD, account, account, reSendTime);
						CacheLoginData.setAttribute(ACTIVEPWD, account + RANDOM_CODE, randomCode,
								VERIFYCODE_LONGTIME);
					}
				} else if (map.get(ERRCODE) != null && "4006".equals(String.valueOf(map.get(ERRCODE)))) {
					// errcode 4006 gets a local message about license sync instead of the remote
					// text.
					obj.put(ERROR, ResManager.loadKDString("系统未注册，请先联系管理员同步许可。",
							"ResetPasswordAction_80", BOS_LOGIN, new Object[0]));
					obj.put("errorCode", map.get(ERRCODE));
				} else {
					// Any other errcode passes the remote description_cn through, along with the
					// code.
					obj.put(ERROR, map.get(DESCRIPTION_CN));
					obj.put("errorCode", map.get(ERRCODE));
				}
			}
		} catch (Exception e) {
			// Any exception, including a parse or number error, is logged and leaves success
			// false.
			logger.error("getActiveCode error == " + e);
		}
		// These three keys are always added, so the caller gets success, a countdown in
		// milliseconds and the random code on every path that reaches here.
		obj.put(SUCCESS, success);
		obj.put(V_CODE_TIME, reSendTime * 1000);
		obj.put(RANDOM_CODE, randomCode);
		return obj;
	}

	/**
	 * 根据手机号或者邮箱获取用户信息
	 * 
	 * @param currentAccount
	 * @param account
	 * @return
	 */
	private Map<String, String> getUserInfo(Account currentAccount, String account) {
		// Returns the license's product instance code plus the first matching user's fields, or
		// null when either the license row or the user is missing.
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			// The properties are passed to MCDBUtil as they are; a missing configuration surfaces
			// from the connection call and ends in the catch.
			Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);

			conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);

			// The first row of t_lic_license supplies prod_inst_code. With no row, the method
			// returns null before the user is queried.
			String licSql = "SELECT FPRODINSTCODE from t_lic_license";

			stmt = conn.prepareStatement(licSql);
			rs = stmt.executeQuery();

			Map<String, String> map = new HashMap<>();
			boolean hasProdCode = false;
			if (rs.next()) {
				map.put(PROD_INST_CODE, rs.getString(1));
				hasProdCode = true;
			}
			// The license statement and result set are closed here so that the variables can be
			// reused for the user query. The connection stays open.
			SQLUtils.cleanup(rs, stmt);
			if (!hasProdCode) {
				return null;
			}
			String sql;
			boolean isEmail = ValidationUtils.isEmail(account);
			if (isEmail) {
				// This version excludes a fixed list of four numbers and also requires fenable '1'
				// and fisforbidden '0' on the joined row.
				sql = "SELECT t.femail,t.fuid,u.fusername,t.ftruename,t.fusertype,t.fid,u.fisactived from t_sec_user t left join t_sec_user_u u on t.fid = u.fid where t.femail = ? and t.fnumber not in('administrator','cosmic','security','auditor') and t.fenable = '1' and u.fisforbidden = '0' ";
			} else {
				sql = "SELECT t.fphone,t.fuid,u.fusername,t.ftruename,t.fusertype,t.fid,u.fisactived from t_sec_user t left join t_sec_user_u u on t.fid = u.fid where t.fphone = ? and t.fnumber not in('administrator','cosmic','security','auditor') and t.fenable = '1' and u.fisforbidden = '0' ";
			}

			stmt = conn.prepareStatement(sql);
			stmt.setString(1, account);

			rs = stmt.executeQuery();
			// Only the first matching row is used. The returned map is closed by the finally block
			// even though the return happens inside try.
			if (rs.next()) {
				// Column 1 is the phone or the email, depending on the branch, yet it is always
				// stored under the "phone" key.
				map.put(PHONE, rs.getString(1));
				map.put("uid", rs.getString(2));
				map.put("username", rs.getString(3));
				map.put("truename", rs.getString(4));
				map.put("usertype", rs.getString(5));
				map.put("fid", rs.getString(6));
				map.put("isactived", rs.getString(7));
				return map;
			}
			SQLUtils.cleanup(rs, stmt);

		} catch (SQLException e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection, new Object[] {
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage() });
		} catch (Exception e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection, new Object[] {
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage() });
		} finally {
			SQLUtils.cleanup(rs, stmt, conn);
		}

		// Reached when the license exists but no user matched.
		return null;
	}

	/**
	 * 修改密码
	 * 
	 * @param servletRequest
	 * @param servletResponse
	 * @throws IOException
	 */
	public void resetPassword(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
			throws IOException {
		// Final step of both reset flows, and of the expiry-warning flow. It checks that the
		// previous steps passed, decrypts and vets the new password, and then writes it with a
		// rolling history.
		Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
		LoginLangUtils.setLang(lang);

		try {
			// 重置密码URL防重放Token校验
			LoginUtils.forcePOSTSubmitCheck(servletRequest);
		} catch (KDException ex) {
			// forcePOSTSubmitCheck throws a KDException when the submission is refused, and its
			// code and message are sent back as JSON.
			logger.error("resetPassword异常", ex);
			ErrorCode code = ex.getErrorCode();
			String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
			ActionUtil.writeResponseJson(servletResponse, resp);
			return;
		}

		Map<String, Object> mpData = new HashMap<>(8);
		// "email" selects the link flow. passwordWarning, checked below, overrides it. Anything
		// else is treated as the phone flow.
		String type = servletRequest.getParameter("type");
		String password = servletRequest.getParameter("password");
		String phone = servletRequest.getParameter(PHONE);

		// 登录密码加密相关
		String accessKey = servletRequest.getParameter("accessKey");
		// userID is filled by the email and warning flows. The phone flow finds the user by phone
		// or admin name further down.
		String userID = "";
		String userKey = "";
		String tenantId = RevProxyUtil.getTenantCode(servletRequest);
		String accountIdParameter = servletRequest.getParameter(ACCOUNT_ID);
		// Resolved from the request parameter now; the email flow may recover a different
		// accountId and re-resolve as currentAccount later.
		Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);

		// The UUID issued by verifyPhoneCode, or by the warning flow, which must come back
		// unchanged.
		String randomCode = servletRequest.getParameter(RANDOM_CODE);
		String passwordWarning = servletRequest.getParameter(PASSWORD_WARNING);
		// The warning flow keeps its state outside this class under "accountId-phone-verifyCode"
		// in the passwordWarning region. The value is read as "userId,randomCode".
		if (kd.bos.login.utils.StringUtils.isNotEmpty(passwordWarning) && Boolean.parseBoolean(passwordWarning)){
			type = PASSWORD_WARNING;
			String passwordWarningCache = CacheLoginData.getAttribute(PASSWORD_WARNING, currentCenter.getAccountId() + "-" + phone + "-verifyCode");
			// A missing or empty entry means the warning session expired; the page is told to
			// start over via the overtime flag.
			if (!(kd.bos.login.utils.StringUtils.isNotEmpty(passwordWarningCache) && passwordWarningCache.split(",").length > 0)) {
				mpData.put(SUCCESS, false);
				mpData.put("overtime", true);
				mpData.put(MSG, ResManager.loadKDString("重置超时，请重新操作。", "ResetPasswordAction_78", BOS_LOGIN, new Object[0]));
				String result = JSONUtils.toString(mpData);
				ActionUtil.writeResponseJson(servletResponse, result);
				return;
			}
			// The first comma part is the user id and the second is the random code. For
			// "1001,abc" these are "1001" and "abc".
			userID = passwordWarningCache.split(",")[0];
			String randomCodeCache = passwordWarningCache.split(",")[1];
			// A mismatched random code throws rather than writing a JSON reply, so the dispatcher
			// decides the response.
			if (!randomCode.equals(randomCodeCache)) {
				throw new KDException(LoginErrorCode.loginBizException,
						new Object[]{String.format(Resources.getString("禁止此操作登录，请重新登录。", "LoginAction_24", BOS_LOGIN, new Object[0]))});
			}
			// The phone value takes part in decrypting the submitted password, so the page must
			// use the same value when encrypting.
			password = LoginUtils.getDecryptedPassword(password, phone, accessKey, currentCenter.getAccountId());
		} else {
			if (EMAIL.equals(type)) {
				// userKey is the 128-character key from the mailed link; it maps to the user id
				// for 30 minutes.
				userKey = servletRequest.getParameter("userKey");
				userID = CacheLoginData.getAttribute(RESETPWD, FIND_PSW_BY_EMAIL_KEY + userKey);
				if (StringUtils.isBlank(userID)) {
					mpData.put(SUCCESS, false);
					mpData.put(MSG, ResManager.loadKDString("链接已过期，请重新获取链接。", "ResetPasswordAction_19", BOS_LOGIN, new Object[0]));
					String result = JSONUtils.toString(mpData);
					ActionUtil.writeResponseJson(servletResponse, result);
					return;
				}
				// When the page omits accountId, it is recovered from the userId-to-accountId
				// entry written by sendEmail at the same time.
				if (StringUtils.isEmpty(accountIdParameter)) {
					accountIdParameter = CacheLoginData.getAttribute(RESETPWD, FIND_PSW_BY_EMAIL_KEY + userID);
				}
				// In the email flow the userKey takes the place of the phone when decrypting the
				// password.
				password = LoginUtils.getDecryptedPassword(password, userKey, accessKey, currentCenter.getAccountId());
			} else {
				password = LoginUtils.getDecryptedPassword(password, phone, accessKey, currentCenter.getAccountId());
				// The "number" flag written by verifyPhoneCode shows the SMS code was accepted
				// within the last five minutes.
				String phonePwdCache = CacheLoginData.getAttribute(RESETPWD, phone + NUMBER);
				CacheLoginData.getAttribute(RESETPWD, phone + P_CODE);
				String randomCodeCache = CacheLoginData.getAttribute(RESETPWD, phone + RANDOM_CODE);
				if (phonePwdCache == null || phonePwdCache.trim().length() == 0) {
					mpData.put(SUCCESS, false);
					mpData.put("overtime", true);
					mpData.put(MSG, ResManager.loadKDString("重置超时，请重新操作。", "ResetPasswordAction_78", BOS_LOGIN, new Object[0]));
					String result = JSONUtils.toString(mpData);
					ActionUtil.writeResponseJson(servletResponse, result);
					return;
				}
				// The random code must equal the one cached by verifyPhoneCode. A missing cache
				// entry or any difference throws instead of replying.
				if (kd.bos.util.StringUtils.isEmpty(randomCodeCache) || !randomCodeCache.equals(randomCode)) {
					throw new KDException(LoginErrorCode.loginBizException,
							new Object[]{String.format(Resources.getString("非法操作！", "ApiInterfaceAction_4", BOS_LOGIN, new Object[0]))});
				}
			}
		}

		// The check runs on the decrypted value, so an encrypted blank is also caught.
		if (password == null || password.trim().length() == 0) {
			mpData.put(SUCCESS, false);
			mpData.put(MSG, ResManager.loadKDString("新密码不能为空。", "ResetPasswordAction_21", BOS_LOGIN, new Object[0]));
			String result = JSONUtils.toString(mpData);
			ActionUtil.writeResponseJson(servletResponse, result);
			return;
		}

		// The first, account-independent policy check. A null result, or one without success, is
		// taken as a pass.
		Map<String, Object> verifyPwdResult = PswStrategyService.customVerifyPassword(password);
		if (verifyPwdResult != null && verifyPwdResult.get(SUCCESS) != null && !(Boolean) verifyPwdResult.get(SUCCESS)) {
			mpData.put(SUCCESS, false);
			mpData.put(MSG, verifyPwdResult.get(MSG));
			String result = JSONUtils.toString(mpData);
			ActionUtil.writeResponseJson(servletResponse, result);
			return;
		}

		// Re-resolves the account because the email flow may have replaced accountIdParameter
		// above.
		Account currentAccount = AccountUtils.getCorrectAccount(accountIdParameter, tenantId);
		// The guest request context is set up before the user service and database calls that
		// follow.
		LoginUtils.createGuestRequestContext(servletRequest, currentAccount);
		String fid = "";
		String uid = "";
		String fpswhisstr = "";
		String fusername = "";
		String fphone = "";
		String femail = "";

		DynamicObject[] userArray = null;
		// The email and warning flows search by user id; the phone flow searches by user name for
		// admin names and by mobile otherwise.
		if (EMAIL.equals(type) || PASSWORD_WARNING.equals(type)) {
			userArray = LoginUserService
					.getUserList(userID, UserProperType.UserId, true);
		} else {
			if (AdminUtils.getAdminList().contains(phone)) {
				userArray = LoginUserService
						.getUserList(phone, UserProperType.UserName, false);
			} else {
				userArray = LoginUserService
						.getUserList(phone, UserProperType.Mobile, false);
			}
		}

		// The first matching user supplies id, history, user name, phone and email. With no match,
		// these all stay empty strings.
		if (userArray != null && userArray.length > 0) {
			DynamicObject user = userArray[0];
			uid = user.getString("id");
			fid = user.getString("id");
			fpswhisstr = user.getString("pswhisstr");
			fusername = user.getString("username");
			fphone = user.getString(PHONE);
			femail = user.getString(EMAIL);
		}

		// 更新密码
		String encrypt = PasswordEncryptUtil.getEncryptePasswordWithSalt(password,
				LoginUtils.getCorrectUserIDSalt(fid));
		// The hash was computed just above with a salt derived from the user id. The plain
		// password is then refused if it contains the user name, phone or email as a
		// case-sensitive substring.
		if (StringUtils.isNotBlank(fusername) && password.indexOf(fusername) != -1) {
			mpData.put(SUCCESS, false);
			mpData.put(MSG, ResManager.loadKDString("密码不能包含用户名。", "ResetPasswordAction_53", BOS_LOGIN, new Object[0]));
			String result = JSONUtils.toString(mpData);
			ActionUtil.writeResponseJson(servletResponse, result);
			return;
		}
		if (StringUtils.isNotBlank(fphone) && password.indexOf(fphone) != -1) {
			mpData.put(SUCCESS, false);
			mpData.put(MSG, ResManager.loadKDString("密码不能包含手机号。", "ResetPasswordAction_51", BOS_LOGIN, new Object[0]));
			String result = JSONUtils.toString(mpData);
			ActionUtil.writeResponseJson(servletResponse, result);
			return;
		}
		if (StringUtils.isNotBlank(femail) && password.indexOf(femail) != -1) {
			mpData.put(SUCCESS, false);
			mpData.put(MSG, ResManager.loadKDString("密码不能包含邮箱。", "ResetPasswordAction_52", BOS_LOGIN, new Object[0]));
			String result = JSONUtils.toString(mpData);
			ActionUtil.writeResponseJson(servletResponse, result);
			return;
		}
		// The second policy check is per user and receives the old history string, so reuse rules
		// can apply.
		verifyPwdResult = PswStrategyService.verifyPwdByStrategy(currentAccount, Long.parseLong(fid), password, fpswhisstr);
		if (verifyPwdResult != null && verifyPwdResult.get(SUCCESS) != null && !(Boolean) verifyPwdResult.get(SUCCESS)) {
			mpData.put(SUCCESS, false);
			mpData.put(MSG, verifyPwdResult.get(MSG));
			String result = JSONUtils.toString(mpData);
			ActionUtil.writeResponseJson(servletResponse, result);
			return;
		}
		// 更新密码历史字段
		if (StringUtils.isEmpty(fpswhisstr) || " ".equals(fpswhisstr)) {
			// An empty history, or a single space, is replaced by the new hash alone.
			fpswhisstr = encrypt;
		} else {
			// The history is a comma list of hashes holding at most 10 entries.
			String[] pswHisStrs = fpswhisstr.split(",");
			// Below 10 entries the new hash is appended. For example, three entries become four.
			if (pswHisStrs.length < 10) {
				fpswhisstr = fpswhisstr + "," + encrypt;
			} else {
				// At 10 entries, the oldest is blanked and the leading comma is cut. "h1,...,h10"
				// becomes "h2,...,h10", and appending the new hash keeps the count at 10.
				pswHisStrs[0] = "";
				fpswhisstr = String.join(",", pswHisStrs).substring(1);
				fpswhisstr = fpswhisstr + "," + encrypt;
			}
		}

		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);

			conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);

			String sql;

			// The id is read twice from the same user field, so a found user leads to the UPDATE.
			// An empty id selects the INSERT.
			if (uid != null && uid.trim().length() != 0) {
				sql = "UPDATE t_sec_user_u set fpassword = ?,FPSWEFFECTIVEDATE=?,fpswhisstr=?,fislocked=?,ferrcount=? where fid = ?";
				stmt = conn.prepareStatement(sql);
			} else {
				// The INSERT lists its columns in the same order as the UPDATE's placeholders, so
				// both share the binding code below.
				sql = "INSERT INTO t_sec_user_u (fpassword,FPSWEFFECTIVEDATE, fpswhisstr,fislocked,ferrcount,fid ) VALUES (?, ?,?,?,?,?)";
				stmt = conn.prepareStatement(sql);
			}
			// The effective date is set to now. The lock flag is cleared and the error count is
			// zeroed, so a locked user can sign in with the new password.
			Date now = new Date();
			Timestamp sqlDate = new Timestamp(now.getTime());
			stmt.setString(1, encrypt);
			stmt.setTimestamp(2, sqlDate);
			stmt.setString(3, fpswhisstr);
			stmt.setString(4, "0");
			stmt.setInt(5, 0);
			stmt.setLong(6, Long.parseLong(fid));

			// The row count decides success. Zero rows gives the failure message, but the caches
			// are still cleared below.
			int update = stmt.executeUpdate();
			// On success the change is written to the operation log with the organization from the
			// user's ERP info, and the phone's SMS send counts are cleared.
			if (update > 0) {
				Map<String, String> userInfo = LoginUserService.getErpUserInfoByUserId(currentAccount,fid, lang.toString());
				MLogUtils.addLog(currentAccount, String.valueOf(fid), userInfo.get("forgid"), "修改用户密码",
						"修改用户密码成功", "ResetPasswordAction_49", "ResetPasswordAction_50",
						LoginClientEnum.WEB, NetAddressUtils.getRemoteHost(servletRequest));
				mpData.put(SUCCESS, true);
				LoginUtils.clearSmsSendTimes(currentCenter.getAccountId(), fphone);
			} else {
				mpData.put(SUCCESS, false);
				mpData.put(MSG, ResManager.loadKDString("重置密码失败!", "ResetPasswordAction_25", BOS_LOGIN, new Object[0]));
			}
			
			// Both clean-ups run whether or not the row was written.
			removePasswordCache(fusername, fphone, femail);
			// 清除密码错误信息缓存及获取值缓存
			clearCache(currentCenter, phone, userKey, fid);
			String result = JSONUtils.toString(mpData);
			ActionUtil.writeResponseJson(servletResponse, result);
		} catch (SQLException e) {
			// Errors from the SQL and from the logging calls are rethrown as a KDException after
			// logging.
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection, new Object[] {
					ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + e.getMessage() });
		} catch (Exception e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection, new Object[] {
					ErrorCodeUtils.getDBIntralError() + ErrorCodeUtils.getSlipSignerror() + e.getMessage() });
		} finally {
			// Only the statement and the connection are opened in this part, so only they are
			// closed.
			SQLUtils.cleanup(stmt, conn);
		}
	}

	/**
	 * 清理缓存
	 * @param currentCenter
	 * @param phone
	 * @param userKey
	 * @param fid
	 */
	private void clearCache(Account currentCenter, String phone, String userKey, String fid) {
		//清除密码错误登录次数缓存
		StrategeUtils.clearPasswordWrongTimes(currentCenter, fid, LoginClientEnum.WEB.toString());
		// Blanking these entries makes the reset codes, the random code, the emailed link and the
		// warning session single-use. Entries for the flow not in use are blanked as well and have
		// no effect.
		CacheLoginData.setAttribute(RESETPWD, phone, "");
		CacheLoginData.setAttribute(RESETPWD, phone + NUMBER, "", 0);
		CacheLoginData.setAttribute(RESETPWD, phone + RANDOM_CODE, "", 0);
		// With an empty userKey, as in the phone flow, this blanks only the bare prefix key.
		CacheLoginData.setAttribute(RESETPWD, FIND_PSW_BY_EMAIL_KEY + userKey, "", 0);
		// The key is built the same way resetPassword read it in the warning flow: accountId,
		// phone and the suffix.
		CacheLoginData.setAttribute(PASSWORD_WARNING, currentCenter.getAccountId() + "-" + phone + "-verifyCode", "", 0);
	}

	/**
	 * Drops locally cached login passwords keyed by user name, phone and email with a fixed
	 * suffix, and always the administrator entry too.
	 */
	private void removePasswordCache(String fusername, String fphone, String femail) {
		// Each key is the value followed by this suffix. An empty field gives just the suffix.
		String loginPassword = "s_login_password";
		LocalCacheUtils.remove(fusername + loginPassword);
		LocalCacheUtils.remove(fphone + loginPassword);
		LocalCacheUtils.remove(femail + loginPassword);
		LocalCacheUtils.remove("administrator" + loginPassword);
	}

	/**
	 * 激活接口
	 * 
	 * @param servletRequest
	 * @param servletResponse
	 * @throws IOException
	 */
	public void activeUser(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws IOException {
		// 国际化多语言设置
		Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
		// Activates a user through the remote service and sets the first password. It needs the
		// random code from getActiveCode and the code sent to the user.
		LoginLangUtils.setLang(lang);

		try {
			// The same submit check as resetPassword, with its refusal returned as JSON.
			LoginUtils.forcePOSTSubmitCheck(servletRequest);
		} catch (KDException ex) {
			logger.error("activeUser异常", ex);
			ErrorCode code = ex.getErrorCode();
			String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
			ActionUtil.writeResponseJson(servletResponse, resp);
			return;
		}

		Map<String, Object> mpData = new HashMap<>(8);
		// The phone parameter takes priority; the eMail parameter is used only when phone is
		// blank.
		String account = servletRequest.getParameter(PHONE);
		if (kd.bos.dataentity.utils.StringUtils.isBlank(account)) {
			account = servletRequest.getParameter(E_MAIL);
		}

		String accountIdParameter = servletRequest.getParameter(ACCOUNT_ID);
		// 获取数据中心账号
		String tenantNo = RevProxyUtil.getTenantCode(servletRequest);
		// Resolved before the tenant check, while the check below still stops an empty tenant
		// code.
		Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantNo);
		// 获取数据中心账号信息
		if (isEmpty(tenantNo)) {
			// The reply uses the "error" key, as in the other activation steps.
			mpData.put(SUCCESS, false);
			mpData.put(ERROR, ResManager.loadKDString(DATACENTER_EXCEPTION_MSG, RESET_PASSWORD_ACTION_7, BOS_LOGIN,
					new Object[0]));
			String result = JSONUtils.toString(mpData);
			ActionUtil.writeResponseJson(servletResponse, result);
			return;
		}
		// 图片验证码校验
		String vCode = servletRequest.getParameter(V_CODE);
		String token = servletRequest.getParameter("token");
		// verifyCode is the pass marker in activepwd written by getCloudPhoneCode. vCodeCache is
		// the image text or flag in the reset region.
		String verifyCode = CacheLoginData.getAttribute(ACTIVEPWD, account + token);
		String vCodeCache = CacheLoginData.getAttribute(RESETPWD, account + token);
		// The request is rejected only when there is no pass marker, a vCode was sent, a cached
		// value exists, and that value differs from vCode ignoring case. In any other combination
		// it moves on.
		if (kd.bos.login.utils.StringUtils.isEmpty(verifyCode) && kd.bos.login.utils.StringUtils.isNotEmpty(vCode)
				&& kd.bos.util.StringUtils.isNotEmpty(vCodeCache) && !vCodeCache.equalsIgnoreCase(vCode)) {
			mpData.put(SUCCESS, false);
			mpData.put(LEVEL, 2);
			mpData.put(ERROR, ResManager.loadKDString("输入图形验证码错误，请重新输入。", "ResetPasswordAction_2", BOS_LOGIN, new Object[0]));
			String result = JSONUtils.toString(mpData);
			ActionUtil.writeResponseJson(servletResponse, result);
			return;
		}

		// 管理员不需要激活
		if (AdminUtils.getAdminList().contains(account)) {
			// Admin names are refused before any remote call.
			mpData.put(SUCCESS, false);
			mpData.put(ERROR, ResManager.loadKDString("管理员不需要激活", "ResetPasswordAction_17", BOS_LOGIN, new Object[0]));
			String result = JSONUtils.toString(mpData);
			ActionUtil.writeResponseJson(servletResponse, result);
			return;
		}

		// The code must equal the one getActiveCode cached after a successful send. A missing or
		// different code is reported like a wrong SMS code.
		String randomCode = servletRequest.getParameter(RANDOM_CODE);
		String randomCodeCache = CacheLoginData.getAttribute(ACTIVEPWD, account + RANDOM_CODE);
		if (kd.bos.util.StringUtils.isEmpty(randomCodeCache) || kd.bos.util.StringUtils.isEmpty(randomCode) || !randomCode.equals(randomCodeCache)) {
			mpData.put(SUCCESS, false);
			mpData.put(ERROR, ResManager.loadKDString("短信验证码输入有误，请重新输入。", "ResetPasswordAction_15", BOS_LOGIN, new Object[0]));
			String result = JSONUtils.toString(mpData);
			ActionUtil.writeResponseJson(servletResponse, result);
			return;
		}
		String code = servletRequest.getParameter("code");
		String password = servletRequest.getParameter("password");
		String accessKey = servletRequest.getParameter("accessKey");
		// The account value takes part in decrypting the password, as the phone does in
		// resetPassword.
		password = LoginUtils.getDecryptedPassword(password, account, accessKey, currentCenter.getAccountId());
		// The policy result map becomes mpData. When it passes, later keys are added to that same
		// map.
		mpData = PswStrategyService.customVerifyPassword(password);
		if (null != mpData.get(SUCCESS) && !(Boolean) mpData.get(SUCCESS)) {
			String result = JSONUtils.toString(mpData);
			ActionUtil.writeResponseJson(servletResponse, result);
			return;
		}
		// Uses this class's own lookup, which also requires a license row and an enabled,
		// non-forbidden user.
		Map<String, String> paramMap = getUserInfo(currentCenter, account);
		if (paramMap == null || paramMap.isEmpty()) {
			mpData.put(SUCCESS, false);
			mpData.put(MSG, ResManager.loadKDString(REGISTED_MSG, "ResetPasswordAction_9",
					BOS_LOGIN, new Object[0]));
			String result = JSONUtils.toString(mpData);
			ActionUtil.writeResponseJson(servletResponse, result);
			return;
		}

		// The per-user policy runs with a null history, because a user being activated has no
		// earlier passwords here.
		Map<String, Object> verifyPwdResult = PswStrategyService.verifyPwdByStrategy(currentCenter, Long.parseLong(paramMap.get("fid")), password, null);
		if (verifyPwdResult != null && verifyPwdResult.get(SUCCESS) != null && !(Boolean) verifyPwdResult.get(SUCCESS)) {
			mpData.put(SUCCESS, false);
			mpData.put(MSG, verifyPwdResult.get(MSG));
			String result = JSONUtils.toString(mpData);
			ActionUtil.writeResponseJson(servletResponse, result);
			return;
		}

		Boolean success = false;
		String responseData = "";

		// 先删除缓存
		ParametersUtils.removeUserInfoBykey(currentCenter, account);
		// The user-info cache is removed first, so later reads see the activated state. The remote
		// check is signed over the stored contact value.
		Map<String, Object> result = verifyCloudCode(currentCenter, account, code);

		// An empty result, such as after a network failure, skips every branch and leaves success
		// false, which yields the generic activation failure.
		if (null != result && result.size() > 0) {
			String uid = "";
			// On errcode "0" the remote uid, or "0" when it is absent, is written to the ERP user
			// found by email or by phone.
			if (result.get(ERRCODE) != null && "0".equals(String.valueOf(result.get(ERRCODE)))) {
				Map<String, Object> data = null != result.get("data") ? (Map<String, Object>) result.get("data") : null;
				if (null != data) {
					uid = null != data.get("uid") ? data.get("uid").toString() : "0";
				} else {
					uid = "0";
				}
				boolean isEmail = ValidationUtils.isEmail(account);
				if (isEmail) {
					success = LoginUserService.updateErpUserInfoByEmail(currentCenter, account, uid);
				} else {
					success = LoginUserService.updateErpUserInfoByPhone(currentCenter, account, uid);
				}
			} else if (result.get(ERRCODE) != null && "4006".equals(String.valueOf(result.get(ERRCODE)))) {
				// errcode 4006 has its own license-sync message, as in getActiveCode.
				mpData.put(MSG, ResManager.loadKDString("系统未注册，请先联系管理员同步许可。",
						"ResetPasswordAction_80", BOS_LOGIN, new Object[0]));
				mpData.put(SUCCESS, false);
			} else {
				mpData.put(SUCCESS, false);
				// English requests get the remote "description" field; all other languages get
				// description_cn.
				if (lang != null && (lang.name().equalsIgnoreCase("en") || lang.name().equalsIgnoreCase("en_US"))) {
					mpData.put(MSG, result.get("description"));
				} else {
					mpData.put(MSG, result.get(DESCRIPTION_CN));
				}
				responseData = JSONUtils.toString(mpData);
				ActionUtil.writeResponseJson(servletResponse, responseData);
				return;
			}

		}

		// 激活成功后重置密码
		if (success) {
			// 更新密码
			password = PasswordEncryptUtil.getEncryptePasswordWithSalt(password,
					LoginUtils.getCorrectUserIDSalt(paramMap.get("fid")));
			// The password is hashed with a salt from the user's fid before resetPsw stores it
			// together with the activation flag.
			boolean resetPsw = resetPsw(currentCenter, account, password);
			if (resetPsw) {
				mpData.put(SUCCESS, true);
			} else {
				mpData.put(SUCCESS, false);
				mpData.put(MSG, ResManager.loadKDString("激活成功,密码重置失败", "ResetPasswordAction_28", BOS_LOGIN, new Object[0]));
			}
			// The privacy policy is signed for the user even when the password write failed.
			PrivacyPolicyService.signPrivacyPolicy(servletRequest, paramMap.get("fid"));
			// Removes an activepwd entry keyed "prodInstId" + account + account id.
			StringBuilder keyStr = new StringBuilder("prodInstId").append(account).append(currentCenter.getAccountId());
			CacheLoginData.remove(ACTIVEPWD, keyStr.toString());
		} else {
			// Reached when the ERP update returned false or the remote result had no success code.
			mpData.put(SUCCESS, false);
			mpData.put(MSG, ResManager.loadKDString("用户激活失败", "ResetPasswordAction_29", BOS_LOGIN, new Object[0]));
		}
		responseData = JSONUtils.toString(mpData);
		ActionUtil.writeResponseJson(servletResponse, responseData);
	}

	/**
	 * 激活用户并修改密码
	 * 
	 * @param currentAccount
	 * @param account
	 * @param password
	 * @return
	 */
	private boolean resetPsw(Account currentAccount, String account, String password) {
		// Marks the user activated and sets the hashed password in one UPDATE. The user is found
		// by email or phone among enabled users of types 1 to 5.
		Connection conn = null;
		PreparedStatement stmt = null;

		String sql;
		try {
			// A missing configuration is thrown as configNotFound, which the catch below then
			// wraps again as a connection error.
			Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
			if (dataBaseProperties == null) {
				logger.error(ErrorCodeUtils.getDBGetError());
				throw new KDException(BosErrorCode.configNotFound, new Object[] { ErrorCodeUtils.getDBGetError() });
			}
			conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);

			// The subquery must yield one fid; the database raises an error when it yields more
			// than one, and that error is rethrown.
			if (ValidationUtils.isEmail(account)) {
				sql = "UPDATE t_sec_user_u SET FISACTIVED = '1' , FPASSWORD = ? where fid = (SELECT fid from t_sec_user where FENABLE = '1' and FEMAIL = ? AND FUSERTYPE IN ('1','2','3','4','5'))";
			} else {
				sql = "UPDATE t_sec_user_u SET FISACTIVED = '1' , FPASSWORD = ? where fid = (SELECT fid from t_sec_user where FENABLE = '1' and FPHONE = ? AND FUSERTYPE IN ('1','2','3','4','5'))";
			}

			stmt = conn.prepareStatement(sql);
			stmt.setString(1, password);
			stmt.setString(2, account);

			// Zero rows means no enabled user of an allowed type matched, reported as false.
			int update = stmt.executeUpdate();
			if (update <= 0) {
				return false;
			}

			return true;
		} catch (SQLException e) {
			// Unlike the private activeUser, failures here are rethrown as a KDException rather
			// than returned as false.
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection, new Object[] {
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage() });
		} catch (Exception e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection, new Object[] {
					ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN + e.getMessage() });
		} finally {
			SQLUtils.cleanup(stmt, conn);
		}

	}

	/**
	 * 验证CODE
	 * 
	 * @param currentCenter
	 * @param account
	 * @param vcode
	 * @return
	 */
	private Map<String, Object> verifyCloudCode(Account currentCenter, String account, String vcode) {
		// Sends the user's code to the remote verifying endpoint and returns the parsed JSON reply
		// as a map. It returns an empty map when the call fails or nothing comes back.
		Map<String, Object> result = new HashMap<>();

		// The same base URL as getActiveCode, with the verifying path appended.
		StringBuilder url = new StringBuilder(getBaseUrl());
		url.append("clouderp/account/vcode/verifying");

		try {
			// One timestamp is shared by the signature and the query string.
			long t1 = System.currentTimeMillis();

			// 1.获取该用户的信息（通过ERP获取）
			Map<String, String> paramMap = LoginUserService.getUserInfo(currentCenter, account);
			// A missing user gives a map with success and error but no errcode, so callers see no
			// success code.
			if (paramMap == null) {
				result.put(SUCCESS, false);
				result.put(ERROR, ResManager.loadKDString(REGISTED_MSG, "ResetPasswordAction_9",
						BOS_LOGIN, new Object[0]));
				return result;
			}
			// uid is always "0", matching the send request.
			String uid = "0";

			// 2.获取产品实例code（通过ERP获取）prodInstId
			List<Map<String, Object>> productList = LicenseService.getProductList(currentCenter);

			// Any exception is logged and leaves the map empty, including an empty product list
			// failing at get(0).
			Map<String, Object> product = productList.get(0);

			Object clientId = product.get("clientId");
			Object clientSecret = product.get("clientSecret");
			Object prodInstId = product.get("prod_inst_code");

			// The same fallbacks as getActiveCode, so the signatures on the send and the verify
			// requests use the same credentials.
			if (ObjectUtils.isEmpty(clientId)) {
				clientId = getCloudClientId();
			}
			if (ObjectUtils.isEmpty(clientSecret)) {
				clientSecret = getClientSecret();
			}

			// 3.构造数字签名
			String phone2 = paramMap.get(PHONE);

			// The contact value comes from the user record, not from the request. The signature
			// covers clientId, secret, uid, instance code, contact, code and timestamp, in that
			// order.
			StringBuilder s = new StringBuilder();
			s.append(clientId).append(clientSecret).append(uid).append(prodInstId).append(phone2).append(vcode)
					.append(t1);

			// Only the digest is sent; the secret stays out of the URL.
			String signiture = TransferUtil.sha1(s.toString());

			// Whether to send email or phone is decided by the stored value's format.
			boolean isEmail = ValidationUtils.isEmail(phone2);
			// 4.发送请求
			if (isEmail) {
				// 请求地址（GET请求）
				url.append(CLIENT_ID2).append(clientId).append(UID_STR).append(uid)
						.append(PROD_INST_CODE_STR).append(prodInstId).append("&vcode=").append(vcode)
						.append(TIMESTAMP_STR).append(t1).append("&email=").append(phone2).append(SIGNITURE_STR)
						.append(signiture);
			} else {
				// 请求地址（GET请求）
				url.append(CLIENT_ID2).append(clientId).append(UID_STR).append(uid)
						.append(PROD_INST_CODE_STR).append(prodInstId).append("&vcode=").append(vcode)
						.append(TIMESTAMP_STR).append(t1).append("&phone=").append(phone2).append(SIGNITURE_STR)
						.append(signiture);
			}

			// 5.返回值
			String returnValue = HttpClientUtils.get(url.toString());
			// The raw reply is logged before parsing.
			logger.info("verifyCloudCode : returnValue = " + returnValue);
			// The whole reply replaces the map, so callers read errcode, data and the description
			// fields directly.
			if (returnValue != null && returnValue.length() > 0) {
				result = (Map<String, Object>) JSONObject.parseObject(returnValue, Map.class);
			}
		} catch (Exception e) {
			// Any exception, including a malformed reply, is logged and leaves whatever map was
			// built so far.
			logger.error("verifyCode error == " + e);
		}
		return result;

	}

	/**
	 * Rewrites the digit string so that no two neighbouring digits are equal. Each digit that
	 * equals its left neighbour is raised by one, with '9' wrapping to '0'.
	 */
	private String modifyPhoneCode(String msg) {
		char chars[] = msg.toCharArray();
		// The scan runs left to right over already-changed characters, so a change can cascade.
		// "1223" becomes "1233" and then "1234".
		for (int i = 0; i < msg.length() - 1; i++) {
			if (chars[i] == chars[i + 1]) {
				chars[i + 1]++;
				// 57 is '9' and 48 is '0' in ASCII. For example, "199992" becomes "190902",
				// because the second and fourth '9' each wrap to '0'.
				if (chars[i + 1] == (char) (57 + 1)) {
					chars[i + 1] = (char) (48);
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append(chars);
		msg = sb.toString();
		return msg;
	}

	/**
	 * 获取云平台短信验证码
	 * 
	 * @param servletRequest
	 * @param servletResponse
	 * @throws IOException
	 */
	public void getCodeFromCloudPlatform(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
			throws IOException {
		// Sends an activation code without the picture step. It keeps only the tenant check, the
		// admin refusal and the resend lock from getCloudPhoneCode.
		Map<String, Object> mpData = new HashMap<>();
		// 获取accountId及tenantCode
		String accountIdParameter = servletRequest.getParameter(ACCOUNT_ID);
		String phone = servletRequest.getParameter(PHONE);
		// The tenant code comes from the request through RevProxyUtil.
		String tenantNo = RevProxyUtil.getTenantCode(servletRequest);
		// 获取数据中心账号信息
		if (isEmpty(tenantNo)) {
			mpData.put(SUCCESS, false);
			mpData.put(ERROR, ResManager.loadKDString(DATACENTER_EXCEPTION_MSG, RESET_PASSWORD_ACTION_7, BOS_LOGIN,
					new Object[0]));
			String result = JSONUtils.toString(mpData);
			ActionUtil.writeResponseJson(servletResponse, result);
			return;
		}
		// The account is resolved only after the tenant code is known to be present.
		Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantNo);
		// 判断是否为管理员
		if (AdminUtils.getAdminList().contains(phone)) {
			mpData.put(SUCCESS, false);
			mpData.put(ERROR, ResManager.loadKDString("管理员不需要激活", "ResetPasswordAction_17", BOS_LOGIN, new Object[0]));
			String result = JSONUtils.toString(mpData);
			ActionUtil.writeResponseJson(servletResponse, result);
			return;
		}
		// 校验是否获取过
		String attribute = CacheLoginData.getAttribute(ACTIVEPWD, phone);
		// The bare-phone entry in activepwd is the resend lock that getActiveCode writes.
		if (attribute != null && attribute.trim().length() != 0) {
			mpData.put(SUCCESS, false);
			mpData.put(LEVEL, 2);
			mpData.put(ERROR, ResManager.loadKDString("60秒内仅能获取一次验证码，请稍后重试。", "ResetPasswordAction_3", BOS_LOGIN, new Object[0]));
			String result = JSONUtils.toString(mpData);
			ActionUtil.writeResponseJson(servletResponse, result);
			return;
		}
		// getActiveCode's map goes back unchanged, including its random code and countdown.
		mpData = getActiveCode(currentCenter, phone);
		String result = JSONUtils.toString(mpData);
		ActionUtil.writeResponseJson(servletResponse, result);
	}

	/**
	 * 短信验证码校验
	 * 
	 * @param servletRequest
	 * @param servletResponse
	 * @throws IOException
	 */
	public void verifyCode2CloudPlatform(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
			throws IOException {
		// Checks an activation code against the remote service and, on success, flags the user as
		// activated without setting a password.
		Lang lang = LoginLangUtils.getLoginLanguage(servletRequest);
		LoginLangUtils.setLang(lang);

		try {
			// The submit check comes first; its refusal is logged and returned as JSON.
			LoginUtils.forcePOSTSubmitCheck(servletRequest);
		} catch (KDException ex) {
			logger.error(ex);
			ErrorCode code = ex.getErrorCode();
			String resp = LoginUtils.getLoginResponse(String.valueOf(code.getCode()), ex.getMessage());
			ActionUtil.writeResponseJson(servletResponse, resp);
			return;
		}

		Map<String, Object> mpData = new HashMap<>();
		// The phone is used both for the remote check and for the database update below.
		String phone = servletRequest.getParameter(PHONE);
		String code = servletRequest.getParameter("code");
		// 获取accountId及tenantCode
		String accountIdParameter = servletRequest.getParameter(ACCOUNT_ID);
		String tenantNo = RevProxyUtil.getTenantCode(servletRequest);
		// 获取数据中心账号信息
		if (isEmpty(tenantNo)) {
			mpData.put(SUCCESS, false);
			mpData.put(ERROR, ResManager.loadKDString(DATACENTER_EXCEPTION_MSG, RESET_PASSWORD_ACTION_7, BOS_LOGIN,
					new Object[0]));
			String result = JSONUtils.toString(mpData);
			ActionUtil.writeResponseJson(servletResponse, result);
			return;
		}
		Account currentCenter = AccountUtils.getCorrectAccount(accountIdParameter, tenantNo);
		// success stays false unless the remote reply carries errcode "0".
		Boolean success = false;
		String responseData = "";
		// An empty map from verifyCloudCode skips the branch below and ends as "activation
		// failed".
		Map<String, Object> result = verifyCloudCode(currentCenter, phone, code);

		if (null != result && result.size() > 0 && result.get(ERRCODE) != null) {
			// Any errcode other than "0" returns the remote description_cn directly.
			if (!"0".equals(String.valueOf(result.get(ERRCODE)))) {
				logger.info("verifyCloudCode : errcode = " + result.get(ERRCODE));
				logger.info("verifyCloudCode : description = " + result.get(DESCRIPTION_CN));
				mpData.put(SUCCESS, false);
				mpData.put(MSG, result.get(DESCRIPTION_CN));
				responseData = JSONUtils.toString(mpData);
				ActionUtil.writeResponseJson(servletResponse, responseData);
				return;
			} else {
				success = true;
			}

		}

		// 校验成功后激活用户
		if (success) {
			// The private activeUser matches on FPHONE only, so an email value updates no row and
			// is reported as a failed change.
			boolean isChanged = activeUser(currentCenter, phone);
			if (isChanged) {
				mpData.put(SUCCESS, true);
			} else {
				mpData.put(SUCCESS, false);
				mpData.put(MSG, ResManager.loadKDString("用户信息修改失败", "ResetPasswordAction_38", BOS_LOGIN, new Object[0]));
			}
			responseData = JSONUtils.toString(mpData);
			ActionUtil.writeResponseJson(servletResponse, responseData);
			return;
		} else {
			// Reached when there was no reply or the reply had no errcode.
			mpData.put(SUCCESS, false);
			mpData.put(MSG, ResManager.loadKDString("用户激活失败", "ResetPasswordAction_29", BOS_LOGIN, new Object[0]));
		}
		responseData = JSONUtils.toString(mpData);
		ActionUtil.writeResponseJson(servletResponse, responseData);
	}

	/**
	 * 激活成功后，更新数据库字段标志
	 * 
	 * @param currentAccount
	 * @param phone
	 * @return
	 */
	private boolean activeUser(Account currentAccount, String phone) {
		// Sets the activated flag for the enabled user with this phone. Errors are logged and
		// returned as false rather than thrown.
		Connection conn = null;
		PreparedStatement stmt = null;

		String sql;
		try {
			Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
			if (dataBaseProperties == null) {
				logger.error(ErrorCodeUtils.getDBGetError());
				throw new KDException(BosErrorCode.configNotFound, new Object[] { ErrorCodeUtils.getDBGetError() });
			}
			conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);

			// The password is not touched; only FISACTIVED is set.
			sql = "UPDATE t_sec_user_u SET FISACTIVED = '1' where fid = (SELECT fid from t_sec_user where FENABLE = '1' and FPHONE = ? )";

			stmt = conn.prepareStatement(sql);
			stmt.setString(1, phone);

			int update = stmt.executeUpdate();
			if (update <= 0) {
				return false;
			}

			return true;
		} catch (SQLException e) {
			// Both SQL and other errors become a plain false for the caller.
			logger.error(e);
			return false;
		} catch (Exception e) {
			logger.error(e);
			return false;
		} finally {
			SQLUtils.cleanup(stmt, conn);
		}
	}

	/**
	 * Returns license-expiry notices for the login page; multi-center systems get only the
	 * overTime flag.
	 */
	public void validateLicDate(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Map<String, Object> mpData = new HashMap<>(8);
		mpData.put("overTime", false);

		// Multi-center systems skip the license lookup and reply with overTime false alone.
		if (LoginUtils.isMCSystem()) { // 多中心系统不进行授权校验
			String result = JSONUtils.toString(mpData);
			ActionUtil.writeResponseJson(response, result);
			return;
		}

		// A new LicenseServiceImpl is created per call, and its notice list is returned unchanged.
		ILicenseService licenseService = new LicenseServiceImpl();
		List<Map<String, Object>> list = licenseService.getLicenseExpireNotice();
		mpData.put("licenseList", list);
		String result = JSONUtils.toString(mpData);
		ActionUtil.writeResponseJson(response, result);
	}

	/**
	 * 两个日期相差天数 date2的日期要大一些
	 * 
	 * @param date1
	 * @param date2
	 * @return
	 */
	public static int differentDays(Date date1, Date date2) {
		// Counts calendar days from date1 to date2, ignoring the time of day. This is correct when
		// date2's year is not earlier than date1's.
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);

		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);

		int day1 = cal1.get(Calendar.DAY_OF_YEAR);
		int day2 = cal2.get(Calendar.DAY_OF_YEAR);

		int year1 = cal1.get(Calendar.YEAR);
		int year2 = cal2.get(Calendar.YEAR);
		// When the years differ, the full length of every year from year1 up to but not including
		// year2 is added.
		if (year1 != year2) {
			int timeDistance = 0;
			for (int i = year1; i < year2; i++) {
				// Leap years are those divisible by 4 but not by 100, or divisible by 400.
				if (i % 4 == 0 && i % 100 != 0 || i % 400 == 0) {
					timeDistance += 366;
				} else {
					timeDistance += 365;
				}
			}
			// For example, date1 on day 365 of a non-leap year and date2 on day 1 of the next year
			// gives 365 + (1 - 365) = 1.
			return timeDistance + (day2 - day1);
		}
		// Within one year the result is just the difference in day-of-year, and it is negative
		// when date1 is later.
		return day2 - day1;
	}

	/**
	 * Returns a copy of the given moment moved 30 days back by calendar arithmetic, so it crosses
	 * month and year boundaries.
	 */
	protected Date getPreDate(Date holdDate) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(holdDate);
		// Subtracting from DAY_OF_MONTH rolls the month and year as needed.
		calendar.add(Calendar.DAY_OF_MONTH, -30);
		Date utilDate = calendar.getTime();
		return new Date(utilDate.getTime());
	}

	/**
	 * Finds the enabled user with this email and reads the email channel and template from the wfs
	 * database. It then mails a reset link and caches the link key for 30 minutes.
	 */
	private Map<String, Object> sendEmail(HttpServletRequest servletRequest, Account currentCenter, String email) {
		// The map starts as a failure with a generic message; success is set only at the very end,
		// after the mail is sent.
		Map<String, Object> mpData = new HashMap<>(4);
		mpData.put(SUCCESS, false);
		mpData.put(MSG, Resources.getString("邮件发送失败", "ResetPasswordAction_44", BOS_LOGIN, new Object[0]));

		Connection conn = null;
		Connection connwfs = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sql;
		try {
			Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentCenter);
			if (dataBaseProperties == null) {
				logger.error(ErrorCodeUtils.getDBGetError());
				throw new KDException(BosErrorCode.configNotFound, new Object[] { ErrorCodeUtils.getDBGetError() });
			}
			// Two connections are used: the tenant database for the user, and the database routed
			// by "wfs" for the mail channel and template.
			conn = MCDBUtil.getConnection(currentCenter, dataBaseProperties);
			// A missing wfs configuration is raised as a configuration error, which the generic
			// catch turns into a returned message.
			Properties wfsProperties = AccountUtils.getTenantDBInfoByRoutekey(currentCenter, "wfs");
			if (wfsProperties == null) {
				logger.error(ErrorCodeUtils.getDBGetError());
				throw new KDException(BosErrorCode.configNotFound, new Object[] { ErrorCodeUtils.getDBGetError() });
			}
			connwfs = MCDBUtil.getConnection(wfsProperties);

			// The user must be enabled, not forbidden and not of user type 7. The aliases become
			// template placeholder names.
			sql = "SELECT t.fid id,t.ftruename ftruename,t.fsimplepinyin simplepinyin,t.ffullpinyin fullpinyin,t.fnumber fnumber,t.fusertype usertype,t.fidcard idcard,t.fbirthday birthday,t.fgender gender,t.fphone phone,t.femail email FROM t_sec_user t LEFT JOIN t_sec_user_u u on t.fid = u.fid WHERE femail = ? AND fenable = '1' AND u.fisforbidden = '0' AND fusertype != '7' ";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, email);

			rs = stmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			int columnCount = rsmd.getColumnCount();
			Map<String, Object> values = new HashMap<>();
			String userId = "";
			// Only the first matching row is used. Its id becomes the value that the mailed key
			// maps to.
			if (rs.next()) {
				userId = rs.getString(1);
				for (int i = 0; i < columnCount; i++) {
					// Labels are lowercased. fnumber is stored as {number}, ftruename as {name},
					// and every other alias under its own name, such as {email}.
					String columnLabel = rsmd.getColumnLabel(i + 1).toLowerCase(Locale.ENGLISH);
					if (columnLabel.equals("fnumber")) {
						values.put(NUMBER, rs.getObject(columnLabel));
					} else if (columnLabel.equals("ftruename")) {
						values.put("name", rs.getObject(columnLabel));
					} else {
						values.put(columnLabel, rs.getObject(columnLabel));
					}
				}
			} else {
				// No eligible row was found. checkUserEnable decides between the "disabled" text
				// and the "not registered" text.
				boolean isEnable = LoginUserService.checkUserEnable(currentCenter, email);
				if (isEnable) {
					mpData.put(MSG,
							Resources.getString("用户已被禁用。", "ResetPasswordAction_59", BOS_LOGIN, new Object[0]));
				} else {
					mpData.put(MSG, Resources.getString(REGISTED_MSG, "ResetPasswordAction_45",
							BOS_LOGIN, new Object[0]));
				}
				return mpData;
			}

			// The first email channel row supplies the SMTP settings. With no row, the page is
			// told to configure a channel.
			sql = "SELECT fsmtphost,fsmtpport,fusername, fpassword,ffromaccount,fdomain,ftls FROM t_msg_channel where fcategory = 'email'";
			stmt = connwfs.prepareStatement(sql);

			rs = stmt.executeQuery();

			String smtpHost = "";
			String smtpPort = "";
			String fromAccount = "";
			String fromUsername = "";
			String domain = "";
			String ftls = "";

			if (rs.next()) {
				smtpHost = rs.getString(1);
				smtpPort = rs.getString(2);
				String username = rs.getString(3);
				String password = rs.getString(4);
				fromAccount = rs.getString(5);
				// The SMTP user name doubles as the sender's display name.
				fromUsername = rs.getString(3);
				domain = rs.getString(6);
				ftls = rs.getString(7);

				// These are the JVM-wide system properties. Each SMTP key is set or removed on
				// every call, so one tenant's domain, TLS or SSL settings do not carry over to the
				// next.
				Properties props = System.getProperties();

				// A non-empty domain enables NTLM authentication for that domain.
				if (StringUtils.isNotEmpty(domain)) {
					props.put("mail.smtp.auth.ntlm.domain", domain);
					logger.info("sendEmail--email domain is setted");
				} else {
					props.remove("mail.smtp.auth.ntlm.domain");
				}

				// ftls "1" turns on STARTTLS.
				if (kd.bos.util.StringUtils.isNotEmpty(ftls) && "1".equals(ftls)) {
					props.put("mail.smtp.starttls.enable", "true");
				} else {
					props.remove("mail.smtp.starttls.enable");
				}

				// Port 465 turns on implicit SSL through the SSL socket factory; any other port
				// removes those keys.
				if ("465".equals(smtpPort)) {
					props.put("mail.smtp.ssl.enable", "true"); // SSL
					props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
				} else {
					props.remove("mail.smtp.ssl.enable");
					props.remove("mail.smtp.socketFactory.class");
				}
				props.setProperty("mail.smtp.host", smtpHost);
				props.setProperty("mail.smtp.socketFactory.fallback", "false");
				props.setProperty("mail.smtp.port", smtpPort);
				props.setProperty("mail.smtp.socketFactory.port", smtpPort);
				props.setProperty("mail.smtp.auth", "true");
				// Connect and read timeouts are 100000 milliseconds each.
				props.setProperty("mail.smtp.connectiontimeout", "100000");
				props.setProperty("mail.smtp.timeout", "100000");

				// Forces IPv4 for the whole JVM before the session is built.
				System.setProperty("java.net.preferIPv4Stack", "true");
				// The stored channel password is decoded only when the session asks for
				// credentials.
				Session session = Session.getInstance(props, new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(username, Encrypters.decode(password));
					}
				});
				session.setDebug(false);
				logger.info("TenantId" + email + RevProxyUtil.getTenantCode(servletRequest));

				String domainurl = RevProxyUtil.getURLContextPath(servletRequest);
				logger.info("domainurl" + email + domainurl);
				// 不配则取默认地址
				if (kd.bos.util.StringUtils.isEmpty(domainurl)) {
					// When the proxy gives no context path, the tenant's default domain URL is
					// used.
					domainurl = UrlService.getDomainContextUrlByTenantCode((RevProxyUtil.getTenantCode(servletRequest)));
				}
				logger.info("domainurl" + email + domainurl);
				// The 128-character random key becomes userKey in the link. resetPassword uses it
				// to find the user id.
				String key = kd.bos.login.utils.StringUtils.randomWord(128);

				StringBuilder sb = new StringBuilder();
				// A custom template for this scene is read only in the zh_CN locale. Its JSON may
				// replace the subject (emailTitle) and the body (emailContent).
				sql = "select l.fmsgtemplate from t_msg_template t inner join t_msg_template_l l on t.fid = l.fid where t.fmsgscene = 'findPswByEmail' and t.fmsgchannel = 'email' and t.fmsgentity = 'bos_user' and l.flocaleid  = 'zh_CN' ";
				stmt = connwfs.prepareStatement(sql);
				rs = stmt.executeQuery();
				// The built-in body uses the {name} and {url} placeholders.
				String templateMsg = "<p>尊敬的 {name} ：&nbsp;</p><p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;如您的密码已遗忘，点击下方链接进入重置，</p><p>并妥存您的用户名和密码。&nbsp;</p><p>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;此邮件无需回复。感谢您的支持。&nbsp;&nbsp;</p><p><a href=\"{url}\" target=\"_blank\">{url}</a><br></p>";
				String subject = Resources.getString("用户重设密码说明", "ResetPasswordAction_46", BOS_LOGIN, new Object[0]);

				if (rs.next()) {
					String fmsgtemplate = rs.getString(1);
					if (fmsgtemplate != null) {
						JSONObject json = JSONObject.parseObject(fmsgtemplate);
						if (null != json.get("emailTitle")) {
							subject = json.get("emailTitle").toString();
						}
						if (null != json.get("emailContent")) {
							templateMsg = json.get("emailContent").toString();
						}
					}
				}
				// 处理地址中多个/的问题
				if (kd.bos.util.StringUtils.isNotEmpty(domainurl) && domainurl.endsWith("/")) {
					// A trailing slash is cut so that the link does not get a double slash before
					// "/login.html".
					domainurl = domainurl.substring(0, domainurl.length() - 1);
				}
				// The language parameter is URL-encoded. When it is absent, StringBuilder appends
				// the text "null".
				String lang = servletRequest.getParameter("language");
				// 请求参数写入邮件链接前需编码，防止注入
				sb.append(domainurl).append("/login.html?userKey=").append(key).append("&language=")
						.append(lang == null ? null : URLEncoder.encode(lang, UTF_8))
						.append("#findPassword");
				// {url} is replaced first, then each column placeholder in the body and subject.
				// Null column values become two spaces.
				templateMsg = templateMsg.replace("{url}", sb.toString());
				// Only placeholders matching a selected column are filled; any others stay as they
				// are.
				for (Map.Entry<String, Object> entry : values.entrySet()) {
					templateMsg = templateMsg.replace("{" + entry.getKey() + "}",
							null != entry.getValue() ? entry.getValue().toString() : "  ");
					subject = subject.replace("{" + entry.getKey() + "}",
							null != entry.getValue() ? entry.getValue().toString() : "  ");
				}
				MimeMessage msg = new MimeMessage(session);
				msg.setFrom(new InternetAddress(fromAccount, fromUsername));
				msg.setRecipient(Message.RecipientType.TO, new InternetAddress(email));

				MimeBodyPart mbp = new MimeBodyPart();
				String contentType = "text/html;charset=UTF-8";
				// Line breaks are stripped from the subject before it goes into the header.
				msg.setSubject(SecurityUtils.replaceCrlf(subject));
				mbp.setContent(templateMsg, contentType);

				Multipart mp = new MimeMultipart();
				mp.addBodyPart(mbp);
				msg.setContent(mp);
				msg.setSentDate(new Date());

				// Nothing is cached until Transport.send returns, so a failed send leaves no
				// working link.
				Transport.send(msg);
				// The key-to-userId entry and the userId-to-accountId entry both last 1800 seconds
				// (30 minutes).
				CacheLoginData.setAttribute(RESETPWD, FIND_PSW_BY_EMAIL_KEY + key, userId, 1800);
				CacheLoginData.setAttribute(RESETPWD, FIND_PSW_BY_EMAIL_KEY + userId, currentCenter.getAccountId(),
						1800);
			} else {
				mpData.put(MSG, ResManager.loadKDString("请联系管理员配置邮件发送渠道。", "ResetPasswordAction_57", BOS_LOGIN, new Object[0]));
				return mpData;
			}
		} catch (MessagingException e) {
			// Authentication failures are detected by the message text with spaces removed. Every
			// other messaging error gets the "check mail server settings" text.
			logger.error(e);
			String msg = e.getMessage();

			// For example, "535 Authentication failed" becomes "535Authenticationfailed", which
			// contains the marker.
			if (StringUtils.isNotEmpty(msg) && msg.replace(" ", "").contains("authenticationfailed")) {
				mpData.put(MSG, ResManager.loadKDString("邮箱认证失败， 请联系管理员。", "ResetPasswordAction_54", BOS_LOGIN, new Object[0]));
			} else {
				mpData.put(MSG,
						ResManager.loadKDString("邮件发送失败，请检查邮箱服务器配置。", "ResetPasswordAction_55", BOS_LOGIN, new Object[0]));
			}
			return mpData;

		} catch (Exception e) {
			// Any other exception's message is returned to the page as it stands.
			logger.error(e);

			e.getMessage();
			mpData.put(MSG, e.getMessage());
			return mpData;
		} finally {
			// The shared rs and stmt variables hold the last result set and statement. They are
			// passed to both clean-ups along with each connection.
			SQLUtils.cleanup(rs, stmt, conn);
			SQLUtils.cleanup(rs, stmt, connwfs);
		}
		// Reached only after a successful send, because every other path returns earlier.
		mpData.put(SUCCESS, true);
		return mpData;
	}

	/**
	 * 获取请求地址
	 *
	 * @return
	 */
	private static String getBaseUrl() {
		// The system property "url" overrides the built-in default remote address.
		String baseConfig = System.getProperty("url");
		if (StringUtils.isEmpty(baseConfig)) {
			baseConfig = "http://api.vendor.example/";
		}
		// The result goes through getPathString before callers append path segments with no
		// leading slash.
		return kd.bos.login.utils.StringUtils.getPathString(baseConfig);
	}

	/**
	 * 获取云平台的clientID
	 *
	 * @return
	 */
	private static String getCloudClientId() {
		// The system property "clientId" overrides the built-in default; this is used only when a
		// product has no clientId.
		String cloudId = System.getProperty("clientId");
		if (StringUtils.isEmpty(cloudId)) {
			cloudId = "YOUR_CLIENT_ID";
		}
		return cloudId;

	}

	/**
	 * 获取云平台的client_secret
	 *
	 * @return
	 */
	private static String getClientSecret() {
		// A configured property is stored encoded and is decoded with Encrypters.
		String clientSecret = System.getProperty("clientSecret");
		if (StringUtils.isNotEmpty(clientSecret)) {
			clientSecret = Encrypters.decode(clientSecret);
		}
		// When the property is absent or decodes to empty, the default parameter "client_param" is
		// used.
		if (kd.bos.util.StringUtils.isEmpty(clientSecret)) {
			clientSecret = DefaultParameterService.getDefaultValueByKey("client_param");
		}
		return clientSecret;
	}

	/**
	 * 检验用户状态
	 * @param mobile
	 * @return
	 */
	private Map<String, Object> checkUserStatus(String mobile, Map<String, Object> mpData) {
		// Marks the map as failed when no user has this mobile, or when every matching user is
		// disabled or forbidden. Otherwise the map comes back unchanged.
		DynamicObject[] userArray = LoginUserService.getUserList(mobile, UserProperType.Mobile, true);
		if (userArray != null && userArray.length > 0) {
			// flag ends true only if each user checked was disabled or forbidden. The first normal
			// user sets it to false and stops the loop.
			boolean flag = false;//true代表被冻结,false代表正常
			for (DynamicObject user : userArray) {
				String fenable = user.getString("enable");
				String fisforbidden = user.getString("isforbidden");
				//已禁用或已冻结
				if ((kd.bos.util.StringUtils.isNotEmpty(fenable) && fenable.equals("0")
						|| "true".equals(fisforbidden))) {
					flag = true;
				} else {
					flag = false;
					break;
				}
			}
			// A disabled or forbidden outcome gives the "user disabled" text.
			if (flag) {
				mpData.put(MSG, Resources.getString("用户已被禁用。", "ResetPasswordAction_59", BOS_LOGIN, new Object[0]));
				mpData.put(SUCCESS, false);
			}
		} else {
			// No user with this mobile gives the not-registered text.
			mpData.put(SUCCESS, false);
			mpData.put(MSG, Resources.getString(REGISTED_MSG, "ResetPasswordAction_9",
					BOS_LOGIN, new Object[0]));
		}
		return mpData;
	}
}
