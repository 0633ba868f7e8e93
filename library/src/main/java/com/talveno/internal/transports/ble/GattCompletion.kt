package com.talveno.internal.transports.ble

/**
 * The GATT command-completion callbacks the BLE client serializes work around.
 */
internal enum class GattCompletion {
    /** `onCharacteristicWrite` completion. */
    CHARACTERISTIC_WRITE,

    /** `onCharacteristicRead` completion. */
    CHARACTERISTIC_READ,

    /** `onDescriptorWrite` completion. */
    DESCRIPTOR_WRITE,

    /** `onPhyUpdate` — the 2M-PHY request completion. */
    PHY_UPDATE,

    /** `onServicesDiscovered` — the GATT service-discovery completion. */
    SERVICES_DISCOVERED,
}
