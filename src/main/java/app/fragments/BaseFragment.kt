package app.fragments

import android.support.v4.app.Fragment

/**
 * Adds no members to the support Fragment; the app's fragments extend it.
 */
open class BaseFragment : Fragment()
