/*
 * Keeps the list no taller than 340 dp by replacing the height measure spec on every measure pass,
 * while the width spec passes through unchanged.
 */
package yash.naplarmuno.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppUtils;

public class CustomRecyclerView extends RecyclerView {
    @Override
    protected void onMeasure(int widthSpec,int heightSpec) {
        // AT_MOST lets shorter content wrap below the cap; whatever height spec the parent gave is
        // discarded.
        super.onMeasure(widthSpec,MeasureSpec.makeMeasureSpec(AppUtils.dpToPx(340.0F, getContext()), MeasureSpec.AT_MOST));
    }

    public CustomRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }
}
