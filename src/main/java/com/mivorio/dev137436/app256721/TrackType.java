package com.mivorio.dev137436.app256721;

/** The kind of an entry of the RadioNNN_track_types arrays. */
public enum TrackType {
    FILE, STREAM, PLS;

    public static TrackType fromString(String name) {
        for (TrackType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return FILE;
    }

    public boolean isLiveStream() {
        return this == STREAM || this == PLS;
    }

    /** A playlist file that must be fetched and resolved into the streams it names. */
    public boolean isExpandable() {
        return this == PLS;
    }
}
