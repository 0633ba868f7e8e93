/*
 * Signals a release call with no matching earlier retain.
 */
package com.talveno.internal.util.ffi

class OverReleaseException : Exception("Attempted to release an object that hasn't been retained")
