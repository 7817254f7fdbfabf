package com.calvano.zsd;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.calvano.zsd.graphics.SunPathModel;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class TouchSurfaceView extends GLSurfaceView {

    private SceneRenderer renderer; // GLSurfaceView.Renderer that drive app

    private float lastX;  // Holds previous x-position touch event
    private float lastY;  // Holds previous y-position touch event

    public TouchSurfaceView(Context context) {

        this(context, null);
    }

    public TouchSurfaceView(Context context, AttributeSet attributeSet) {

        super(context, attributeSet);

        renderer = new SceneRenderer();

        // Use an 8-bit RGBA color buffer with an 8-bit depth buffer
        setEGLConfigChooser(8, 8, 8, 8, 8, 0);
        getHolder().setFormat(PixelFormat.RGBA_8888);

        // Set renderer for drawing on the GLSurfaceView
        setRenderer(renderer);

        // Render the view only when there is a change in the drawing data
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public void setSunPosition(float latitude, float declination, float timeCorrection) {
        renderer.setSunPosition(latitude, declination, timeCorrection);
    }

    public void setHour(float hour) {
        renderer.setHour(hour);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = getMeasuredWidth();
        // Forces a square view whose height equals the measured width.
        setMeasuredDimension(measuredWidth, measuredWidth);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {

        float currentX = motionEvent.getX();
        float currentY = motionEvent.getY();
        float deltaX;
        float deltaY;
        // A 320-pixel drag turns the model 180 degrees; 10 px gives 5.625°.
        float SCALE_FACTOR = 180.0f / 320;

        switch (motionEvent.getAction())
        {
            case MotionEvent.ACTION_MOVE:

                // Modify rotational angles according to movement
                deltaX = currentX - lastX;
                deltaY = currentY - lastY;
                renderer.rotationY += deltaX * SCALE_FACTOR;
                renderer.rotationX += deltaY * SCALE_FACTOR;

                // A move that pushes tilt outside -35..145 degrees is undone, clamping the view so
                // it cannot flip over.
                if(renderer.rotationX < -35) {
                    renderer.rotationX -= (deltaY * SCALE_FACTOR);
                }

                if(renderer.rotationX > 145) {
                    renderer.rotationX -= (deltaY * SCALE_FACTOR);
                }

                // Keeps the yaw in (-360, 360) so it does not grow without bound.
                renderer.rotationY %= 360;

                // Request render
                requestRender();
        }

        // Update previous position
        lastX = currentX;
        lastY = currentY;

        // Stops parents such as a scroll view or drawer from taking the drag.
        getParent().requestDisallowInterceptTouchEvent(true);

        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent motionEvent){
        // Modify rotational angles according to movement
        renderer.rotationY += motionEvent.getX() * 36;
        renderer.rotationX += motionEvent.getY() * 36;
        // Undone outside -35..145 degrees, as for touch.
        if (renderer.rotationX < -35 || renderer.rotationX > 145) {
            renderer.rotationX -= motionEvent.getY() * 36;
        }

        // Request render
        requestRender();
        return true;
    }

    /**
     * Render the scene.
     *
     */
    private class SceneRenderer implements GLSurfaceView.Renderer {

        private SunPathModel sceneModel = new SunPathModel();

        /**
         * Rotation angle of the object around the x-axis
         */
        public float rotationX;

        /**
         * Rotation angle of the object around the y-axis
         */

        public float rotationY;

        public void setHour(float hour) {
            sceneModel.setTime(hour);
            requestRender();
        }

        public void setSunPosition(float latitude, float declination, float timeCorrection) {
            sceneModel.setLocation(latitude, declination, timeCorrection);
            requestRender();
        }

        /* Draw the scene every time the GL_Draw view is refreshed */
        @Override
        public void onDrawFrame(GL10 gl) {
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();

            // Moves the model to z = -7, inside the 5.99 to 8 frustum depth range set in
            // onSurfaceChanged.
            gl.glTranslatef(0, 0, -7);

            // Fixed 30-degree base tilt applied before the user rotation.
            gl.glRotatef(30, 1, 0, 0);

            // Rotate around the x y axis based on user input
            // (drag across the screen)
            gl.glRotatef(rotationX, 1, 0, 0);
            gl.glRotatef(rotationY, 0, 1, 0);

            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

            sceneModel.draw(gl);
        }

        /* Called when the OpenGL surface size changes */
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            gl.glViewport(0, 0, width, height);

            // Model setup runs on every size change, not only once at creation.
            sceneModel.init(gl, getContext());

            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            // A near plane of 5.99 against an object at depth 7 leaves only about one unit of
            // depth either side before clipping.
            gl.glFrustumf(-1, 1, -1, 1, 5.99f, 8);
        }

        /* Called when the OpenGL surface is created or recreated */
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig egl) {

            gl.glDisable(GL10.GL_DITHER);
            gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
            gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_FASTEST);
            gl.glHint(GL10.GL_POINT_SMOOTH_HINT, GL10.GL_FASTEST);


            gl.glClearColor(0.05f, 0.05f, 0.07f, 1);

            gl.glShadeModel(GL10.GL_SMOOTH);

            gl.glEnable(GL10.GL_DEPTH_TEST);
        }
    }
}
