package com.evtalor.tv.service

/**
 * State of one receiver protocol, as the home page and notification show it.
 */
enum class ProtocolState {
    DISABLED,
    ADVERTISING,
    CONNECTED,
    ERROR,
}
