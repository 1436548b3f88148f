/*
 * Four protocol versions, each carrying its number, 1 through 4, read through getVersion.
 */
package com.evdedex.infra.analytics;

public enum ProtocolVersion {
    VERSION_1(1),

    VERSION_2(2),

    VERSION_3(3),

    VERSION_4(4);

    private final int version;

    ProtocolVersion(int version) {
        this.version = version;
    }

    public final int getVersion() {
        return version;
    }
}
