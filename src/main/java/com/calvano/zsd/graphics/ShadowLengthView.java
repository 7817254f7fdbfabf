package com.calvano.zsd.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.calvano.zsd.R;

import java.text.DecimalFormat;

/**
 * Plots the sun's altitude and the shadow length of a stick of unit height over a clock day, and
 * marks the chosen time.
 */
public class ShadowLengthView extends View {

    // Shadow length, in stick heights, at the top of the plot; longer shadows are cut there.
    private static final float MAX_SHADOW = 5;
    private int width, height;
    private Paint paint = new Paint();
    private DecimalFormat decimalFormat = new DecimalFormat("0.00");
    float[] altitudes = new float[0];
    float timeOfDay = 12;
    float altitude = 0;
    int highlightColor = 0xFFFFA500;

    public ShadowLengthView(Context context) {
        this(context, null);
    }

    public ShadowLengthView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShadowLengthView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setAntiAlias(true);
        paint.setTypeface(ResourcesCompat.getFont(context, R.font.averiaseriflibre));
        // 12 dp text, as in AnimationView.
        paint.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()));
    }

    /**
     * The sun's altitude in radians at each quarter hour of the clock day, 0 while it is down.
     */
    public void setShadowLengths(float[] altitudes) {
        this.altitudes = altitudes;
        invalidate();
    }

    /**
     * The chosen clock time in hours and the sun's altitude then, in radians.
     */
    public void setSunPosition(float timeOfDay, float altitude) {
        this.timeOfDay = timeOfDay;
        this.altitude = altitude;
        invalidate();
    }

    private float x(float hour, float left, float right) {
        return left + (right - left) * hour / 24;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        float textSize = paint.getTextSize();
        float left = textSize * 2, right = width - textSize * 2;
        float top = textSize * 4, bottom = height - textSize * 2;

        // Hour marks every three hours over the 0 to 24 h axis.
        paint.setStrokeWidth(1);
        for (int hour = 0; hour <= 24; hour += 3) {
            paint.setColor(0xFF303030);
            canvas.drawLine(x(hour, left, right), top, x(hour, left, right), bottom, paint);
            paint.setColor(0xFF909090);
            canvas.drawText(String.valueOf(hour), x(hour, left, right) - textSize / 2, bottom + textSize * 1.5f, paint);
        }
        paint.setColor(0xFF707070);
        paint.setStrokeWidth(2);
        canvas.drawLine(left, bottom, right, bottom, paint);

        // Altitude from 0 to 90 degrees, and the shadow from 0 to MAX_SHADOW, over the plot height.
        Path altitudePath = new Path();
        Path shadowPath = new Path();
        boolean shadowStarted = false;
        for (int i = 0; i < altitudes.length; i++) {
            float x = x(i * 24f / altitudes.length, left, right);
            float y = (float) (bottom - (bottom - top) * altitudes[i] / (Math.PI / 2));
            if (i == 0) {
                altitudePath.moveTo(x, y);
            } else {
                altitudePath.lineTo(x, y);
            }
            if (altitudes[i] > 0) {
                float shadow = (float) Math.min(1 / Math.tan(altitudes[i]), MAX_SHADOW);
                float shadowY = bottom - (bottom - top) * shadow / MAX_SHADOW;
                if (shadowStarted) {
                    shadowPath.lineTo(x, shadowY);
                } else {
                    shadowPath.moveTo(x, shadowY);
                    shadowStarted = true;
                }
            } else {
                shadowStarted = false;
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(0xFFffff00);
        canvas.drawPath(altitudePath, paint);
        paint.setColor(0xFF4FA3E0);
        canvas.drawPath(shadowPath, paint);

        paint.setColor(highlightColor);
        canvas.drawLine(x(timeOfDay, left, right), top, x(timeOfDay, left, right), bottom, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFdddddd);
        String text;
        if (altitude > 0) {
            text = getResources().getString(R.string.altitude) + " = " + decimalFormat.format(Math.toDegrees(altitude)) + "°   "
                    + getResources().getString(R.string.shadow_length) + " = " + decimalFormat.format(1 / Math.tan(altitude)) + " × stick";
        } else {
            text = getResources().getString(R.string.sun_below_horizon);
        }
        canvas.drawText(text, left, textSize * 2, paint);
    }
}
