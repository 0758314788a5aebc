/*
 * Gives the dialog's positive, negative and neutral buttons the focus background, skipping any
 * that getButton returns as null, then moves focus to the given view.
 */
package com.pelnevel.player.ui

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.pelnevel.player.R

/** 遥控器（方向键）可用：对话框按钮带焦点底色，初始焦点落在 [first]。 */
fun focusButtons(dialog: AlertDialog, first: View) {
    for (which in intArrayOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)) {
        dialog.getButton(which)?.setBackgroundResource(R.drawable.bg_focus)
    }
    first.requestFocus()
}
