// Stand-in for BluetoothKit (not served by the Maven registry): one characteristic of a service, with the UUIDs of its descriptors.
package com.inuker.bluetooth.library.model;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleGattCharacter {

    private final UUID uuid;
    private final List<UUID> descriptors = new ArrayList<>();

    BleGattCharacter(BluetoothGattCharacteristic characteristic) {
        uuid = characteristic.getUuid();
        for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
            descriptors.add(descriptor.getUuid());
        }
    }

    public UUID getUuid() {
        return uuid;
    }

    public List<UUID> getDescriptors() {
        return descriptors;
    }
}
