/*
 * Pairs a marker index with its creation time, which TimedMarkers uses to compute elapsed seconds.
 */
package markers;

import java.util.Calendar;

final class Marker {
    public final Calendar time;
    public final int index;

    public Marker( TimedMarkers owner, int Index )
    {
        this.index = Index;
        this.time = Calendar.getInstance();
    }
}
