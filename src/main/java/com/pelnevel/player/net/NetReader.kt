package com.pelnevel.player.net

import java.io.IOException

/** 远程只读随机访问。 */
interface NetReader : AutoCloseable {
    /** 文件总字节数。 */
    val size: Long

    /** 从 [offset] 读到 [buf]`[off..off+len)`，返回实际读到的字节数。 */
    @Throws(IOException::class)
    fun readAt(offset: Long, buf: ByteArray, off: Int, len: Int): Int
}
