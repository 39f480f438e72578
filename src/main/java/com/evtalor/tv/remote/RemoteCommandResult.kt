package com.evtalor.tv.remote

/** The answer to a phone remote command; the message is shown on the phone. */
data class RemoteCommandResult(val accepted: Boolean, val message: String)
