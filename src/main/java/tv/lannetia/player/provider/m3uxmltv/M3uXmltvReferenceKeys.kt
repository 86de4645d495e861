/*
 * Derives an XMLTV reference key as the SHA-256 hash of the exactly normalized string.
 */
@file:JvmName("M3uXmltvSourceAdapterKt")

package tv.lannetia.player.provider.m3uxmltv

import tv.lannetia.player.provider.m3uxmltv.parser.M3uIdentity

fun String.fixedXmltvReferenceKey(): String =
    M3uIdentity.sha256(M3uIdentity.normalizeExact(this))
