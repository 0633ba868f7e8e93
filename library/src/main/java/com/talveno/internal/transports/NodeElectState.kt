/*
 * Mutable election record holding the term, current role, scheduling token and reschedule flag.
 */
package com.talveno.internal.transports

data class NodeElectState(
    var term: Int = 0,
) {
    var role: NodeRole = NodeRole.Candidate()
    var electionTaskToken: Any = Any()
    var reschedule: Boolean = false
}
