/*
 * Verdict for a possibly duplicate M3U entry: keep it, or skip an exact or conflicting duplicate.
 */
package tv.lannetia.player.provider.m3uxmltv.parser

sealed interface M3uDuplicateDecision {
    data object Accept : M3uDuplicateDecision

    data object SkipExactDuplicate : M3uDuplicateDecision

    data object SkipConflictingDuplicate : M3uDuplicateDecision
}
