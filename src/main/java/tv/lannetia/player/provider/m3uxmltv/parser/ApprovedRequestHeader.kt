/*
 * Fixed set of request headers a channel record may carry.
 */
package tv.lannetia.player.provider.m3uxmltv.parser

enum class ApprovedRequestHeader { USER_AGENT, REFERER, ORIGIN }
