/*
 * Records a shape outline as a list of line and arc segments, tracks the end point of the last one
 * added, and replays them onto a Path. Each segment maps the path back through the inverse of the
 * given matrix, appends its geometry and maps the path forward again, so segments are drawn in the
 * shape's own coordinates, in insertion order.
 */
package unnamed;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public final class ShapePath {
    List<PathSegment> segments = new ArrayList<>();

    public float originX;
    public float originY;

    public float currentX;
    public float currentY;

    /**
     * Appends a line segment ending at (x, 0) and moves the current point there; y is fixed at 0.
     */
    public final void moveTo(float x) {
        final LineSegment segment = new LineSegment();
        segment.endX = x;
        segment.endY = 0.0F;
        segments.add(segment);

        currentX = x;
        currentY = 0.0F;
    }

    public final void addArc(float left, float top, float right, float bottom, float startAngle, float sweepAngle) {
        final ArcSegment segment = new ArcSegment(left, top, right, bottom);
        segment.startAngle = startAngle;
        segment.sweepAngle = sweepAngle;
        segments.add(segment);

        // The current point is the arc's end on the ellipse inside the bounds: the centre plus
        // half-width times cos and half-height times sin of startAngle + sweepAngle, in degrees.
        // For bounds 0,0,10,10 with start 0 and sweep 90, the end angle is 90, which gives
        // currentX 5 and currentY 10.
        double endAngle = startAngle + sweepAngle;
        currentX = (left + right) * 0.5F + (right - left) / 2.0F * (float)Math.cos(Math.toRadians(endAngle));
        currentY = (top + bottom) * 0.5F + (bottom - top) / 2.0F * (float)Math.sin(Math.toRadians(endAngle));
    }

    public final void applyTransform(Matrix matrix, Path path) {
        int size = segments.size();
        for (int i = 0; i < size; i++) {
            PathSegment segment = segments.get(i);
            segment.applyTransform(matrix, path);
        }

    }

    public abstract static class PathSegment {
        protected final Matrix invertedMatrix = new Matrix();

        public abstract void applyTransform(Matrix matrix, Path path);
    }

    public static final class ArcSegment extends PathSegment {
        /**
         * Shared by every ArcSegment and reset from the segment's own fields on each call.
         */
        private static final RectF bounds = new RectF();

        public float left;
        public float top;
        public float right;
        public float bottom;

        public float startAngle;
        public float sweepAngle;

        public ArcSegment(float left, float top, float right, float bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        @Override
        public final void applyTransform(Matrix matrix, Path path) {
            Matrix invertedMatrix = this.invertedMatrix;
            matrix.invert(invertedMatrix);
            path.transform(invertedMatrix);
            bounds.set(left, top, right, bottom);
            // With forceMoveTo false, the path draws a line from its last point to the arc's start
            // before drawing the arc.
            path.arcTo(bounds, startAngle, sweepAngle, false);
            path.transform(matrix);
        }
    }

    public static final class LineSegment extends PathSegment {
        float endX;
        float endY;

        @Override
        public final void applyTransform(Matrix matrix, Path path) {
            Matrix invertedMatrix = this.invertedMatrix;
            matrix.invert(invertedMatrix);
            path.transform(invertedMatrix);
            path.lineTo(endX, endY);
            path.transform(matrix);
        }
    }
}
