package com.pelnevel.player.net

import java.nio.file.spi.FileSystemProvider
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * sshd-sftp installs a JVM-wide file-system provider. Instantiated lazily inside the first Robolectric
 * sandbox (Robolectric lists the providers when it copies its fonts), it would load SSHD's security
 * registrars through the sandbox's class loader and fail with a ClassCastException; listed here,
 * before any sandbox, it loads through the test class path.
 */
class InstallProviders : RunListener() {
    override fun testRunStarted(description: Description?) { FileSystemProvider.installedProviders() }
}
