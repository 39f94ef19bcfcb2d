/*
 * Stand-in for PhotoView's attacher, with only the three members that NavigationFragment calls.
 */
package com.github.chrisbanes.photoview;

import android.graphics.Matrix;
import android.view.View;

public class PhotoViewAttacher {

    final Matrix matrix = new Matrix();
    private final View view;

    PhotoViewAttacher(View view) {
        this.view = view;
    }

    /** Copies the current zoom and rotation into the argument. */
    public void getSuppMatrix(Matrix matrix) {
        matrix.set(this.matrix);
    }

    /** Makes the given matrix the current zoom and rotation. */
    public void setDisplayMatrix(Matrix matrix) {
        // Unlike the library's method, which returns a boolean, this takes the matrix even when no
        // image is shown.
        this.matrix.set(matrix);
        view.invalidate();
    }

    /** Sets the largest zoom: without touch gestures nothing zooms past it, so nothing is kept. */
    public void setMaximumScale(float maximumScale) {
    }
}
