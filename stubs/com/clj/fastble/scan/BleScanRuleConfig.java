// Stand-in for FastBle (not served by the Maven registry): how long a scan runs.
package com.clj.fastble.scan;

public class BleScanRuleConfig {

    private final long scanTimeOut;

    private BleScanRuleConfig(long scanTimeOut) {
        this.scanTimeOut = scanTimeOut;
    }

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {
        private long scanTimeOut = 10000;

        public Builder setScanTimeOut(long scanTimeOut) {
            this.scanTimeOut = scanTimeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return new BleScanRuleConfig(scanTimeOut);
        }
    }
}
