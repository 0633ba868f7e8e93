package com.talveno.internal.transports.ble

import java.util.UUID

/**
 * Whether a completed GATT command matches the queued operation the client is waiting on
 * ([pending]).
 *
 * `characteristicUuid` is required for [GattCompletion.CHARACTERISTIC_WRITE],
 * [GattCompletion.CHARACTERISTIC_READ] and [GattCompletion.DESCRIPTOR_WRITE]; `descriptorUuid` is
 * additionally required for [GattCompletion.DESCRIPTOR_WRITE]. Both are ignored otherwise.
 *
 * Every [BleClientOperation] variant is handled exhaustively here, so adding a new command
 * forces a deliberate classification rather than a silent `else -> false` fall-through.
 */
internal fun bleOperationMatchesCompletion(
    pending: BleClientOperation?,
    completion: GattCompletion,
    characteristicUuid: UUID? = null,
    descriptorUuid: UUID? = null,
): Boolean =
    when (pending) {
        is CharacteristicWrite ->
            completion == GattCompletion.CHARACTERISTIC_WRITE &&
                pending.characteristicUuid == characteristicUuid
        is CharacteristicRead ->
            completion == GattCompletion.CHARACTERISTIC_READ &&
                pending.characteristicUuid == characteristicUuid
        is DescriptorWrite ->
            completion == GattCompletion.DESCRIPTOR_WRITE &&
                pending.characteristicUuid == characteristicUuid &&
                pending.descriptorUuid == descriptorUuid
        is Prefer2MPhy -> completion == GattCompletion.PHY_UPDATE
        is DiscoverServices -> completion == GattCompletion.SERVICES_DISCOVERED
        // These ops, or no pending op, never match a command completion.
        is Connect,
        is Disconnect,
        is DescriptorRead,
        is EnableNotifications,
        is DisableNotifications,
        is MtuRequest,
        is ConnectL2CapSocket,
        null,
        -> false
    }
