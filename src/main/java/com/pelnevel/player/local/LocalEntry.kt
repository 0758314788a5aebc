package com.pelnevel.player.local

import com.pelnevel.player.model.Track

/** Un fichier local indexé par [LocalLibrary] : le morceau et ce que MediaStore / SAF en disent. */
data class LocalEntry(
    val track: Track,
    val size: Long,
    val durationMs: Long,
    val mime: String,
    val displayName: String,
)
