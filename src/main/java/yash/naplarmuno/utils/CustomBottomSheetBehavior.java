/*
 * Wraps the Material bottom sheet behavior with a lock flag that, when set, stops the sheet from
 * reacting to touches, drags, nested scrolls and flings. Each overridden callback checks the flag
 * first. When locked, it returns false or returns early without calling the parent, so the sheet
 * stays in whatever state it held when setLocked(true) was called. When unlocked, each call goes
 * straight to BottomSheetBehavior.
 */
package yash.naplarmuno.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class CustomBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    /**
     * Starts false, so the sheet behaves like a normal bottom sheet until setLocked(true) is
     * called.
     */
    private boolean locked = false;

    public CustomBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event)
    {
        // Returning false leaves the touch to the sheet's child views instead of starting a drag.
        if(locked)
        {
            return false;
        }
        else
        {
            return super.onInterceptTouchEvent(parent, child, event);
        }
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child, View view, float velocityX, float velocityY)
    {
        if(this.locked)
        {
            return false;
        }
        else
        {
            return super.onNestedPreFling(coordinatorLayout, child, view, velocityX, velocityY);
        }
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View view, int dx, int dy, int[] consumed, int type)
    {
        if(this.locked)
        {
            return;
        }
        else
        {
            super.onNestedPreScroll(coordinatorLayout, child, view, dx, dy, consumed, type);
        }
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int axes, int type)
    {
        // Declining here means CoordinatorLayout does not send this behavior the rest of that
        // nested scroll gesture.
        if(this.locked)
        {
            return false;
        }
        else
        {
            return super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type);
        }
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View view, int type)
    {
        if(this.locked)
        {
            return;
        }
        else
        {
            super.onStopNestedScroll(coordinatorLayout, child, view, type);
        }
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event)
    {
        if(this.locked)
        {
            return false;
        }
        else
        {
            return super.onTouchEvent(parent, child, event);
        }
    }

    /**
     * Takes effect from the next callback the CoordinatorLayout sends.
     */
    public void setLocked(boolean set)
    {
        locked = set;
    }
}
