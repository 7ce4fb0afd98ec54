/*
 * Declares an empty abstract class; nothing in it runs.
 */
package net.dallenor.app

abstract class ConnectionServiceExternalSyntheticApiModelOutline0
