/*
 * Extension helpers that the BLE transport uses on the Android Bluetooth GATT API. They find
 * characteristics and descriptors by UUID, and they issue writes and notifications through one
 * call that picks either the API 33 overload or the older value-setting overload. They also test
 * property and permission bit masks and convert between byte arrays, UUIDs and colon-separated
 * address strings. Every write and notify helper returns an Int status, so callers get the same
 * shape on every SDK level.
 */
package com.talveno.internal.transports.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothStatusCodes
import android.os.Build
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

// Standard Bluetooth SIG Client Characteristic Configuration Descriptor UUID
internal val CCC_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805F9B34FB".toUuid()

// Characteristic UUIDs
internal val CHAR_UUID_WRITE = "21098FDF-EEBF-4A35-8A90-FA7E31F54635".toUuid()
internal val CHAR_UUID_CONTROL_WRITE = "CA1E82B6-749A-4ED1-A3E4-75E587CA58BE".toUuid()
internal val CHAR_UUID_READ = "95F293B1-1923-470F-B8EB-7612679B1EDF".toUuid()
internal val CHAR_UUID_CONTROL_READ = "4C5B8FF9-AF58-41E2-A705-43E6250D8903".toUuid()
internal val CHAR_UUID_ANNOUNCE = "B69BEE36-D205-48FC-9D71-7DACD797BB7A".toUuid()
internal val CHAR_UUID_PSM = "0FE9EE12-1604-4FA7-938A-7C3AD185B6F6".toUuid()

internal const val BLE_STATUS_SUCCESS = 0
internal const val BLE_STATUS_WRITE_BUSY = 201
internal const val BLE_STATUS_ERR_UNKNOWN = Int.MAX_VALUE

@OptIn(ExperimentalStdlibApi::class)
internal val MAC_ADDRESS_FORMAT = HexFormat {
    upperCase = true
    bytes {
        bytesPerGroup = 1
        groupSeparator = ":"
    }
}

/**
 * Searches services in order and returns the first characteristic with this UUID. Returns null
 * when the service list is null or nothing matches.
 */
internal fun BluetoothGatt.findCharacteristic(uuid: UUID): BluetoothGattCharacteristic? {
    return services?.firstNotNullOfOrNull { service ->
        service.characteristics?.firstOrNull { it.uuid == uuid }
    }
}

/**
 * Returns the first descriptor with this UUID under any characteristic of any service. When
 * several characteristics share a descriptor UUID, as with the CCC descriptor, the result belongs
 * to whichever characteristic comes first.
 */
internal fun BluetoothGatt.findDescriptor(uuid: UUID): BluetoothGattDescriptor? {
    return services?.firstNotNullOfOrNull { service ->
        service.characteristics.firstNotNullOfOrNull { characteristic ->
            characteristic.descriptors?.firstOrNull { it.uuid == uuid }
        }
    }
}

@SuppressLint("MissingPermission")
internal fun BluetoothGatt.writeCharacteristicCompat(
    characteristic: BluetoothGattCharacteristic,
    payload: ByteArray,
    writeType: Int,
): Int {
    // Set before both branches, so the characteristic object keeps this write type even on API
    // 33+, where the write type is also passed explicitly.
    characteristic.writeType = writeType
    // API 33+ returns a BluetoothStatusCodes value directly. Below that, the boolean result is
    // mapped to SUCCESS or ERROR_UNKNOWN, so callers see one Int status on every level.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        writeCharacteristic(characteristic, payload, writeType)
    } else {
        // The legacy overload sends whatever value is stored on the characteristic, so the payload
        // must be set first.
        @Suppress("DEPRECATION")
        characteristic.value = payload
        @Suppress("DEPRECATION")
        if (writeCharacteristic(characteristic)) BluetoothStatusCodes.SUCCESS
        else BluetoothStatusCodes.ERROR_UNKNOWN
    }
}

@SuppressLint("MissingPermission")
internal fun BluetoothGatt.writeDescriptorCompat(
    descriptor: BluetoothGattDescriptor,
    payload: ByteArray,
): Int {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        writeDescriptor(descriptor, payload)
    } else {
        @Suppress("DEPRECATION")
        descriptor.value = payload
        @Suppress("DEPRECATION")
        if (writeDescriptor(descriptor)) BluetoothStatusCodes.SUCCESS else BluetoothStatusCodes.ERROR_UNKNOWN
    }
}

@SuppressLint("MissingPermission")
internal fun BluetoothGattServer.notifyCharacteristicChangedCompat(
    device: BluetoothDevice,
    characteristic: BluetoothGattCharacteristic,
    confirm: Boolean,
    value: ByteArray,
): Int {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        notifyCharacteristicChanged(device, characteristic, confirm, value)
    } else {
        // As with writes, the legacy notify call sends the characteristic's stored value, so it is
        // replaced before notifying.
        @Suppress("DEPRECATION")
        characteristic.value = value
        @Suppress("DEPRECATION")
        if (notifyCharacteristicChanged(device, characteristic, confirm)) BluetoothStatusCodes.SUCCESS
        else BluetoothStatusCodes.ERROR_UNKNOWN
    }
}

/**
 * Reads the deprecated cached value and gives an empty array instead of null.
 */
internal fun BluetoothGattCharacteristic.valueOrEmpty(): ByteArray {
    @Suppress("DEPRECATION")
    return value ?: byteArrayOf()
}

internal fun BluetoothGattCharacteristic.isReadable() = containsProperty(BluetoothGattCharacteristic.PROPERTY_READ)

internal fun BluetoothGattCharacteristic.isWritable() = containsProperty(BluetoothGattCharacteristic.PROPERTY_WRITE)

internal fun BluetoothGattCharacteristic.isWritableWithoutResponse() = containsProperty(BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)

internal fun BluetoothGattCharacteristic.isIndicatable() = containsProperty(BluetoothGattCharacteristic.PROPERTY_INDICATE)

internal fun BluetoothGattCharacteristic.isNotifiable() = containsProperty(BluetoothGattCharacteristic.PROPERTY_NOTIFY)

/**
 * Tests a bit mask as (properties and property) != 0. For properties 0x0A (READ 0x02 | WRITE
 * 0x08), PROPERTY_WRITE gives 0x08, so the result is true; PROPERTY_NOTIFY (0x10) gives 0, so the
 * result is false.
 */
internal fun BluetoothGattCharacteristic.containsProperty(property: Int): Boolean {
    return properties and property != 0
}

/**
 * Joins the flags with ", ", giving for example "READABLE, WRITABLE". Returns "EMPTY" when neither
 * permission bit is set.
 */
internal fun BluetoothGattDescriptor.printProperties(): String {
    val descriptorProperties = mutableListOf<String>()

    if (this.isReadable()) {
        descriptorProperties += "READABLE"
    }
    if (this.isWritable()) {
        descriptorProperties += "WRITABLE"
    }
    if (descriptorProperties.isEmpty()) {
        descriptorProperties += "EMPTY"
    }

    return descriptorProperties.joinToString()
}

internal fun BluetoothGattDescriptor.isReadable() = containsPermission(BluetoothGattDescriptor.PERMISSION_READ)

internal fun BluetoothGattDescriptor.isWritable() = containsPermission(BluetoothGattDescriptor.PERMISSION_WRITE)

internal fun BluetoothGattDescriptor.containsPermission(permission: Int): Boolean {
    return permissions and permission != 0
}

internal fun BluetoothGattDescriptor.isCccd() = uuid == CCC_DESCRIPTOR_UUID

/**
 * Reads two big-endian longs (ByteBuffer's default order) from the first 16 bytes as the high and
 * low halves. Fewer than 16 bytes throws BufferUnderflowException, and bytes beyond 16 are
 * ignored.
 */
internal fun ByteArray.toUuid(): UUID {
    val bb = ByteBuffer.wrap(this)
    return UUID(bb.getLong(), bb.getLong())
}

@OptIn(ExperimentalStdlibApi::class)
internal fun ByteArray.toAddressString(): String {
    // Uses only the first 6 bytes, so the 16-byte arrays from toAddressBytes convert back. Arrays
    // shorter than 6 bytes make copyOfRange throw.
    return copyOfRange(0, 6).toHexString(MAC_ADDRESS_FORMAT)
}

@OptIn(ExperimentalStdlibApi::class)
internal fun String.toAddressBytes(): ByteArray {
    // Parses "AA:BB:CC:DD:EE:FF" into 6 bytes, which are then copied into the start of a
    // zero-filled 16-byte array, giving AA BB CC DD EE FF followed by ten zero bytes.
    val mac = hexToByteArray(MAC_ADDRESS_FORMAT)
    val uuid = ByteArray(16)
    mac.copyInto(uuid)

    return uuid
}

internal fun String.toUuid(): UUID = java.util.UUID.fromString(this)

/**
 * Checks if this throwable, or any of its causes, is one of the Android dead-system/dead-object exceptions.
 */
internal fun Throwable.isDeadSystemException(): Boolean {
    return when {
        // Compares exact runtime class names, so subclasses do not match. The last check recurses
        // through the cause chain until a name matches or a cause is null.
        this::class.java.name == "android.os.DeadSystemRuntimeException" -> true
        this::class.java.name == "android.os.DeadSystemException" -> true
        this::class.java.name == "android.os.DeadObjectException" -> true
        cause?.isDeadSystemException() == true -> true
        else -> false
    }
}

/**
 * Below API 24 removeIf is unavailable, so matching items are removed one at a time while
 * iterating. This relies on the queue's weakly consistent iterator, which does not throw on
 * concurrent modification.
 */
internal fun <E> ConcurrentLinkedQueue<E>.removeIfCompat(filter: (E) -> Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        removeIf(filter)
    } else {
        val iter = iterator()
        while (iter.hasNext()) {
            val item = iter.next()
            if (filter(item)) {
                remove(item)
            }
        }
    }
}

internal fun <K : Any, V> ConcurrentHashMap<K, V>.computeIfPresentCompat(
    key: K,
    computation: (K, V) -> V,
) {
    // On API 24+ the map's own computeIfPresent runs. Otherwise the value is read, computed and
    // written back as separate steps. In both cases nothing happens when the key is absent.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        computeIfPresent(key, computation)
    } else {
        this[key]?.let { oldValue ->
            val raw = computation(key, oldValue)
            if (raw == null) {
                remove(key)
            } else {
                put(key, raw)
            }
        }
    }
}
