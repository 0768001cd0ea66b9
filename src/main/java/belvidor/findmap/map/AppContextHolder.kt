package belvidor.findmap.map

import android.content.Context

// Application context, set when the application is created
var appContext: Context? = null
