// Stand-in for the host's RPC client (not the real one): there is no connection here to lose, so the
// body runs once.
package fleet.rpc.client

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> durable(body: suspend CoroutineScope.() -> T): T = coroutineScope { body() }
