// Stand-in for BluetoothKit (not served by the Maven registry): the services a device offers.
package com.inuker.bluetooth.library.model;

import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleGattProfile {

    private final List<BleGattService> services = new ArrayList<>();

    public BleGattProfile(List<BluetoothGattService> gattServices) {
        for (BluetoothGattService gattService : gattServices) {
            services.add(new BleGattService(gattService));
        }
    }

    public List<BleGattService> getServices() {
        return services;
    }

    public BleGattService getService(UUID uuid) {
        for (BleGattService service : services) {
            if (service.getUUID().equals(uuid)) {
                return service;
            }
        }
        return null;
    }
}
