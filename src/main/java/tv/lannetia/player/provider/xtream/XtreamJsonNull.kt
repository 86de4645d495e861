/*
 * One shared instance stands for every JSON null; it overrides only toString.
 */
package tv.lannetia.player.provider.xtream

internal data object XtreamJsonNull : XtreamJsonValue {
    override fun toString(): String = "XtreamJsonNull"
}
