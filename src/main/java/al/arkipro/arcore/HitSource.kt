/*
 * Labels which kind of surface or estimate a capture hit came from.
 */
package al.arkipro.arcore

enum class HitSource {
    DEPTH,
    WALL,
    FLOOR,
    CEILING,
    FEATURE,
    UNSUPPORTED
}
