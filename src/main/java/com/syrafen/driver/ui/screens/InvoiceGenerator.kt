/*
 * Draws an invoice for the given items, their sum, the delivery fee and the grand total onto an
 * 800 px wide bitmap, saves it as a PNG in the app cache and shares it. One Paint is reused for
 * every text run and line, so each block resets size, typeface and alignment before drawing. A
 * running y coordinate moves down after each row. Sharing first targets the WhatsApp package with
 * the customer's number and falls back to a chooser.
 */
package com.syrafen.driver.ui.screens

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun generateAndShareInvoice(
    context: Context,
    customerPhone: String,
    items: List<Pair<String, Double>>,
    deliveryFee: Double
) {
    val width = 800
    // 700 px are reserved around the item rows plus 50 per item, so three items give 850.
    val height = 400 + (items.size * 50) + 300
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    
    // Draw white background
    canvas.drawColor(Color.parseColor("#FDFDFD"))
    
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = 40f
        typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
    }
    
    // Baseline of the next row; if blocks are reordered, their y steps must move with them.
    var y = 80f
    
    // Header
    textPaint.textSize = 60f
    canvas.drawText("SONIC DELIVERY", width / 2f, y, textPaint)
    y += 50f
    textPaint.textSize = 30f
    textPaint.typeface = Typeface.DEFAULT
    canvas.drawText("فاتورة طلب ماركت", width / 2f, y, textPaint)
    y += 60f
    
    // Date
    textPaint.textAlign = Paint.Align.RIGHT
    // With right alignment the string ends at x = 750, 50 px inside the right edge.
    textPaint.textSize = 24f
    // Locale.US keeps the date digits Western whatever the device locale.
    val dateStr = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date())
    canvas.drawText("التاريخ: $dateStr", width - 50f, y, textPaint)
    y += 40f
    
    // Line separator
    textPaint.strokeWidth = 2f
    // Lines use the same Paint, and strokeWidth is never reset, so every later line is also 2 px.
    canvas.drawLine(50f, y, width - 50f, y, textPaint)
    y += 60f
    
    // Columns
    textPaint.textSize = 32f
    textPaint.typeface = Typeface.DEFAULT_BOLD
    canvas.drawText("الصنف", width - 80f, y, textPaint)
    // Item labels end at x = 720 and price labels start at x = 80.
    textPaint.textAlign = Paint.Align.LEFT
    canvas.drawText("السعر", 80f, y, textPaint)
    y += 30f
    canvas.drawLine(50f, y, width - 50f, y, textPaint)
    y += 50f
    
    textPaint.typeface = Typeface.DEFAULT
    textPaint.textSize = 30f
    var total = 0.0
    
    // Alignment is switched per cell; total sums only item prices, not the fee.
    for ((name, price) in items) {
        textPaint.textAlign = Paint.Align.RIGHT
        canvas.drawText(name, width - 80f, y, textPaint)
        textPaint.textAlign = Paint.Align.LEFT
        // Two decimals, so 3.5 shows as 3.50; the separator follows the default locale.
        canvas.drawText("%.2f".format(price), 80f, y, textPaint)
        total += price
        y += 50f
    }
    
    y += 20f
    canvas.drawLine(50f, y, width - 50f, y, textPaint)
    y += 50f
    
    textPaint.textAlign = Paint.Align.RIGHT
    canvas.drawText("إجمالي المشتريات:", width - 80f, y, textPaint)
    textPaint.textAlign = Paint.Align.LEFT
    canvas.drawText("%.2f".format(total), 80f, y, textPaint)
    y += 50f
    
    textPaint.textAlign = Paint.Align.RIGHT
    canvas.drawText("تكلفة التوصيل:", width - 80f, y, textPaint)
    textPaint.textAlign = Paint.Align.LEFT
    canvas.drawText("%.2f".format(deliveryFee), 80f, y, textPaint)
    y += 40f
    
    canvas.drawLine(50f, y, width - 50f, y, textPaint)
    y += 60f
    
    textPaint.typeface = Typeface.DEFAULT_BOLD
    textPaint.textSize = 40f
    // Items 20.00 and 15.50 with fee 10 give 45.50.
    val grandTotal = total + deliveryFee
    textPaint.textAlign = Paint.Align.RIGHT
    canvas.drawText("الإجمالي الكلي:", width - 80f, y, textPaint)
    textPaint.textAlign = Paint.Align.LEFT
    canvas.drawText("%.2f EGP".format(grandTotal), 80f, y, textPaint)
    y += 100f

    // Footer
    textPaint.textAlign = Paint.Align.CENTER
    textPaint.textSize = 26f
    // Color changes last, so only the footer uses it.
    textPaint.color = Color.parseColor("#FF6B00")
    canvas.drawText("شكراً لاستخدامك سونيك! 🚀", width / 2f, y, textPaint)

    // Save to cache directory to share file URI
    val cachePath = File(context.cacheDir, "images")
    // The file name is fixed, so each call overwrites the previous invoice.
    cachePath.mkdirs()
    val file = File(cachePath, "invoice.png")
    val fos = FileOutputStream(file)
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
    fos.close()
    
    // The authority must match a FileProvider configured for this app covering this path,
    // otherwise the call throws.
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.provider",
        file
    )

    val shareIntent = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        // A leading 0 becomes +20, so "0123" turns into "+20123"; other numbers pass unchanged.
        val formattedPhone = if (customerPhone.startsWith("0")) "+20" + customerPhone.substring(1) else customerPhone
        putExtra("jid", "$formattedPhone@s.whatsapp.net")
        setPackage("com.whatsapp")
        // The grant lets the receiving app read the cache file through the URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    
    // Any exception here leads to a chooser without the phone extra; a failure there propagates.
    try {
        context.startActivity(shareIntent)
    } catch (e: Exception) {
        // Fallback if WhatsApp is not installed: open the default share sheet
        val fallbackIntent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(fallbackIntent, "مشاركة الفاتورة"))
    }
}
