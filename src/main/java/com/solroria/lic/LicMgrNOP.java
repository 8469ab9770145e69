package com.solroria.lic;

import android.content.Context;

/** Licence manager of the free build, which needs no licence. */
public class LicMgrNOP extends NoOpLicenseManager {

    public LicMgrNOP(Context context) {
    }
}
