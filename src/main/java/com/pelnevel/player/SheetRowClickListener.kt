package com.pelnevel.player

import android.view.View
import com.pelnevel.player.model.Track
import com.google.android.material.bottomsheet.BottomSheetDialog

/** Click listener for a row of a bottom sheet dialog. */
internal class SheetRowClickListener(
    val dialog: BottomSheetDialog,
    val index: Int,
    val activity: MainActivity,
    val position: Int,
    val track: Track,
) : View.OnClickListener {
    /**
     * Passes every constructor value, plus the clicked view, straight to handleSheetClick.
     */
    override fun onClick(view: View) =
        handleSheetClick(dialog, index, activity, position, track, view)
}
