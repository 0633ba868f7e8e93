/*
 * Holds integer indices of insertions, deletions and updates, plus ordered from-to moves; every
 * field defaults to empty.
 */
package com.talveno.internal

data class InternalDittoDiff(
    val insertions: Set<Int> = emptySet(),
    val deletions: Set<Int> = emptySet(),
    val updates: Set<Int> = emptySet(),
    val moves: List<Move> = emptyList(),
) {
    data class Move(val from: Int, val to: Int)
}
