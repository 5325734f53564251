/*
 * A NavigationView whose setup fills in the drawer menu and header from resources and sends item
 * taps to a NavListener bound to the given activity.
 */
package com.melnedor.cell411;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.navigation.NavigationView;

import cell411.ui.base.MainActivity;
import cell411.ui.nav.NavListener;

/**
 * The drawer: menu activity_main_drawer, header nav_header_main, items handled by NavListener.
 */
public class Cell411NavView extends NavigationView {
    public Cell411NavView(Context context) {
        super(context);
    }

    public Cell411NavView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Cell411NavView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setup(MainActivity activity) {
        // The size checks stop a second setup call, or a layout that already declares a menu or
        // header, from adding duplicates.
        if (getMenu().size() == 0)
            inflateMenu(R.menu.activity_main_drawer);
        if (getHeaderCount() == 0)
            inflateHeaderView(R.layout.nav_header_main);
        setNavigationItemSelectedListener(new NavListener(activity));
    }
}
