/*
 * Names four session states, declared from DISCONNECTED through CONTROLLING.
 */
package br.si28.internetmouse.domain.model

enum class SessionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    CONTROLLING,
}
