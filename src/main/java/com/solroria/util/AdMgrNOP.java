/*
 * Ad provider with no view: getAdView2 always throws IllegalStateException.
 */
package com.solroria.util;

import android.view.View;

public class AdMgrNOP implements AdProvider {

    @Override
    public final View getAdView2() {
        throw new IllegalStateException("AdMgrNOP does not support getAdView()");
    }

}
