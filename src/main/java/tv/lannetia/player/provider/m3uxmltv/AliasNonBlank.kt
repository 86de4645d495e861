/*
 * Predicate that accepts a string only when it contains non-whitespace characters.
 */
package tv.lannetia.player.provider.m3uxmltv

internal object AliasNonBlank : (String) -> Boolean {
    override fun invoke(value: String): Boolean = value.isNotBlank()
}
