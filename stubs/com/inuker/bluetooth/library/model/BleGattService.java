// Stand-in for BluetoothKit (not served by the Maven registry): one service of a device.
package com.inuker.bluetooth.library.model;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleGattService {

    private final UUID uuid;
    private final List<BleGattCharacter> characters = new ArrayList<>();

    BleGattService(BluetoothGattService gattService) {
        uuid = gattService.getUuid();
        for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
            characters.add(new BleGattCharacter(characteristic));
        }
    }

    public UUID getUUID() {
        return uuid;
    }

    public List<BleGattCharacter> getCharacters() {
        return characters;
    }
}
