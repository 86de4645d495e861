/*
 * Declares an empty private class with no members, visible only inside this file.
 */
package tv.lannetia.player.data

private class CatalogueGenerationRowExternalSyntheticBackport0 {
}
