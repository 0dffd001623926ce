// Stand-in for FastBle (not served by the Maven registry): why a connection failed.
package com.clj.fastble.exception;

public class BleException {

    private final int code;
    private final String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
