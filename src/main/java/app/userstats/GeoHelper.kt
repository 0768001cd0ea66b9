package app.userstats

import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng

/**
 * Geometry for the place screen: the zone circle drawn around the chosen point and the zoom that
 * shows it whole.
 */
class GeoHelper {

    fun buildCircle(center: LatLng?, radiusM: Int): CircleOptions {
        return CircleOptions()
            .center(center)
            .radius(radiusM.toDouble())
            .strokeWidth(2f)
            .strokeColor(0xFF1E88E5.toInt())
            .fillColor(0x331E88E5)
    }

    /**
     * A 256 dp map tile spans the equator (40075016 m) at zoom 0 and half of it per zoom level.
     * The zoom returned fits the diameter, with a margin, into a screen about 360 dp wide.
     */
    fun zoomForRadius(diameterM: Int): Number {
        val screenMetresAtZoom0 = 40075016.0 * 360 / 256
        val zoom = Math.log(screenMetresAtZoom0 / (maxOf(diameterM, 1) * 1.5)) / Math.log(2.0)
        return zoom.coerceIn(2.0, 21.0)
    }
}
