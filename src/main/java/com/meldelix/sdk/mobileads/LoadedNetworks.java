package com.meldelix.sdk.mobileads;

import androidx.core.util.Pair;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Tracks the last winning ad networks for any impressions.
 */
public class LoadedNetworks {

    private final ConcurrentLinkedDeque<Pair<String, String>> lastLoadedNetworks = new ConcurrentLinkedDeque<>();

    /**
     * Returns the network of the newest entry across all placements, not of any one placement;
     * null when empty.
     */
    public String getLastLoadedNetworkName() {
        if (lastLoadedNetworks.isEmpty()) {
            return null;
        }
        return lastLoadedNetworks.getLast().second;
    }

    /**
     * Replaces any earlier entry for the placement with the given network name. Nothing is recorded if either
     * argument is null.
     */
    public void setLastLoadedNetworkName(String lastLoadedNetworkName, String lastPlacementId) {
        // Clearing runs even for a null name, so passing null removes the placement's entry. Each
        // placement keeps at most one entry, and the newest moves to the tail.
        clearLastLoadedNetworkName(lastPlacementId);
        if (lastLoadedNetworkName != null && lastPlacementId != null ) {
            lastLoadedNetworks.add(new Pair<>(lastPlacementId, lastLoadedNetworkName));
        }
    }

    /**
     * Removes every entry recorded for the given placement.
     */
    public void clearLastLoadedNetworkName(String placementId) {
        if (placementId != null) {
            // The deque's iterator is weakly consistent, so removing during concurrent adds does
            // not throw ConcurrentModificationException.
            Iterator<Pair<String, String>> iterator = lastLoadedNetworks.iterator();
            while (iterator.hasNext()) {
                Pair<String, String> lastLoadedNetwork = iterator.next();
                if (lastLoadedNetwork.first.equals(placementId)) {
                    iterator.remove();
                }
            }
        }
    }
}
