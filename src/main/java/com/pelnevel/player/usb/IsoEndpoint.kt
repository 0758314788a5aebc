/*
 * Holds an isochronous endpoint's address, max packet size and interval, and tests its direction.
 */
package com.pelnevel.player.usb

import android.hardware.usb.UsbConstants

/** 同步端点；地址最高位为 0 即 OUT。 */
data class IsoEndpoint(val address: Int, val maxPacket: Int, val interval: Int) {
    val isOut: Boolean get() = (address and UsbConstants.USB_ENDPOINT_DIR_MASK) == UsbConstants.USB_DIR_OUT
}
