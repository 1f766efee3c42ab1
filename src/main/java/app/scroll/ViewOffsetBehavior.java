/*
 * CoordinatorLayout behavior that lets the parent lay out the child first. It then uses an
 * InsetsPaddingListener as a position holder, recording the child's top and left and shifting the
 * child by its distance from those recorded values. The helper is created once and bound to the
 * first view laid out.
 */
package app.scroll;

import behavior.LayoutBehavior;

import viewsupport.ViewSupport;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.WeakHashMap;

public abstract class ViewOffsetBehavior extends LayoutBehavior {
    public InsetsPaddingListener offsetHelper;

    public ViewOffsetBehavior() {
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout coordinatorLayout, View view, int layoutDirection) {
        onLayoutChildBase(coordinatorLayout, view, layoutDirection);
        // Created lazily on the first layout. Later calls reuse it even if a different view is
        // passed.
        if (offsetHelper == null) {
            offsetHelper = new InsetsPaddingListener(view);
        }
        InsetsPaddingListener helper = offsetHelper;
        View helperView = helper.view;
        helper.initialTop = helperView.getTop();
        helper.initialLeft = helperView.getLeft();
        InsetsPaddingListener current = offsetHelper;
        View target = current.view;
        // The offset is the negated drift from the recorded top. For example, a top of 120 with
        // initialTop 100 gives -20, moving the view back to 100.
        int topOffset = 0 - (target.getTop() - current.initialTop);
        // reads the shared view map, which loads its holder class
        WeakHashMap viewMap = ViewSupport.viewMap;
        target.offsetTopAndBottom(topOffset);
        target.offsetLeftAndRight(0 - (target.getLeft() - current.initialLeft));
        // Returning true tells CoordinatorLayout that the child has already been laid out.
        return true;
    }

    /**
     * Overridable hook that performs the parent's default child layout.
     */
    public void onLayoutChildBase(CoordinatorLayout coordinatorLayout, View v, int i) {
        coordinatorLayout.onLayoutChild(v, i);
    }
}
