/*
 * Performs a single GET for an origin-scoped request through HttpURLConnection and returns either
 * the consumer's value with response metadata, or a coarse failure reason. get validates the
 * initial target and starts one overall deadline. executeWithRetries then repeats executeAttempt
 * with capped exponential backoff. Each attempt follows redirects by hand, adds credential query
 * parameters only for hops whose URI matches a credential origin, and passes the body to the
 * consumer through a size-bounded stream. Per attempt, the connection and stream are kept in
 * atomic slots, so a cancellation handler and the finally block can each release them exactly
 * once.
 */
package tv.lannetia.player.provider.http

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Transport for the Xtream contract.  It does not expose
 * [HttpURLConnection]: callers receive only a bounded stream inside the
 * request and a coarse, safe result after transport ownership has ended.
 */
class UrlConnectionOriginScopedHttpClient(
    private val connectionFactory: ScopedConnectionFactory =
        DefaultScopedConnectionFactory,
    private val retrySleeper: ScopedRetrySleeper =
        ScopedRetrySleeper { delayMillis -> delay(delayMillis) },
) : OriginScopedStreamingHttpClient {

    // A rejected target returns INVALID_CONFIGURATION before any connection is opened or any timer
    // starts. Otherwise one deadline covers every attempt, redirect hop and backoff sleep
    // together. Exceptions from the consumer other than the two body exceptions handled in
    // executeAttempt propagate to the caller.
    override suspend fun <T> get(
        request: OriginScopedRequest,
        consume: SafeBodyConsumer<T>,
    ): HttpFetchResult<T> {
        // The target is read inside useUtf8 and checked there; a null result means it failed
        // validation.
        val initialUri = request.target.useUtf8 { target ->
            validateInitialTarget(target, request.configuredOrigin)
        } ?: return HttpFetchResult.Failure(
            SafeHttpFailure(HttpFailureReason.INVALID_CONFIGURATION),
        )

        return try {
            // If the deadline expires mid-read, the job's cancellation handler closes the stream
            // and disconnects the connection, which unblocks the IO thread.
            withTimeout(request.limits.totalDeadlineMillis) {
                executeWithRetries(initialUri, request, consume)
            }
        } catch (timeout: TimeoutCancellationException) {
            HttpFetchResult.Failure(
                SafeHttpFailure(
                    reason = HttpFailureReason.TIMEOUT,
                    attempts = request.limits.maximumAttempts,
                ),
            )
        }
    }

    // attempt counts from 1. With maximumAttempts 3, a retryable failure on attempts 1 and 2
    // sleeps and retries, and a retryable failure on attempt 3 returns with attempts = 3. A
    // non-retryable failure returns at once with the current count.
    private suspend fun <T> executeWithRetries(
        initialUri: URI,
        request: OriginScopedRequest,
        consume: SafeBodyConsumer<T>,
    ): HttpFetchResult<T> {
        var attempt = 1
        while (true) {
            currentCoroutineContext().ensureActive()
            when (
                val result = executeAttempt(initialUri, request, consume)
            ) {
                is ScopedAttempt.Success -> return HttpFetchResult.Success(
                    value = result.value,
                    metadata = result.metadata,
                )

                is ScopedAttempt.Failed -> {
                    val terminal = !result.retryable ||
                        attempt == request.limits.maximumAttempts
                    if (terminal) {
                        return HttpFetchResult.Failure(
                            SafeHttpFailure(
                                reason = result.reason,
                                statusCode = result.statusCode,
                                attempts = attempt,
                            ),
                        )
                    }
                    // The sleeper is injectable. The default suspends with delay, so the sleep
                    // counts against the overall deadline and stops on cancellation.
                    retrySleeper.sleep(
                        request.limits.backoffMillis(attempt),
                    )
                }
            }
            attempt++
        }
    }

    // invokeOnCompletion is the internal overload, which is why the opt-in is required.
    // onCancelling makes the handler run when the job starts cancelling, rather than after it
    // completes.
    @OptIn(InternalCoroutinesApi::class)
    private suspend fun <T> executeAttempt(
        initialUri: URI,
        request: OriginScopedRequest,
        consume: SafeBodyConsumer<T>,
    ): ScopedAttempt<T> {
        // These slots hold whatever must be released if the job is cancelled. getAndSet in both
        // the handler and the finally block ensures each object is closed by only one of them.
        val activeConnection = AtomicReference<HttpURLConnection?>(null)
        val activeStream = AtomicReference<InputStream?>(null)
        // Inside the withTimeout block started by get, the context always carries a Job.
        val coroutineJob = checkNotNull(currentCoroutineContext()[Job])
        // invokeImmediately runs the handler at once if the job is already cancelling; both slots
        // are still empty at that point.
        val cancellationHandle = coroutineJob.invokeOnCompletion(
            onCancelling = true,
            invokeImmediately = true,
        ) { cause ->
            if (cause is CancellationException) {
                runCatching { activeStream.getAndSet(null)?.close() }
                activeConnection.getAndSet(null)?.disconnect()
            }
        }

        try {
            var currentUri = initialUri
            var redirectCount = 0

            // Each pass is one redirect hop. Early returns leave the open connection in its slot,
            // so the finally block disconnects it.
            while (true) {
                currentCoroutineContext().ensureActive()

                // Credentials are decided per hop. A redirect from a credential origin to any
                // other origin is requested with the bare redirected URI.
                val credentialOrigin = request.credentialOrigins.any { origin ->
                    origin.matches(currentUri)
                }
                val requestUri = try {
                    if (credentialOrigin) {
                        appendCredentialQuery(
                            uri = currentUri,
                            credentials = request.credentials,
                        )
                    } else {
                        currentUri
                    }
                } catch (exception: Exception) {
                    // This is reached when a credential value is empty, longer than
                    // MAX_CREDENTIAL_CHARS or contains a control character, or when the rebuilt
                    // URI does not parse; retrying would not change the outcome.
                    return ScopedAttempt.Failed(
                        reason = HttpFailureReason.INVALID_CONFIGURATION,
                        retryable = false,
                    )
                }

                val connection = try {
                    withContext(Dispatchers.IO) {
                        // A URL whose connection is not an HttpURLConnection produces null and is
                        // treated like a factory exception. Cancellation is rethrown, so
                        // TimeoutCancellationException still reaches get.
                        connectionFactory.open(requestUri.toURL()) as? HttpURLConnection
                    }
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (exception: Exception) {
                    null
                } ?: return ScopedAttempt.Failed(
                    reason = HttpFailureReason.INVALID_CONFIGURATION,
                    retryable = false,
                )
                activeConnection.set(connection)
                configure(connection, request.contentKind, request.limits)

                val statusCode = try {
                    // Reading responseCode is what connects and sends the request, so connect, TLS
                    // and timeout errors surface here and are classified by toAttemptFailure.
                    withContext(Dispatchers.IO) { connection.responseCode }
                } catch (exception: IOException) {
                    return exception.toAttemptFailure()
                }

                if (statusCode in REDIRECT_CODES) {
                    // This check comes before the redirect is followed. With maximumRedirects 2,
                    // two hops are followed and a third redirect response is rejected.
                    if (redirectCount == request.limits.maximumRedirects) {
                        return ScopedAttempt.Failed(
                            reason = HttpFailureReason.REDIRECT_REJECTED,
                            retryable = false,
                        )
                    }

                    val location = runCatching { connection.getHeaderField("Location") }.getOrNull()
                    val redirectUri = location
                        ?.let {
                            resolveRedirect(
                                current = currentUri,
                                location = it,
                                originalScheme = initialUri.scheme,
                            )
                        }
                        ?: return ScopedAttempt.Failed(
                            reason = HttpFailureReason.REDIRECT_REJECTED,
                            retryable = false,
                        )

                    // The redirect response body is discarded. Its slot is cleared only if it
                    // still holds this connection, so the next hop's connection is tracked on its
                    // own.
                    closeWithoutReading(connection)
                    activeConnection.compareAndSet(connection, null)
                    currentUri = redirectUri
                    redirectCount++
                    continue
                }

                // For example, 503 is returned as retryable and 404 is not. Either way the body is
                // never passed to the consumer.
                if (statusCode !in 200..299) {
                    closeWithoutReading(connection)
                    return ScopedAttempt.Failed(
                        reason = HttpFailureReason.HTTP_STATUS,
                        statusCode = statusCode,
                        retryable = statusCode in RETRYABLE_STATUS_CODES,
                    )
                }

                // Only a well-formed declared length can reject the response early. A missing or
                // malformed header yields -1, and the size limit is then enforced while reading by
                // the bounded stream.
                val declaredLength = declaredContentLength(connection)
                if (declaredLength > request.limits.maximumResponseBytes) {
                    closeWithoutReading(connection)
                    return ScopedAttempt.Failed(
                        reason = HttpFailureReason.RESPONSE_TOO_LARGE,
                        retryable = false,
                    )
                }

                val metadata = connection.safeMetadata(statusCode)
                val source = try {
                    withContext(Dispatchers.IO) { connection.inputStream }
                } catch (exception: IOException) {
                    return exception.toAttemptFailure()
                }
                // The guarded stream is given the job, and it replaces the raw stream as the
                // object the handler and the finally block close.
                val guardedStream = ScopedBoundedInputStream(
                    source = source,
                    maximumBytes = request.limits.maximumResponseBytes,
                    job = coroutineJob,
                )

                activeStream.set(guardedStream)
                try {
                    // The consumer runs on the IO dispatcher and reads only through the guarded
                    // stream. Connection state is released before the value is returned.
                    val value = withContext(Dispatchers.IO) {
                        consume(guardedStream, metadata)
                    }
                    runCatching { guardedStream.close() }
                    activeStream.compareAndSet(guardedStream, null)
                    connection.disconnect()
                    activeConnection.compareAndSet(connection, null)
                    return ScopedAttempt.Success(
                        value = value,
                        metadata = metadata,
                    )
                } catch (limitExceeded: ScopedResponseLimitException) {
                    // Size overruns and body read failures are both final for this request;
                    // neither causes another attempt.
                    return ScopedAttempt.Failed(
                        reason = HttpFailureReason.RESPONSE_TOO_LARGE,
                        retryable = false,
                    )
                } catch (readFailure: ScopedBodyReadException) {
                    return ScopedAttempt.Failed(
                        reason = HttpFailureReason.NETWORK_UNAVAILABLE,
                        retryable = false,
                    )
                }
            }
        } finally {
            // The handler is disposed first, so it cannot fire against this attempt after cleanup,
            // and then anything still held is released.
            cancellationHandle.dispose()
            runCatching { activeStream.getAndSet(null)?.close() }
            activeConnection.getAndSet(null)?.disconnect()
        }
    }

    // Automatic redirects are disabled so that every hop goes through resolveRedirect's checks.
    // Caches are off, and the identity encoding asks for an uncompressed body, so the bytes
    // counted by the bounded stream are the body as sent.
    private fun configure(
        connection: HttpURLConnection,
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
        connection.setRequestProperty(
            /* key = */ "User-Agent",
            /* value = */ USER_AGENT,
        )
        connection.setRequestProperty(
            /* key = */ "Accept-Encoding",
            /* value = */ "identity",
        )
        connection.setRequestProperty(
            /* key = */ "Accept",
            /* value = */ contentKind.acceptHeader(),
        )
    }

    // The target must be 1 to MAX_TARGET_CHARS characters with no ISO control characters, parse as
    // a URI, pass hasSafeStructure and match the configured origin. It is rejected if its query
    // already contains a credential key.
    private fun validateInitialTarget(
        target: String,
        configuredOrigin: AuthorizedOrigin,
    ): URI? {
        if (target.length !in 1..MAX_TARGET_CHARS || target.hasControlCharacter()) {
            return null
        }
        val uri = runCatching { URI(target) }.getOrNull() ?: return null
        if (!uri.hasSafeStructure() || !configuredOrigin.matches(uri)) return null
        if (uri.rawQuery.hasCredentialSyntax()) return null
        return uri
    }

    // A relative Location is resolved against the current hop. Any scheme change is refused, in
    // either direction, and a Location carrying credential keys in its query is also refused.
    private fun resolveRedirect(
        current: URI,
        location: String,
        originalScheme: String,
    ): URI? {
        if (location.isBlank() || location.length > MAX_TARGET_CHARS) return null
        if (location.hasControlCharacter()) return null
        val redirected = runCatching { current.resolve(location) }.getOrNull()
            ?: return null
        if (!redirected.hasSafeStructure()) return null
        if (!redirected.scheme.equals(originalScheme, ignoreCase = true)) return null
        if (redirected.rawQuery.hasCredentialSyntax()) return null
        return redirected
    }

    private fun appendCredentialQuery(
        uri: URI,
        credentials: List<SecretQueryParameter>,
    ): URI {
        if (credentials.isEmpty()) return uri

        val generated = credentials.joinToString(separator = "&") { credential ->
            val value = credential.value.useUtf8 { it }
            require(value.length in 1..MAX_CREDENTIAL_CHARS && !value.hasControlCharacter())
            "${credential.name.encode()}=${value.encode()}"
        }
        val query = listOfNotNull(uri.rawQuery?.takeIf(String::isNotBlank), generated)
            .joinToString(separator = "&")
        val basePath = buildString {
            append(uri.scheme)
            append("://")
            append(uri.rawAuthority)
            append(uri.rawPath ?: "")
        }
        return URI.create("$basePath?$query")
    }

    // A port of -1 means none was given. Any user info or fragment is rejected.
    private fun URI.hasSafeStructure(): Boolean {
        val targetScheme = scheme ?: return false
        if (!isAbsolute) return false
        if (!(targetScheme.equals("https", ignoreCase = true) ||
                targetScheme.equals("http", ignoreCase = true))
        ) {
            return false
        }
        if (host.isNullOrBlank() || rawUserInfo != null || rawFragment != null) return false
        if (port != -1 && port !in 1..65535) return false
        return true
    }

    // Each query key before the equals sign is lowercased before lookup, so User=x&b=1 counts as
    // credential syntax. A null query means no credentials.
    private fun String?.hasCredentialSyntax(): Boolean {
        if (this == null) return false
        return split('&').any { assignment ->
            assignment.substringBefore('=').lowercase(Locale.ROOT) in CREDENTIAL_KEYS
        }
    }

    private fun String.hasControlCharacter(): Boolean =
        any(Character::isISOControl)

    // URLEncoder turns a space into a plus sign, which is rewritten to %20. A literal plus is
    // already %2B at that point, so it is unaffected.
    private fun String.encode(): String =
        URLEncoder.encode(this, StandardCharsets.UTF_8.name()).replace("+", "%20")

    // The error stream is closed quietly and the connection is then disconnected, without reading
    // the body.
    private fun closeWithoutReading(connection: HttpURLConnection) {
        runCatching { connection.errorStream?.close() }
        connection.disconnect()
    }

    private fun declaredContentLength(connection: HttpURLConnection): Long {
        val raw = connection.getHeaderField("Content-Length") ?: return -1L
        // Digits only, so no sign is accepted. A 20-digit value beyond Long's range fails
        // toLongOrNull and also yields -1.
        if (raw.length !in 1..20 || raw.any { !it.isDigit() }) return -1L
        val parsed = raw.toLongOrNull() ?: return -1L
        return if (parsed < 0L) -1L else parsed
    }

    // For example, application/json; charset=UTF-8 produces JSON with a UTF_8 hint. Any other or
    // missing charset leaves the hint null.
    private fun HttpURLConnection.safeMetadata(statusCode: Int): SafeResponseMetadata {
        val rawContentType = runCatching { contentType }.getOrNull()
        return SafeResponseMetadata(
            statusCode = statusCode,
            contentType = rawContentType.classifyContentType(),
            charsetHint = rawContentType
                ?.takeIf { value ->
                    value.lowercase(Locale.ROOT)
                        .contains("charset=utf-8") ||
                        value.lowercase(Locale.ROOT)
                            .contains("charset=\"utf-8\"")
                }
                ?.let { SafeCharsetHint.UTF_8 },
        )
    }

    // Parameters and case are ignored, so Text/XML; charset=x classifies as XML.
    private fun String?.classifyContentType(): SafeContentType {
        val mediaType = this
            ?.lowercase(Locale.ROOT)
            ?.substringBefore(';')
            ?.trim()
            ?: return SafeContentType.UNKNOWN
        return when (mediaType) {
            "application/json", "text/json" -> SafeContentType.JSON
            "application/xmltv+xml", "application/xml", "text/xml" -> SafeContentType.XML
            "text/plain" -> SafeContentType.TEXT
            "application/octet-stream" -> SafeContentType.BINARY
            else -> SafeContentType.UNKNOWN
        }
    }

    // Each kind lists its own media types and then also accepts text/plain and
    // application/octet-stream.
    private fun HttpContentKind.acceptHeader(): String = when (this) {
        HttpContentKind.JSON -> "application/json, text/json, text/plain, application/octet-stream"
        HttpContentKind.XMLTV -> "application/xml, text/xml, application/xmltv+xml, text/plain, application/octet-stream"
        HttpContentKind.M3U -> "application/vnd.apple.mpegurl, application/x-mpegurl, text/plain, application/octet-stream"
    }

    // With initialBackoffMillis 500, attempt 1 waits 500 and attempt 3 waits 2000. From attempt 5
    // the multiplier stays at 16, and any product above 5000 is capped at 5000.
    private fun HttpRequestLimits.backoffMillis(completedAttempts: Int): Long {
        val multiplier = 1L shl minOf(completedAttempts - 1, 4)
        return minOf(initialBackoffMillis * multiplier, 5_000L)
    }

    // TLS failures are final. Socket timeouts and other IO errors allow another attempt.
    private fun IOException.toAttemptFailure(): ScopedAttempt<Nothing> = when (this) {
        is SSLException -> ScopedAttempt.Failed(
            reason = HttpFailureReason.TLS_REJECTED,
            retryable = false,
        )

        is SocketTimeoutException -> ScopedAttempt.Failed(
            reason = HttpFailureReason.TIMEOUT,
            retryable = true,
        )

        else -> ScopedAttempt.Failed(
            reason = HttpFailureReason.NETWORK_UNAVAILABLE,
            retryable = true,
        )
    }

    private companion object {
        val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)
        /**
         * Only these statuses mark an HTTP_STATUS failure as retryable.
         */
        val RETRYABLE_STATUS_CODES = setOf(408, 429, 502, 503, 504)
        /**
         * These are matched in lowercase against query keys in targets and redirects.
         */
        val CREDENTIAL_KEYS = setOf(
            "username",
            "user",
            "password",
            "pass",
            "token",
            "authorization",
        )
        const val MAX_TARGET_CHARS = 8_192
        const val MAX_CREDENTIAL_CHARS = 8_192
        const val USER_AGENT = "TVUE/0.1 Android-TV Xtream development adapter"
    }
}
