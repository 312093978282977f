// Stand-in for com.amulyakhare.textdrawable.TextDrawable (TextDrawable library, which no registry
// here serves): a round or square shape in a colour with the text drawn centred on it.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

public class TextDrawable extends ShapeDrawable {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;
    private final int fontSize;
    private final int width;
    private final int height;

    private TextDrawable(Builder b, Shape shape, String text, int color) {
        super(shape);
        this.text = b.toUpperCase ? text.toUpperCase() : text;
        this.fontSize = b.fontSize;
        this.width = b.width;
        this.height = b.height;
        getPaint().setColor(color);
        textPaint.setColor(b.textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, b.bold ? Typeface.BOLD : Typeface.NORMAL));
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        int size = fontSize < 0 ? Math.min(r.width(), r.height()) / 2 : fontSize;
        textPaint.setTextSize(size);
        canvas.drawText(text, r.exactCenterX(), r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    public static class Builder {
        /**
         * No builder method sets width or height here, so both intrinsic sizes stay -1 and the
         * drawable takes the size of its bounds. The library's builder offers width and height
         * setters.
         */
        private int width = -1;
        private int height = -1;
        private int textColor = Color.WHITE;
        private int fontSize = -1;
        private boolean bold;
        private boolean toUpperCase;

        private Builder() {
        }

        public Builder beginConfig() {
            return this;
        }

        public Builder fontSize(int size) {
            fontSize = size;
            return this;
        }

        public Builder bold() {
            bold = true;
            return this;
        }

        public Builder toUpperCase() {
            toUpperCase = true;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(this, new OvalShape(), text, color);
        }

        public TextDrawable buildRect(String text, int color) {
            return new TextDrawable(this, new RectShape(), text, color);
        }
    }
}
