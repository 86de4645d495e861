/*
 * Orders map entries lexicographically by the name of their ApprovedRequestHeader key, ignoring
 * the entry values entirely.
 */
package tv.lannetia.player.provider.m3uxmltv

import tv.lannetia.player.provider.m3uxmltv.parser.ApprovedRequestHeader

class HeaderNameComparator : Comparator<Map.Entry<ApprovedRequestHeader, *>> {
    override fun compare(a: Map.Entry<ApprovedRequestHeader, *>, b: Map.Entry<ApprovedRequestHeader, *>): Int =
        compareValues(a.key.name, b.key.name)
}
