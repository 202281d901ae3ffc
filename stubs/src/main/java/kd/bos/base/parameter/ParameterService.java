// Stand-in for the platform's base parameter service: the new-portal switches (the system's and each user's own).
package kd.bos.base.parameter;

import kd.bos.db.DBRoute;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.mservice.sysparam.SystemParamService;
import kd.bos.service.ServiceFactory;
import kd.bos.session.service.DBUtils;

public class ParameterService {

	/**
	 * The system-wide switch: the public parameter "enablenewportal" (false when not set).
	 */
	public static boolean enableNewPortal() {
		Object value = ServiceFactory.getService(SystemParamService.class).loadPublicParameterFromCache("enablenewportal");
		return value != null && Boolean.parseBoolean(value.toString());
	}

	/**
	 * A user's own portal choice: fnewportal of the user's row of t_bas_user_paras_config; on without a row or a choice.
	 */
	public static boolean isPersonalSettingNewPortal(Long userId, String accountId) {
		return DBUtils.query(AccountUtils.getAccountById(accountId), DBRoute.base,
				"select fnewportal from t_bas_user_paras_config where fuserid = ?", new Object[] { userId },
				rs -> !rs.next() || !"0".equals(rs.getString("fnewportal")));
	}
}
