package com.solroria.lic;

/** Used when no licence manager can be loaded: it checks nothing and objects to nothing. */
public class NoOpLicenseManager implements LicenseChecker {

    public NoOpLicenseManager() {
    }

    @Override
    public LicenseState checkLicense() {
        return LicenseState.OK;
    }

    @Override
    public LicenseState getLicenseState() {
        return LicenseState.OK;
    }

    @Override
    public void release() {
    }
}
