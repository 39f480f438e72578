package com.evtalor.tv.service

data class ActiveConnection(val senderName: String, val protocol: Protocol)
