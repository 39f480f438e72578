/*
 * Bundles the smbj client, its connection and an authenticated session. close releases them in
 * reverse order of creation.
 */
package com.evtalor.tv.media

import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.connection.Connection
import com.hierynomus.smbj.session.Session
import java.io.Closeable

class SmbSession(
    private val client: SMBClient,
    private val transport: Connection,
    val session: Session,
) : Closeable {
    override fun close() {
        try {
            // Logoff comes first; the nested finally blocks still close the transport and then the
            // client if an earlier step throws.
            session.logoff()
        } finally {
            try {
                transport.close()
            } finally {
                client.close()
            }
        }
    }
}
