/*
 * Source of ad views; createAdView simply delegates to getAdView2.
 */
package com.solroria.util;

import android.view.View;

public interface AdProvider {

    public View getAdView2();

    public default View createAdView() {
        return getAdView2();
    }

}
