/*
 * Runs a loopback TCP listener for a debug adapter in a background IO coroutine and gives its port
 * back to the caller. The caller suspends on a deferred until the socket is bound. The coroutine
 * then accepts one client, wraps it in a KtorDapConnection and runs the handler in a nested
 * coroutine scope until it returns. Errors or cancellation before binding reach the caller through
 * the await.
 */
package com.jetbrains.dap.platform

import com.intellij.openapi.diagnostic.fileLogger
import com.jetbrains.ls.api.core.LSServer
import com.jetbrains.lsp.implementation.LspConnection
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.aSocket
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

private val logger = fileLogger()

/** Starts the DAP server and waits until it is ready to accept connections. Returns the port it is listening on. */
suspend fun startDapServer(server: LSServer, scope: CoroutineScope): Int =
    startTcpServer(scope) { clientConnection ->
        server.withDebugContext(DapLauncherStartDapServerClosure(clientConnection))
    }

private suspend fun startTcpServer(
    serverScope: CoroutineScope,
    onClient: suspend CoroutineScope.(LspConnection) -> Unit,
): Int {
    // Completed right after binding, so the caller resumes before any client connects.
    val portDeferred = CompletableDeferred<Int>()
    with(serverScope) {
        launch(Dispatchers.IO) {
            try {
                SelectorManager(Dispatchers.IO).use { selectorManager ->
                    aSocket(selectorManager).tcp().bind("127.0.0.1", port = 0).use { serverSocket ->
                        val address = serverSocket.localAddress as InetSocketAddress
                        // Port 0 lets the OS pick a free port, e.g. 54321, which is read back from
                        // the bound address.
                        portDeferred.complete(address.port)

                        logger.info("Start DAP TCP server on port ${address.port}")
                        try {
                            // Serves a single client connection
                            val client = serverSocket.accept()
                            val clientAddress = client.remoteAddress
                            logger.info("DAP client connected from $clientAddress")

                            try {
                                client.use {
                                    val lspConnection = KtorDapConnection(client)
                                    // Suspends until the handler and every child coroutine it
                                    // launches finish; only then does use close the client socket.
                                    coroutineScope(DapLauncherStartTcpServerClosure(onClient, lspConnection))
                                }
                            } finally {
                                logger.info("DAP client disconnected: $clientAddress")
                            }
                        } finally {
                            logger.info("DAP TCP server stopped")
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Cancelling the deferred lets an awaiting caller see the cancellation, and
                // rethrowing keeps this coroutine cancelled.
                portDeferred.cancel(e)
                throw e
            } catch (e: Exception) {
                logger.error("Exception in DAP TCP server", e)
                // Has no effect if the port was already delivered; otherwise await rethrows this
                // exception to the caller.
                portDeferred.completeExceptionally(e)
            }
        }
    }
    return portDeferred.await()
}
