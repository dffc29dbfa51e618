/*
 * Draws text with an outline by keeping a second, undisplayed TextView whose paint strokes the
 * glyphs in white, 4 px wide. That copy gets the same layout params, text, measure specs and
 * bounds as this view. It is drawn first, and the normal fill is painted over it.
 */
package com.lanrarex.kr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

public class StorkeTextView extends TextView {
    private TextView outlineTextView = null;
    public StorkeTextView(Context context) {
        super(context);
        // Built from the same context, attributes and style, so size and font match the visible
        // text.
        outlineTextView = new TextView(context);
        init();
    }

    public StorkeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        outlineTextView = new TextView(context, attrs);
        init();
    }

    public StorkeTextView(Context context,
                           AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        outlineTextView = new TextView(context, attrs, defStyle);
        init();
    }

    public void init() {
        TextPaint tp = outlineTextView.getPaint();
        tp.setStrokeWidth(4);// 设置空心文字笔触的宽度，单位是像素
        tp.setStyle(Paint.Style.STROKE);// 设置画笔样式为空心
        outlineTextView.setTextColor(Color.parseColor("#ffffff"));// 设置画笔颜色
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        outlineTextView.setLayoutParams(params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        CharSequence tt = outlineTextView.getText();
        // Copies the text whenever it differs and asks for a redraw, so the outline follows
        // setText changes at the next measure.
        if (null == tt || !tt.equals(this.getText())) {
            outlineTextView.setText(getText());
            this.postInvalidate();
        }
        outlineTextView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The copy gets the same bounds so its glyphs line up under the fill.
        outlineTextView.layout(left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Outline first, then the normal text on top, leaving only the stroke's outer edge
        // visible.
        outlineTextView.draw(canvas);
        super.onDraw(canvas);
    }
}
