package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the support library's drawer layout, which no served support library has: a
 * FrameLayout whose child with a left or start layout_gravity is the drawer. The drawer starts
 * closed (hidden); d tells whether a drawer is open, f opens it and a closes it, and the listener
 * is told of each change.
 */
public class DrawerLayout extends FrameLayout {

    public interface DrawerListener {
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    private DrawerListener listener;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    private int side(int gravity) {
        return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private View findDrawer(int gravity) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childGravity = ((LayoutParams) child.getLayoutParams()).gravity;
            if (childGravity != LayoutParams.UNSPECIFIED_GRAVITY && side(childGravity) == side(gravity)) {
                return child;
            }
        }
        return null;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (findDrawer(Gravity.LEFT) == child) {
            child.setVisibility(GONE);
        }
    }

    /** Whether the drawer at that edge is open. */
    public boolean d(int gravity) {
        View drawer = findDrawer(gravity);
        return drawer != null && drawer.getVisibility() == VISIBLE;
    }

    /** Opens the drawer at that edge. */
    public void f(int gravity) {
        setDrawerOpen(gravity, true);
    }

    /** Closes the drawer at that edge. */
    public void a(int gravity) {
        setDrawerOpen(gravity, false);
    }

    private void setDrawerOpen(int gravity, boolean open) {
        View drawer = findDrawer(gravity);
        if (drawer == null || d(gravity) == open) {
            return;
        }
        drawer.setVisibility(open ? VISIBLE : GONE);
        if (listener != null) {
            if (open) {
                listener.onDrawerOpened(drawer);
            } else {
                listener.onDrawerClosed(drawer);
            }
        }
    }
}
