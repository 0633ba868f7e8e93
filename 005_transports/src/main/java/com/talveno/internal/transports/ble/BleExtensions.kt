/*
 * Shared helpers for the BLE transport: status codes, fixed characteristic UUIDs, lookups that
 * walk a GATT's services, and write and notify wrappers that return an Int status on every API
 * level. On API 33 and later the wrappers pass the payload straight to the framework; below that
 * they stage it on the characteristic or descriptor and map the boolean result to a status.
 * Bit-mask checks read characteristic properties and descriptor permissions, and byte-array
 * helpers convert between 16-byte UUIDs and colon-separated MAC strings. The last helpers
 * recognise dead-binder exceptions and back-port removeIf and computeIfPresent for concurrent
 * collections below API 24.
 */
package com.talveno.internal.transports.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.os.Build
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Equals the Int.MAX_VALUE that the pre-API-33 branches below return when the framework call
 * reports false.
 */
internal const val BLE_STATUS_ERR_UNKNOWN = Int.MAX_VALUE
/**
 * Same value as BluetoothGatt.GATT_SUCCESS, which the pre-33 branches return on success.
 */
internal const val BLE_STATUS_SUCCESS = 0
internal const val BLE_STATUS_WRITE_BUSY = 201

internal val CHAR_UUID_WRITE = "21098FDF-EEBF-4A35-8A90-FA7E31F54635".toUuid()
internal val CHAR_UUID_CONTROL_WRITE = "CA1E82B6-749A-4ED1-A3E4-75E587CA58BE".toUuid()
internal val CHAR_UUID_READ = "95F293B1-1923-470F-B8EB-7612679B1EDF".toUuid()
internal val CHAR_UUID_CONTROL_READ = "4C5B8FF9-AF58-41E2-A705-43E6250D8903".toUuid()
internal val CHAR_UUID_ANNOUNCE = "B69BEE36-D205-48FC-9D71-7DACD797BB7A".toUuid()
internal val CHAR_UUID_PSM = "0FE9EE12-1604-4FA7-938A-7C3AD185B6F6".toUuid()
/**
 * isCccd compares descriptor UUIDs against this value.
 */
internal val CCC_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805F9B34FB".toUuid()
/**
 * Formats each byte as two upper-case hex digits joined by colons, so bytes 0x0A, 0xFF become
 * "0A:FF"; used both to print and to parse addresses.
 */
internal val MAC_ADDRESS_FORMAT = HexFormat {
    upperCase = true;
    bytes.bytesPerGroup = 1
    bytes.groupSeparator = ":"
}

/**
 * Scans services in order and returns the first characteristic with this UUID; a service with no
 * match or a null list falls through to the next, and a null service list yields null.
 */
internal fun BluetoothGatt.findCharacteristic(uuid: UUID): BluetoothGattCharacteristic? {
    this.services?.forEach { service ->
        service.characteristics?.let { characteristics ->
            return characteristics.firstOrNull { characteristic -> characteristic.uuid == uuid } ?: return@forEach
        }
    }

    return null
}

/**
 * return@forEach only skips the current characteristic, so every characteristic of every service
 * is checked and the first matching descriptor anywhere is returned.
 */
internal fun BluetoothGatt.findDescriptor(uuid: UUID): BluetoothGattDescriptor? {
    this.services?.forEach { service ->
        service.characteristics.forEach { characteristic ->
            characteristic.descriptors?.let { descriptors ->
                return descriptors.firstOrNull { descriptor -> descriptor.uuid == uuid } ?: return@forEach
            }
        }
    }

    return null
}

@SuppressLint("MissingPermission")
internal fun BluetoothGatt.writeCharacteristicCompat(
    characteristic: BluetoothGattCharacteristic,
    payload: ByteArray,
    writeType: Int,
): Int {
    // Set first because the pre-33 writeCharacteristic reads the write type from the
    // characteristic object.
    characteristic.writeType = writeType

    return when {
        // API 33 takes the payload directly and returns a status code.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
            /*@formatter:off*/
            writeCharacteristic(/* characteristic = */characteristic,
                                /* value = */        payload,
                                /* writeType = */    writeType)
            /*@formatter:on*/
        }

        else -> {
            // The payload is staged on the characteristic itself, then the boolean result becomes
            // GATT_SUCCESS or Int.MAX_VALUE.
            characteristic.value = payload

            if (writeCharacteristic(characteristic)) BluetoothGatt.GATT_SUCCESS
            else Int.MAX_VALUE
        }
    }
}

@SuppressLint("MissingPermission")
internal fun BluetoothGatt.writeDescriptorCompat(
    descriptor: BluetoothGattDescriptor,
    payload: ByteArray,
): Int {
    return when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
            writeDescriptor(descriptor, payload)
        }

        else -> {
            // Same staging as writeCharacteristicCompat: value first, then the boolean call mapped
            // to a status.
            descriptor.value = payload

            if (writeDescriptor(descriptor)) BluetoothGatt.GATT_SUCCESS
            else Int.MAX_VALUE
        }
    }
}

/**
 * Lets callers treat a null value as a zero-length array.
 */
internal fun BluetoothGattCharacteristic.valueOrEmpty(): ByteArray = value ?: ByteArray(0)

@SuppressLint("MissingPermission")
internal fun BluetoothGattServer.notifyCharacteristicChangedCompat(
    device: BluetoothDevice,
    characteristic: BluetoothGattCharacteristic,
    confirm: Boolean,
    value: ByteArray,
): Int {
    return when {
        // API 33 passes the value directly and returns its status code.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
            /*@formatter:off*/
            notifyCharacteristicChanged(/* device = */         device,
                                        /* characteristic = */ characteristic,
                                        /* confirm = */        confirm,
                                        /* value = */          value)
            /*@formatter:on*/
        }

        else -> {
            // The pre-33 notify sends whatever value the characteristic holds, so it is set just
            // before the call.
            characteristic.value = value
            if (notifyCharacteristicChanged(device, characteristic, confirm)) BluetoothGatt.GATT_SUCCESS
            else Int.MAX_VALUE
        }
    }
}

// region Characteristic
internal fun BluetoothGattCharacteristic.isReadable(): Boolean =
    containsProperty(BluetoothGattCharacteristic.PROPERTY_READ)

internal fun BluetoothGattCharacteristic.isWritable(): Boolean =
    containsProperty(BluetoothGattCharacteristic.PROPERTY_WRITE)

internal fun BluetoothGattCharacteristic.isWritableWithoutResponse(): Boolean =
    containsProperty(BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)

internal fun BluetoothGattCharacteristic.isIndicatable(): Boolean =
    containsProperty(BluetoothGattCharacteristic.PROPERTY_INDICATE)

internal fun BluetoothGattCharacteristic.isNotifiable(): Boolean =
    containsProperty(BluetoothGattCharacteristic.PROPERTY_NOTIFY)

/**
 * Bit test on the properties mask: with PROPERTY_READ (0x02) and PROPERTY_NOTIFY (0x10) set,
 * properties is 0x12, so isReadable and isNotifiable are true and isWritable is false.
 */
internal fun BluetoothGattCharacteristic.containsProperty(property: Int): Boolean =
    (this.properties and property) != 0
// endregion

// region Descriptor
internal fun BluetoothGattDescriptor.printProperties(): String =
    ArrayList<String>().apply {
        if (isReadable()) add("READABLE")
        if (isWritable()) add("WRITABLE")
        // Inside apply, isEmpty is the list's own, so EMPTY is added only when neither READABLE
        // nor WRITABLE was; joinToString yields for example "READABLE, WRITABLE".
        if (isEmpty()) add("EMPTY")
    }.joinToString()

internal fun BluetoothGattDescriptor.isReadable(): Boolean =
    containsPermission(BluetoothGattDescriptor.PERMISSION_READ)

internal fun BluetoothGattDescriptor.isWritable(): Boolean =
    containsPermission(BluetoothGattDescriptor.PERMISSION_WRITE)

internal fun BluetoothGattDescriptor.containsPermission(permission: Int): Boolean =
    (this.permissions and permission) != 0

internal fun BluetoothGattDescriptor.isCccd(): Boolean =
    this.uuid == CCC_DESCRIPTOR_UUID
// endregion

internal fun ByteArray.toUuid(): UUID {
    // ByteBuffer is big-endian, so bytes 0-7 form the high half and 8-15 the low half; fewer than
    // 16 bytes throws BufferUnderflowException and extra bytes are ignored.
    val bb = ByteBuffer.wrap(this)
    val high = bb.long
    val low = bb.long
    return UUID(high, low)
}

/**
 * Reads only the first six bytes, the layout toAddressBytes writes; a shorter array throws.
 */
internal fun ByteArray.toAddressString(): String =
    copyOfRange(0, 6).toHexString(MAC_ADDRESS_FORMAT)

/**
 * Parses an address such as "AA:BB:CC:DD:EE:FF" into six bytes and puts them at the start of a
 * 16-byte array padded with zeros, so the result fits toUuid and round-trips through
 * toAddressString.
 */
internal fun String.toAddressBytes(): ByteArray {
    val mac = this.hexToByteArray(MAC_ADDRESS_FORMAT)
    val uuid = ByteArray(16)

    mac.copyInto(uuid)
    return uuid
}

/**
 * Throws IllegalArgumentException when the string is not in standard UUID form.
 */
internal fun String.toUuid(): UUID = UUID.fromString(this)

// Checks whether this throwable, or any of its causes, signals that the system or the remote
// binder object has died.
internal fun Throwable.isDeadSystemException(): Boolean {
    // Matches exact class names, so subclasses are not recognised; otherwise recurses into the
    // cause chain until it ends in null.
    return when (this::class.java.name) {
        "android.os.DeadSystemRuntimeException" -> true
        "android.os.DeadSystemException" -> true
        "android.os.DeadObjectException" -> true
        else -> cause?.isDeadSystemException() == true
    }
}

@SuppressLint("ObsoleteSdkInt")
internal inline fun <E> ConcurrentLinkedQueue<E>.removeIfCompat(crossinline filter: (E) -> Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        removeIf { filter(it) }
    } else {
        // The concurrent queue's iterator is weakly consistent, so removing elements while
        // iterating does not throw ConcurrentModificationException.
        val iterator = this.iterator()
        while (iterator.hasNext()) {
            val next = iterator.next()
            if (filter(next)) {
                remove(next)
            }
        }
    }
}

// Substitute of computeIfPresent because it requires API level 24.
@SuppressLint("ObsoleteSdkInt")
internal inline fun <K : Any, V> ConcurrentHashMap<K, V>.computeIfPresentCompat(
    key: K,
    crossinline computation: (K, V) -> V?,
) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        computeIfPresent(key, { k, v -> computation(k, v) })
    } else {
        this[key]?.let { oldValue ->
            val newValue = computation(key, oldValue)
            // As with computeIfPresent, a null result deletes the key, and an absent key leaves
            // the map unchanged without running the computation.
            if (newValue == null) {
                this.remove(key)
            } else {
                this[key] = newValue
            }
        }
    }
}
