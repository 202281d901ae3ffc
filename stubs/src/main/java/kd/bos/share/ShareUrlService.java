// Stand-in for the platform's shared-link service: the shares a user made are rows of t_bas_shareurl in the tenant
// database of the current request (the share id, the sharing user, data center, form, language and expiry).
package kd.bos.share;

import kd.bos.db.TenantConnection;

public class ShareUrlService {

	/**
	 * The share the id names; null for an unknown or expired share.
	 */
	public static ShareInfo getShareInfo(String shareId) {
		return TenantConnection.query(TenantConnection::open, "select fuserid, faccountid, fformid, flocaleid from t_bas_shareurl"
				+ " where fid = ? and fexpiretime > now()", new Object[] { shareId }, rs -> {
			if (!rs.next()) {
				return null;
			}
			ShareInfo info = new ShareInfo();
			info.setShareUserId(rs.getString("fuserid"));
			info.setAccountId(rs.getString("faccountid"));
			info.setFormId(rs.getString("fformid"));
			info.setLangName(rs.getString("flocaleid"));
			return info;
		});
	}
}
