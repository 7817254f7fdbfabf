/*
 * Shows today's 12:00 shifted by the sum of two minute offsets, a longitude term and an
 * equation-of-time term, supplied through setDeltas, with the default time zone's name below it.
 * After setAdvanced(true), it also draws one horizontal bar per offset, growing right of centre
 * for positive values and left for negative ones, with both bars sized against a shared scale.
 * onDraw reads the measured size and invalidates itself, so the view redraws continuously.
 */
package com.calvano.zsd.graphics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.calvano.zsd.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class LocalNoonView extends View {

    private int width, height;
    private Paint paint = new Paint();
    DateFormat timeFormat;
    boolean advanced = false;
    float longitudeDelta = 0;
    float equationDelta = 0;
    /**
     * This is the number of minutes that fills a bar's full length of 7/16 of the width, and
     * setDeltas keeps it at least 18.
     */
    float scale = 30;

    public LocalNoonView(Context context) {
        this(context, null);
    }

    public LocalNoonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("SimpleDateFormat")
    public LocalNoonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStrokeWidth(4);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setTypeface(ResourcesCompat.getFont(context, R.font.averiaseriflibre));
        timeFormat = new SimpleDateFormat("HH:mm");
    }

    public void setDeltas(float longitudeDelta, float equationDelta) {
        this.equationDelta = equationDelta;
        this.longitudeDelta = longitudeDelta;
        // Only the longitude offset widens the scale: 25 gives 25, while 9 or -9 gives 18.
        float s = Math.abs(longitudeDelta);
        scale = Math.max(s, 18);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        // The clock text is 96 dp.
        paint.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, getResources().getDisplayMetrics()));
        //draw the local time
        Calendar time = Calendar.getInstance();
        // Builds today at 12:00:00 in the default time zone before the offset is added.
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.HOUR_OF_DAY, 12);
        // The sum is cast to int, truncating toward zero: 7.6 + 3.0 gives 10 minutes and 12:10,
        // while -10.6 gives -10 and 11:50.
        time.add(Calendar.MINUTE, (int) (equationDelta + longitudeDelta));
        paint.setColor(0xFFCCCCCC);
        canvas.drawText(timeFormat.format(time.getTime()), (float) (width / 3.8), height / 4, paint);
        // This smaller size stays on the shared Paint, which is why the 96 dp size is set again at
        // the start of every draw.
        paint.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics()));
        canvas.drawText(TimeZone.getDefault().getDisplayName(), (float) (width / 2.9), height / 3, paint);
        if (advanced) {
            paint.setColor(0xFF888888);
            canvas.drawLine(width / 2, (float) (height / 2.1), width / 2, (float) (height / 1.7), paint);
            canvas.drawText("+", (float) (width / 1.9), (float) (height / 2.1), paint);
            canvas.drawText("-", (float) (width / 2.2), (float) (height / 2.1), paint);

            paint.setColor(0xFF0D6591);
            // Bar length is (delta/scale)·7·width/16, so width 1000, delta 9 and scale 18 give
            // about 219 px; negative values run from the computed edge to the centre so the left
            // edge comes first.
            if (longitudeDelta > 0)
                canvas.drawRect(width / 2, height / 2, width / 2 + ((longitudeDelta / scale) * 7 * width / 16), (float) (height / 1.9), paint);
            else
                canvas.drawRect(width / 2 + ((longitudeDelta / scale) * 7 * width / 16), height / 2, width / 2, (float) (height / 1.9), paint);
            // The (int) cast drops the fraction, so 9.7 is shown as 9 min.
            canvas.drawText("Δ " + getResources().getString(R.string.longitude) + " = " + (int) (longitudeDelta) + " min", width / 8, (float) (height / 1.4), paint);
            paint.setColor(0xFFE2B251);
            if (equationDelta > 0)
                canvas.drawRect(width / 2, (float) (height / 1.9), width / 2 + ((equationDelta / scale) * 7 * width / 16), (float) (height / 1.8), paint);
            else
                canvas.drawRect(width / 2 + ((equationDelta / scale) * 7 * width / 16), (float) (height / 1.9), width / 2, (float) (height / 1.8), paint);
            canvas.drawText("Δ " + getResources().getString(R.string.equation_of_time) + " = " + (int) (equationDelta) + " min", width / 8, (float) (height / 1.2), paint);
        }
        invalidate();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // The view is square: its height equals the measured width.
        float height = width * 1f;
        setMeasuredDimension(width, Math.round(height));
    }

    /**
     * Passing true shows the detail bars.
     */
    public void setAdvanced(boolean advanced) {
        this.advanced = advanced;
        invalidate();
    }
}
