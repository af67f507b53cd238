package com.ixdetra.gruzolot

import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog

/**
 * The alert that the device id was refused: no unit has it, or the unit is not one of this app's.
 */
class NoIdAlertDialog(context: Context) : AlertDialog(context) {
    init {
        setTitle(R.string.invalid_id_number)
        setMessage(context.getString(R.string.no_id_message))
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok)) { _, _ -> }
    }
}
