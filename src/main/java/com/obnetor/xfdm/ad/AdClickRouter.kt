/*
 * Opens an ad click link in an external app. The URL first goes through sanitizeAdUrl and is then
 * launched with an ACTION_VIEW intent. Every failure path logs, shows a short toast and returns
 * false instead of throwing.
 */
package com.obnetor.xfdm.ad

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast

class AdClickRouter(private val context: Context) {
    fun openAdClick(url: String): Boolean {
        val safeUrl = sanitizeAdUrl(url) ?: run {
            Log.w("AdClickRouter", "Rejected unsafe ad click URL")
            Toast.makeText(context, "广告链接无效", Toast.LENGTH_SHORT).show()
            return false
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(safeUrl))
        // Starting an activity from a non-Activity context, such as the application, requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(intent)
            true
        } catch (error: ActivityNotFoundException) {
            Log.w("AdClickRouter", "No activity can open ad click URL", error)
            Toast.makeText(context, "未找到可打开链接的应用", Toast.LENGTH_SHORT).show()
            false
        } catch (error: RuntimeException) {
            Log.w("AdClickRouter", "Failed to open ad click URL", error)
            Toast.makeText(context, "打开广告链接失败", Toast.LENGTH_SHORT).show()
            false
        }
    }

    private companion object
}
