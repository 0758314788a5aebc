package com.pelnevel.player

import android.net.Uri

import com.pelnevel.player.audio.LocalAudioInfo
import com.pelnevel.player.net.NetMeta

/** Спецификация оригинала: схемы dacnet- — через NetMeta, остальное — через LocalAudioInfo. */
internal suspend fun loadLocalSpecText(uri: Uri, activity: PlayerActivity): String =
    if (uri.scheme?.startsWith("dacnet-") == true) NetMeta.specOf(activity, uri)
    else LocalAudioInfo.format(LocalAudioInfo.read(activity, uri))
