/*
 * Collects lists of download-queue snapshots and passes each emitted list, together with the fixed
 * container, to MainActivity.renderQueue.
 */
package com.pelnevel.player

import android.widget.LinearLayout

import com.pelnevel.player.download.DownloadQueue

import kotlinx.coroutines.flow.FlowCollector

class QueueRenderCollector(
    private val activity: MainActivity,
    private val container: LinearLayout,
) : FlowCollector<List<DownloadQueue.Snapshot>> {
    override suspend fun emit(value: List<DownloadQueue.Snapshot>) = activity.renderQueue(container, value)
}
