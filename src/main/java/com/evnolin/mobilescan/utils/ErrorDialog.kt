/*
 * Shows an error message in an alert dialog with an OK button; newInstance puts the message in the
 * fragment arguments and onCreateDialog reads it from there, so it survives recreation.
 */
package com.evnolin.mobilescan.utils

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * Shows an error message with an OK button.
 */
class ErrorDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(activity)
            .setMessage(requireArguments().getString(ARG_MESSAGE))
            .setPositiveButton(android.R.string.ok, null)
            .create()

    companion object {
        private const val ARG_MESSAGE = "message"

        // Use this, not the constructor: requireArguments throws when no arguments are set.
        fun newInstance(message: String): ErrorDialog = ErrorDialog().apply {
            arguments = Bundle().apply { putString(ARG_MESSAGE, message) }
        }
    }
}
