// Stand-in for the host's RPC types (not the real ones).
package fleet.rpc.core

class Blob(val bytes: ByteArray)
