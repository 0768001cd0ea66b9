/*
 * When run, hides the info window of the marker held in the shared Ref, and does nothing if the
 * Ref holds null.
 */
package app.fragments

import com.google.android.gms.maps.model.Marker
import kotlin.jvm.internal.Ref

internal class MarkerHideRunnable(
    private val markerRef: Ref.ObjectRef<Marker?>
) : Runnable {
    override fun run() {
        markerRef.element?.hideInfoWindow()
    }
}
