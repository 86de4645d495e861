/*
 * Presentation modes: paletteFor flattens raised parts for PERFORMANCE and deepens the selection
 * tint for QUALITY.
 */
package tv.lannetia.player

enum class PresentationMode { PERFORMANCE, BALANCED, QUALITY }
