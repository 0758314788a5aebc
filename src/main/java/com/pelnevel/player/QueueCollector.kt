/*
 * Collects download queue snapshots and shows the queue button only while the emitted list is
 * non-empty; an empty list sets it to GONE.
 */
package com.pelnevel.player

import android.view.View
import com.pelnevel.player.download.DownloadQueue
import kotlinx.coroutines.flow.FlowCollector

internal class QueueCollector(
    private val activity: MainActivity,
) : FlowCollector<List<DownloadQueue.Snapshot>> {
    override suspend fun emit(value: List<DownloadQueue.Snapshot>) {
        activity.b.queueBtn.visibility =
            if (value.isEmpty()) View.GONE else View.VISIBLE
    }
}
