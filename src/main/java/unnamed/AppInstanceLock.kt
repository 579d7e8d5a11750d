package unnamed

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import uk.co.norviria.common.log.Log

class SingleInstanceGuard {

    private var serverSocket: ServerSocket? = null

    /**
     * Inverted result: true means the port could not be bound. Any IOException is treated as
     * another instance already running. The socket stays in the field so the port remains held
     * while this object lives.
     */
    fun bindSingleInstancePort(port: Int): Boolean {
        return try {
            val address = InetAddress.getLocalHost()
            serverSocket = ServerSocket(port, 10, address)
            Log.i {
                "Single Instance socket created on port $port"
            }
            // Returns `false` if port successfully bound, so this is not already running
            false
        } catch (e: IOException) {
            Log.i {
                "Single Instance socket created on port $port"
            }
            // Failure means we're already running
            true
        }
    }
}
