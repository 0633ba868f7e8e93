package com.talveno.internal

import kotlinx.serialization.Serializable

/**
 * Contains details about the state of each transport in the mesh
 */
@Serializable
internal class InternalDittoTransportDiagnostics(val transports: Array<InternalDittoTransportSnapshot>)
