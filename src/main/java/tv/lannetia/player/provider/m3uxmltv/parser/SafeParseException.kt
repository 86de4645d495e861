/*
 * An IOException carrying a diagnostic code; the code's name serves as both the message and the
 * string form.
 */
package tv.lannetia.player.provider.m3uxmltv.parser

import java.io.IOException

class SafeParseException(
    val diagnosticCode: ParseDiagnosticCode,
) : IOException(diagnosticCode.name) {
    override fun toString(): String = "SafeParseException(${diagnosticCode.name})"
}
