// Stand-in for smartdevelop.ir.eram.showcaseviewlib.GuideView (showcase library, JitPack, no
// registry here serves it): an overlay over the whole window that dims it, outlines the target
// view and shows a box with the title and the text. It goes away on a touch, where the dismiss
// type says: outside the box, anywhere, or on the target.
package smartdevelop.ir.eram.showcaseviewlib;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GuideView extends FrameLayout {
    public enum DismissType {
        outside,
        anywhere,
        targetView
    }

    private final View target;
    private final DismissType dismissType;
    private final LinearLayout box;
    private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect targetRect = new Rect();

    private GuideView(Context context, View target, CharSequence title, CharSequence content,
                      DismissType dismissType) {
        super(context);
        this.target = target;
        this.dismissType = dismissType == null ? DismissType.outside : dismissType;
        setWillNotDraw(false);
        setBackgroundColor(Color.argb(0xb0, 0, 0, 0));
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        outline.setColor(Color.WHITE);

        int pad = Math.round(12 * getResources().getDisplayMetrics().density);
        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.WHITE);
        box.setPadding(pad, pad, pad, pad);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(Color.BLACK);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        TextView contentView = new TextView(context);
        contentView.setText(content);
        contentView.setTextColor(Color.DKGRAY);
        box.addView(titleView);
        box.addView(contentView);
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(pad, pad, pad, pad);
        addView(box, lp);
    }

    public void show() {
        Activity activity = activityOf(getContext());
        if (activity == null) return;
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void dismiss() {
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The box sits under the target, or above it when the target is in the lower half.
        locateTarget();
        int boxTop = targetRect.bottom + box.getPaddingTop();
        if (targetRect.centerY() > getHeight() / 2) boxTop = targetRect.top - box.getHeight() - box.getPaddingTop();
        boxTop = Math.max(0, Math.min(getHeight() - box.getHeight(), boxTop));
        box.offsetTopAndBottom(boxTop - box.getTop());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only an outline is drawn, so the target stays under the dim layer; the library clears a
        // hole through the dim around the target instead.
        if (!targetRect.isEmpty()) canvas.drawRect(targetRect, outline);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_UP) return true;
        int x = (int) event.getX();
        int y = (int) event.getY();
        boolean inBox = x >= box.getLeft() && x < box.getRight() && y >= box.getTop() && y < box.getBottom();
        boolean dismiss;
        switch (dismissType) {
            case anywhere:
                dismiss = true;
                break;
            case targetView:
                locateTarget();
                dismiss = targetRect.contains(x, y);
                break;
            default:
                dismiss = !inBox;
        }
        if (dismiss) dismiss();
        return true;
    }

    private void locateTarget() {
        targetRect.setEmpty();
        if (target == null || !target.isAttachedToWindow()) return;
        int[] t = new int[2];
        int[] me = new int[2];
        target.getLocationInWindow(t);
        getLocationInWindow(me);
        targetRect.set(t[0] - me[0], t[1] - me[1], t[0] - me[0] + target.getWidth(), t[1] - me[1] + target.getHeight());
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static class Builder {
        private final Context context;
        private View target;
        private CharSequence title;
        private CharSequence content;
        private DismissType dismissType;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentText(String content) {
            this.content = content;
            return this;
        }

        public Builder setTargetView(View target) {
            this.target = target;
            return this;
        }

        public Builder setDismissType(DismissType dismissType) {
            this.dismissType = dismissType;
            return this;
        }

        public GuideView build() {
            return new GuideView(context, target, title, content, dismissType);
        }
    }
}
