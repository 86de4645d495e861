package tv.lannetia.player.provider.http

import kotlinx.coroutines.delay

/** Sleeper that suspends with [delay] between retry attempts. */
internal object DelayRetrySleeper : RetrySleeper {
    override suspend fun sleep(milliseconds: Long) {
        // delay is cancellable, so cancelling the coroutine ends the backoff early.
        delay(milliseconds)
    }
}
