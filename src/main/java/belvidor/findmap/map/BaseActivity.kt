/*
 * Base activity that holds a settable, nullable context for subclasses and caches view lookups by
 * resource id.
 */
package belvidor.findmap.map

import android.content.Context
import android.support.v7.app.AppCompatActivity
import android.view.View

open class BaseActivity : AppCompatActivity() {

    @JvmField protected var context: Context? = null

    fun setContext(context: Context?) {
        this.context = context
    }

    fun getContext(): Context? {
        return context
    }

    // views already looked up, by id
    private var viewCache: HashMap<Int, View?>? = null

    open fun findCachedView(resId: Int): View? {
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        // getOrPut treats a stored null as absent, so an id with no view is searched again on
        // every call.
        return cache.getOrPut(resId) { findViewById(resId) }
    }
}
