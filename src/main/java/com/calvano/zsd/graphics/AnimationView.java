/*
 * Draws one of three diagrams, chosen by mode: a chart of the equator and tropics with a moving
 * highlighted line, a yearly curve of the equation of time, or an analemma. The constructor fills
 * two 366-entry tables once. The first holds each day's equation of time in minutes, and the
 * second holds that value scaled by 16 paired with the declination in degrees. setDayProgress
 * picks the highlighted day and the seasons line position. onDraw reads the measured size, draws
 * the current mode with one shared Paint whose colour and style each drawing method sets again,
 * and then invalidates so the view redraws every frame.
 */
package com.calvano.zsd.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.calvano.zsd.R;

public class AnimationView extends View {

    private int width, height;
    private Paint paint = new Paint();
    // Earth's axial tilt in radians
    float obliquity = 0.40840703f;
    /**
     * drawSeasonsDiagram scales this so that a value equal to obliquity puts the highlighted line
     * on the Tropic of Cancer line.
     */
    float progress = 0;
    float equationOfTime[][] = new float[366][2];
    float plotPoints[][] = new float[366][2];
    /**
     * One-based, because every drawing method reads index selectedDay - 1, so valid values are 1
     * to 366.
     */
    int selectedDay = 1;
    String monthNames[] = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    int highlightColor = 0xFFFFA500;
    /**
     * 0 draws the seasons chart, 1 the equation-of-time curve and 2 the analemma, while any other
     * value draws nothing.
     */
    int mode = 0;
    public AnimationView(Context context) {
        this(context, null);
    }

    public AnimationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        for (int i = 0; i < 366; i++) {
            // Bd is the day's angle through the year in radians, 2π·i/365, so day 0 gives 0 and
            // day 365 gives 2π.
            double Bd = 360 * i * Math.PI / (365 * 180);
            // The result is in minutes, as the on-screen label multiplies it by 60 to show
            // seconds; for i = 0 the bracket is -0.012672, so E ≈ -2.904.
            float E = (float) ((0.000075 + 0.001868 * Math.cos(Bd) - 0.032077 * Math.sin(Bd) - 0.014615 * Math.cos(2 * Bd) - 0.040849 * Math.sin(2 * Bd)) * 229.18);
            // A similar series is converted from radians to degrees; for i = 0 the bracket is
            // -0.402449, so D ≈ -23.06.
            float D = (float) ((0.006918 - 0.399912 * Math.cos(Bd) + 0.070257 * Math.sin(Bd) - 0.006758 * Math.cos(2 * Bd) + 0.000907 * Math.sin(2 * Bd) - 0.002697 * Math.cos(3 * Bd) + 0.00148 * Math.sin(3 * Bd)) * 180 / Math.PI);
            equationOfTime[i][0] = i;
            equationOfTime[i][1] = E;
            // The horizontal offset in pixels is E·16, so E = -2.904 sits about 46 px left of
            // centre.
            plotPoints[i][0] = E * 16;
            plotPoints[i][1] = D;
        }

        paint.setStrokeWidth(4);
        paint.setTypeface(ResourcesCompat.getFont(context, R.font.averiaseriflibre));
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // The text is 12 dp whatever the screen density.
        paint.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics()));
    }

    /**
     * Plots x = width/2 + E·16 and y = height/2 - (height/2/25)·D; the scale uses integer
     * division, so a 600 px tall view gives 12 px per degree and D = -23.06 lands about 277 px
     * below centre.
     */
    private void drawAnalemma(Canvas canvas) {
        // These are cumulative day counts at each month's end, used as indices for the month dots;
        // 365 is the last valid index.
        int[] days = new int[]{31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365};
        for (int i = 0; i < 12; i++) {
            paint.setColor(0xFF303030);
            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(0, height * i / 8, width, height * i / 8, paint);
            canvas.drawLine(width * i / 10, 0, width * i / 10, height, paint);
            paint.setColor(0xFF606060);
            paint.setStyle(Paint.Style.FILL);
            // Labels for May, June, October, November and December go 10 px right of the point at
            // day i·30, and the rest go 50 px left.
            if (i == 4 || i == 5 || i == 9 || i == 10 || i == 11) {
                canvas.drawText(monthNames[i], width / 2 + plotPoints[i * 30][0] + 10, (float) (height / 2 - (height / 2 / 25) * plotPoints[i * 30][1] + 10), paint);
            } else {
                canvas.drawText(monthNames[i], width / 2 + plotPoints[i * 30][0] - 50, (float) (height / 2 - (height / 2 / 25) * plotPoints[i * 30][1] + 10), paint);
            }

            canvas.drawCircle(width / 2 + plotPoints[days[i]][0], (float) (height / 2 - (height / 2 / 25) * plotPoints[days[i]][1]), 10, paint);
        }
        paint.setStrokeWidth(2);
        paint.setColor(0xFF707070);
        canvas.drawLine(width / 2, 0, width / 2, height, paint);
        canvas.drawLine(0, height / 2, width, height / 2, paint);
        // After the translate, points are placed relative to the view centre, so y is just the
        // negated scaled declination.
        canvas.save();
        canvas.translate(width / 2, height / 2);
        paint.setColor(highlightColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(plotPoints[selectedDay - 1][0], (float) (-(height / 2 / 25) * plotPoints[selectedDay - 1][1]), 15, paint);
        // The curve is smoothed: each point serves as a control point and the midpoint to the next
        // point as the end point.
        Path path = new Path();
        path.moveTo(plotPoints[0][0], (float) (-(height / 2 / 25) * plotPoints[0][1]));
        int i = 1;
        // The loop stops at i = 364, so the closing quadTo ends exactly on index 365, the last
        // entry.
        while (i < plotPoints.length - 2) {
            path.quadTo(plotPoints[i][0], (float) (-(height / 2 / 25) * plotPoints[i][1]), (plotPoints[i][0] + plotPoints[i + 1][0]) / 2, (float) (-(height / 2 / 25) * (plotPoints[i][1] + plotPoints[i + 1][1]) / 2));
            i++;
        }
        path.quadTo(plotPoints[i][0], (float) (-(height / 2 / 25) * plotPoints[i][1]), plotPoints[i + 1][0], (float) (-(height / 2 / 25) * plotPoints[i + 1][1]));
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFffff00);
        canvas.drawPath(path, paint);
    }

    /**
     * Day i is plotted at x = width·i/366 and E at y = height/2 - (height/2/18)·E; with a 600 px
     * tall view the integer scale is 16 px per minute, so a 16-minute value rises 256 px.
     */
    private void drawEquationOfTime(Canvas canvas) {
        paint.setStrokeWidth(1);
        paint.setColor(0xFF303030);
        // Everything after this point is shifted 20 px down for the rest of this draw.
        canvas.translate(0, 20);
        paint.setPathEffect(null);
        for (int i = 0; i < 12; i++) {
            canvas.drawLine(0, height * i / 10, width, height * i / 10, paint);
            canvas.drawLine(width * i / 12, 0, width * i / 12, height, paint);
            canvas.drawText(monthNames[i], (width * i / 12) + 10, (height / 2) - 10, paint);
        }

        paint.setStrokeWidth(4);
        paint.setColor(0xFF707070);
        canvas.drawLine(6, 0, 6, height, paint);
        canvas.drawLine(0, height / 2, width, height / 2, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(highlightColor);
        canvas.drawCircle((width * equationOfTime[selectedDay - 1][0]) / equationOfTime.length, (height / 2) - (height / 2 / 18) * equationOfTime[selectedDay - 1][1], 15, paint);
        Path path = new Path();
        path.moveTo((width * equationOfTime[0][0]) / equationOfTime.length, (height / 2) - (height / 2 / 18) * equationOfTime[0][1]);
        int i = 1;
        while (i < equationOfTime.length - 2) {
            path.quadTo((width * equationOfTime[i][0]) / equationOfTime.length, (height / 2) - (height / 2 / 18) * equationOfTime[i][1], (width * (equationOfTime[i][0] + equationOfTime[i + 1][0]) / 2) / equationOfTime.length, (height / 2) - (height / 2 / 18) * (equationOfTime[i][1] + equationOfTime[i + 1][1]) / 2);
            i++;
        }
        path.quadTo((width * equationOfTime[i][0]) / equationOfTime.length, (height / 2) - (height / 2 / 18) * equationOfTime[i][1], (width * equationOfTime[i + 1][0]) / equationOfTime.length, (height / 2) - (height / 2 / 18) * equationOfTime[i + 1][1]);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFFff0066);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFdddddd);
        // E is shown as whole seconds without sign, e.g. E = -2.904 gives -174 and shows 174, and
        // the next text supplies the direction.
        canvas.drawText(getResources().getString(R.string.equation_of_time) + " =" + (Math.abs((int) (60 * equationOfTime[selectedDay - 1][1]))) + " seconds", 40, (float) (height * 0.1), paint);
        // A positive E picks the ahead-of-noon string, and zero or negative picks the lagging one.
        canvas.drawText(equationOfTime[selectedDay - 1][1] > 0 ? getContext().getString(R.string.ahead_of_1200) : getContext().getString(R.string.lags_behind_1200), 40, (float) (height * 0.2), paint);
    }

    /**
     * The tropic lines sit height·obliquity/π from the centre, so a 600 px tall view puts them
     * about 78 px above and below the equator.
     */
    private void drawSeasonsDiagram(Canvas canvas) {
        paint.setStrokeWidth(2);
        Drawable drawable = getResources().getDrawable(R.drawable.earth);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF808080);
        canvas.drawLine(0, height / 2, width, height / 2, paint);
        canvas.drawLine(0, (float) (height / 2 + height * obliquity / Math.PI), width, (float) (height / 2 + (height * obliquity) / Math.PI), paint);
        canvas.drawLine(0, (float) (height / 2 - height * obliquity / Math.PI), width, (float) (height / 2 - (height * obliquity) / Math.PI), paint);
        paint.setColor(highlightColor);
        // The offset (height/2)·progress·2/π equals the tropic offset when progress equals
        // obliquity and reaches the top edge at progress = π/2.
        canvas.drawLine(0, (float) (height / 2 - (height / 2) * progress * 2 / Math.PI), width, (float) (height / 2 - (height / 2) * progress * 2 / Math.PI), paint);
        paint.setPathEffect(null);
        paint.setColor(0xFFcccccc);
        canvas.drawText(getContext().getString(R.string.tropic_of_cancer), 10, (float) (height / 2 - (height * obliquity) / Math.PI), paint);
        canvas.drawText(getContext().getString(R.string.tropic_of_capricorn), 10, (float) (height / 2 + (height * obliquity) / Math.PI), paint);
        canvas.drawText(getContext().getString(R.string.equator), 10, height / 2, paint);
        canvas.drawText(getContext().getString(R.string.summer_solstice), (float) (width * 0.7), (float) (height / 2 - (height * obliquity) / Math.PI), paint);
        canvas.drawText(getContext().getString(R.string.winter_solstice), (float) (width * 0.7), (float) (height / 2 + (height * obliquity) / Math.PI), paint);
        canvas.drawText(getContext().getString(R.string.equinox), (float) (width * 0.7), height / 2, paint);
    }


    /**
     * This only stores the values, and the continuous redraw from onDraw shows them on the next
     * frame.
     */
    public void setDayProgress(int day, float progress) {
        this.progress = progress;
        this.selectedDay = day;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Size is read on every draw because all drawing methods scale from these fields.
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        switch (mode) {
            case 0:
                drawSeasonsDiagram(canvas);
                break;
            case 1:
                drawEquationOfTime(canvas);
                break;
            case 2:
                drawAnalemma(canvas);
                break;
        }
        // This requests another frame at once, so new setDayProgress or mode values appear without
        // any further call.
        invalidate();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Keeps the measured width and forces the height to 60% of it, e.g. 1000 px wide gives 600
        // px tall.
        int width = getMeasuredWidth();
        float height = width * 0.60f;
        setMeasuredDimension(width, Math.round(height));
    }

    public void setWidgetPosition(int position) {
        mode = position;
    }
}
