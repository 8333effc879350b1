package ru.braririo.screen

import android.app.AlertDialog

/** Shows a dialog of the app. */
internal fun showThemed(dialog: AlertDialog) = dialog.show()
