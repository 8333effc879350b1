/*
 * Shows a dialog for connecting a computer through InternetBridgeHost. It starts and stops the
 * host, shows the host's status message and code as text and as a QR image, and lets the user
 * approve or reject a pending request. The host pushes each new state into render. An incoming
 * request is stored in pending, opens the dialog and moves focus to the reject button. The views
 * exist only while the dialog is shown, because dismissing it drops them.
 */
package ru.braririo.screen

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

class InternetBridgeUi(private val activity: Activity) {
  private lateinit var host: InternetBridgeHost
  private var dialog: AlertDialog? = null
  private var status: TextView? = null
  private var start: Button? = null
  private var allow: Button? = null
  private var reject: Button? = null
  private var stop: Button? = null
  private var qr: ImageView? = null
  private var code: TextView? = null
  private var bitmap: Bitmap? = null
  private var drawnCode = ""
  private var pending: String? = null

  init {
    // The second lambda receives a request value and stores it in pending, so the allow and reject
    // buttons can pass the same value back to host.approve.
    host = InternetBridgeHost({ state -> render(state) }) {
      request -> pending = request
      show()
      render(host.currentState())
      reject?.requestFocus()
    }
  }

  private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()
  private fun label(text: String, size: Float = 16f) = TextView(activity).apply {
    setText(text); textSize = size; setPadding(0, dp(5), 0, dp(5))
  }
  private fun button(text: String, action: () -> Unit) = Button(activity).apply {
    setText(text); isAllCaps = false; minHeight = dp(52); setOnClickListener { action() }
  }

  fun show() {
    if (activity.isDestroyed || activity.isFinishing) return
    // A repeated call while the dialog is visible only refreshes it instead of building a second
    // set of views.
    if (dialog?.isShowing == true) {
      render(host.currentState())
      return
    }
    val layout = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(22), dp(6), dp(22), dp(12))
    }
    layout.addView(label(
      "Подключение ПК из другой сети или с VPN: файлы, плейлисты и показ окна или экрана компьютера. Разрешите только свой компьютер, затем сравните цифровые коды. Доступ — до 20 минут."
    ))
    status = label("", 18f).also { layout.addView(it) }
    start = button("Начать подключение") {
      pending = null
      host.begin()
    }.also { layout.addView(it) }
    qr = ImageView(activity).apply {
      contentDescription = "QR-код подключения компьютера через интернет"
    }.also {
      val size = dp(180)
      layout.addView(it, LinearLayout.LayoutParams(size, size).apply { gravity = Gravity.CENTER_HORIZONTAL })
    }
    code = label("", 25f).apply {
      gravity = Gravity.CENTER
      typeface = Typeface.MONOSPACE
    }.also { layout.addView(it) }
    layout.addView(label("В программе Windows выберите «Через интернет» и введите код с этого экрана. QR можно загрузить в программе из фотографии.", 15f))
    allow = button("Да, подключить компьютер") {
      // Clearing pending after answering makes the next render hide both the allow and reject
      // buttons.
      pending?.let { host.approve(it, true) }
      pending = null
    }.also { layout.addView(it) }
    reject = button("Отклонить подключение") {
      pending?.let { host.approve(it, false) }
      pending = null
    }.also { layout.addView(it) }
    stop = button("Завершить подключение") {
      pending = null
      host.close()
    }.also { layout.addView(it) }
    layout.addView(label("ВЕДРО должен оставаться открытым на телевизоре. Для нового доступа создайте новый код. Сам QR не разрешает подключение.", 14f))
    dialog = AlertDialog.Builder(activity)
      .setTitle("Компьютер через интернет")
      .setView(ScrollView(activity).apply { addView(layout) })
      .setNegativeButton("Скрыть окно", null)
      .create()
      .also {
        // Nulling every view reference makes later render calls skip the view updates through safe
        // calls. clearQr recycles the bitmap, so hiding the window frees the image while the host
        // keeps running.
        it.setOnDismissListener {
          clearQr()
          status = null
          code = null
          qr = null
          start = null
          allow = null
          reject = null
          stop = null
          dialog = null
        }
        showThemed(it)
      }
    render(host.currentState())
  }

  private fun render(value: InternetBridgeState) {
    if (activity.isDestroyed || activity.isFinishing) return
    status?.text = value.message
    start?.isEnabled = !host.isRunning
    stop?.isEnabled = host.isRunning
    // Both buttons appear only when the host is in the "request" phase and a request value is
    // still pending.
    allow?.visibility = if (value.phase == "request" && pending != null) View.VISIBLE else View.GONE
    reject?.visibility = if (value.phase == "request" && pending != null) View.VISIBLE else View.GONE
    // Groups the code into blocks of four for reading, so "12345678" becomes "1234 5678".
    code?.text = value.code.chunked(4).joinToString(" ")
    // Leaving the request phase discards a request the user never answered.
    if (value.phase != "request") pending = null
    if (value.code.isEmpty()) {
      clearQr()
      return
    }
    // Re-encodes only when the code differs from the one already drawn and an image view exists.
    // If encoding fails, clearQr has already reset drawnCode to empty, so the next render tries
    // again.
    if (drawnCode != value.code && qr != null) {
      clearQr()
      val image = runCatching {
        val uri = "https://pairing.example/connect#code=${value.code}"
        val matrix = QRCodeWriter().encode(uri, BarcodeFormat.QR_CODE, 360, 360, mapOf(EncodeHintType.MARGIN to 4))
        val pixels = IntArray(360 * 360)
        // Reads the matrix row by row, with x = index % 360 and y = index / 360. For example,
        // index 361 maps to the cell (1, 1).
        for (index in pixels.indices) pixels[index] = if (matrix[index % 360, index / 360]) Color.BLACK else Color.WHITE
        Bitmap.createBitmap(pixels, 360, 360, Bitmap.Config.ARGB_8888)
      }.getOrNull()
      if (image != null) {
        bitmap = image
        drawnCode = value.code
        qr?.setImageBitmap(image)
        qr?.visibility = View.VISIBLE
      }
    }
  }

  /**
   * Resetting drawnCode forces the next non-empty code to be drawn again.
   */
  private fun clearQr() {
    qr?.setImageDrawable(null)
    qr?.visibility = View.GONE
    bitmap?.recycle()
    bitmap = null
    drawnCode = ""
  }

  /**
   * Stops the host before dismissing the dialog. The dismiss listener then drops the views.
   */
  fun close() {
    pending = null
    host.close()
    dialog?.dismiss()
    clearQr()
  }

  val isRunning get() = host.isRunning
}
