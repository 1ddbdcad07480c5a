/*
 * A TabInfo either holds a fragment given to it or makes one from fragmentClass the first time
 * createFragment is called, then returns that same instance on every later call.
 */
package com.lanlemex.view;

import android.support.v4.app.Fragment;

/**
 * One page of a tabbed pager: its id, its title, and the fragment that shows it (made from the
 * class on first use, or given ready-made).
 */
public class TabInfo {

    private int id;
    private String name;
    private Class<?> fragmentClass;
    public Fragment fragment;

    public TabInfo(int id, String name, Class<?> fragmentClass) {
        this.id = id;
        this.name = name;
        this.fragmentClass = fragmentClass;
    }

    public TabInfo(int id, String name, Fragment fragment) {
        this.id = id;
        this.name = name;
        this.fragment = fragment;
    }

    public String getName() {
        return name;
    }

    public Fragment createFragment() {
        if (fragment == null) {
            try {
                // Needs a public no-argument constructor; any failure is rethrown unchecked rather
                // than returning null.
                fragment = (Fragment) fragmentClass.newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return fragment;
    }
}
