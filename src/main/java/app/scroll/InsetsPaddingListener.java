/*
 * Window-insets listener that grows a view by the top system inset, adjusting its height when
 * initialTop is non-negative and always its top padding.
 */
package app.scroll;

import viewsupport.InsetsListener;
import viewsupport.WindowInsetsWrapper;

import android.view.View;

public final class InsetsPaddingListener implements InsetsListener {
    public int initialLeft;
    public int initialTop;
    public final View view;

    public InsetsPaddingListener(View view) {
        this.view = view;
    }

    @Override
    public WindowInsetsWrapper onApplyWindowInsets(View view, WindowInsetsWrapper windowInsetsCompat) {
        int i;
        // Top inset for the insets type mask 519.
        i = windowInsetsCompat.impl.getInsets(519).top;
        View view2 = this.view;
        int i2 = this.initialTop;
        // A negative initialTop skips resizing. For example, initialTop 56 with inset 24 sets the
        // height to 80.
        if (i2 >= 0) {
            view2.getLayoutParams().height = i2 + i;
            view2.setLayoutParams(view2.getLayoutParams());
        }
        // The top padding becomes initialLeft plus the inset, while left, right and bottom padding
        // are kept.
        view2.setPadding(view2.getPaddingLeft(), this.initialLeft + i, view2.getPaddingRight(), view2.getPaddingBottom());
        return windowInsetsCompat;
    }

    public InsetsPaddingListener(View view, int i, int i2) {
        this.initialTop = i;
        this.view = view;
        this.initialLeft = i2;
    }
}
