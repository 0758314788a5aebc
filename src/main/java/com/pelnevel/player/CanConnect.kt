/*
 * Treats a server as reachable when listing its start path succeeds, and any exception thrown
 * while connecting or listing yields false.
 */
package com.pelnevel.player

import com.pelnevel.player.net.NetServer
import com.pelnevel.player.net.NetStore

internal fun canConnect(activity: MainActivity, server: NetServer): Boolean =
    runCatching { NetStore.connect(activity, server).list(server.startPath) }.isSuccess
