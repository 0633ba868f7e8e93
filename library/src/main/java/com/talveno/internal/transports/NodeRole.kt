/*
 * The roles are plain classes, not objects, so check them with `is`, not ==.
 */
package com.talveno.internal.transports

sealed class NodeRole {
    class Server : NodeRole()

    class Candidate : NodeRole()
    class Client : NodeRole()
}
