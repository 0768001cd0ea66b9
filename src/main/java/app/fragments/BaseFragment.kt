package app.fragments

import android.support.v4.app.Fragment

/**
 * The app's fragments extend it. clearViews lets a fragment drop views it cached; by default there
 * are none.
 */
open class BaseFragment : Fragment() {
    open fun clearViews() {}
}
