/*
 * Decorates a window's callback so input can be observed without being taken over: touch events go
 * to GestureRecorder's static onTouch and releasing Back resets Interaction.backPressCount, after
 * which each event reaches the wrapped callback. Every other callback is forwarded unchanged.
 * Errors from the observing step are caught and printed so they cannot stop delivery, and key,
 * touch and menu-item dispatch also catch errors from the delegate and report the event as
 * unhandled.
 */
package app.log;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import gesture.GestureRecorder;
import interaction.Interaction;

import java.util.List;

public final class WindowCallbackWrapper implements Window.Callback {

    /**
     * The real callback; apart from dispatchKeyEvent, methods call it without a null check, so it
     * must not be null.
     */
    public final Window.Callback delegate;
    /**
     * Serves only as an on/off switch: when it is non-null, touches are recorded through the
     * static GestureRecorder.onTouch rather than through a call on this object.
     */
    public final GestureRecorder gestureTracker;

    public WindowCallbackWrapper(Window.Callback delegate, GestureRecorder gestureTracker) {
        this.delegate = delegate;
        this.gestureTracker = gestureTracker;
    }

    /**
     * Generic motion, trackball and shortcut events pass straight through and are never recorded.
     */
    @Override
    public final boolean dispatchGenericMotionEvent(MotionEvent motionEvent) {
        return this.delegate.dispatchGenericMotionEvent(motionEvent);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent keyEvent) {
        try {
            // Only ACTION_UP with KEYCODE_BACK resets the counter, so a held Back key sending
            // repeated ACTION_DOWN events leaves it untouched.
            if(keyEvent.getAction() == KeyEvent.ACTION_UP && keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                Interaction.backPressCount = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when the reset step threw; a null delegate or an exception yields false,
        // telling the framework the key was not consumed.
        try {
            Window.Callback callback = this.delegate;
            return callback != null && callback.dispatchKeyEvent(keyEvent);
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public final boolean dispatchKeyShortcutEvent(KeyEvent keyEvent) {
        return this.delegate.dispatchKeyShortcutEvent(keyEvent);
    }

    @Override
    public final boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        return this.delegate.dispatchPopulateAccessibilityEvent(accessibilityEvent);
    }

    /**
     * Recording runs first so it sees every touch, including ones the delegate consumes or fails
     * on.
     */
    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            GestureRecorder tracker = this.gestureTracker;
            if (tracker != null) {
                GestureRecorder.onTouch(ev);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning false on failure marks the touch as unhandled instead of letting the exception
        // reach the window.
        try {
            return this.delegate.dispatchTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public final boolean dispatchTrackballEvent(MotionEvent motionEvent) {
        return this.delegate.dispatchTrackballEvent(motionEvent);
    }

    @Override
    public final void onActionModeFinished(ActionMode actionMode) {
        this.delegate.onActionModeFinished(actionMode);
    }

    @Override
    public final void onActionModeStarted(ActionMode actionMode) {
        this.delegate.onActionModeStarted(actionMode);
    }

    @Override
    public final void onAttachedToWindow() {
        this.delegate.onAttachedToWindow();
    }

    @Override
    public final void onContentChanged() {
        this.delegate.onContentChanged();
    }

    @Override
    public final boolean onCreatePanelMenu(int i, Menu menu) {
        return this.delegate.onCreatePanelMenu(i, menu);
    }

    @Override
    public final View onCreatePanelView(int i) {
        return this.delegate.onCreatePanelView(i);
    }

    @Override
    public final void onDetachedFromWindow() {
        this.delegate.onDetachedFromWindow();
    }

    /**
     * Unlike the other menu and panel callbacks, selection is guarded, so a failing handler
     * reports the item as not handled.
     */
    @Override
    public final boolean onMenuItemSelected(int i, MenuItem menuItem) {
        try {
            return this.delegate.onMenuItemSelected(i, menuItem);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public final boolean onMenuOpened(int i, Menu menu) {
        return this.delegate.onMenuOpened(i, menu);
    }

    @Override
    public final void onPanelClosed(int i, Menu menu) {
        this.delegate.onPanelClosed(i, menu);
    }

    @Override
    public final void onPointerCaptureChanged(boolean z) {
        this.delegate.onPointerCaptureChanged(z);
    }

    @Override
    public final boolean onPreparePanel(int i, View view, Menu menu) {
        return this.delegate.onPreparePanel(i, view, menu);
    }

    @Override
    public final void onProvideKeyboardShortcuts(List list, Menu menu, int i) {
        this.delegate.onProvideKeyboardShortcuts(list, menu, i);
    }

    @Override
    public final boolean onSearchRequested(SearchEvent searchEvent) {
        return this.delegate.onSearchRequested(searchEvent);
    }

    @Override
    public final void onWindowAttributesChanged(WindowManager.LayoutParams layoutParams) {
        this.delegate.onWindowAttributesChanged(layoutParams);
    }

    @Override
    public final void onWindowFocusChanged(boolean z) {
        this.delegate.onWindowFocusChanged(z);
    }

    @Override
    public final ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int i) {
        return this.delegate.onWindowStartingActionMode(callback, i);
    }

    @Override
    public final boolean onSearchRequested() {
        return this.delegate.onSearchRequested();
    }

    @Override
    public final ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return this.delegate.onWindowStartingActionMode(callback);
    }
}
