/*
 * Parses UTF-8 JSON from a stream by recursive descent into XtreamJsonValue trees, checking the
 * Job before every character read. readRootObject builds a whole document that must be an object.
 * forEachRootArrayObject walks a top-level array and hands each object element to a suspend
 * callback as soon as it is parsed. Both accept only whitespace after the root value. Breaking a
 * size or depth cap throws LIMIT_EXCEEDED; any syntax error throws MALFORMED.
 */
package tv.lannetia.player.provider.xtream

import java.io.InputStream
import java.io.InputStreamReader
import java.io.PushbackReader
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

internal class XtreamJsonReader(
  input: InputStream,
  private val job: Job,
  private val maximumStringCharacters: Int = 65_536,
  private val maximumContainerEntries: Int = 250_000,
  private val maximumDepth: Int = 32
) {
  /**
   * peek and skipWhitespace unread at most one character at a time, which fits within this
   * pushback capacity of 2.
   */
  private val reader = PushbackReader(InputStreamReader(input, StandardCharsets.UTF_8), 2)

  fun readRootObject(): Map<String, XtreamJsonValue> {
    // A root that is valid JSON but not an object, such as [1], is rejected as malformed.
    val value = readValue(depth = 0).objectOrNull() ?: malformed()
    ensureFinished()
    return value
  }

  /**
   * Returns how many objects reached consume; elements beyond maximumItems and non-object elements
   * are still parsed and counted against maximumContainerEntries, then dropped, so the whole array
   * is checked either way.
   */
  suspend fun forEachRootArrayObject(
    maximumItems: Int,
    consume: suspend (Map<String, XtreamJsonValue>) -> Unit
  ): Int {
    require(maximumItems >= 0)
    expect('[')
    skipWhitespace()
    if (peek() == ']'.code) {
      read()
      ensureFinished()
      return 0
    }

    var accepted = 0
    var seen = 0
    while (true) {
      job.ensureActive()
      // Elements start at depth 1 because the root array counts as depth 0.
      val value = readValue(depth = 1)
      seen++
      if (seen > maximumContainerEntries) limitExceeded()
      if (accepted < maximumItems) {
        value.objectOrNull()?.let { item ->
          consume(item)
          accepted++
        }
      }
      skipWhitespace()
      when (read()) {
        ','.code -> Unit
        ']'.code -> break
        else -> malformed()
      }
    }
    ensureFinished()
    return accepted
  }

  private fun readValue(depth: Int): XtreamJsonValue {
    job.ensureActive()
    // With maximumDepth 32, a value nested inside 33 containers reaches depth 33 and throws.
    if (depth > maximumDepth) limitExceeded()
    skipWhitespace()
    return when (val first = read()) {
      '{'.code -> XtreamJsonObject(readObjectBody(depth + 1))
      '['.code -> XtreamJsonArray(readArrayBody(depth + 1))
      '"'.code -> XtreamJsonString(readStringBody())
      't'.code -> readLiteral("rue", XtreamJsonBoolean(true))
      'f'.code -> readLiteral("alse", XtreamJsonBoolean(false))
      'n'.code -> readLiteral("ull", XtreamJsonNull)
      '-'.code, in '0'.code..'9'.code -> XtreamJsonNumber(readNumber(first))
      else -> malformed()
    }
  }

  private fun readObjectBody(depth: Int): Map<String, XtreamJsonValue> {
    val values = LinkedHashMap<String, XtreamJsonValue>()
    skipWhitespace()
    if (peek() == '}'.code) {
      read()
      return values
    }
    while (true) {
      job.ensureActive()
      expect('"')
      val key = readStringBody()
      expect(':')
      val value = readValue(depth)
      // put returns the earlier value for a repeated key, so duplicate keys are rejected instead
      // of overwritten.
      if (values.put(key, value) != null) malformed()
      if (values.size > maximumContainerEntries) limitExceeded()
      skipWhitespace()
      when (read()) {
        ','.code -> Unit
        '}'.code -> return values
        else -> malformed()
      }
    }
  }

  private fun readArrayBody(depth: Int): List<XtreamJsonValue> {
    val values = ArrayList<XtreamJsonValue>()
    skipWhitespace()
    if (peek() == ']'.code) {
      read()
      return values
    }
    while (true) {
      job.ensureActive()
      values += readValue(depth)
      if (values.size > maximumContainerEntries) limitExceeded()
      skipWhitespace()
      when (read()) {
        ','.code -> Unit
        ']'.code -> return values
        else -> malformed()
      }
    }
  }

  private fun readStringBody(): String {
    val value = StringBuilder()
    while (true) {
      job.ensureActive()
      val next = read()
      if (next == -1) malformed()
      if (next == '"'.code) return value.toString()
      if (next == '\\'.code) {
        value.append(readEscape())
      } else {
        // Raw control characters U+0000 to U+001F must appear escaped inside JSON strings.
        if (next in 0..0x1F) malformed()
        value.append(next.toChar())
      }
      if (value.length > maximumStringCharacters) limitExceeded()
    }
  }

  private fun readEscape(): Char {
    return when (val escaped = read()) {
      '"'.code -> '"'
      '\\'.code -> '\\'
      '/'.code -> '/'
      'b'.code -> '\b'
      'f'.code -> '\u000C'
      'n'.code -> '\n'
      'r'.code -> '\r'
      't'.code -> '\t'
      'u'.code -> {
        var code = 0
        repeat(4) {
          val digit = read()
          val value = Character.digit(digit.toChar(), 16)
          if (value < 0) malformed()
          code = code * 16 + value
        }
        // Four hex digits give 0 to 0xFFFF; a surrogate pair arrives as two escapes and is
        // appended as two chars.
        code.toChar()
      }
      else -> malformed()
    }
  }

  /**
   * Collects every number-like character first, then checks the whole run against NUMBER_PATTERN;
   * for example 01 or 1. is collected in full and fails the pattern. The text is returned
   * unconverted.
   */
  private fun readNumber(first: Int): String {
    val value = StringBuilder().append(first.toChar())
    while (true) {
      val next = read()
      if (next == -1) break
      if (next.toChar() in NUMBER_CHARACTERS) {
        value.append(next.toChar())
        if (value.length > 128) limitExceeded()
      } else {
        // Puts back the first character after the number, such as a comma, for the caller to read.
        reader.unread(next)
        break
      }
    }
    val raw = value.toString()
    if (!NUMBER_PATTERN.matches(raw)) malformed()
    return raw
  }

  private fun <T : XtreamJsonValue> readLiteral(remaining: String, value: T): T {
    for (character in remaining) expect(character)
    return value
  }

  private fun ensureFinished() {
    skipWhitespace()
    if (read() != -1) malformed()
  }

  private fun expect(expected: Char) {
    skipWhitespace()
    if (read() != expected.code) malformed()
  }

  /**
   * End of input (-1) is returned without being pushed back.
   */
  private fun peek(): Int = read().also { if (it != -1) reader.unread(it) }

  private fun skipWhitespace() {
    while (true) {
      val value = read()
      if (value == -1) return
      if (!value.toChar().isWhitespace()) {
        reader.unread(value)
        return
      }
    }
  }

  /**
   * Because every read checks the Job, cancelling it stops parsing in the middle of a token.
   */
  private fun read(): Int {
    job.ensureActive()
    return reader.read()
  }

  private fun malformed(): Nothing {
    throw XtreamJsonException(XtreamJsonFailureReason.MALFORMED)
  }

  private fun limitExceeded(): Nothing {
    throw XtreamJsonException(XtreamJsonFailureReason.LIMIT_EXCEEDED)
  }

  private companion object {
    val NUMBER_CHARACTERS = setOf('-', '+', '.', 'e', 'E') + ('0'..'9')
    val NUMBER_PATTERN = Regex("-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?")
  }
}
