/*
 * Stand-in for Google Play services' wallet (legacy Android Pay) fragment API. Play services is a host
 * program on the device, not served here as a working library, and Google Pay is a billing service.
 * The stand-in device is never ready to pay, so the app never shows this buy button.
 * The fragment is a plain empty fragment that keeps its options and init params.
 */
package com.google.android.gms.wallet.fragment;

import android.app.Fragment;

public class WalletFragment extends Fragment {
    private WalletFragmentOptions options;
    private WalletFragmentInitParams initParams;

    public static WalletFragment newInstance(WalletFragmentOptions options) {
        WalletFragment fragment = new WalletFragment();
        fragment.options = options;
        return fragment;
    }

    public void initialize(WalletFragmentInitParams initParams) {
        this.initParams = initParams;
    }
}
