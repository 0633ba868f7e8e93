/*
 * Binds an already-open native socket descriptor to the Android network whose link subnet contains
 * a given IP address, and reports the outcome as an integer status instead of throwing. The method
 * checks the network-state permission, parses the address, then walks each network's link
 * properties and binds on the first match. The descriptor is wrapped in a ParcelFileDescriptor
 * only for the bind.
 */
package com.talveno.internal.transports

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.os.ParcelFileDescriptor

import androidx.core.content.ContextCompat

import java.io.IOException
import java.net.InetAddress

/**
 * Status codes returned by bindToNetwork: zero for success, and a distinct negative value for each
 * failure path.
 */
private const val SUCCESS = 0
private const val MISSING_PERMISSION_ERROR = -1
private const val IP_ADDRESS_PARSE_ERROR = -2
private const val NETWORK_EXCEPTION_ERROR = -3
private const val INTERFACE_NOT_FOUND_ERROR = -4

class DittoSocketUtils(private val context: Context) {
    fun bindToNetwork(
        fd: Int,
        address: String,
    ): Int {
        // ACCESS_NETWORK_STATE is checked first because the network list and link properties below
        // are read through ConnectivityManager.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return MISSING_PERMISSION_ERROR
        }

        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Any exception from parsing or lookup is turned into null and then into
        // IP_ADDRESS_PARSE_ERROR.
        val targetIpAddress =
            try {
                InetAddress.getByName(address)
            } catch (e: Exception) {
                null
            } ?: return IP_ADDRESS_PARSE_ERROR

        for (network in connectivityManager.allNetworks) {
            val linkProperties = connectivityManager.getLinkProperties(network)
            val hasMatchingAddress =
                linkProperties?.linkAddresses?.any { linkAddress ->
                    val prefix = IpPrefix(linkAddress.address, linkAddress.prefixLength)
                    prefix.contains(targetIpAddress)
                } == true

            if (hasMatchingAddress) {
                var pfd: ParcelFileDescriptor? = null
                // Returns on the first matching network even if the bind fails, so later networks
                // are never tried.
                return try {
                    pfd = ParcelFileDescriptor.adoptFd(fd)
                    network.bindSocket(pfd.fileDescriptor)
                    SUCCESS
                } catch (e: IOException) {
                    NETWORK_EXCEPTION_ERROR
                } finally {
                    // Detach so the caller keeps ownership of the descriptor.
                    pfd?.detachFd()
                }
            }
        }
        // Reached when no network's subnets contain the address, including when there are no
        // networks at all.
        return INTERFACE_NOT_FOUND_ERROR
    }
}
