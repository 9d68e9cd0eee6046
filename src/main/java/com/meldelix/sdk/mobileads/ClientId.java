/*
 * Groups numeric client IDs into device kinds and maps any ID back to its kind.
 */
package com.meldelix.sdk.mobileads;

import java.util.Arrays;
import java.util.List;

/**
 * A simple representation of the clientId enum
 */
public enum ClientId {

    Unknown(-1),
    AndroidPhone(3, 489, 498),
    AndroidTablet(13, 24, 490, 500, 501);

    private final List<Integer> values;

    ClientId(Integer... values) {
        this.values = Arrays.asList(values);
    }

    public List<Integer> getValues() {
        return this.values;
    }

    /**
     * Checks kinds in declaration order; e.g. 24 gives AndroidTablet, and unmatched IDs give
     * Unknown.
     */
    public static ClientId findByIntValue(int clientId) {
        for (ClientId id : ClientId.values()) {
            if (id.getValues().contains(clientId)) {
                return id;
            }
        }
        return Unknown;
    }
}
