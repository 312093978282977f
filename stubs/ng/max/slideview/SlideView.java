// Stand-in for ng.max.slideview.SlideView (slide-to-confirm view, a JitPack library no registry
// here serves): a track with a round thumb at its left; dragging the thumb to the right end
// completes the slide and calls the listener, letting go earlier puts the thumb back. The
// android:text of the layout is shown on the track.
package ng.max.slideview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SlideView extends View {
    public interface OnSlideCompleteListener {
        void onSlideComplete(SlideView slideView);
    }

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumb = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final CharSequence text;
    private OnSlideCompleteListener listener;
    private float thumbOffset;
    private boolean dragging;

    public SlideView(Context context) {
        this(context, null);
    }

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        CharSequence t = null;
        if (attrs != null) {
            android.content.res.TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.text});
            t = a.getText(0);
            a.recycle();
        }
        text = t;
        track.setColor(Color.argb(90, 0, 0, 0));
        thumb.setColor(Color.WHITE);
        label.setColor(Color.WHITE);
        label.setTextAlign(Paint.Align.CENTER);
        label.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOnSlideCompleteListener(OnSlideCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultHeight = Math.round(56 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(defaultHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        canvas.drawRoundRect(0, 0, getWidth(), h, h / 2, h / 2, track);
        if (text != null) {
            canvas.drawText(text.toString(), getWidth() / 2f, h / 2 - (label.descent() + label.ascent()) / 2, label);
        }
        canvas.drawCircle(h / 2 + thumbOffset, h / 2, h / 2 * 0.85f, thumb);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float h = getHeight();
        float maxOffset = Math.max(0, getWidth() - h);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = event.getX() <= h + thumbOffset;
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) return false;
                thumbOffset = Math.max(0, Math.min(maxOffset, event.getX() - h / 2));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) return false;
                dragging = false;
                thumbOffset = Math.max(0, Math.min(maxOffset, event.getX() - h / 2));
                boolean completed = maxOffset > 0 && thumbOffset >= maxOffset * 0.9f;
                thumbOffset = 0;
                invalidate();
                if (completed && listener != null) listener.onSlideComplete(this);
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                thumbOffset = 0;
                invalidate();
                return true;
            default:
                return false;
        }
    }
}
