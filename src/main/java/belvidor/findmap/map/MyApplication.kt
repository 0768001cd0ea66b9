/*
 * Stores the application context in the global appContext at process start.
 */
package belvidor.findmap.map

import android.app.Application

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        appContext = applicationContext
    }
}
