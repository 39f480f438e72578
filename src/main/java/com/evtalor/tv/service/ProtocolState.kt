package com.evtalor.tv.service

/**
 * State each receiver reports to the service and the home page.
 */
enum class ProtocolState {
    DISABLED,
    ADVERTISING,
    CONNECTED,
    ERROR,
}
