package tv.lannetia.player.domain.source

import tv.lannetia.player.security.SecretValue

// Callback used while validating secure references; it accepts the value and does nothing with it.
internal val validateSecureReferences: suspend (SecretValue) -> Unit = { }
