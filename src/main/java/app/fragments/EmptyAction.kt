/*
 * A no-op function object for any place that needs a () -> Unit callback.
 */
package app.fragments

internal object EmptyAction : () -> Unit {
    override fun invoke() {}
}
