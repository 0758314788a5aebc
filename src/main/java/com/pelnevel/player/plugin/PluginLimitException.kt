package com.pelnevel.player.plugin

import java.io.IOException

/** 音源插件上游返回访问额度耗尽。 */
class PluginLimitException(
    message: String = "今日访问已达限额",
) : IOException(message)
