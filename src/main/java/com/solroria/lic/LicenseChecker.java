package com.solroria.lic;

/** Checks the app's licence. AppConfig.getLicenseManager picks the implementation. */
public interface LicenseChecker {

    enum LicenseState {
        OK, Deny, Nag
    }

    /** Checks the licence now and returns the result. */
    LicenseState checkLicense();

    /** The result of the last check. */
    LicenseState getLicenseState();

    /** Frees what the checker holds. */
    void release();
}
