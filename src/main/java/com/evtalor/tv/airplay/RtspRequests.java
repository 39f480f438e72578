package com.evtalor.tv.airplay;

import kotlin.text.StringsKt;

public final class RtspRequests {
    static final boolean isPhotoRequest(RtspRequest request) {
        return StringsKt.substringBefore(request.getUri(), "?", request.getUri()).equals("/photo");
    }

    static final boolean isPlistBody(RtspRequest request) {
        // A binary plist starts with the 8 ASCII bytes "bplist00". Bodies shorter than 8 bytes
        // return false instead of throwing.
        return request.getBodyBytes().length >= 8 && new String(request.getBodyBytes(), 0, 8, kotlin.text.Charsets.US_ASCII).equals("bplist00");
    }

    static final String responseProtocol(RtspRequest request) {
        // An HTTP-style protocol string is echoed back as received. Anything else is answered as
        // RTSP/1.0.
        return StringsKt.startsWith(request.getProtocol(), "HTTP/", false) ? request.getProtocol() : "RTSP/1.0";
    }
}
