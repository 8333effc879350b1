/*
 * Asking for a scanner intent here always throws IllegalStateException.
 */
package ru.braririo.screen

import android.content.Context
import android.content.Intent

object QrScanner {
  fun intent(context: Context): Intent {
    error("Scanner is phone-only")
  }
}
