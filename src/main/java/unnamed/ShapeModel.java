/*
 * Holds four package-visible EdgeTreatment slots, null until assigned, plus a default
 * EdgeTreatment and CornerTreatment created once at class initialization and shared by all
 * instances.
 */
package unnamed;

import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.EdgeTreatment;

public final class ShapeModel {
    EdgeTreatment topLeft;
    EdgeTreatment topRight;
    EdgeTreatment bottomLeft;
    EdgeTreatment bottomRight;

    private static final EdgeTreatment defaultEdge;
    private static final CornerTreatment defaultCorner;

    static {
        defaultCorner = new CornerTreatment();
        defaultEdge = new EdgeTreatment();
    }
}
