// Stand-in for the platform's licence service: the expiry notices come from the licence tables of the current
// request's data center (no licence rows are made here, so the notice is that no licence was bought).
package kd.bos.license.service;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.license.api.ILicenseService;
import kd.bos.login.user.LicenseService;

public class LicenseServiceImpl implements ILicenseService {

	/**
	 * Expiry notices of the licences held, as the module's LicenseService.validateLicDate reads them.
	 */
	@Override
	public List<Map<String, Object>> getLicenseExpireNotice() {
		RequestContext context = RequestContext.get();
		return LicenseService.validateLicDate(context.getAccountId(), context.getTenantId());
	}
}
