package adapters

/**
 * Receives the speed limit of the tapped row, as listed (e.g. "80").
 */
interface OnSpeedLimitClickListener {
    fun onSpeedLimitClick(speedLimit: String)
}
