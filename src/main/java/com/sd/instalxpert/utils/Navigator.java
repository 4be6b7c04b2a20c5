/*
 * Starts BaseActivity or LoginActivity and swaps fragments in the content_fragment container. Each
 * fragment change replaces whatever the container holds and is added to the back stack under the
 * same name, so Back restores the previous fragment. The two-argument overload uses the fixed tag
 * CURRENT_FRAGMENT.
 */
package com.sd.instalxpert.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.sd.instalxpert.BaseActivity;
import com.sd.instalxpert.HomeFragment;
import com.sd.instalxpert.LoginActivity;
import com.sd.instalxpert.R;

public class Navigator {
    public static final int FRAGMENT_ID = R.id.content_fragment;
    public static final String FRAGMENT_TAG = "CURRENT_FRAGMENT";

    public void main(Context context) {
        final Intent intent = new Intent(context, BaseActivity.class);
        // No intent flags are set, so the new activity is stacked on top of the caller.
        context.startActivity(intent);
    }

    public void login(Context context) {
        final Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    public void home(FragmentActivity activity) {
        Fragment fragment = new HomeFragment();
        changeFragment(activity, fragment);
    }

    public void changeFragment(FragmentActivity activity, Fragment newFragment, String fragmentTag) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // commit() only schedules the transaction; calling it after the activity has saved its
        // state throws IllegalStateException.
        fragmentManager.beginTransaction()
                .replace(FRAGMENT_ID, newFragment, fragmentTag)
                .addToBackStack("instalxpert")
                .commit();
    }

    public void changeFragment(FragmentActivity activity, Fragment newFragment) {
        changeFragment(activity, newFragment, FRAGMENT_TAG);
    }
}
