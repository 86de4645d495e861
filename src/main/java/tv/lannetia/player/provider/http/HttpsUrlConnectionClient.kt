/*
 * Performs a single HTTPS GET and hands the body stream to a caller-supplied consumer. The whole
 * exchange runs under one overall deadline, with bounded retries using exponential backoff and
 * manually followed same-origin redirects. get validates the target, then executeAttempts loops
 * over executeAttempt, which opens and configures each connection, maps status codes and I/O
 * errors to HttpFailureReason values, and streams the body through BoundedHttpInputStream on
 * Dispatchers.IO. During each attempt, a Job cancellation handler and the finally blocks share two
 * AtomicReferences holding the live connection and stream, so cancellation can break blocking
 * reads. Failures come back as HttpFetchResult.Failure values, and response metadata is reduced to
 * fixed content-type and charset enums.
 */
package tv.lannetia.player.provider.http

import java.io.IOException
import java.io.InputStream
import java.net.SocketTimeoutException
import java.net.URI
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import tv.lannetia.player.security.SecretValue

class HttpsUrlConnectionClient internal constructor(
    private val connectionFactory: HttpsConnectionFactory,
    private val retrySleeper: RetrySleeper,
) : StreamingHttpClient {
  /**
   * Wires in the default connection factory and the delay-based sleeper; the internal constructor
   * lets other implementations be supplied.
   */
  constructor() : this(DefaultHttpsConnectionFactory, DelayRetrySleeper)

  /**
   * The raw target string exists only inside useUtf8Suspending. A rejected target returns before
   * any connection is opened. The withTimeout deadline spans every attempt and every backoff
   * sleep, and its TimeoutCancellationException is turned into a TIMEOUT failure instead of being
   * thrown.
   */
  override suspend fun <T> get(
      target: SecretValue,
      secretHeaders: List<SecretRequestHeader>,
      contentKind: HttpContentKind,
      limits: HttpRequestLimits,
      consume: suspend (InputStream, SafeResponseMetadata) -> T,
  ): HttpFetchResult<T> =
      target.useUtf8Suspending { rawTarget ->
        val validated =
            when (val result = validateHttpsTarget(rawTarget)) {
              is TargetValidation.Accepted -> result.uri
              is TargetValidation.Rejected ->
                  return@useUtf8Suspending HttpFetchResult.Failure(SafeHttpFailure(result.reason))
            }

        try {
          withTimeout(limits.totalDeadlineMillis) {
            executeAttempts(validated, secretHeaders, contentKind, limits, consume)
          }
        } catch (_: TimeoutCancellationException) {
          HttpFetchResult.Failure(SafeHttpFailure(HttpFailureReason.TIMEOUT))
        }
      }

  /**
   * Attempts are numbered from 1 and retried only while the failure is retryable and the limit is
   * not reached. With maximumAttempts = 3, attempts 1 and 2 fail and sleep, and the third failure
   * is returned with attempts = 3.
   */
  private suspend fun <T> executeAttempts(
      initialTarget: URI,
      secretHeaders: List<SecretRequestHeader>,
      contentKind: HttpContentKind,
      limits: HttpRequestLimits,
      consume: suspend (InputStream, SafeResponseMetadata) -> T,
  ): HttpFetchResult<T> {
    var attempt = 1
    while (true) {
      currentCoroutineContext().ensureActive()
      when (val result =
          executeAttempt(initialTarget, secretHeaders, contentKind, limits, consume)) {
        is AttemptResult.Success ->
            return HttpFetchResult.Success(result.value, result.metadata)
        is AttemptResult.Failed -> {
          if (!result.retryable || attempt == limits.maximumAttempts) {
            return HttpFetchResult.Failure(
                SafeHttpFailure(
                    reason = result.reason,
                    statusCode = result.statusCode,
                    attempts = attempt,
                )
            )
          }
          // The backoff is based on the attempt that just failed, so the first retry waits
          // initialBackoffMillis and the second waits twice that.
          retrySleeper.sleep(backoffMillis(limits, attempt))
          attempt += 1
        }
      }
    }
  }

  @OptIn(InternalCoroutinesApi::class)
  private suspend fun <T> executeAttempt(
      initialTarget: URI,
      secretHeaders: List<SecretRequestHeader>,
      contentKind: HttpContentKind,
      limits: HttpRequestLimits,
      consume: suspend (InputStream, SafeResponseMetadata) -> T,
  ): AttemptResult<T> {
    // withTimeout runs its block in a coroutine with its own Job, so a Job is present when this is
    // called from get.
    val activeJob = checkNotNull(coroutineContext[Job])
    val activeConnection = AtomicReference<HttpsURLConnection?>(null)
    val activeStream = AtomicReference<InputStream?>(null)
    // Abort blocking I/O as soon as the coroutine is cancelled.
    val cancellation =
        activeJob.invokeOnCompletion(onCancelling = true, invokeImmediately = true) { cause ->
          if (cause is CancellationException) {
            // Because getAndSet(null) takes each reference, whichever of this handler or the
            // finally blocks runs first does the close or disconnect, and the other sees null.
            // With onCancelling = true the handler fires as soon as cancellation starts, and
            // invokeImmediately runs it at once if the job is already cancelled.
            activeStream.getAndSet(null)?.let { stream ->
              runCatching { stream.close() }
            }
            activeConnection.getAndSet(null)?.disconnect()
          }
        }

    try {
      // currentTarget moves with each redirect, while initialTarget stays fixed as the origin that
      // every redirect must match.
      var currentTarget = initialTarget
      var redirectCount = 0

      while (true) {
        currentCoroutineContext().ensureActive()
        val connection =
            try {
              // CancellationException is rethrown first so that cancellation is not reported as
              // INVALID_CONFIGURATION. A null connection is reported as INSECURE_TRANSPORT.
              openHttpsConnection(connectionFactory, currentTarget)
            } catch (cause: CancellationException) {
              throw cause
            } catch (_: Exception) {
              return AttemptResult.Failed(HttpFailureReason.INVALID_CONFIGURATION, retryable = false)
            }
        if (connection == null) {
          return AttemptResult.Failed(
              reason = HttpFailureReason.INSECURE_TRANSPORT,
              retryable = false,
          )
        }
        // Publishing the connection lets the cancellation handler disconnect it while responseCode
        // or a read is blocked.
        activeConnection.set(connection)
        try {
          // configure throws InvalidRequestException for duplicate or malformed headers, and these
          // failures are never retried.
          configure(connection, secretHeaders, contentKind, limits)
        } catch (_: Exception) {
          return AttemptResult.Failed(HttpFailureReason.INVALID_CONFIGURATION, retryable = false)
        }

        val statusCode =
            try {
              // SSLException and SocketTimeoutException are both IOException subclasses, so they
              // must be caught before IOException or they would be reported as
              // NETWORK_UNAVAILABLE.
              responseCode(connection)
            } catch (_: SSLException) {
              return AttemptResult.Failed(HttpFailureReason.TLS_REJECTED, retryable = false)
            } catch (_: SocketTimeoutException) {
              return AttemptResult.Failed(HttpFailureReason.TIMEOUT, retryable = true)
            } catch (_: IOException) {
              return AttemptResult.Failed(HttpFailureReason.NETWORK_UNAVAILABLE, retryable = true)
            }
        if (statusCode in REDIRECT_CODES) {
          // Redirects count against maximumRedirects, not against attempts. With maximumRedirects
          // = 2, the third redirect response in one attempt is rejected.
          if (redirectCount == limits.maximumRedirects) {
            return AttemptResult.Failed(
                reason = HttpFailureReason.REDIRECT_REJECTED,
                retryable = false,
            )
          }
          val location =
              try {
                connection.getHeaderField("Location")
              } catch (_: Exception) {
                null
              }
          val redirectTarget = location?.let { resolveRedirect(currentTarget, it, initialTarget) }
          if (redirectTarget == null) {
            return AttemptResult.Failed(
                reason = HttpFailureReason.REDIRECT_REJECTED,
                retryable = false,
            )
          }
          // The redirect response is closed before the next hop. compareAndSet clears the
          // reference only if it still points at this connection.
          closeWithoutReading(connection)
          activeConnection.compareAndSet(connection, null)
          currentTarget = redirectTarget
          redirectCount += 1
          continue
        }

        // Only statuses in RETRYABLE_STATUS_CODES are retried: 503 is retried, 404 is not. The
        // status code is kept for the caller.
        if (statusCode !in 200..299) {
          closeWithoutReading(connection)
          return AttemptResult.Failed(
              reason = HttpFailureReason.HTTP_STATUS,
              statusCode = statusCode,
              retryable = statusCode in RETRYABLE_STATUS_CODES,
          )
        }

        // An unreadable length is treated like a missing one (-1), which never exceeds the limit,
        // so only the bounded stream enforces the size.
        val declaredLength =
            try {
              declaredContentLength(connection)
            } catch (_: Exception) {
              -1L
            }
        if (declaredLength > limits.maximumResponseBytes) {
          closeWithoutReading(connection)
          return AttemptResult.Failed(
              reason = HttpFailureReason.RESPONSE_TOO_LARGE,
              retryable = false,
          )
        }

        val rawContentType =
            try {
              connection.contentType
            } catch (_: Exception) {
              null
            }
        // Metadata is built before the body is opened, so the consumer receives it together with
        // the stream.
        val metadata = safeMetadata(statusCode, rawContentType)
        val source =
            try {
              // Same catch order as for responseCode: the TLS and timeout subclasses come before
              // IOException.
              inputStream(connection)
            } catch (_: SSLException) {
              return AttemptResult.Failed(HttpFailureReason.TLS_REJECTED, retryable = false)
            } catch (_: SocketTimeoutException) {
              return AttemptResult.Failed(HttpFailureReason.TIMEOUT, retryable = true)
            } catch (_: IOException) {
              return AttemptResult.Failed(HttpFailureReason.NETWORK_UNAVAILABLE, retryable = true)
            }
        val boundedStream =
          BoundedHttpInputStream(
            source = source,
            maximumBytes = limits.maximumResponseBytes,
            job = activeJob,
          )
        // Publishing the stream lets the cancellation handler close it and unblock a read in
        // progress.
        activeStream.set(boundedStream)
        try {
          // The consumer reads with blocking I/O, so it runs on Dispatchers.IO rather than on the
          // caller's dispatcher.
          val value = withContext(Dispatchers.IO) { consumeBody(consume, boundedStream, metadata) }
          return AttemptResult.Success(value, metadata)
        } catch (_: ResponseLimitException) {
          return AttemptResult.Failed(HttpFailureReason.RESPONSE_TOO_LARGE, retryable = false)
        } catch (_: HttpBodyReadException) {
          // Only retry when the consumer has not read any bytes yet.
          return AttemptResult.Failed(
              reason = HttpFailureReason.NETWORK_UNAVAILABLE,
              retryable = boundedStream.consumedBytes == 0L,
          )
        } finally {
          // This runs on every exit from the body phase. The compareAndSet calls avoid clearing a
          // reference that the cancellation handler already took.
          runCatching { boundedStream.close() }
          activeStream.compareAndSet(boundedStream, null)
          connection.disconnect()
          activeConnection.compareAndSet(connection, null)
        }
      }
    } finally {
      // Disposing the handler keeps it from acting after this attempt ends. The two cleanups below
      // cover early returns, such as a configure or responseCode failure after the connection was
      // published.
      cancellation.dispose()
      activeStream.getAndSet(null)?.let { stream -> runCatching { stream.close() } }
      activeConnection.getAndSet(null)?.disconnect()
    }
  }

  /**
   * Automatic redirects are turned off so that each hop goes through resolveRedirect. Caching and
   * user interaction are disabled, and identity encoding asks the server not to compress the body.
   */
  private fun configure(
      connection: HttpsURLConnection,
      secretHeaders: List<SecretRequestHeader>,
      contentKind: HttpContentKind,
      limits: HttpRequestLimits,
  ) {
    connection.requestMethod = "GET"
    connection.instanceFollowRedirects = false
    connection.connectTimeout = limits.connectTimeoutMillis
    connection.readTimeout = limits.readTimeoutMillis
    connection.useCaches = false
    connection.defaultUseCaches = false
    connection.allowUserInteraction = false
    connection.doInput = true
    connection.doOutput = false
    connection.setRequestProperty("User-Agent", USER_AGENT)
    connection.setRequestProperty("Accept-Encoding", "identity")
    connection.setRequestProperty(
        "Accept",
        when (contentKind) {
          HttpContentKind.M3U -> M3U_ACCEPT
          HttpContentKind.XMLTV -> XMLTV_ACCEPT
          HttpContentKind.JSON -> JSON_ACCEPT
        },
    )

    // Names are compared exactly as given, so "X-Key" and "x-key" are not seen as duplicates.
    val names = HashSet<String>()
    for (header in secretHeaders) {
      if (!names.add(header.name.value)) throw InvalidRequestException()
      // Empty values, values over 8,192 characters, and values with ISO control characters
      // (including CR and LF) are rejected before being set.
      header.value.useUtf8 { rawValue ->
        if (
            rawValue.isEmpty() ||
                rawValue.length > MAX_HEADER_VALUE_CHARS ||
                rawValue.any(Char::isISOControl)
        ) {
          throw InvalidRequestException()
        }
        connection.setRequestProperty(header.name.value, rawValue)
      }
    }
  }

  /**
   * Each close is wrapped in runCatching because reading inputStream after an error status may
   * throw.
   */
  private fun closeWithoutReading(connection: HttpsURLConnection) {
    runCatching { connection.errorStream?.close() }
    runCatching { connection.inputStream?.close() }
    connection.disconnect()
  }

  /**
   * A target without a scheme, such as "host/list", has a null scheme, which fails the
   * case-insensitive comparison and is reported as INSECURE_TRANSPORT. Text that is not a valid
   * URI gives INVALID_CONFIGURATION.
   */
  private fun validateHttpsTarget(value: String): TargetValidation {
    val uri =
        try {
          URI(value)
        } catch (_: Exception) {
          return TargetValidation.Rejected(HttpFailureReason.INVALID_CONFIGURATION)
        }
    if (!uri.scheme.equals("https", ignoreCase = true)) {
      return TargetValidation.Rejected(HttpFailureReason.INSECURE_TRANSPORT)
    }
    if (!uri.isStructurallySafe()) {
      return TargetValidation.Rejected(HttpFailureReason.INVALID_CONFIGURATION)
    }
    return TargetValidation.Accepted(uri)
  }

  private fun resolveRedirect(current: URI, location: String, original: URI): URI? {
    if (location.isBlank() || location.length > MAX_REDIRECT_CHARS) return null
    if (location.any(Char::isISOControl)) return null
    val redirected =
        try {
          current.resolve(location)
        } catch (_: Exception) {
          return null
        }
    if (!redirected.scheme.equals("https", ignoreCase = true)) return null
    if (!redirected.isStructurallySafe() || !redirected.sameOrigin(original)) return null
    return redirected
  }

  /**
   * Relative URIs and URIs with a missing host, user info or a fragment are rejected. URI.port is
   * -1 when no port is written, which is allowed.
   */
  private fun URI.isStructurallySafe(): Boolean {
    if (!isAbsolute || host.isNullOrBlank() || rawUserInfo != null || rawFragment != null) {
      return false
    }
    val rawPort = port
    if (rawPort != -1 && rawPort !in 1..65_535) return false
    return true
  }

  private fun URI.sameOrigin(other: URI): Boolean =
      scheme.equals(other.scheme, ignoreCase = true) &&
          host.equals(other.host, ignoreCase = true) &&
          effectivePort(this) == effectivePort(other)

  private fun effectivePort(uri: URI): Int = if (uri.port == -1) HTTPS_DEFAULT_PORT else uri.port

  /**
   * For example, "Text/XML; Charset=\"UTF-8\"" is lowercased to media type "text/xml" (XML) with
   * charset "utf-8" (UTF_8). A missing value or one over 256 characters gives UNKNOWN and no
   * charset.
   */
  private fun safeMetadata(statusCode: Int, rawContentType: String?): SafeResponseMetadata {
    if (rawContentType == null || rawContentType.length > MAX_CONTENT_TYPE_CHARS) {
      return SafeResponseMetadata(statusCode, SafeContentType.UNKNOWN, null)
    }
    val lowercase = rawContentType.lowercase(Locale.ROOT)
    val mediaType = lowercase.substringBefore(';').trim()
    val contentType =
        when (mediaType) {
          "application/xmltv+xml", "application/xml", "text/xml" -> SafeContentType.XML
          "application/json", "text/json" -> SafeContentType.JSON
          "application/x-mpegurl",
          "application/vnd.apple.mpegurl",
          "audio/x-mpegurl",
          "audio/mpegurl" -> SafeContentType.M3U
          "text/plain" -> SafeContentType.TEXT
          "application/octet-stream" -> SafeContentType.BINARY
          else -> SafeContentType.UNKNOWN
        }
    val charset =
        when (CHARSET_PARAMETER.find(lowercase)?.groupValues?.getOrNull(1)) {
          "utf-8", "utf8" -> SafeCharsetHint.UTF_8
          "utf-16le" -> SafeCharsetHint.UTF_16LE
          "utf-16be" -> SafeCharsetHint.UTF_16BE
          "iso-8859-1", "latin1" -> SafeCharsetHint.ISO_8859_1
          "windows-1252", "cp1252" -> SafeCharsetHint.WINDOWS_1252
          else -> null
        }
    return SafeResponseMetadata(statusCode, contentType, charset)
  }

  /**
   * "1024" gives 1024. "+5", " 12" and "1e3" give -1, as does a 20-digit string above
   * Long.MAX_VALUE, since toLongOrNull returns null for it.
   */
  private fun declaredContentLength(connection: HttpsURLConnection): Long {
    val rawLength = connection.getHeaderField("Content-Length") ?: return -1L
    // Only plain, reasonably short digit strings are treated as a declared length.
    if (rawLength.length > 20 || !rawLength.all(Char::isDigit)) return -1L
    return rawLength.toLongOrNull()?.takeIf { it >= 0L } ?: -1L
  }

  /**
   * The exponent is capped at 4, so the multiplier is at most 16. With an initial backoff of 500
   * ms the waits are 500, 1000, 2000 and 4000 ms, then capped at 5000 ms.
   */
  private fun backoffMillis(limits: HttpRequestLimits, completedAttempts: Int): Long {
    val exponent = (completedAttempts - 1).coerceAtMost(4)
    val multiplier = 1L shl exponent
    return (limits.initialBackoffMillis * multiplier).coerceAtMost(MAX_BACKOFF_MILLIS)
  }

  /**
   * Accepted is not a data class, and its toString hides the URI so logging it does not print the
   * target.
   */
  sealed interface TargetValidation {
    class Accepted(val uri: URI) : TargetValidation {
      override fun toString(): String = "TargetValidation.Accepted([REDACTED])"
    }

    data class Rejected(val reason: HttpFailureReason) : TargetValidation
  }

  /**
   * Failed.retryable drives the retry decision in executeAttempts. statusCode is set only for
   * HTTP_STATUS failures.
   */
  private sealed interface AttemptResult<out T> {
    data class Success<T>(val value: T, val metadata: SafeResponseMetadata) : AttemptResult<T>

    data class Failed(
        val reason: HttpFailureReason,
        val statusCode: Int? = null,
        val retryable: Boolean,
    ) : AttemptResult<Nothing>
  }

  /**
   * Thrown only by configure and mapped to INVALID_CONFIGURATION in executeAttempt.
   */
  private class InvalidRequestException : Exception()

  private companion object {
    const val HTTPS_DEFAULT_PORT = 443
    const val MAX_BACKOFF_MILLIS = 5_000L
    const val MAX_HEADER_VALUE_CHARS = 8_192
    const val MAX_REDIRECT_CHARS = 8_192
    const val MAX_CONTENT_TYPE_CHARS = 256
    val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)
    val RETRYABLE_STATUS_CODES = setOf(408, 429, 502, 503, 504)
    /**
     * Matches a charset parameter only at the start or after a semicolon, allows an optional
     * opening quote, and captures only letters, digits, dot, underscore and hyphen.
     */
    val CHARSET_PARAMETER =
        Regex("""(?:^|;)\s*charset\s*=\s*["']?([a-z0-9._-]+)""")
    const val USER_AGENT = "TVUE/0.1 Android-TV source-import"
    const val M3U_ACCEPT =
        "application/vnd.apple.mpegurl, application/x-mpegurl, audio/x-mpegurl, " +
            "text/plain, application/octet-stream"
    const val XMLTV_ACCEPT =
        "application/xml, text/xml, application/xmltv+xml, text/plain, " +
            "application/octet-stream"
    const val JSON_ACCEPT =
        "application/json, text/json, text/plain, application/octet-stream"
  }
}
