/*
 * freePort takes a port by binding port 0 and releasing it, and process then waits until the
 * external program accepts a connection there; SSHD binds port 0 itself and reports its port after
 * start. Every server logs in with USER and PASS, and every closer stops what its function
 * started.
 */
package com.pelnevel.player.net

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.sftp.server.SftpSubsystemFactory

/**
 * Real servers on 127.0.0.1 over a folder, for the network clients' tests: Samba's smbd and
 * rclone's WebDAV server (Debian packages) as processes, Apache FtpServer and MINA SSHD in-process.
 * Each returns its port and what stops it.
 */
object Servers {
    const val USER = "root"   // Samba maps its users to system accounts
    const val PASS = "secret"

    /**
     * Binding port 0 lets the system pick an unused port; closing the socket leaves it for the
     * server.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    private fun process(port: Int, vararg cmd: String): Pair<Int, AutoCloseable> {
        // Output and errors are merged into one temporary log file, so no pipe fills up unread.
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).redirectOutput(File.createTempFile("server", ".log")).start()
        // Tries up to 200 times, 50 ms apart, so about 10 seconds; a process that exits first
        // fails at once with its exit code.
        repeat(200) {
            // The closer destroys the process's children before the process itself, then waits for
            // it to end.
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return port to AutoCloseable { p.descendants().forEach { it.destroy() }; p.destroy(); p.waitFor() }
            check(p.isAlive) { "${cmd[0]} exited with ${p.exitValue()}" }
            Thread.sleep(50)
        }
        p.destroy()
        error("${cmd[0]} did not listen on $port")
    }

    /** The folder is shared as "share". */
    fun samba(root: File, work: File): Pair<Int, AutoCloseable> {
        val port = freePort()
        // The config below puts all of Samba's state, logs and password database under work.
        for (d in listOf("private", "lock", "state", "cache", "pid", "ncalrpc")) File(work, d).mkdirs()
        val conf = File(work, "smb.conf")
        conf.writeText("""
            [global]
            smb ports = $port
            interfaces = lo
            bind interfaces only = yes
            server role = standalone server
            server min protocol = SMB2_02
            disable netbios = yes
            load printers = no
            printcap name = /dev/null
            private dir = $work/private
            lock directory = $work/lock
            state directory = $work/state
            cache directory = $work/cache
            pid directory = $work/pid
            ncalrpc dir = $work/ncalrpc
            log file = $work/smbd.log
            passdb backend = tdbsam:$work/private/passdb.tdb
            [share]
            path = $root
            read only = yes
        """.trimIndent())
        // smbpasswd -a adds USER to the tdbsam database the config names; with -s it reads the new
        // password twice from standard input, as written next.
        val add = ProcessBuilder("smbpasswd", "-c", conf.path, "-s", "-a", USER).start()
        add.outputStream.use { it.write("$PASS\n$PASS\n".toByteArray()) }
        check(add.waitFor() == 0) { "smbpasswd failed" }
        return process(port, "smbd", "--foreground", "-s", conf.path)
    }

    fun webdav(root: File, work: File): Pair<Int, AutoCloseable> {
        val port = freePort()
        // rclone reads this empty file as its config.
        val conf = File(work, "rclone.conf").apply { writeText("") }
        return process(port, "rclone", "serve", "webdav", root.path, "--config", conf.path,
            "--addr", "127.0.0.1:$port", "--user", USER, "--pass", PASS)
    }

    fun ftp(root: File): Pair<Int, AutoCloseable> {
        val factory = FtpServerFactory()
        val port = freePort()
        factory.addListener("default", ListenerFactory().apply { serverAddress = "127.0.0.1"; this.port = port }.createListener())
        // The folder is USER's home, so FTP paths start there: /music is root/music.
        factory.userManager = PropertiesUserManagerFactory().createUserManager().apply {
            save(BaseUser().apply { name = USER; password = PASS; homeDirectory = root.path })
        }
        val server = factory.createServer().apply { start() }
        return port to AutoCloseable { server.stop() }
    }

    fun sftp(root: File, work: File): Pair<Int, AutoCloseable> {
        val sshd = SshServer.setUpDefaultServer().apply {
            host = "127.0.0.1"
            port = 0
            // The host key file is kept in work and generated if absent.
            keyPairProvider = SimpleGeneratorHostKeyProvider(File(work, "hostkey").toPath())
            setPasswordAuthenticator { u, p, _ -> u == USER && p == PASS }
            subsystemFactories = listOf(SftpSubsystemFactory())
            // The folder is the SFTP root, so /music maps to root/music as over FTP.
            fileSystemFactory = VirtualFileSystemFactory(root.toPath())
            start()
        }
        return sshd.port to AutoCloseable { sshd.stop(true) }
    }
}
