package com.pelnevel.player.model

// 播放地址及元数据（含实际音质、格式与大小）
data class StreamInfo(val url: String, val name: String, val artist: String,
                      val album: String, val cover: String, val quality: String,
                      val format: String, val size: String)
