/*
 * A contract for reading up to byteCount bytes, starting at an absolute remote file offset, into
 * destination at destinationOffset.
 */
package com.evtalor.tv.media;

import java.io.IOException;

public interface PositionalReader {
    int read(long remoteFileOffset, byte[] destination, int destinationOffset, int byteCount) throws IOException;
}
