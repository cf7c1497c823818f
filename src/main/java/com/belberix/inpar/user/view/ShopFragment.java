package com.belberix.inpar.user.view;

import android.support.v4.app.Fragment;

/**
 * Shop tab fragment. MainActivity only declares it; the shop tab opens ShopActivity instead.
 */
public class ShopFragment extends Fragment {
}
