// Stand-in for FastBle (not served by the Maven registry): why a connection failed.
package com.clj.fastble.exception;

public class BleException {

    private final String description;

    public BleException(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
