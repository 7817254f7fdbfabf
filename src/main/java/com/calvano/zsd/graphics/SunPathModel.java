package com.calvano.zsd.graphics;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * One day's sun path above a place, in OpenGL ES 1: the horizon with its north-south and east-west
 * lines, a stick at the centre, the sun's path, the sun at the set time and the stick's shadow.
 * Model axes: x east, y up, z south, inside the radius of about 1 that the renderer shows.
 */
public class SunPathModel {

    private static final float RADIUS = 0.9f;
    private static final float STICK_HEIGHT = 0.3f;
    private static final int CIRCLE_STEPS = 96;

    private float latitude;
    private float declination;
    private float timeCorrection;
    private float hour = 12;
    private float pointSize = 8;

    private FloatBuffer horizon;
    private FloatBuffer crossLines;
    private FloatBuffer stick;
    private FloatBuffer path;
    private FloatBuffer sun;
    private FloatBuffer shadow;

    /**
     * Latitude and declination in degrees; timeCorrection in hours, added to clock time to give
     * solar time.
     */
    public void setLocation(float latitude, float declination, float timeCorrection) {
        this.latitude = latitude;
        this.declination = declination;
        this.timeCorrection = timeCorrection;
    }

    public void setTime(float hour) {
        this.hour = hour;
    }

    private static FloatBuffer buffer(int floats) {
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public void init(GL10 gl, Context context) {
        pointSize = 8 * context.getResources().getDisplayMetrics().density;
        horizon = buffer((CIRCLE_STEPS + 1) * 3);
        for (int i = 0; i <= CIRCLE_STEPS; i++) {
            double angle = 2 * Math.PI * i / CIRCLE_STEPS;
            horizon.put((float) (RADIUS * Math.cos(angle))).put(0).put((float) (RADIUS * Math.sin(angle)));
        }
        horizon.position(0);
        crossLines = buffer(12);
        crossLines.put(new float[]{0, 0, -RADIUS, 0, 0, RADIUS, -RADIUS, 0, 0, RADIUS, 0, 0}).position(0);
        stick = buffer(6);
        stick.put(new float[]{0, 0, 0, 0, STICK_HEIGHT, 0}).position(0);
        path = buffer((CIRCLE_STEPS + 1) * 3);
        sun = buffer(3);
        shadow = buffer(6);
    }

    /**
     * The sun's direction (x east, y up, z south) at hour angle h in degrees.
     */
    private float[] sunDirection(double h) {
        double phi = Math.toRadians(latitude);
        double delta = Math.toRadians(declination);
        double hourAngle = Math.toRadians(h);
        double east = -Math.cos(delta) * Math.sin(hourAngle);
        double up = Math.sin(phi) * Math.sin(delta) + Math.cos(phi) * Math.cos(delta) * Math.cos(hourAngle);
        double north = Math.cos(phi) * Math.sin(delta) - Math.sin(phi) * Math.cos(delta) * Math.cos(hourAngle);
        return new float[]{(float) east, (float) up, (float) -north};
    }

    private static void draw(GL10 gl, FloatBuffer vertices, int mode, int count, float r, float g, float b) {
        gl.glColor4f(r, g, b, 1);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
        gl.glDrawArrays(mode, 0, count);
    }

    public void draw(GL10 gl) {
        draw(gl, horizon, GL10.GL_LINE_STRIP, CIRCLE_STEPS + 1, 0.3f, 0.7f, 0.3f);
        draw(gl, crossLines, GL10.GL_LINES, 4, 0.4f, 0.4f, 0.4f);
        draw(gl, stick, GL10.GL_LINES, 2, 1, 1, 1);

        path.position(0);
        for (int i = 0; i <= CIRCLE_STEPS; i++) {
            float[] direction = sunDirection(360.0 * i / CIRCLE_STEPS - 180);
            path.put(RADIUS * direction[0]).put(RADIUS * direction[1]).put(RADIUS * direction[2]);
        }
        path.position(0);
        draw(gl, path, GL10.GL_LINE_STRIP, CIRCLE_STEPS + 1, 1, 1, 0);

        float[] direction = sunDirection(15 * (hour + timeCorrection - 12));
        sun.position(0);
        sun.put(RADIUS * direction[0]).put(RADIUS * direction[1]).put(RADIUS * direction[2]).position(0);
        gl.glPointSize(pointSize);
        draw(gl, sun, GL10.GL_POINTS, 1, 1, 0.65f, 0);

        // The shadow points away from the sun, stick height / tan(altitude) long, cut at the horizon.
        double horizontal = Math.hypot(direction[0], direction[2]);
        if (direction[1] > 0 && horizontal > 1e-6) {
            double length = Math.min(STICK_HEIGHT * horizontal / direction[1], RADIUS);
            shadow.position(0);
            shadow.put(new float[]{0, 0, 0, (float) (-direction[0] / horizontal * length), 0,
                    (float) (-direction[2] / horizontal * length)}).position(0);
            draw(gl, shadow, GL10.GL_LINES, 2, 0.2f, 0.2f, 0.9f);
        }
    }
}
