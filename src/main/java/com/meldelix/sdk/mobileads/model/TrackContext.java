/*
 * Holds the eight strings of one track call. The constructor fixes counter and kingdom, the others
 * start null and are set afterwards, and toString joins all eight in a fixed order.
 */
package com.meldelix.sdk.mobileads.model;

/** The fields of one track call (counter, kingdom, phylum, class, family, genus, value, milestone). */
public class TrackContext {
    /**
     * Final, so a context can't change its counter or kingdom after construction.
     */
    private final String counter;
    private final String kingdom;
    private String phylum;
    private String clazz;
    private String family;
    private String genus;
    private String value;
    private String milestone;

    public TrackContext(String counter, String kingdom) {
        this.counter = counter;
        this.kingdom = kingdom;
    }

    public String getCounter() { return counter; }
    public String getKingdom() { return kingdom; }
    public String getPhylum() { return phylum; }
    public void setPhylum(String phylum) { this.phylum = phylum; }
    public String getClazz() { return clazz; }
    public void setClazz(String clazz) { this.clazz = clazz; }
    public String getFamily() { return family; }
    public void setFamily(String family) { this.family = family; }
    public String getGenus() { return genus; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public String getMilestone() { return milestone; }
    public void setMilestone(String milestone) { this.milestone = milestone; }

    @Override
    public String toString() {
        // Unset fields print as null, so new TrackContext("c", "k") gives TrackContext{c, k, null,
        // null, null, null, null, null}.
        return "TrackContext{" + counter + ", " + kingdom + ", " + phylum + ", " + clazz + ", " + family + ", "
                + genus + ", " + value + ", " + milestone + "}";
    }
}
