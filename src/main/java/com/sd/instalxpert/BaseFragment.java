/*
 * Base for fragments that load URLs and decide back handling; getBaseActivity casts the host, so
 * hosting outside BaseActivity throws ClassCastException.
 */
package com.sd.instalxpert;

import android.support.v4.app.Fragment;

/**
 * A fragment shown in BaseActivity's content container.
 */
public abstract class BaseFragment extends Fragment {

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    public abstract void loadURL(String url);

    public abstract boolean manageBackPressed();

    public abstract void onBackPressed();
}
