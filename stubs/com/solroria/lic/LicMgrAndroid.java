/*
 * Stand-in for the licence-server checker of the pro build (the licence server cannot be reached
 * here). It always refuses: every check answers Deny.
 */
package com.solroria.lic;

import android.content.Context;

public class LicMgrAndroid implements LicenseChecker {

    private LicenseState state = LicenseState.Deny;

    public LicMgrAndroid(Context context) {
    }

    @Override
    public LicenseState checkLicense() {
        state = LicenseState.Deny;
        return state;
    }

    @Override
    public LicenseState getLicenseState() {
        return state;
    }

    @Override
    public void release() {
    }
}
