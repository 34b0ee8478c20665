package al.arkipro.arcore

/**
 * A measured wall in metres: width along the base A–B, height from the base up to C.
 */
data class WallDimensions(val width: Double, val height: Double)
