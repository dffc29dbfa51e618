/*
 * Checks how MyProgress and StorkeTextView paint. Each view is laid out at exactly 800x100 and
 * drawn onto a Recorder, and the list of recorded calls is compared in order. Native graphics mode
 * gives decoded drawables their real pixel sizes.
 */
package com.lanrarex.kr;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The custom views of the layouts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    /** Records what is drawn: bitmaps by size and place, text with its paint's style, colour and stroke. */
    private static class Recorder extends Canvas {
        /**
         * One entry per recorded call, in draw order; tests clear it between draws.
         */
        final List<String> drawn = new ArrayList<String>();

        Recorder() {
            // The backing bitmap has the same size that layOut gives the views.
            super(Bitmap.createBitmap(800, 100, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            // Only this Rect-to-Rect overload is captured; draws through other overloads leave no
            // entry.
            drawn.add(bitmap.getWidth() + "x" + bitmap.getHeight() + " " + dst.left + "," + dst.top + "," + dst.right + "," + dst.bottom);
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            drawn.add(text.subSequence(start, end) + " " + paint.getStyle() + " " + Integer.toHexString(paint.getColor()) + " " + paint.getStrokeWidth());
        }
    }

    private static void layOut(View view) {
        // EXACTLY specs force 800x100 whatever size the view would ask for.
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 100);
    }

    @Test
    public void progressReadsItsAttributesByIndexAndDrawsBackgroundFillAndIcon() {
        // Max 200 and value 50 make the fill cover a quarter of the width.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.progressBackground, "@drawable/tsgxjdu")
                .addAttribute(R.attr.progressMax, "200")
                .addAttribute(R.attr.progressOrientation, "0")
                .addAttribute(R.attr.progressValue, "50")
                .addAttribute(R.attr.progressIcon, "@drawable/downbg_2")
                .addAttribute(R.attr.progressImage, "@drawable/downbg_3")
                .build();
        MyProgress progress = new MyProgress(RuntimeEnvironment.getApplication(), attrs);
        layOut(progress);
        Recorder canvas = new Recorder();
        progress.draw(canvas);
        // background 40x8 over the width; fill 16x9 cut to 50/200; the icon centred on the fill's edge
        assertEquals(List.of("40x8 0,-30,800,130", "16x9 0,-175,200,275", "16x9 150,-4,250,104"), canvas.drawn);

        // 500 exceeds the max of 200, yet the fill ends at 800 and not 2000, so the drawn progress
        // is held to the max; the icon centred at 800 spans 750 to 850.
        progress.setProgress(500);
        canvas.drawn.clear();
        progress.draw(canvas);
        assertEquals(List.of("40x8 0,-30,800,130", "16x9 0,-175,800,275", "16x9 750,-4,850,104"), canvas.drawn);
    }

    @Test
    public void strokeTextDrawsAWhiteOutlineBehindTheText() {
        StorkeTextView view = new StorkeTextView(RuntimeEnvironment.getApplication());
        view.setTextColor(Color.BLACK);
        view.setText("42%");
        layOut(view);
        Recorder canvas = new Recorder();
        view.draw(canvas);
        // The outline is drawn first in white with stroke width 4, then the text in its own colour
        // with stroke 0, so the fill sits on top.
        assertEquals(List.of("42% STROKE ffffffff 4.0", "42% FILL ff000000 0.0"), canvas.drawn);
    }
}
