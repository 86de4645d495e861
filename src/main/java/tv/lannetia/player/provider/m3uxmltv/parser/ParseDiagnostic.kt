/*
 * Pairs a diagnostic code with a Long ordinal; data class equality compares both.
 */
package tv.lannetia.player.provider.m3uxmltv.parser

data class ParseDiagnostic(val code: ParseDiagnosticCode, val ordinal: Long)
