package com.ixdetra.gruzolot

import android.app.Activity
import android.app.Dialog
import android.support.v7.app.AlertDialog
import android.widget.EditText

/**
 * The device-id dialog: an edit field holding the current id; OK hands its text to the activity,
 * which is an OnChangeUniqueIdListener.
 */
object SettingsDialogFragment {
    interface OnChangeUniqueIdListener {
        fun onChange(uniqueId: String)
    }

    fun newInstance(activity: Activity, currentId: String): Dialog {
        val edit = EditText(activity)
        edit.id = android.R.id.edit
        edit.setSingleLine()
        edit.setText(currentId)
        return AlertDialog.Builder(activity)
                .setTitle(R.string.device_id)
                .setView(edit)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    (activity as OnChangeUniqueIdListener).onChange(edit.text.toString())
                }
                .setNegativeButton(android.R.string.cancel, null)
                .create()
    }
}
