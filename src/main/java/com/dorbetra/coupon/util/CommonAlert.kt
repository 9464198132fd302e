/*
 * Shows modal confirmation dialogs with one fixed title and a single OK button. Each dialog is
 * built inside a coroutine on the main thread, so callers may invoke these functions from any
 * thread. The variants differ only in where the message comes from and in what OK does: nothing,
 * finishing the activity without a transition animation, or finishing and restarting it with its
 * own intent. Every dialog is non-cancelable, so back presses and outside taps cannot dismiss it,
 * and OK is the only way out.
 */
package com.dorbetra.coupon.util

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.dorbetra.coupon.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun commonAlert(activity: Activity, msg: String) {
    // Dialogs must be built and shown on the main thread, and launching on Dispatchers.Main lets
    // background callbacks call this. The dialog appears once the launch is dispatched, not before
    // this function returns.
    GlobalScope.launch(Dispatchers.Main) {
        AlertDialog.Builder(activity)
            .setTitle(activity.resources.getString(R.string.text_cofirm))
            .setMessage(msg)
            .setPositiveButton(R.string.text_ok) { _, _ ->
                activity.finish()
                // Passing zero for both animation resources suppresses the exit transition. The
                // call must follow finish() so that it applies to this close.
                activity.overridePendingTransition(0, 0)
            }
            .setCancelable(false)
            .show()
    }
}

/**
 * Leaves the activity open. The empty OK handler does nothing beyond the dismissal that
 * AlertDialog performs on any button click.
 */
fun unknownErrorAlertNotFinish(activity: Activity) {
    GlobalScope.launch(Dispatchers.Main) {
        AlertDialog.Builder(activity)
            .setTitle(activity.resources.getString(R.string.text_cofirm))
            .setMessage(activity.resources.getString(R.string.text_unknown_error))
            .setPositiveButton(R.string.text_ok) { _, _ ->

            }
            .setCancelable(false)
            .show()
    }
}

fun unknownErrorAlertNotFinish(activity: Activity, msg: String) {
    GlobalScope.launch(Dispatchers.Main) {
        AlertDialog.Builder(activity)
            .setTitle(activity.resources.getString(R.string.text_cofirm))
            .setMessage(msg)
            .setPositiveButton(R.string.text_ok) { _, _ ->

            }
            .setCancelable(false)
            .show()
    }
}

fun commonErrorAlertNotFinish(activity: Activity, msg: String) {
    GlobalScope.launch(Dispatchers.Main) {
        AlertDialog.Builder(activity)
            .setTitle(activity.resources.getString(R.string.text_cofirm))
            .setMessage(msg)
            .setPositiveButton(R.string.text_ok) { _, _ ->

            }
            .setCancelable(false)
            .show()
    }
}



fun unknownErrorAlert(activity: Activity) {
    GlobalScope.launch(Dispatchers.Main) {
        AlertDialog.Builder(activity)
            .setTitle(activity.resources.getString(R.string.text_cofirm))
            .setMessage(activity.resources.getString(R.string.text_unknown_error))
            .setPositiveButton(R.string.text_ok) { _, _ ->
                activity.finish()
                activity.overridePendingTransition(0, 0)
            }
            .setCancelable(false)
            .show()
    }
}

fun commonErrorAlert(activity: Activity, msg: String) {
    GlobalScope.launch(Dispatchers.Main) {
        AlertDialog.Builder(activity)
            .setTitle(activity.resources.getString(R.string.text_cofirm))
            .setMessage(msg)
            .setPositiveButton(R.string.text_ok) { _, _ ->
                activity.finish()
                activity.overridePendingTransition(0, 0)
            }
            .setCancelable(false)
            .show()
    }
}

/**
 * OK finishes the activity and at once starts it again with the same Intent, so the screen is
 * rebuilt from its original extras. Both transitions are suppressed, so the restart shows no
 * animation.
 */
fun commonRebootErrorAlert(activity: Activity, msg: String) {
    GlobalScope.launch(Dispatchers.Main) {
        AlertDialog.Builder(activity)
            .setTitle(activity.resources.getString(R.string.text_cofirm))
            .setMessage(msg)
            .setPositiveButton(R.string.text_ok) { _, _ ->
                activity.finish()
                activity.overridePendingTransition(0, 0)
                activity.startActivity(activity.intent)
                activity.overridePendingTransition(0, 0)

            }
            .setCancelable(false)
            .show()
    }
}
