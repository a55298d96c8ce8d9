/*
 * Turns a toolbar's navigation icon into a hamburger-to-arrow drawable whose click opens or closes
 * the drawers on the configured sides. As a DrawerLayout listener, it also moves the icon in step
 * with drawer slides. The icon only follows the drawers once this object is added to the layout as
 * a listener, which the constructor does not do.
 */
package unnamed;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;

public class NavigationDrawerToggle implements DrawerLayout.DrawerListener {
    private DrawerArrowDrawable arrowDrawable;
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private int[] gravities;

    public NavigationDrawerToggle(Context context, DrawerLayout drawerLayout, Toolbar toolbar, int[] gravities) {
        init(context, drawerLayout, toolbar, gravities);
    }

    private void init(Context mContext, DrawerLayout drawerLayout, Toolbar toolbar, int[] gravities) {
        this.drawerLayout = drawerLayout;
        arrowDrawable = new DrawerArrowDrawable(mContext);
        this.toolbar = toolbar;
        if (gravities == null) {
            // A null array means all four sides are toggled; toggleDrawer is called for each one and
            // skips a side that has no drawer.
            this.gravities = new int[]{Gravity.LEFT, Gravity.TOP, Gravity.RIGHT, Gravity.BOTTOM};
        } else {
            this.gravities = gravities;
        }
        this.toolbar.setNavigationIcon(arrowDrawable);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAllDrawers();
            }
        });
    }

    /**
     * Each side flips on its own state. With one drawer open and another closed, a single click
     * closes the first and opens the second.
     */
    private void toggleAllDrawers() {
        for (int gravity : gravities) {
            toggleDrawer(gravity);
        }
    }

    private void toggleDrawer(int gravity) {
        try {
            if (drawerLayout.isDrawerOpen(gravity)) {
                drawerLayout.closeDrawer(gravity);
            } else {
                drawerLayout.openDrawer(gravity);
            }
        } catch (IllegalArgumentException e) {
            // The layout has no drawer on this side.
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

        // slideOffset runs from 0 when closed to 1 when fully open, matching the drawable's
        // progress from hamburger to arrow.
        arrowDrawable.setProgress(slideOffset);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        arrowDrawable.setProgress(1f);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        arrowDrawable.setProgress(0f);
    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }
}
