/*
 * Groups two constant strings under one object so other code can refer to them by name.
 */
package com.talveno.internal

object DittoCBOR {
    const val typeString = "_ditto_internal_type_jkb12973t4b"
    const val valueString = "_value"
}
