/*
 * Mouse button press and release, each with a one-byte id.
 */
package br.si28.internetmouse.protocol

enum class ButtonAction(val id: Byte) { DOWN(0), UP(1) }
