/*
 * Pans and pinch-zooms an ImageView's image matrix. Each finger going down or up switches the view
 * to matrix scaling and records the matrix along with the remaining fingers' midpoint and spread.
 * Each move then rebuilds the matrix from that record.
 */
package com.bogdwellers.pinchtozoom;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Stand-in for PinchToZoom's ImageMatrixTouchHandler (stubs/; the library is not served): on the
 * touched ImageView two fingers scale the image matrix around their midpoint and one finger drags it.
 */
public class ImageMatrixTouchHandler implements View.OnTouchListener {
    private final Matrix inizio = new Matrix();
    private float x0, y0, distanza0;

    public ImageMatrixTouchHandler(Context context) {
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        ImageView img = (ImageView) view;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                if (img.getScaleType() != ImageView.ScaleType.MATRIX) {
                    Matrix attuale = new Matrix(img.getImageMatrix());
                    img.setScaleType(ImageView.ScaleType.MATRIX);
                    img.setImageMatrix(attuale);
                }
                inizio.set(img.getImageMatrix());
                // the fingers that stay down: the one lifting now is left out
                int escluso = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
                int a = -1, b = -1;
                for (int i = 0; i < event.getPointerCount(); i++) {
                    if (i == escluso) continue;
                    if (a < 0) a = i;
                    else if (b < 0) b = i;
                }
                x0 = event.getX(a);
                y0 = event.getY(a);
                distanza0 = 0;
                if (b >= 0) {
                    x0 = (x0 + event.getX(b)) / 2;
                    y0 = (y0 + event.getY(b)) / 2;
                    distanza0 = distanza(event, a, b);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                Matrix m = new Matrix(inizio);
                if (distanza0 > 0 && event.getPointerCount() >= 2) {
                    float scala = distanza(event, 0, 1) / distanza0;
                    m.postScale(scala, scala, x0, y0);
                    m.postTranslate((event.getX(0) + event.getX(1)) / 2 - x0, (event.getY(0) + event.getY(1)) / 2 - y0);
                } else {
                    m.postTranslate(event.getX(0) - x0, event.getY(0) - y0);
                }
                img.setImageMatrix(m);
                return true;
        }
        return true;
    }

    private static float distanza(MotionEvent e, int a, int b) {
        return (float) Math.hypot(e.getX(a) - e.getX(b), e.getY(a) - e.getY(b));
    }
}
