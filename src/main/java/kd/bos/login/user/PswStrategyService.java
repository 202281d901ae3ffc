/*
 * Applies each user's password strategy to logins in a tenant database: expiry and forewarning,
 * locking after repeated wrong passwords, and checks on password content. Most methods open a
 * tenant connection through AccountUtils and MCDBUtil, read the user's strategy id from
 * t_sec_user_u, swap a zero id for the default strategy id, then read the matching
 * t_perm_pswstrategy row, and release everything through SQLUtils.cleanup in finally. Several of
 * them call updateUserPSW on that fallback path, which opens its own connection and backfills
 * every user row. Lock state is kept both in the t_sec_user_u lock columns and in the
 * StrategeUtils wrong-count store, and unLock resets both. Strategy rows read by
 * getPasswordStrategyByUserId are cached in CacheLoginData under "psw", keyed by strategy id
 * joined with account id.
 */
package kd.bos.login.user;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLTransientConnectionException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dc.utils.MCDBUtil;
import kd.bos.dc.utils.SQLUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.lang.LoginLangUtils;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.utils.Constants;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.login.utils.LoginUtils;
import kd.bos.login.utils.MLogUtils;
import kd.bos.login.utils.PswStrategyUtils;
import kd.bos.login.utils.RegexMatchUtils;
import kd.bos.login.utils.StrategeUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.PasswordEncryptUtil;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

public class PswStrategyService {

	/**
	 * Appended after the tenant id in the "start fetching data" log lines, so each log entry names
	 * both tenant and account.
	 */
	private static final String	ACCOUNT_ID									= ",accountId=";
	private static final String	LOGGER_START_FETCH_DATA									= "@开始取数,租户id=";
	/**
	 * Shared by isPassExpired, getForewarnDay and the deprecated getPasswordStrategyByUserId; the
	 * only parameter is the user fid.
	 */
	private static final String	QUERY_FPSWSTRATEGYID_BY_FID_SQL					= "SELECT fpswstrategyid from t_sec_user_u where fid = ? ";
	/**
	 * 默认密码策略id
	 */
    private static final String DEFAULT_FPSWSTRATEGYID                           = "338333884850648064";
    
	/**
	 * Parameters in order: lock flag, lock time, error count, user id. Locking binds
	 * Constants.YES, now and count+1; unlocking binds Constants.NO, a null date and 0.
	 */
	private static final String UPDATE_PASSWORD_OPERATE_STATE_SQL   = "UPDATE t_sec_user_u set FISLOCKED = ?,FLockedTime= ?,FErrCount=? where fid = ?";
	/**
	 * Pattern for the lock and unlock times shown to the user in lock messages.
	 */
	private static final String YYYY_MM_DD_HH_MM_SS								= "yyyy-MM-dd HH:mm:ss";
	/**
	 * Resource group passed to every ResManager and Resources lookup in this class.
	 */
	private static final String BOS_LOGIN										= "bos-login";
	/**
	 * The three resource keys below hold the pieces of the "locked at X, unlocks after Y" message,
	 * and they are concatenated around two formatted times.
	 */
	private static final String PSW_STRATEGY_SERVICE_0							= "PswStrategyService_0";
	private static final String PSW_STRATEGY_SERVICE_1							= "PswStrategyService_1";
	private static final String PSW_STRATEGY_SERVICE_2							= "PswStrategyService_2";
	private static final String AFTER_AUTO_UNLOCK									=" 后将自动解锁";
	/**
	 * Result-map keys: MESSAGE carries user-facing text, IS_LOCKED a Boolean, SUCCESS the outcome
	 * of a check.
	 */
	private static final String MESSAGE													="message";
	private static final String IS_LOCKED									="isLocked";
	private static final String SUCCESS													="success";
	private static final String RESET_PASSWORD_ACTION_23 = "ResetPasswordAction_23";

	/**
	 * Class-wide logger; SQL failures are logged here before they are wrapped or swallowed.
	 */
	private static Log logger = LogFactory.getLog(PswStrategyService.class);
	
	private static String getDescription() {
		// One shared localized text is used for both the whitespace and the non-Latin-1 checks in
		// customVerifyPSW and customVerifyPassword.
		return ResManager.loadKDString("不能含有空格，中文，非法符号", RESET_PASSWORD_ACTION_23,
				BOS_LOGIN);
	}

	/**
	 * 判断密码是否过期
	 * 
	 * @param currentAccount
	 *            租户数据库信息
	 * @param userId
	 *            用户id
	 * @return 判断结果
	 */
	public static Boolean isPassExpired(Account currentAccount, Long userId) {

		// Stays false when the user row is missing or the strategy validity is 0, so that validity
		// 0 means the password never expires.
		Boolean isPassExpired = false;
		logger.info(LOGGER_START_FETCH_DATA + currentAccount.getTenantId() + ACCOUNT_ID
				+ currentAccount.getAccountId());
		// 获取目标租户数据源
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
		// All three resources start null so that finally can release whichever were actually
		// opened.
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			// 获得全局数据库连接.
			conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);
			// 查询用户密码策略id
			String sql = QUERY_FPSWSTRATEGYID_BY_FID_SQL;
			pstmt = conn.prepareStatement(sql);
			pstmt.setLong(1, userId);
			rs = pstmt.executeQuery();
			// If the user row is missing, fvalidity keeps 0 and the method returns false without
			// computing remaining days.
			Long fpswstrategyid = 0L;
			int fvalidity = 0;
			if (rs.next()) {
				fpswstrategyid = rs.getLong(1);
				// 如果为0，那么将它设置为使用系统初始密码策略
				if (fpswstrategyid == 0) {
					// updateUserPSW uses a separate connection and rewrites every user with a 0 or
					// null strategy id, so later reads see the default id in the database as well
					// as in memory.
					updateUserPSW(currentAccount);
					fpswstrategyid = Long.parseLong(DEFAULT_FPSWSTRATEGYID);
				}
				// 查询密码策略的有效期(天数)
				sql = "SELECT FVALIDITY from t_perm_pswstrategy where FID = ?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setLong(1, fpswstrategyid);
				rs = pstmt.executeQuery();
				if (rs.next()) {
					fvalidity = rs.getInt(1);
				}
			}

			// 过期天数= 0,返回 false
			if (fvalidity == 0) {
				// Returning inside try still runs finally, so the connection is released before
				// the caller sees false.
				return isPassExpired;
			}

		}catch (SQLException e) {
			// SQL and other failures are both wrapped in KDException with the sQLConnection code,
			// so callers never receive a plain SQLException.
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection, ErrorCodeUtils.getDBIntralError()
					+ LoginUtils.SPLIT_SIGN + e.getMessage());
		} catch (Exception e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection, ErrorCodeUtils.getDBIntralError()
					+ LoginUtils.SPLIT_SIGN + e.getMessage());
		} finally {
			SQLUtils.cleanup(rs, pstmt, conn);
		}

		// 判断密码是否过期
		// 获取当前日期
		Calendar currCal = new GregorianCalendar();
		currCal.setTime(new Date());
		// 获取剩余天数
		int remainTime = getRemainTime(currentAccount, userId);
		if (remainTime <= 0) {
			isPassExpired = true;
		}

		return isPassExpired;
	}
	/**
	 * 返回用户密码距离到期的时间差
	 * @param currentAccount 租户数据库信息
	 * @param userId 用户id
	 * @return 密码距离到期日
	 */
	public static int getRemainTime(Account currentAccount, Long userId) {
		// Days are counted as whole-day offsets from a fixed local midnight, and the two offsets
		// are subtracted.
		int remainTime = 0;
		
		// Both instants are measured from this same local-midnight reference, so each division
		// floors to a calendar-day index rather than to a 24-hour span.
		Calendar cal = new GregorianCalendar(2000, 0, 1, 0, 0, 0);
		Calendar currCal = Calendar.getInstance();
		Calendar expiredTime = getExpiredTime(currentAccount, userId);
		
		// Example: expiry at day 10 plus 3 hours and now at day 8 plus 20 hours give floors of 10
		// and 8, so 2 days remain even though the true gap is under 2×24 hours. A negative result
		// means the expiry day has passed.
		remainTime = (int) ((expiredTime.getTimeInMillis() - cal.getTimeInMillis())
				/ (1000 * 60 * 60 * 24) - (currCal.getTimeInMillis() - cal
				.getTimeInMillis())
				/ (1000 * 60 * 60 * 24));
		return remainTime;
	}

	/**
	 * 返回密码策略中设置有效期当天的GregorianCalendar
	 * @param currentAccount  租户数据库连接
	 * @param userId  用户id
	 * @return  密码失效日期
	 */
	public static Calendar getExpiredTime(Account currentAccount, Long userId){
		// Starts at the current time. If no user row exists it is returned unchanged, and
		// getRemainTime then yields 0.
		GregorianCalendar gcInvalid = new GregorianCalendar();

		logger.info(LOGGER_START_FETCH_DATA + currentAccount.getTenantId() + ACCOUNT_ID
				+ currentAccount.getAccountId());

		// 从公共数据库获取目标租户数据库信息
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
		// A tenant with no database configuration fails at once with configNotFound instead of
		// trying to connect.
		if (dataBaseProperties == null) {
			logger.error(ErrorCodeUtils.getDBGetError());
			throw new KDException(BosErrorCode.configNotFound, ErrorCodeUtils.getDBGetError());
		}
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			// 获得全局数据库连接.
			conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);

			// 查询用户密码策略id
			String sql = "SELECT fpswstrategyid,fpsweffectivedate from t_sec_user_u where fid = ? ";
			pstmt = conn.prepareStatement(sql);
			pstmt.setLong(1, userId);
			rs = pstmt.executeQuery();
			Long fpswstrategyid = 0L;
			// This default is overwritten by getTimestamp whenever a row exists, and the null
			// check below restores "now" for a missing effective date.
			Date fpsweffectivedate = new Date();
			if (rs.next()) {
				fpswstrategyid = rs.getLong(1);
				fpsweffectivedate = rs.getTimestamp(2);
				// 如果为0，那么将它设置为使用系统初始密码策略
				if (0 == fpswstrategyid) {
					updateUserPSW(currentAccount);
					fpswstrategyid = Long.parseLong(DEFAULT_FPSWSTRATEGYID);
				}
				// A user without a recorded effective date is treated as if the password became
				// effective now, so expiry is now plus the validity.
				if(null == fpsweffectivedate)	fpsweffectivedate = new Date();

				// The expiry counts from the effective date, not from the last login.
				gcInvalid.setTime(fpsweffectivedate);
				
				// 查询密码策略的有效期(天数)
				sql = "SELECT FVALIDITY from t_perm_pswstrategy where FID = ?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setLong(1, fpswstrategyid);
				rs = pstmt.executeQuery();
				int fvalidity = 0;
				if (rs.next()) {
					fvalidity = rs.getInt(1);
					// Calendar.add rolls past the year end, so an effective date late in the year
					// plus 90 days lands in the next year. If no strategy row exists, expiry
					// equals the effective date.
					gcInvalid.add(Calendar.DAY_OF_YEAR, fvalidity);
				}
			}
		}catch (SQLException e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection, ErrorCodeUtils.getDBIntralError()
					+ LoginUtils.SPLIT_SIGN + e.getMessage());
		} catch (Exception e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection, ErrorCodeUtils.getDBIntralError()
					+ LoginUtils.SPLIT_SIGN + e.getMessage());
		} finally {
			SQLUtils.cleanup(rs, pstmt, conn);
		}

		return gcInvalid;
	}

	/**
	 * 获取密码预警天数
	 * @param currentAccount 租户数据库信息
	 * @param userId 用户id
	 * @return 预警天数
	 */
	public static int getForewarnDay(Account currentAccount, Long userId) {
		// Returns 0 when the strategy row is missing, so getPasswordWarningResult then never
		// warns.
		int forewarnDay = 0;
		logger.info(LOGGER_START_FETCH_DATA + currentAccount.getTenantId() + ACCOUNT_ID
				+ currentAccount.getAccountId());

		// 从公共数据库获取目标的租户数据库信息
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
		if (dataBaseProperties == null) {
			logger.error(ErrorCodeUtils.getDBGetError());
			throw new KDException(BosErrorCode.configNotFound, ErrorCodeUtils.getDBGetError());
		}
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			// 获得全局数据库连接.
			conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);

			// 查询用户密码策略id
			String sql = QUERY_FPSWSTRATEGYID_BY_FID_SQL;
			pstmt = conn.prepareStatement(sql);
			pstmt.setLong(1, userId);
			rs = pstmt.executeQuery();
			Long fpswstrategyid = 0L;
			if (rs.next()) {
				fpswstrategyid = rs.getLong(1);
			}
			// 如果为0，那么将它设置为使用系统初始密码策略
			if (fpswstrategyid == 0) {
				updateUserPSW(currentAccount);
				fpswstrategyid = Long.parseLong(DEFAULT_FPSWSTRATEGYID);
			}

			// 查询密码策略的预警天数
			sql = "SELECT FFOREWARNDAY from t_perm_pswstrategy where FID = ?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setLong(1, fpswstrategyid);
			rs = pstmt.executeQuery();
			// FFOREWARNDAY is the number of days before expiry from which a warning is shown.
			if (rs.next()) {
				forewarnDay = rs.getInt(1);
				
			}
		}catch (SQLException e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection, ErrorCodeUtils.getDBIntralError()
					+ LoginUtils.SPLIT_SIGN + e.getMessage());
		} catch (Exception e) {
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection, ErrorCodeUtils.getDBIntralError()
					+ LoginUtils.SPLIT_SIGN + e.getMessage());
		} finally {
			SQLUtils.cleanup(rs, pstmt, conn);
		}

		return forewarnDay;
	}

	/**
	 * 用户密码状态值变更
	 * @param currentAccount	租户数据库信息
	 * @param userId	用户id
	 * @param isLogon 密码输入是否正确
	 * @param ip 登陆ip
	 * @return 变更信息
	 */
	public static String handleAfterLogon(Account currentAccount, Long userId,boolean isLogon,String ip) {
		String returnMsg =null;
		// Passing a null userName means the AD-domain message branch of the five-argument overload
		// is never chosen.
		returnMsg = handleAfterLogon(currentAccount, userId, isLogon, ip,null);
		return returnMsg;
	}
	/**
	 * 用户密码状态值变更
	 * @param currentAccount	租户数据库信息
	 * @param userId	用户id
	 * @param userName	用户名
	 * @param isLogon 密码输入是否正确
	 * @param ip 登陆ip
	 * @return 变更信息
	 */
	public static String handleAfterLogon(Account currentAccount, Long userId,boolean isLogon,String ip,String userName) {
		// Returns null after a correct password or after a SQL failure. Otherwise the text
		// describes the lock or the remaining attempts.
		String returnMsg =null;
		// 从公共数据库获取目标的租户数据库信息
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
		if (dataBaseProperties == null) {
			logger.error(ErrorCodeUtils.getDBGetError());
			throw new KDException(BosErrorCode.configNotFound, ErrorCodeUtils.getDBGetError());
		}
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String sql = "";
		try {
			// 获得全局数据库连接.
			conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);
			
			// 密码输入正确，解锁账号并清除错误次数
			if(isLogon){
				// A correct password resets the StrategeUtils counter and the lock columns through
				// unLock, which opens its own connection.
				unLock(currentAccount, userId);
				return returnMsg;
			}
			// The formatter is created per call and is shared only by the lock messages inside
			// this invocation.
			SimpleDateFormat format = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS, Locale.CHINA);
			// 查询用户密码策略
			String sql2 = "SELECT FErrCount,fpswstrategyid,fislocked,flockedtime from t_sec_user_u where fid = ? ";
			pstmt = conn.prepareStatement(sql2);
			pstmt.setLong(1, userId);
			rs = pstmt.executeQuery();
			// If the user row is missing these defaults stand: count 0, not locked. flockedtime
			// becomes null when the row has no lock time.
			int ferrcount = 0;
			Long fpswstrategyid = 0L;
			String fislocked = "";
			Date flockedtime = new Date();
			if (rs.next()) {
				ferrcount = rs.getInt(1);
				fpswstrategyid = rs.getLong(2);
				fislocked = rs.getString(3);
				flockedtime = rs.getTimestamp(4);
			}
			// 如果为0，那么将它设置为使用系统初始密码策略
			if (fpswstrategyid == 0) {
				updateUserPSW(currentAccount);
				fpswstrategyid = Long.parseLong(DEFAULT_FPSWSTRATEGYID);
			}
			// 查询密码策略的的锁定次数
			sql = "SELECT FLOCKCOUNT,FLOCKTERM,FENABLELOCK from t_perm_pswstrategy where FID = ?";
			// FLOCKCOUNT is the failure threshold, FLOCKTERM the lock length in minutes (0 means
			// until an administrator unlocks), and FENABLELOCK must be "1" for counting to apply.
			pstmt = conn.prepareStatement(sql);
			pstmt.setLong(1, fpswstrategyid);
			rs = pstmt.executeQuery();
			int flockcount = 0;
			int flockterm = 0;
			String fenablelock = "";
			if (rs.next()) {
				flockcount = rs.getInt(1);
				flockterm = rs.getInt(2);
				fenablelock = rs.getString(3);
			}
			// Reused for the already-locked message; the lock branch replaces it with a fresh
			// calendar based on the new lock time.
			GregorianCalendar unlockDate = new GregorianCalendar();
			// fenablelock comes from getString and can be null, so it is compared null-safely.
			// When the user is already locked with a lock time under a lock-enabled strategy, the lock
			// details are only reported, and neither the error count nor the lock time changes.
			if ("1".equals(fislocked)&&"1".equals(fenablelock)&&flockedtime != null) {
				
				// Unlock time is lock time plus flockterm minutes; for example, a lock at minute 0
				// with a term of 30 shows an unlock at minute 30.
				unlockDate.setTime(flockedtime);
				unlockDate.add(Calendar.MINUTE, flockterm);
				 returnMsg = (Resources.getString("账号于 ", PSW_STRATEGY_SERVICE_0, BOS_LOGIN) + format
						.format(flockedtime) + Resources.getString(" 锁定，", PSW_STRATEGY_SERVICE_1, BOS_LOGIN)

				+ format.format(unlockDate.getTime()) + Resources.getString(" 后将自动解锁。", PSW_STRATEGY_SERVICE_2,
						BOS_LOGIN));
				return returnMsg;

			} else {
				// Failures are counted only when locking is enabled and the threshold is non-zero.
				// Otherwise FErrCount is left untouched and a generic message is returned.
				if (flockcount != 0 && "1".equals(fenablelock)) {
					// Example with flockcount 5: a stored count of 4 makes this the fifth failure
					// and locks the account, while a stored count of 2 stores 3 and reports 5-3 =
					// 2 tries left.
					if ((ferrcount + 1) >= flockcount) {

						Date currDate = new Date();
						// The Timestamp comes from the same Date that is formatted into the
						// message, so the stored lock time and the shown lock time agree.
						Timestamp lockTime = new Timestamp(currDate.getTime());
						sql = UPDATE_PASSWORD_OPERATE_STATE_SQL;
						// Writes the lock flag, the lock time and the incremented count in one
						// UPDATE.
						pstmt = conn.prepareStatement(sql);
						pstmt.setString(1, Constants.YES);
						pstmt.setTimestamp(2, lockTime);
						pstmt.setInt(3, ferrcount + 1);
						pstmt.setLong(4, userId);
						pstmt.executeUpdate();

						unlockDate = new GregorianCalendar();
						unlockDate.setTime(currDate);
						unlockDate.add(Calendar.MINUTE, flockterm);
						// A term of 0 means the lock lasts until an administrator clears it, so no
						// unlock time is shown.
						if (flockterm != 0) {

							returnMsg = (ResManager.loadKDString("账号于 ", "PswStrategyService_0",BOS_LOGIN)+ format.format(currDate)
									+ ResManager.loadKDString(" 锁定，", "PswStrategyService_1", BOS_LOGIN)
									+ format.format(unlockDate.getTime())
									+ ResManager.loadKDString(" 后将自动解锁。", "PswStrategyService_2", BOS_LOGIN));

						} else {
							returnMsg = (ResManager.loadKDString("账号已锁定，请联系管理员解锁。", "PswStrategyService_3", BOS_LOGIN));
						}
						
						// 锁定成功，记录日志
						Map<String, String> userInfo = LoginUserService.getErpUserInfoByUserId(currentAccount, String.valueOf(userId),
								LoginLangUtils.getLang().toString());
						
						// The lock event is logged with the user's forgid from
						// getErpUserInfoByUserId and the caller-supplied ip, always under the WEB
						// client type.
						MLogUtils.addLog(currentAccount, String.valueOf(userId), userInfo.get("forgid"),
								"用户锁定", "锁定成功", "PswStrategyService_11", "PswStrategyService_12",
								LoginClientEnum.WEB, ip);
						return returnMsg;

					} else {
						// Below the threshold only the error count is incremented, and the lock
						// columns are left alone.
						sql = "UPDATE t_sec_user_u set FErrCount=? where fid = ?";
						pstmt = conn.prepareStatement(sql);
						pstmt.setInt(1, ferrcount + 1);
						pstmt.setLong(2, userId);
						pstmt.executeUpdate();
						returnMsg = String.format(ResManager.loadKDString(
								"用户名或密码错误，还可尝试%s次", "PswStrategyService_30", BOS_LOGIN),
								String.valueOf((flockcount - (ferrcount + 1))));
						return returnMsg;
					}
				}else{
					// The AD-domain wording is used only when a user name was passed and
					// LoginUtils.checkLdapLogin reports a domain login for it.
					if(StringUtils.isNotEmpty(userName)&&LoginUtils.checkLdapLogin(currentAccount,userName)){
						returnMsg = ResManager.loadKDString("AD域登录，用户名或密码错误。", "PswStrategyService_31", BOS_LOGIN);
					}else{
						returnMsg = ResManager.loadKDString("用户名或密码错误。", "PswStrategyService_6", BOS_LOGIN);
					}
					return returnMsg;
				}
			}
				
		} catch (SQLTransientConnectionException e) {
			// Connection and SQL failures are logged and then return the message built so far,
			// usually null, so the caller cannot tell them apart from a correct login.
			logger.error(e);
			return returnMsg;
		} catch (SQLException e) {
			logger.error(e);
			return returnMsg;
		} catch (Exception e) {
			// Any other failure is wrapped in KDException after logging.
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection, ErrorCodeUtils.getDBIntralError()
					+ LoginUtils.SPLIT_SIGN + e.getMessage());
		} finally {

			SQLUtils.cleanup(rs, pstmt, conn);
		}

	}
	
	/**
	 * 判断用户是否锁定
	 * @param currentAccount 租户数据库信息
	 * @param userId 用户ID
	 * @return 判断结果
	 */
	@Deprecated
	public static Map<String, Object> isIsLocked(Account currentAccount, Long userId) {

		// Reads lock state from the FISLOCKED column. Unlike the three-argument overload, it
		// neither logs an automatic unlock nor resets the StrategeUtils counter.
		Map<String, Object> result = new HashMap<String, Object>();
		Boolean isLocked = false;

		logger.info(LOGGER_START_FETCH_DATA + currentAccount.getTenantId() + ACCOUNT_ID
				+ currentAccount.getAccountId());

		// 从公共数据库获取目标租户数据库信息
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
		if (dataBaseProperties == null) {
			logger.error(ErrorCodeUtils.getDBGetError());
			throw new KDException(BosErrorCode.configNotFound, ErrorCodeUtils.getDBGetError());
		}
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			// 获得全局数据库连接.
			conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);

			// 查询用户密码策略锁定状态
			String sql = "SELECT FISLOCKED,FLockedTime,fpswstrategyid from t_sec_user_u where fid = ? ";
			pstmt = conn.prepareStatement(sql);
			pstmt.setLong(1, userId);
			rs = pstmt.executeQuery();
			// getTimestamp below can replace this with null when a locked row has no lock time.
			Date flockedtime = new Date();
			Long fpswstrategyid = 0L;
			if (rs.next()) {
				// The string flag from FISLOCKED is converted by the project's getBooleanValue
				// helper.
				isLocked = kd.bos.login.utils.StringUtils.getBooleanValue(rs.getString(1));
				flockedtime = rs.getTimestamp(2);
				fpswstrategyid = rs.getLong(3);
			}

			// 如果为0，那么将它设置为使用系统初始密码策略
			if (fpswstrategyid == 0) {
				updateUserPSW(currentAccount);
				fpswstrategyid = Long.parseLong(DEFAULT_FPSWSTRATEGYID);
			}

			// The lock term is read only when the user is flagged as locked, so unlocked users
			// cost a single query.
			if (isLocked) {

				// 查询密码策略的锁定时间
				sql = "SELECT FLOCKTERM from t_perm_pswstrategy where FID = ?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setLong(1, fpswstrategyid);
				rs = pstmt.executeQuery();
				int flockterm = 0;
				if (rs.next()) {
					flockterm = rs.getInt(1);
				}

				// 账号一直锁定，直到管理员解锁
				if (flockterm == 0) {
					result.put(MESSAGE, ResManager.loadKDString("密码错误次数过多,账号已被锁定,请联系管理员解锁",
							"PswStrategyService_7", BOS_LOGIN));
					result.put(IS_LOCKED, true);
					return result;
				} else {
					Date currrDate = new Date();
					// Elapsed minutes are truncated, so with a 30-minute term a lock held for 29
					// minutes 59 seconds still counts as 29 and stays locked.
					int pastTime = (int) ((currrDate.getTime() - flockedtime.getTime()) / 1000 / 60);
					if (pastTime >= flockterm) {// 锁定账号自动解锁。
						// 更改账号状态
						sql = UPDATE_PASSWORD_OPERATE_STATE_SQL;
						// Once the term has passed, the row is unlocked here: flag NO, lock time
						// null and error count 0.
						pstmt = conn.prepareStatement(sql);
						pstmt.setString(1, Constants.NO);
						pstmt.setDate(2, null);
						pstmt.setInt(3, 0);
						pstmt.setLong(4, userId);
						pstmt.executeUpdate();
						// Only this branch clears isLocked. The still-locked branch below adds a
						// message and leaves isLocked true for the final put.
						isLocked = false;
					} else {
						// Unlock time is shown as lock time plus flockterm minutes.
						GregorianCalendar unlockDate = new GregorianCalendar();
						unlockDate.setTime(flockedtime);
						unlockDate.add(Calendar.MINUTE, flockterm);
						SimpleDateFormat format = new SimpleDateFormat(
								YYYY_MM_DD_HH_MM_SS, Locale.CHINA);
						result.put(MESSAGE, (ResManager.loadKDString("账号于 ", PSW_STRATEGY_SERVICE_0,
								BOS_LOGIN) + format.format(flockedtime) + ResManager.loadKDString("锁定，",
								PSW_STRATEGY_SERVICE_1, BOS_LOGIN) + format.format(unlockDate
								.getTime()) + ResManager.loadKDString(" 后将自动解锁", PSW_STRATEGY_SERVICE_2,
								BOS_LOGIN)));
					}
				}
			}
		} catch (SQLTransientConnectionException e) {
			// SQL failures put a message but fall through to the final put, so IS_LOCKED reports
			// whatever was read before the failure.
			logger.error(e);
			result.put(MESSAGE, ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN
					+ e.getMessage());
		} catch (SQLException e) {
			logger.error(e);
			result.put(MESSAGE, ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN
					+ e.getMessage());
		} catch (Exception e1) {
			logger.error(e1);
			throw new KDException(e1, BosErrorCode.sQLConnection, ErrorCodeUtils.getDBIntralError()
					+ LoginUtils.SPLIT_SIGN + e1.getMessage());
		} finally {
			SQLUtils.cleanup(rs, pstmt, conn);
		}

		// Every normal path except the permanent-lock return ends here, so IS_LOCKED is always
		// present in the result.
		result.put(IS_LOCKED, isLocked);
		return result;

	}
	
	
	/**
	 * 获取用户的验证码控制方式
	 * @param currentAccount 租户数据库信息
	 * @param userId 用户ID
	 * @return 验证码控制方式
	 */
	@Deprecated
	public static int getVercodectrl(Account currentAccount, Long userId) {
		// Returns 0 unless the strategy enables graphic codes ("1"), in which case fvercodectrl is
		// parsed from its string form.
		int fverCodeCtrl = 0;
		Map<String, Object> passwordStrategy = getPasswordStrategyByUserId(currentAccount,
				userId);
		// An empty map means no strategy row was found. A map holding only MESSAGE after a SQL
		// failure is not empty, but it lacks the keys, so 0 is returned as well.
		if (!passwordStrategy.isEmpty()) {
			if (null != passwordStrategy.get("fenablegraphiccode")
					&& passwordStrategy.get("fenablegraphiccode").equals("1")) {
				// toString before parsing handles both cached String values and values returned by
				// getObject on a cache miss.
				fverCodeCtrl = (null != passwordStrategy.get("fvercodectrl")) ? Integer
						.parseInt(passwordStrategy.get("fvercodectrl").toString()) : 0;
			}

		}
		return fverCodeCtrl;
	}


	/**
	 * 获取用户的验证码控制方式
	 * @param currentAccount 租户数据库信息
	 * @param userMap 用户信息
	 * @return 验证码控制方式
	 */
	public static int getVercodectrl(Account currentAccount, Map<String, Object> userMap) {
		int fverCodeCtrl = 0;
		// The strategy id comes from the caller's user map, so no t_sec_user_u query is needed.
		Map<String, Object> passwordStrategy = getPasswordStrategyByUserId(currentAccount, userMap);
		if (!passwordStrategy.isEmpty()) {
			if (passwordStrategy.get("fenablegraphiccode") != null
					&& passwordStrategy.get("fenablegraphiccode").equals("1")) {
				fverCodeCtrl = (null != passwordStrategy.get("fvercodectrl")) ? Integer
						.parseInt(passwordStrategy.get("fvercodectrl").toString()) : 0;
			}

		}
		return fverCodeCtrl;
	}

	
	/**
	 * 数据库中插入初始密码策略
	 * @param currentAccount 租户数据库信息
	 */
	public static void insertDefaultPSW(Account currentAccount) {
		// 从公共数据库获取目标租户数据库信息
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
		// Without tenant database configuration the insert is not attempted and configNotFound is
		// thrown.
		if (dataBaseProperties == null) {
			logger.error(ErrorCodeUtils.getDBGetError());
			throw new KDException(BosErrorCode.configNotFound, ErrorCodeUtils.getDBGetError());
		}
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			// 获得全局数据库连接.
			conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);
			// The existence check keeps repeated calls from inserting the default strategy row
			// twice.
			String sql = "SELECT FID FROM t_perm_pswstrategy WHERE FID=338333884850648064 ";
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			if (!rs.next()) {
				// 初始化标准密码策略
				sql = "INSERT INTO t_perm_pswstrategy(FID,FFOREWARNDAY,FSTATUS,FDISABLERID,FDEFAULT,FREPEATTIMES,FMODIFYTIME,FENABLE,FDISABLEDATE,FISREQUIRECHANGE,FNUMBER,FVALIDITY,FISSPECIAL,FMINLENGTH,"
						+ "FISNUMBER,FCREATORID,FISLETTER,FLOCKCOUNT,FMASTERID,FMODIFIERID,FVERCODECTRL,FLOCKTERM,FCREATETIME) VALUES (338333884850648064,0,'C',0,' ',0,{ts'2018-08-21  00:00:00'},'1',null,'0','low',20000,'0',6,'1',100,'0',0,338333884850648064,100,3,0,{ts'2018-08-21  00:00:00'});";
				// The statement uses JDBC {ts ...} escapes for the timestamp literals.
				pstmt = conn.prepareStatement(sql);
				pstmt.execute();
				// The whole language-row statement is itself looked up as a resource under
				// PswStrategyService_8 before it is executed.
				sql = ResManager.loadKDString("INSERT INTO t_perm_pswstrategy_l VALUES ('12L+997QAAO/', 338333884850648064, 'zh_CN', '初级', '初级策略') ", "PswStrategyService_8", BOS_LOGIN);
				pstmt = conn.prepareStatement(sql);
				pstmt.execute();
			}
		} catch (Exception e) {
			// Every failure is only logged, and the caller gets no signal that the default
			// strategy was not created.
			logger.error(e);
		} finally {
		SQLUtils.cleanup(rs, pstmt, conn);
		}
	}

	
	/**
	 * 补全用户的密码生效日期，并为未设置密码策略的用户设置默认密码策略
	 * @param currentAccount 租户数据库信息
	 */
	public static void updateUserPSW(Account currentAccount) {

		// 从公共数据库获取目标租户数据库信息
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
		// Without tenant database configuration the backfill is skipped and configNotFound is
		// thrown.
		if (dataBaseProperties == null) {
			logger.error(ErrorCodeUtils.getDBGetError());
			throw new KDException(BosErrorCode.configNotFound, ErrorCodeUtils.getDBGetError());
		}
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			// 获得全局数据库连接.
			conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);
			// 把已经存在用户的密码验证日期定为当前日期
			String sql = "UPDATE T_SEC_User_U set FPswEffectiveDate = CURDATE() where FPswEffectiveDate is null ";
			// Both updates have no user filter: every row with a null effective date gets the
			// database's current date, and every 0 or null strategy id gets the default id.
			pstmt = conn.prepareStatement(sql);
			pstmt.executeUpdate();
			// 把已经存在用户的密码策略id设为默认策略
			sql = "UPDATE T_SEC_User_U set fpswstrategyid = 338333884850648064 where fpswstrategyid = 0 or fpswstrategyid is null ";
			// The literal here is the same id as DEFAULT_FPSWSTRATEGYID, which callers substitute
			// in memory after this call.
			pstmt = conn.prepareStatement(sql);
			pstmt.executeUpdate();
		} catch (Exception e) {
			// Failures are only logged, so callers go on with the default id in memory even if the
			// rows were not updated.
			logger.error(e);
		} finally {
			SQLUtils.cleanup(rs, pstmt, conn);
		}
	}

	/**
	 * 判断用户是否锁定
	 * @param currentAccount 租户数据库信息
	 * @param userId 用户ID
	 * @param servletRequest http参数
	 * @return 判断结果
	 */
	public static Map<String, Object> isIsLocked(Account currentAccount, long userId, HttpServletRequest servletRequest) {

		// Same decision flow as the deprecated overload, except that an automatic unlock is also
		// recorded through MLogUtils with the request's remote host.
		Map<String, Object> result = new HashMap<String, Object>();
		Boolean isLocked = false;

		logger.info(LOGGER_START_FETCH_DATA + currentAccount.getTenantId() + ACCOUNT_ID
				+ currentAccount.getAccountId());

		// 从公共数据库获取目标租户数据库信息
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
		if (dataBaseProperties == null) {
			logger.error(ErrorCodeUtils.getDBGetError());
			throw new KDException(BosErrorCode.configNotFound, ErrorCodeUtils.getDBGetError());
		}
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			// 获得全局数据库连接.
			conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);

			// 查询用户密码策略锁定状态
			String sql = "SELECT FISLOCKED,FLockedTime,fpswstrategyid from t_sec_user_u where fid = ? ";
			pstmt = conn.prepareStatement(sql);
			pstmt.setLong(1, userId);
			rs = pstmt.executeQuery();
			// Becomes null if the locked row has no lock time.
			Date flockedtime = new Date();
			Long fpswstrategyid = 0L;
			if (rs.next()) {
				isLocked = kd.bos.login.utils.StringUtils.getBooleanValue(rs.getString(1));
				flockedtime = rs.getTimestamp(2);
				fpswstrategyid = rs.getLong(3);
			}

			// 如果为0，那么将它设置为使用系统初始密码策略
			if (fpswstrategyid == 0) {
				updateUserPSW(currentAccount);
				fpswstrategyid = Long.parseLong(DEFAULT_FPSWSTRATEGYID);
			}

			// The lock term is read only for users whose FISLOCKED flag is set.
			if (isLocked) {

				// 查询密码策略的锁定时间
				sql = "SELECT FLOCKTERM from t_perm_pswstrategy where FID = ?";
				pstmt = conn.prepareStatement(sql);
				pstmt.setLong(1, fpswstrategyid);
				rs = pstmt.executeQuery();
				int flockterm = 0;
				if (rs.next()) {
					flockterm = rs.getInt(1);
				}

				// 账号一直锁定，直到管理员解锁
				if (flockterm == 0) {
					result.put(MESSAGE, ResManager.loadKDString("密码错误次数过多,账号已被锁定,请联系管理员解锁",
							"PswStrategyService_7", BOS_LOGIN));
					result.put(IS_LOCKED, true);
					return result;
				} else {
					Date currrDate = new Date();
					// Elapsed minutes are truncated toward zero before being compared with the
					// term in minutes.
					int pastTime = (int) ((currrDate.getTime() - flockedtime.getTime()) / 1000 / 60);
					if (pastTime >= flockterm) {// 锁定账号自动解锁。
						// 更改账号状态
						sql = UPDATE_PASSWORD_OPERATE_STATE_SQL;
						// Resets flag, lock time and error count in the row. The StrategeUtils
						// wrong-count store is not touched here.
						pstmt = conn.prepareStatement(sql);
						pstmt.setString(1, Constants.NO);
						pstmt.setDate(2, null);
						pstmt.setInt(3, 0);
						pstmt.setLong(4, userId);
						pstmt.executeUpdate();
						isLocked = false;
						//解锁成功，记录日志
						Map<String, String> userInfo = LoginUserService.getErpUserInfoByUserId(currentAccount, String.valueOf(userId),
								LoginLangUtils.getLang().toString());
						// The unlock is logged with the user's forgid and the remote host taken
						// from the servlet request.
						MLogUtils.addLog(currentAccount, String.valueOf(userId), userInfo.get("forgid"),
								"解锁", "用户：" + userId + "解锁成功",
								"PswStrategyService_9", "PswStrategyService_10",
								LoginClientEnum.WEB, NetAddressUtils.getRemoteHost(servletRequest));
					} else {
						// Still inside the term: the message shows lock time plus flockterm
						// minutes, and isLocked stays true.
						GregorianCalendar unlockDate = new GregorianCalendar();
						unlockDate.setTime(flockedtime);
						unlockDate.add(Calendar.MINUTE, flockterm);
						SimpleDateFormat format = new SimpleDateFormat(
								YYYY_MM_DD_HH_MM_SS, Locale.CHINA);
						result.put(MESSAGE, (ResManager.loadKDString("账号于 ", PSW_STRATEGY_SERVICE_0,
								BOS_LOGIN) + format.format(flockedtime) + ResManager.loadKDString(" 锁定，",
								PSW_STRATEGY_SERVICE_1, BOS_LOGIN) + format.format(unlockDate
								.getTime()) + ResManager.loadKDString(" 后将自动解锁", PSW_STRATEGY_SERVICE_2,
								BOS_LOGIN)));
					}
				}
			}
		} catch (SQLTransientConnectionException e) {
			// Connection and SQL failures produce a message, and IS_LOCKED is still added
			// afterwards from the value read so far.
			logger.error(e);
			result.put(MESSAGE, ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN
					+ e.getMessage());
		} catch (SQLException e) {
			logger.error(e);
			result.put(MESSAGE, ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN
					+ e.getMessage());
		} catch (Exception e1) {
			logger.error(e1);
			throw new KDException(e1, BosErrorCode.sQLConnection, ErrorCodeUtils.getDBIntralError()
					+ LoginUtils.SPLIT_SIGN + e1.getMessage());
		} finally {
			SQLUtils.cleanup(rs, pstmt, conn);
		}

		result.put(IS_LOCKED, isLocked);
		return result;

	}
	

	/**
	 * 验证密码策略
	 * @param currentAccount 租户数据库信息
	 * @param userId 用户ID
	 * @param password 密码
	 * @return 验证结果
	 */
	public static Map<String, Object> verifyPSWStrategy(Account currentAccount, Long userId, String password) {
		// Checks a password typed at login against the user's strategy when the strategy enables
		// the login-time check. fneedverifycode is returned only when the checks run.
		Map<String,Object> result = new HashMap<>(8);
		// Unlike most methods here, a null tenant configuration is not checked before connecting.
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		try {
			// 获得全局数据库连接.
			Boolean flag = false;
			// flag stays false until a strategy row is read, and it is then narrowed by each
			// configured rule in turn.
			conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);
			// 查询用户密码策略id
			Long fpswstrategyid = 0L;
			String sql = "SELECT fpswstrategyid from t_sec_user_u where fid = ? ";
			stmt = conn.prepareStatement(sql);
			stmt.setLong(1, userId);
			rs = stmt.executeQuery();
			// This method never calls updateUserPSW: a zero id is replaced only in memory, and a
			// missing user row leaves the id at 0.
			if (rs.next()) {
				fpswstrategyid = rs.getLong(1);
				// 如果为0，那么将它设置为使用系统初始密码策略
				if (fpswstrategyid == 0) {
					fpswstrategyid = Long.parseLong(DEFAULT_FPSWSTRATEGYID);
				}
			}
			// 查询密码策略的验证条件
			sql = "SELECT FMINLENGTH,FISLETTER,FISNUMBER,FISSPECIAL,FREPEATTIMES,FHASCASELETTER,FWEAKPSW,FLOGINCHECKSTGY,FNEEDVERIFYCODE from t_perm_pswstrategy where FID = ?";
			// FREPEATTIMES is selected but not read here; history checks belong to
			// verifyPwdByStrategy.
			stmt = conn.prepareStatement(sql);
			stmt.setLong(1, fpswstrategyid);
			rs = stmt.executeQuery();
			// These initial values are all overwritten as soon as a strategy row exists, and
			// without a row the method returns first.
			int fminlength = 6;
			boolean fisletter = false;
			boolean fisnumber = false;
			boolean fisspecial = false;
			boolean fhascaseletter=false;
			boolean fweakpsw=false;
			boolean flogincheckpsw=false;
			boolean fneedverifycode=true;
			// 没有密码策略时直接通过
			if (!rs.next()) {
				// With no matching strategy row, every password passes.
				result.put(SUCCESS, true);
				return result;
			}
			// Column indexes follow the SELECT order: 1 length, 2 letter, 3 number, 4 special, 6
			// mixed case, 7 weak list, 8 login check, 9 verify code.
			fminlength = rs.getInt(1);
			fisletter = kd.bos.login.utils.StringUtils.getBooleanValue(rs.getString(2));
			fisnumber = kd.bos.login.utils.StringUtils.getBooleanValue(rs.getString(3));
			fisspecial = kd.bos.login.utils.StringUtils.getBooleanValue(rs.getString(4));
			
			fhascaseletter = kd.bos.login.utils.StringUtils.getBooleanValue(rs.getString(6));
			fweakpsw = kd.bos.login.utils.StringUtils.getBooleanValue(rs.getString(7));
			flogincheckpsw = kd.bos.login.utils.StringUtils.getBooleanValue(rs.getString(8));
			fneedverifycode = kd.bos.login.utils.StringUtils.getBooleanValue(rs.getString(9));
			flag = true;
			// With the login-time check off, content rules are skipped and only success is
			// returned, without fneedverifycode.
			if (!flogincheckpsw) {
				result.put(SUCCESS, true);
				return result;
			}
			// 验证长度是否合法
			if (flag && password.length() < fminlength) {
				flag = false;
			}
			// 验证是否为数字
			if (flag && fisnumber) {
				// find succeeds if any single digit appears anywhere in the password.
				String regEx = "[0-9]";
				Pattern p = Pattern.compile(regEx);
				Matcher m = p.matcher(password);
				if (!m.find()) {
					flag = false;
				}
			}
			// 验证是否为字母
			if (flag && fisletter) {
				// 验证密码是否至少要有一个小写字母和一个大写字母
				if (flag && fhascaseletter) {
					// Each pattern needs only one matching char when used with find, so "aB"
					// passes while "ab" fails the uppercase test.
					String regExLowerLetter = ".*?[a-z]+.*?";
					String regExUpLetter = ".*?[A-Z]+.*?";
					Pattern pL = Pattern.compile(regExLowerLetter);
					Pattern pU = Pattern.compile(regExUpLetter);
					Matcher mL = pL.matcher(password);
					Matcher mU = pU.matcher(password);
					// Both a lowercase and an uppercase ASCII letter are required; non-ASCII
					// letters do not count.
					if (!mL.find() || !mU.find()) {
						flag = false;
					}
				}
				// 验证是否为任意字母
				else if (flag) {
					// Without the mixed-case rule, any single ASCII letter is enough.
					String regEx = "[A-Za-z]";
					Pattern p = Pattern.compile(regEx);
					Matcher m = p.matcher(password);
					if (!m.find()) {
						flag = false;
					}
				}
			}
			// 验证是否为特殊字符
			if (flag && fisspecial) {
				// The class holds ASCII punctuation and common full-width punctuation, so one such
				// char anywhere satisfies the rule.
				String regEx = "[`~!@#$%^&*()_+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
				Pattern p = Pattern.compile(regEx);
				Matcher m = p.matcher(password);
				if (!m.find()) {
					flag = false;
				}
			}
			if (flag && fweakpsw) {
				// The typed password is compared for an exact match with the weak-password table;
				// any matching row fails the check.
				sql = "SELECT FPSW FROM T_PERM_WEAKPSW WHERE FPSW = ?";
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, password);
				rs = stmt.executeQuery();
				if (rs.next()) {
					flag = false;
				}
			}
			// The verify-code flag is returned next to success, so callers can decide whether to
			// ask for a code.
			result.put("fneedverifycode", fneedverifycode);
			result.put(SUCCESS, flag);
			return result;
			
		}catch (SQLException e) {
			// Both SQL and other failures are wrapped, joined with getSlipSignerror rather than
			// SPLIT_SIGN.
			logger.error(e);
			throw new KDException(e, BosErrorCode.sQLConnection, ErrorCodeUtils.getDBIntralError()
					+ ErrorCodeUtils.getSlipSignerror() + e.getMessage());
		} catch (Exception e1) {
			logger.error(e1);
	        throw new KDException(e1, BosErrorCode.sQLConnection, ErrorCodeUtils.getDBIntralError()
					+ ErrorCodeUtils.getSlipSignerror() + e1.getMessage());
		} finally {
			SQLUtils.cleanup(rs, stmt, conn);
		}
	}
	/**
	 * 验证密码策略
	 * @param password 密码
	 * @return 验证结果
	 */
	public static Map<String, Object> customVerifyPSW(String password) {
		// Checks strategy-independent rules on a new password and keeps only one message under
		// "msg". Checks guarded by flag stop once an earlier check fails.
		Map<String, Object> mpData = new HashMap<String, Object>();
		Boolean flag = true;
		// 新密码为空
		if(password==null || password.trim().length()==0){
			// A blank password such as "   " fails here, but it is not null, so it goes on to the
			// later checks.
			flag = false;
			mpData.put("msg", ResManager.loadKDString("新密码不能为空。","ResetPasswordAction_21",BOS_LOGIN));
		}
		// Only a null password returns early; everything after this point dereferences password.
		if (password == null) {
			mpData.put(SUCCESS, flag);
			return mpData;
		}
		// 新密码与初始密码相同
		RequestContext requestContext = RequestContext.get();
		// The tenant's default password comes from PswStrategyUtils. With no RequestContext this
		// comparison is skipped.
		if (requestContext!=null&&flag&&password.equals(PswStrategyUtils.getUserDefaultPsw(requestContext.getTenantId()))) {
			flag = false;
			mpData.put("msg", ResManager.loadKDString("新密码不能与初始密码相同。","ResetPasswordAction_22",BOS_LOGIN));
		}
		// 验证密码是否含有空格
		String pattern = "\\s{1,}";
		// Splitting on whitespace runs yields more than one part when whitespace sits inside or
		// before the text; for example "ab cd" gives two parts.
		String[] split = password.split(pattern);
		// && binds tighter than ||, so the trim comparison runs even after an earlier failure and
		// can overwrite msg. "abc " gives one part but differs from its trim, so it fails.
		if(flag && split.length > 1 || !password.equals(password.trim()) ){
			flag = false;
			mpData.put("msg", getDescription());
		}
		// 验证密码是否含有中文
		pattern = "[^\\x00-\\xff]{1,}";
        // Any non-Latin-1 character anywhere in the password fails this check.
        if(flag && Pattern.compile(pattern).matcher(password).find()){
        	flag = false;
        	mpData.put("msg", getDescription());
        }
		// success is false when any check failed, and msg then holds the text of the last failing
		// check that wrote it.
		mpData.put(SUCCESS, flag);
		return mpData;
	}
	/**
	 * 验证密码策略
	 * @param password 密码
	 * @return 验证结果
	 */
	public static Map<String, Object> customVerifyPassword(String password) {
		// Unlike customVerifyPSW, every failing rule adds its text, comma-separated, and the
		// trailing comma is replaced by LoginUtils.getEndSymbol.
		Map<String, Object> mpData = new HashMap<String, Object>();
		Boolean flag = false;
		StringBuilder tipMsg = new StringBuilder();
		// 新密码为空
		if (password == null || password.trim().length() == 0) {
			// Each message is followed by a comma, so the substring at the end can drop exactly
			// one trailing separator.
			tipMsg.append(ResManager.loadKDString("新密码不能为空", "ResetPasswordAction_21", BOS_LOGIN)).append(",");
		}
		// For null the empty-password text is already present, so the substring below cannot go
		// below zero length.
		if (password == null) {
			String msg = tipMsg.substring(0, tipMsg.length() - 1) + LoginUtils.getEndSymbol("。");
			mpData.put("msg", msg);
			mpData.put(SUCCESS, flag);
			return mpData;
		}
		// 新密码与初始密码相同
		RequestContext requestContext = RequestContext.get();
		// No flag guard here, so a password that is both blank and equal to the default collects
		// both messages.
		if (requestContext!=null && password.equals(PswStrategyUtils.getUserDefaultPsw(requestContext.getTenantId()))) {
			tipMsg.append(ResManager.loadKDString("新密码不能与初始密码相同", "ResetPasswordAction_22", BOS_LOGIN)).append(",");
		}
		// 验证密码是否含有空格
		String pattern = "\\s{1,}";
		// Same whitespace rule as customVerifyPSW: inner or leading whitespace gives several
		// parts, and trailing whitespace fails the trim comparison.
		String[] split = password.split(pattern);
		// Whitespace inside, before or after the password adds the shared description text.
		if (split.length > 1 || !password.equals(password.trim())) {
			tipMsg.append(getDescription()).append(",");
		}
		// 验证密码是否含有中文
		pattern = "[^\\x00-\\xff]{1,}";
		// If both the whitespace and character checks fail, the same description appears twice.
		if (Pattern.compile(pattern).matcher(password).find()) {
			tipMsg.append(getDescription()).append(",");
		}
		// tipMsg is never null, so only its length decides. An empty builder means no check
		// failed.
		if (tipMsg != null && tipMsg.length() > 0) {
			String msg = tipMsg.substring(0, tipMsg.length() - 1) + LoginUtils.getEndSymbol("。");
			mpData.put("msg", msg);
		} else {
			// success becomes true only when no message was collected, and then msg is left out of
			// the result.
			flag = true;
		}
		mpData.put(SUCCESS, flag);
		return mpData;
	}
	/**
	 * 验证密码策略(根据密码策略验证新密码是否合适)
	 * @param currentAccount 租户数据库信息
	 * @param userId 用户ID
	 * @param password 密码
	 * @param pswHisStr 历史密码，以逗号分隔
	 * @return 验证结果
	 */
	public static Map<String, Object> verifyPwdByStrategy(Account currentAccount, Long userId,
			String password, String pswHisStr) {
		// Checks a new password against the user's strategy and its history. The result holds
		// success and, because tipMsg starts non-empty, always a msg built from the collected
		// text.
		Map<String,Object> result = new HashMap<>(8);
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Connection conn = null;
		try {
			// tipMsg starts with the localized "new password" prefix, so the final msg always
			// begins with it.
			StringBuilder tipMsg=new StringBuilder(ResManager.loadKDString("新密码","ResetPasswordAction_56",BOS_LOGIN));
			// 提示信息条
			StringBuilder tip=new StringBuilder("");
			// flag becomes true once a strategy row is read, and each failing rule then sets it
			// false. Requirement phrases are gathered separately and added to tipMsg only on
			// failure.
			Boolean flag = false;
			// 获得全局数据库连接.
			conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);
			// 查询用户密码策略id
			Long fpswstrategyid = 0L;
			String sql = "SELECT fpswstrategyid from t_sec_user_u where fid = ? ";
			stmt = conn.prepareStatement(sql);
			stmt.setLong(1, userId);
			rs = stmt.executeQuery();
			// As in verifyPSWStrategy, a zero id is swapped for the default only in memory, and a
			// missing user row keeps id 0.
			if (rs.next()) {
				fpswstrategyid = rs.getLong(1);
				// 如果为0，那么将它设置为使用系统初始密码策略
				if (fpswstrategyid == 0) {
					fpswstrategyid = Long.parseLong(DEFAULT_FPSWSTRATEGYID);
				}
			}
			// 查询密码策略的验证条件
			sql = "SELECT FMINLENGTH,FISLETTER,FISNUMBER,FISSPECIAL,FREPEATTIMES,FHASCASELETTER,FWEAKPSW,FLOGINCHECKSTGY from t_perm_pswstrategy where FID = ?";
			// Same columns as the login check without FNEEDVERIFYCODE. FLOGINCHECKSTGY is read but
			// does not gate any rule here.
			stmt = conn.prepareStatement(sql);
			stmt.setLong(1, fpswstrategyid);
			rs = stmt.executeQuery();
			int fminlength = 6;
			int frepeattimes = 0;
			boolean fisletter = false;
			boolean fisnumber = false;
			boolean fisspecial = false;
			boolean fhascaseletter=false;
			boolean fweakpsw=false;
			boolean flogincheckpsw=false;
			// 没有密码策略时直接通过
			if (!rs.next()) {
				result.put(SUCCESS, true);
				return result;
			}
			// Values come from the strategy row in SELECT order; column 5 is the number of
			// previous passwords that may not be reused.
			fminlength = rs.getInt(1);
			fisletter = kd.bos.login.utils.StringUtils.getBooleanValue(rs.getString(2));
			fisnumber = kd.bos.login.utils.StringUtils.getBooleanValue(rs.getString(3));
			fisspecial = kd.bos.login.utils.StringUtils.getBooleanValue(rs.getString(4));
			frepeattimes = rs.getInt(5);
			fhascaseletter = kd.bos.login.utils.StringUtils.getBooleanValue(rs.getString(6));
			fweakpsw = kd.bos.login.utils.StringUtils.getBooleanValue(rs.getString(7));
			flogincheckpsw= kd.bos.login.utils.StringUtils.getBooleanValue(rs.getString(8));
			flag = true;
			// 验证长度是否合法
			if (password.length() < fminlength) {
				// A length failure adds its own message at once, before any requirement phrases.
				flag = false;
				tipMsg.append(String.format(ResManager.loadKDString("长度不能小于 %s 个字符","ResetPasswordAction_70",BOS_LOGIN),String.valueOf(fminlength))).append(",");
			}
			// 验证是否为数字
			if (fisnumber) {
				String regEx = "[0-9]";
				// RegexMatchUtils decides the match; each rule requires at least one matching
				// char.
				if (!RegexMatchUtils.regexMatch(regEx, password)) {
					flag = false;
				}
				// The phrase is added whether or not this rule failed, so a failure message lists
				// every configured requirement, not only the broken ones.
				tip.append(ResManager.loadKDString("需要包含数字","ResetPasswordAction_71",BOS_LOGIN)).append("、");

			}
			// 验证是否为字母
			if (fisletter) {
				// 验证密码是否至少要有一个小写字母和一个大写字母
				if(fhascaseletter){
					String regExLowerLetter = ".*?[a-z]+.*?";
					String regExUpLetter=".*?[A-Z]+.*?";
					// Both a lowercase and an uppercase ASCII letter are needed.
					if(!RegexMatchUtils.regexMatch(regExLowerLetter, password)||!RegexMatchUtils.regexMatch(regExUpLetter, password)){
						flag = false;
					}
					// tip is never null. Only the first phrase carries the "needs to contain"
					// wording, and later phrases are bare nouns, so digits plus letters read as
					// one list.
					if (tip != null && tip.length() > 0) {
						tip.append(ResManager.loadKDString("大小写字母","ResetPasswordAction_72",BOS_LOGIN)).append("、");
					}else{
						tip.append(ResManager.loadKDString("需要包含大小写字母","ResetPasswordAction_73",BOS_LOGIN)).append("、");
					}
				}else{
					// Without the mixed-case rule, one ASCII letter of either case is enough.
					String regEx = "[A-Za-z]";
					if(!RegexMatchUtils.regexMatch(regEx, password)){
						flag = false;
					}
					if (tip != null && tip.length() > 0) {
						tip.append(ResManager.loadKDString("字母","PswStrategyService_13",BOS_LOGIN)).append("、");
					}else{
						tip.append(ResManager.loadKDString("需要包含字母","PswStrategyService_14",BOS_LOGIN)).append("、");
					}
				}
			}
			// 验证是否为特殊字符
			if (fisspecial) {
				// Same special-character class as verifyPSWStrategy, covering ASCII and full-width
				// punctuation.
				String regEx="[`~!@#$%^&*()_+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
				if(!RegexMatchUtils.regexMatch(regEx, password)){
					flag = false;
				}
				// Same first-phrase rule as the letter checks: the wording depends on whether tip
				// already holds a phrase.
				if (tip != null && tip.length() > 0) {
					tip.append(ResManager.loadKDString("特殊字符","PswStrategyService_15",BOS_LOGIN)).append("、");
				}else{
					tip.append(ResManager.loadKDString("需要包含特殊字符","PswStrategyService_16",BOS_LOGIN)).append("、");
				}
			}
			// 提示信息插入
			if(!flag && tip != null && tip.length() > 0){
				// Example: digits required and none typed gives prefix + digits phrase + list
				// separator, and the separator is the last char later replaced by the end symbol.
				tipMsg.append(tip);
			}
			// 验证重复次数
			if (flag && frepeattimes > 0 && pswHisStr !=null ) {
				// The history check runs only when all content rules passed and a repeat count is
				// set. The history string is split on commas.
				String[] pswHisStrs = pswHisStr.split(",");
				PasswordEncryptUtil.getEncryptePasswordWithSalt(password);
				// 之前密码条数
				int currPswIndex = 0;
				// Compares the newest entries first, taking entries from the end of the array.
				for (int i = 0; i < frepeattimes; i++) {
					currPswIndex = pswHisStrs.length - 1 - i;
					// Index clamping means a shorter history compares the oldest entry several
					// times: with 2 entries and frepeattimes 5 the indexes are 1, 0, 0, 0, 0.
					if (currPswIndex < 0) {
						currPswIndex = 0;
					}
					// Each history entry is checked with a salt derived from the user id, and the
					// first match stops the loop with the "same as a previous password" message.
					if (userId != null && PasswordEncryptUtil.checkPasswordWithSalt(LoginUtils.getCorrectUserIDSalt(userId.toString()), password, pswHisStrs[currPswIndex])) {
						flag = false;
						tipMsg.append( String.format( ResManager.loadKDString("不能与前 %s 次旧密码一致", "ResetPasswordAction_76", BOS_LOGIN), String.valueOf(frepeattimes) )).append("。");
						break;
					}
				}

			}
			if (flag && fweakpsw ) {
				// Only passwords that passed every earlier rule are looked up in the weak-password
				// table.
				sql = "SELECT FPSW FROM T_PERM_WEAKPSW WHERE FPSW = ?";
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, password);
				rs = stmt.executeQuery();
				if (rs.next()) {
					flag = false;
					tipMsg.append(ResManager.loadKDString("不允许把弱口令设置成密码", "ResetPasswordAction_77", BOS_LOGIN)).append("。");
				}
			}
			// Because tipMsg is never empty, msg is always put, and the substring drops its last
			// char before the end symbol is added.
			if (tipMsg != null && tipMsg.length() > 0) {
				String msg = tipMsg.substring(0, tipMsg.length() - 1) + LoginUtils.getEndSymbol("。");
				result.put("msg", msg);
			}
			result.put(SUCCESS, flag);
			return result;
			
		}catch (SQLException e) {
			// SQL failures are only logged and return the result as filled so far, which may lack
			// SUCCESS.
			logger.error(e);
			return result;
		} catch (Exception e1) {
			logger.error(e1);
	        throw new KDException(e1, BosErrorCode.sQLConnection, ErrorCodeUtils.getDBIntralError()
					+ ErrorCodeUtils.getSlipSignerror() + e1.getMessage());
		} finally {
			SQLUtils.cleanup(rs, stmt, conn);
		}
	}
	
	/**
	 * 获得密码预警日期
	 * @param currentCenter 租户数据源
	 * @param userId 用户id
	 * @return 预警结果
	 */
	public static Map<String, Object> getPasswordWarningResult(Account currentCenter, String userId) {
		// success is true only when 0 < remaining days <= forewarning days. With 3 days left and a
		// warning at 7 the result is true; with 10 left, or 0, it is false.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(SUCCESS,false);
		// A non-numeric userId makes Long.parseLong throw NumberFormatException before any
		// database access.
		int days = PswStrategyService.getRemainTime(currentCenter, Long.parseLong(userId));
		if (days > 0) {
			// The forewarning days are read only while the password is still valid, which saves a
			// query for expired passwords.
			int warnDay =PswStrategyService.getForewarnDay(currentCenter, Long.parseLong(userId));
			if (days <= warnDay) {
				map.put(SUCCESS, true);
			}
		} else {
			map.put(SUCCESS, false);
		}
		// days is always returned, and it can be 0 or negative for expired passwords.
		map.put("days", days);
		return map;
	}

	/**
	 * 密码预警
	 * @param servletRequest  http
	 * @param servletResponse  http
	 * @param currentCenter  租户数据库信息
	 * @param userId 用户id
	 * @param uar 用户认证信息
	 * @param randomCode 验证码
	 * @return 预警结果
	 * @throws IOException
	 */
	public static Map<String, Object> checkPasswordWarning(HttpServletRequest servletRequest, HttpServletResponse servletResponse,
	                                                       Account currentCenter, String userId, UserAuthResult uar,String randomCode) throws IOException {
		// The user name from the request forms part of the cache keys written below.
		String userName = servletRequest.getParameter(Constants.LOGIN_USER_KEY);
		Map<String, Object> passwordWarningResult = getPasswordWarningResult(currentCenter, userId);
		Map<String, Object> result = new HashMap<String, Object>(8);
		// "0" means no warning, and the code is switched to "305" with a description when a
		// warning is due.
		result.put("errorcode", "0");
		// The casts assume SUCCESS holds a Boolean, which getPasswordWarningResult always puts.
		if (null != passwordWarningResult && null != passwordWarningResult.get(SUCCESS)
				&& (Boolean) passwordWarningResult.get(SUCCESS)) {
			result.put("errorcode", "305");
			result.put("description",
					String.format(
							ResManager.loadKDString("密码将于%s天后到期，请尽快修改密码。", "LoginAction_15",
									BOS_LOGIN), passwordWarningResult.get("days").toString()));
			// The random code goes back to the client and is also stored in both cache entries, so
			// a later request can be matched to this login.
			result.put("randomCode", randomCode);
			// The entry is keyed by account id and user name with a lifetime of 30, and it holds
			// user name, user, user type, user id and random code joined by commas.
			CacheLoginData.setAttribute("passwordWarning", currentCenter.getAccountId() + "-" + userName
					, userName + "," + uar.getUser() + "," + uar.getUserType().toString()+ "," + userId+ "," + randomCode, 30);
			// A second entry with the "-verifyCode" suffix holds only user id and random code,
			// with a lifetime of 60.
			CacheLoginData.setAttribute("passwordWarning", currentCenter.getAccountId() + "-" + userName
					+"-verifyCode", userId + "," + randomCode, 60);
		}
		return result;
	}
	/**
	 * 判断用户是否锁定 （优化）
	 * @param currentAccount
	 * @param passwordStrategy 密码策略
	 * @param userId
	 * @return 判断结果
	 */
	public static Map<String, Object> isLocked(Account currentAccount, Map<String, Object> passwordStrategy, long userId) {

		// Lock state comes from the StrategeUtils wrong-count for the WEB client together with the
		// cached strategy map, rather than from the FISLOCKED column.
		Map<String, Object> result = new HashMap<>(8);
		Boolean isLocked = false;

		// An empty strategy map means no strategy applies, so the user is reported as unlocked.
		if (passwordStrategy.isEmpty()) {
			result.put(IS_LOCKED, isLocked);
			return result;
		}

		// 查询密码策略的的锁定次数
		Integer flockcount = passwordStrategy.get("flockcount") != null ? Integer.parseInt(passwordStrategy.get("flockcount").toString()) : 0;
		// The wrong-count comes from StrategeUtils for the WEB client, not from FErrCount in
		// t_sec_user_u.
		int times = StrategeUtils.getPasswordWrongTimes(currentAccount, String.valueOf(userId), LoginClientEnum.WEB.toString());
		//启用了账号锁定且设置了锁定次数、错误次数不小于锁定次数，才是账号锁定状态
		if (passwordStrategy.get("fenablelock") != null && passwordStrategy.get("fenablelock").equals("1") && flockcount > 0 && times>=flockcount){
			// Example: with locking enabled, a threshold of 5 and 5 recorded failures the user is
			// locked, while 4 failures leave the user unlocked.
			isLocked = true;
		}
		
		// The term is parsed the same way as the count, and a missing value counts as 0.
		if (isLocked) {
			
			// 查询密码策略的锁定时间
			Integer flockterm = passwordStrategy.get("flockterm") != null ? Integer.parseInt(passwordStrategy.get("flockterm").toString()) : 0;
			
			// 账号一直锁定，直到管理员解锁
			if (flockcount > 0 && flockterm == 0) {
				// A term of 0 keeps the account locked until an administrator unlocks it.
				result.put(MESSAGE, Resources.getString("密码错误次数过多,账号已被锁定,请联系管理员解锁",
						"PswStrategyService_7", BOS_LOGIN));
				result.put(IS_LOCKED, true);
				return result;
			} else {
				// The lock time is read from the user row; this map may hold only MESSAGE after a
				// SQL failure.
				Map<String, Object> userInfo = getLockedUserInfo(currentAccount,userId);
				// Without a stored lock time the user is reported unlocked, and the wrong-count
				// store is left as it is.
				if(ObjectUtils.isEmpty(userInfo.get("lockedtime"))){
					result.put(IS_LOCKED,false);
					return result;
				}
				Date flockedtime = (Date)userInfo.get("lockedtime"); 
				Date currrDate = new Date();
				// Elapsed time is truncated to whole minutes before being compared with the term.
				int pastTime = (int) ((currrDate.getTime() - flockedtime.getTime()) / 1000 / 60);
				if (pastTime >= flockterm) {// 锁定账号自动解锁。
					// 更改账号状态
					unLock(currentAccount,userId);
					isLocked = false;
				} else {
					// The message shows lock time plus flockterm minutes, and isLocked stays true.
					GregorianCalendar unlockDate = new GregorianCalendar();
					unlockDate.setTime(flockedtime);
					unlockDate.add(Calendar.MINUTE, flockterm);
					SimpleDateFormat format = new SimpleDateFormat(
							YYYY_MM_DD_HH_MM_SS, Locale.CHINA);
					result.put(MESSAGE, (Resources.getString("账号于 ", PSW_STRATEGY_SERVICE_0,
							BOS_LOGIN) + format.format(flockedtime) + Resources.getString(" 锁定，",
									PSW_STRATEGY_SERVICE_1, BOS_LOGIN) + format.format(unlockDate
									.getTime()) + Resources.getString(" 后将自动解锁", PSW_STRATEGY_SERVICE_2,
									BOS_LOGIN)));
				}
			}
		}

		// The final put overwrites nothing already set on these paths, because only the early
		// returns put IS_LOCKED before here.
		result.put(IS_LOCKED, isLocked);
		return result;

	}
	/**
	 * 获取用户密码策略
	 * @param currentAccount 租户数据库信息
	 * @param userId 用户ID
	 * @return 密码策略
	 */
	@Deprecated
	public static Map<String, Object> getPasswordStrategyByUserId(Account currentAccount, Long userId) {
		// Looks up the user's strategy id and then serves the strategy row from cache or from the
		// database. A SQL failure returns a map holding only MESSAGE.
		Map<String, Object> result = new HashMap<>(8);
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);
			// 查询用户密码策略id
			Long fpswstrategyid = 0L;
			// A missing user row leaves id 0, and unlike other methods no default is substituted
			// in that case.
			String sql = QUERY_FPSWSTRATEGYID_BY_FID_SQL;
			pstmt = conn.prepareStatement(sql);
			pstmt.setLong(1, userId);
			rs = pstmt.executeQuery();
			
			if (rs.next()) {
				fpswstrategyid = rs.getLong(1);
				// 如果为0，那么将它设置为使用系统初始密码策略
				if (fpswstrategyid == 0) {
					// The default is substituted only in memory, and updateUserPSW is not called.
					fpswstrategyid = Long.parseLong(DEFAULT_FPSWSTRATEGYID);
				}
			}

			// The cache key combines the strategy id with the account id, so each account caches
			// each strategy separately.
			Map<String, String> pswMap = CacheLoginData.getAttributes("psw",
					fpswstrategyid + currentAccount.getAccountId());
			if(!ObjectUtils.isEmpty(pswMap)){
				// Values from a cache hit are Strings, while a miss returns getObject values, so
				// callers must handle both types.
				result = conversionData(pswMap);
			}else {
				// 查询密码策略
				pswMap = new HashMap<>();
				
				// The selected columns become the lowercase keys of the returned map; callers read
				// fenablegraphiccode, fvercodectrl, flockcount, flockterm and fenablelock among
				// them.
				sql = "select fminlength,fisletter,fisnumber,fisspecial,frepeattimes,fhascaseletter,fweakpsw,flogincheckstgy,fneedverifycode,fenablegraphiccode,fenablesmscode,fenablelock,flockterm,fvercodectrl,fsmscount,flockcount,fvalidity,fforewarnday,floginoptions from t_perm_pswstrategy where FID = ? ";
				pstmt = conn.prepareStatement(sql);
				pstmt.setLong(1, fpswstrategyid);
				rs = pstmt.executeQuery();
				
				// Column names are read from the metadata and lowercased, so the keys match the
				// names in the SELECT whatever case the driver reports.
				ResultSetMetaData rsmd = rs.getMetaData();

				int columnCount = rsmd.getColumnCount(); 
				
				if (rs.next()) {
					for (int i = 1; i <= columnCount; i++) {
						String columnName = rsmd.getColumnName(i).toLowerCase();
						result.put(columnName, rs.getObject(columnName));
						// pswMap keeps each value as a String for the cache, while result keeps
						// the driver's object.
						pswMap.put(columnName, rs.getString(columnName));
					}
				}
				// Only a found row is cached, so a missing strategy is queried again on every
				// call.
				if (!ObjectUtils.isEmpty(result)) {
					// 获取到数据数据放缓存
					CacheLoginData.setAttributes("psw",
							fpswstrategyid + currentAccount.getAccountId(), pswMap,
							60);
				}
			}

		}catch (SQLTransientConnectionException e) {
			// Connection and SQL failures return a map holding only MESSAGE, which is non-empty
			// without any strategy keys.
			logger.error(e);
			result.put(MESSAGE, ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN
					+ e.getMessage());
			return result;
		} catch (SQLException e) {
			logger.error(e);
			result.put(MESSAGE, ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN
					+ e.getMessage());
			return result;
		} catch (Exception e1) {
			logger.error(e1);
			throw new KDException(e1, BosErrorCode.sQLConnection, ErrorCodeUtils.getDBIntralError()
					+ LoginUtils.SPLIT_SIGN + e1.getMessage());
		} finally {
			SQLUtils.cleanup(rs, pstmt, conn);
		}
		// An empty map here means no strategy row exists for the resolved id.
		return result;
	}

	/**
	 * 字段数据类型转换
	 * @param pswMap 缓存对象
	 * @return 字段结果
	 */
	private static Map<String,Object> conversionData(Map<String, String> pswMap) {
		// Copies the cached String values into an Object-valued map without converting their
		// types.
		Map<String,Object> result=new HashMap<>(8);
		Iterator<Map.Entry<String, String>> iterator = pswMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}
	/**
	 * 获取用户被锁定状态信息
	 * @param currentAccount
	 * @param userId
	 * @return 锁定状态信息
	 */
	public static Map<String, Object> getLockedUserInfo(Account currentAccount, Long userId) {
		// Returns islocked as a Boolean, lockedtime as a Timestamp or null, and pswstrategyid and
		// errcount as Longs. A missing user gives an empty map.
		Map<String, Object> result = new HashMap<>(8);
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);
			// 查询用户密码策略
			String sql = "SELECT fislocked,flockedtime,fpswstrategyid,ferrcount from t_sec_user_u where fid = ? ";
			pstmt = conn.prepareStatement(sql);
			pstmt.setLong(1, userId);
			rs = pstmt.executeQuery();
			// Only the first matching row is read.
			if (rs.next()) {
				result.put("islocked", kd.bos.login.utils.StringUtils.getBooleanValue(rs.getString(1)));
				result.put("lockedtime", rs.getTimestamp(2));
				result.put("pswstrategyid", rs.getLong(3));
				result.put("errcount", rs.getLong(4));
			}
		}catch (SQLTransientConnectionException e) {
			// Connection and SQL failures return a map holding only MESSAGE instead of throwing.
			logger.error(e);
			result.put(MESSAGE, ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN
					+ e.getMessage());
			return result;
		} catch (SQLException e) {
			logger.error(e);
			result.put(MESSAGE, ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN
					+ e.getMessage());
			return result;
		} catch (Exception e1) {
			logger.error(e1);
			throw new KDException(e1, BosErrorCode.sQLConnection, ErrorCodeUtils.getDBIntralError()
					+ LoginUtils.SPLIT_SIGN + e1.getMessage());
		} finally {
			SQLUtils.cleanup(rs, pstmt, conn);
		}
		return result;
	}
	/**
	 * 账号解锁 （优化）
	 * @param currentAccount 租户数据库信息
	 * @param userId 用户ID
	 */
	public static void unLock(Account currentAccount, Long userId) {
		// Resets the StrategeUtils wrong-count for the WEB client and then the lock columns of the
		// user row. SQL failures are logged without telling the caller.
		boolean	result =false;
		// 从公共数据库获取目标租户数据库信息
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
		// The counter is cleared before the connection is opened, so a failing UPDATE still leaves
		// the counter reset while FISLOCKED keeps its value.
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			//清除密码错误次数信息
			StrategeUtils.clearPasswordWrongTimes(currentAccount, userId.toString(),LoginClientEnum.WEB.toString());
			// 获得全局数据库连接.
			conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);
			
			// 更改账号状态
			String sql = UPDATE_PASSWORD_OPERATE_STATE_SQL;
			// Binds NO, a null lock time and an error count of 0 for this user.
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, Constants.NO);
			pstmt.setDate(2, null);
			pstmt.setInt(3, 0);
			pstmt.setLong(4, userId);
			pstmt.executeUpdate();

		} catch (SQLTransientConnectionException e) {
			// Connection and SQL failures are only logged. Other failures are wrapped in
			// KDException.
			logger.error(e);
		} catch (SQLException e) {
			logger.error(e);
		} catch (Exception e1) {
			logger.error(e1);
			throw new KDException(e1, BosErrorCode.sQLConnection, ErrorCodeUtils.getDBIntralError()
					+ LoginUtils.SPLIT_SIGN + e1.getMessage());
		} finally {
			SQLUtils.cleanup(rs, pstmt, conn);
		}
	}
	/**
	 * 获取用户密码策略
	 * @param currentAccount 租户信息
	 * @param userMap 用户信息
	 * @return 密码策略
	 */
	public static Map<String, Object> getPasswordStrategyByUserId(Account currentAccount, Map<String, ?> userMap) {
		// Same result as the deprecated overload, but the strategy id comes from userMap, so a
		// cache hit needs no database access at all.
		Map<String, Object> result = new HashMap<>(8);
		Properties dataBaseProperties = AccountUtils.getTenantDBInfo(currentAccount);
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			// 查询用户密码策略id
			Long fpswstrategyid = 0L;
			// A missing, null or 0 strategy id in the map falls back to the default strategy.
			if(userMap!=null && userMap.get("fpswstrategyid")!=null){
				fpswstrategyid = Long.parseLong(userMap.get("fpswstrategyid").toString());
			}							
			// A missing, null or 0 id in the map selects the default strategy.
			if (fpswstrategyid == 0) {
				fpswstrategyid = Long.parseLong(DEFAULT_FPSWSTRATEGYID);
			}
			
			// The cache is checked before any connection is opened, so on a hit conn stays null
			// through cleanup.
			Map<String, String> pswMap = CacheLoginData.getAttributes("psw",
					fpswstrategyid + currentAccount.getAccountId());
			if(!ObjectUtils.isEmpty(pswMap)){
				result = conversionData(pswMap);
			}else {
				
				// The connection is opened only on a cache miss, to read the strategy row.
				conn = MCDBUtil.getConnection(currentAccount, dataBaseProperties);
				pswMap = new HashMap<>();
				// 查询密码策略
				String sql = "select fminlength,fisletter,fisnumber,fisspecial,frepeattimes,fhascaseletter,fweakpsw,flogincheckstgy,fneedverifycode,fenablegraphiccode,fenablesmscode,fenablelock,flockterm,fvercodectrl,fsmscount,flockcount,fvalidity,fforewarnday,floginoptions from t_perm_pswstrategy where FID = ? ";
				pstmt = conn.prepareStatement(sql);
				pstmt.setLong(1, fpswstrategyid);
				rs = pstmt.executeQuery();
				
				ResultSetMetaData rsmd = rs.getMetaData();
				int columnCount = rsmd.getColumnCount(); 
				
				if (rs.next()) {
					for (int i = 1; i <= columnCount; i++) {
						// Keys are the lowercased column names from the metadata, matching the
						// deprecated overload and the readers of this map.
						String columnName = rsmd.getColumnName(i).toLowerCase();
						result.put(columnName, rs.getObject(columnName));
						pswMap.put(columnName, rs.getString(columnName));
					}
				}
				// Only a found row is cached, for a lifetime of 60 under the same key format as
				// the deprecated overload.
				if (!ObjectUtils.isEmpty(result)) {
					// 获取到数据数据放缓存
					CacheLoginData.setAttributes("psw",
							fpswstrategyid + currentAccount.getAccountId(), pswMap,
							60);
				}
			}

		}catch (SQLTransientConnectionException e) {
			// Connection and SQL failures return a map holding only MESSAGE, which callers see as
			// non-empty but without strategy keys.
			logger.error(e);
			result.put(MESSAGE, ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN
					+ e.getMessage());
			return result;
		} catch (SQLException e) {
			logger.error(e);
			result.put(MESSAGE, ErrorCodeUtils.getDBIntralError() + LoginUtils.SPLIT_SIGN
					+ e.getMessage());
			return result;
		} catch (Exception e1) {
			logger.error(e1);
			throw new KDException(e1, BosErrorCode.sQLConnection, ErrorCodeUtils.getDBIntralError()
					+ LoginUtils.SPLIT_SIGN + e1.getMessage());
		} finally {
			SQLUtils.cleanup(rs, pstmt, conn);
		}
		return result;
	}
	
}
