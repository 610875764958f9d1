// Replacement of the foundation library: bank account filters.
package kd.tmc.fbp.common.helper;

import kd.bos.orm.query.QFilter;

public class TmcAccountHelper {

    /** The bank accounts (bd_accountbanks) of the organisation. */
    public static QFilter getAccountBankFilterByOrg(long orgId) {
        return new QFilter("org", "=", orgId);
    }
}
