/*
 * Stand-in for PhotoView, which no registry here serves under this package: an ImageView that
 * shows its image fitted, drawn through the zoom and rotation that its attacher holds.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Unlike the library's PhotoView, this handles no touch, so pinch and drag never zoom or pan.
 */
public class PhotoView extends ImageView {

    private final PhotoViewAttacher attacher = new PhotoViewAttacher(this);

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setScaleType(ScaleType.FIT_CENTER);
    }

    public PhotoViewAttacher getAttacher() {
        return attacher;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.concat(attacher.matrix);
        super.onDraw(canvas);
        canvas.restore();
    }
}
