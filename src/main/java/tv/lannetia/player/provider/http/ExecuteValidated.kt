package tv.lannetia.player.provider.http

import tv.lannetia.player.provider.http.HttpsUrlConnectionClient.TargetValidation

/**
 * Requires an Accepted validation: any other TargetValidation fails the cast with
 * ClassCastException before a request is made. consume is noinline because it is passed on as a
 * value.
 */
internal suspend inline fun <T> HttpsUrlConnectionClient.executeValidated(
    validation: TargetValidation,
    secretHeaders: List<ProtectedHeader>,
    contentKind: HttpContentKind,
    limits: HttpRequestLimits,
    noinline consume: suspend (BoundedHttpInputStream, SafeResponseMetadata) -> T,
): T =
    executeAttempts(
        target = (validation as TargetValidation.Accepted).uri,
        secretHeaders = secretHeaders,
        contentKind = contentKind,
        limits = limits,
        consume = consume,
    )
