/*
 * Tests DacSession against the ShadowUsbDac stub, whose rate and volume fields show the values the
 * session sent: sample rates within the clock's range, and volume percent mapped onto the device's
 * range.
 */
package com.pelnevel.player.usb

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ShadowUsbDac

@RunWith(RobolectricTestRunner::class)
class DacSessionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val session = DacSession.open(app, ShadowUsbDac.attach(app, true))!!

    @After fun close() = session.close()

    @Test
    fun ratesGoToTheClockAsFourBytesAndOnlyInsideItsRange() {
        assertEquals(48000, session.samplingRate)
        // 32000 is outside the range: pickRate gives 48000 and setSampleRate returns false.
        assertEquals(48000, session.pickRate(32000))
        assertFalse(session.setSampleRate(32000))
        assertTrue(session.setSampleRate(176400))
        assertEquals(176400, ShadowUsbDac.rate)
        assertEquals(176400, session.readSampleRate())
    }

    @Test
    fun volumePercentMapsOntoTheRangeInWholeSteps() {
        // Minimum, maximum and step in 1/256 dB: -127 dB, 0 dB and 1 dB.
        assertEquals(listOf(-127 * 256, 0, 256), session.volumeRange!!.toList())
        assertTrue(session.setVolumePercent(33))
        // 33 % of 127 dB is 41.9 dB up from the floor: 41 whole steps, -86 dB
        assertEquals(-86 * 256, ShadowUsbDac.volume)
        assertEquals("-86.0 dB", DacSession.db(session.currentVolume!!))
        assertTrue(session.setVolumePercent(100))
        assertEquals(0, ShadowUsbDac.volume)
        assertTrue(session.setVolumePercent(0))
        assertEquals(-127 * 256, ShadowUsbDac.volume)
    }
}
