package com.evtalor.tv.service

enum class Protocol { AIRPLAY, MIRACAST, DLNA, CAST }
