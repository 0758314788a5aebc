/*
 * Builds USB configuration descriptors by hand and checks what Uac.parse reads from a UAC1 and a
 * UAC2 device: control interfaces, clock sources, the feature unit carrying volume, and streaming
 * interfaces with their format, rates and isochronous endpoint.
 */
package com.pelnevel.player.usb

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UacTest {
    /**
     * Prefixes a 9-byte configuration descriptor whose total length, little-endian in bytes 2 and
     * 3, counts itself plus the body: a 100-byte body gives 109, 0.
     */
    private fun bytes(vararg d: IntArray): ByteArray {
        val body = d.flatMap { it.toList() }
        val total = 9 + body.size
        return (intArrayOf(9, 2, total and 0xFF, total shr 8, 3, 1, 0, 0x80, 50).toList() + body).map { it.toByte() }.toByteArray()
    }
    /**
     * Three bytes, low first, as UAC1 lists rates: 44100 is 0xAC44, giving 0x44, 0xAC, 0.
     */
    private fun le3(v: Int) = intArrayOf(v and 0xFF, (v shr 8) and 0xFF, v shr 16)

    @Test
    fun aUac1DacGivesItsRatesVolumeUnitAndEndpointPastOtherInterfaces() {
        val parsed = Uac.parse(bytes(
            intArrayOf(9, 4, 0, 0, 0, 1, 1, 0, 0),                          // audio control, UAC1
            intArrayOf(10, 0x24, 6, 5, 1, 1, 0x03, 0, 0, 0),                  // feature unit: 1-byte controls, mute + volume, 2 channels
            intArrayOf(9, 4, 2, 0, 1, 3, 0, 0, 0),                          // a HID interface and its interrupt endpoint
            intArrayOf(7, 5, 0x81, 3, 8, 0, 10),
            intArrayOf(9, 4, 1, 0, 0, 1, 2, 0, 0),                          // streaming alt 0: no endpoint
            intArrayOf(9, 4, 1, 1, 1, 1, 2, 0, 0),                          // streaming alt 1
            intArrayOf(17, 0x24, 2, 1, 2, 2, 16, 3) + le3(44100) + le3(48000) + le3(4000),
            intArrayOf(9, 5, 0x01, 0x09, 0xC4, 0, 1, 0, 0),
            intArrayOf(9, 4, 1, 2, 1, 1, 2, 0),                             // runs past the end: the walk stops
        ))
        assertTrue(parsed.isUac1)
        assertEquals(listOf(AudioControl(0, 0, 0)), parsed.controls)
        // The master controls byte 0x03 sets bit 0 (mute) and bit 1 (volume), read for unit 5 fed
        // from unit 1.
        assertEquals(FeatureUnit(5, 1, true, true, 2), parsed.featureWithVolume)
        // Max packet bytes 0xC4, 0 read as 196, and the pick is alt 1, the setting with an
        // endpoint.
        assertEquals(AudioStream(1, 1, 0, 2, 16, 2, listOf(44100, 48000), IsoEndpoint(0x01, 196, 1)), parsed.bestStream())
        assertEquals(2, parsed.streams.size)
        assertEquals(listOf(44100, 48000), parsed.allSampleRates)
    }

    @Test
    fun aUac2StreamReadsItsChannelsAndShortFormatWithRatesLeftToTheClock() {
        val parsed = Uac.parse(bytes(
            intArrayOf(9, 4, 0, 0, 0, 1, 1, 0x20, 0),
            intArrayOf(8, 0x24, 0x0A, 9, 3, 7, 0, 0),                       // clock source 9, programmable
            intArrayOf(18, 0x24, 6, 3, 2, 0x0C, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), // feature unit: volume alone (bits 2-3), 2 channels
            intArrayOf(9, 4, 1, 1, 1, 1, 2, 0x20, 0),
            intArrayOf(16, 0x24, 1, 2, 0, 1, 1, 0, 0, 0, 6, 0x3F, 0, 0, 0, 0), // 6 channels
            intArrayOf(6, 0x24, 2, 1, 4, 24),
            intArrayOf(7, 5, 0x02, 5, 0, 4, 1),
        ))
        // Interface protocol 0x20 marks UAC2.
        assertTrue(parsed.isUac2)
        assertEquals(listOf(ClockSource(9, 3)), parsed.clocks)
        assertEquals(FeatureUnit(3, 2, false, true, 2), parsed.featureWithVolume)
        // The 6-byte format descriptor gives subslot size 4 and 24 bits, and max packet bytes 0, 4
        // read as 1024.
        assertEquals(AudioStream(1, 1, 0x20, 6, 24, 4, emptyList(), IsoEndpoint(0x02, 1024, 1)), parsed.bestStream())
    }
}
