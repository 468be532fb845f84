package com.torvavel.app.mesh

import java.util.Comparator

/** Sorts discovered peers by RSSI descending (strongest first). */
internal class RssiDescendingComparator : Comparator<BleMeshManager.DiscoveredPeer> {
    /**
     * Arguments are swapped so a higher RSSI, e.g. -40 against -70, sorts first.
     */
    override fun compare(a: BleMeshManager.DiscoveredPeer, b: BleMeshManager.DiscoveredPeer) =
        b.rssi.compareTo(a.rssi)
}
