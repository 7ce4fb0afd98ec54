/*
 * Declares an empty abstract class with no fields or methods.
 */
package net.dallenor.app

abstract class TextScreensKtExternalSyntheticApiModelOutline0
