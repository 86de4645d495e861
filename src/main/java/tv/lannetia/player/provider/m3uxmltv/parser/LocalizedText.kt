/*
 * Text paired with its language tag, or a null language when none.
 */
package tv.lannetia.player.provider.m3uxmltv.parser

data class LocalizedText(val value: String, val language: String?)
