package dorvevan

import android.content.Context
import android.util.AttributeSet
import com.google.android.gms.maps.MapView

/**
 * The map of fragment_main; MainFragment forwards onCreate, onResume, onPause and onStop to it.
 */
class CustomMapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : MapView(context, attrs)
