// Stand-in for BluetoothKit (not served by the Maven registry): the steps of a device search, run in order.
package com.inuker.bluetooth.library.search;

import java.util.ArrayList;
import java.util.List;

public class SearchRequest {

    List<Step> getSteps() {
        return steps;
    }

    static class Step {
        final boolean lowEnergy;
        final int duration;

        Step(boolean lowEnergy, int duration) {
            this.lowEnergy = lowEnergy;
            this.duration = duration;
        }
    }

    private final List<Step> steps;

    private SearchRequest(List<Step> steps) {
        this.steps = steps;
    }

    public static class Builder {
        private final List<Step> steps = new ArrayList<>();

        public Builder searchBluetoothLeDevice(int duration) {
            return searchBluetoothLeDevice(duration, 1);
        }

        public Builder searchBluetoothLeDevice(int duration, int times) {
            for (int i = 0; i < times; i++) {
                steps.add(new Step(true, duration));
            }
            return this;
        }

        public Builder searchBluetoothClassicDevice(int duration) {
            steps.add(new Step(false, duration));
            return this;
        }

        public SearchRequest build() {
            return new SearchRequest(new ArrayList<>(steps));
        }
    }
}
