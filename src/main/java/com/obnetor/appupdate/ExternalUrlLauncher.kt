/*
 * Opens links outside the app. A string is validated into a view or send intent, the intent is
 * launched with the flags a non-Activity context needs, and every failure is turned into a log
 * line plus a short toast instead of a crash. Comic links are built from a fixed base and a
 * positive id, then sent down the same path.
 */
package com.obnetor.appupdate

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import anime.detail.RelatedComic
import java.util.Locale

/**
 * Input that is blank, unparsable or has no scheme gives null. Only mailto maps to ACTION_SENDTO;
 * every other scheme uses ACTION_VIEW.
 */
internal fun buildViewIntent(url: String): Intent? {
    val normalized = url.trim()
    if (normalized.isEmpty()) return null
    val uri = runCatching { Uri.parse(normalized) }.getOrNull() ?: return null
    val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
    val action = if (scheme == "mailto") Intent.ACTION_SENDTO else Intent.ACTION_VIEW
    return Intent(action, uri)
}

internal fun buildComicUrl(baseUrl: String, comicId: Long): String? {
    val normalizedBase = baseUrl.trim()
    if (normalizedBase.isEmpty() || comicId <= 0L) return null
    if (!normalizedBase.startsWith("https://", ignoreCase = true) &&
        !normalizedBase.startsWith("http://", ignoreCase = true)
    ) {
        return null
    }
    return "$normalizedBase/comic/$comicId"
}

internal fun Context.openExternalUrl(url: String) {
    val intent = buildViewIntent(url)
    if (intent == null) {
        Log.w(TAG, "Invalid external URL: $url")
        Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
        return
    }
    // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
    if (this !is Activity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // ActivityNotFoundException is caught before RuntimeException because it is a subclass; in the
    // reverse order the specific message would never be shown.
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Log.w(TAG, "No activity can open URL: $url", e)
        Toast.makeText(this, "未找到可打开链接的应用", Toast.LENGTH_SHORT).show()
    } catch (e: RuntimeException) {
        Log.w(TAG, "Failed to open URL: $url", e)
        Toast.makeText(this, "打开链接失败", Toast.LENGTH_SHORT).show()
    }
}

/**
 * The base is a fixed https constant, so null here comes only from a comicId that is zero or
 * negative.
 */
internal fun Context.openComicPage(comic: RelatedComic) {
    val comicUrl = buildComicUrl("https://comics.example", comic.comicId)
    if (comicUrl == null) {
        Log.w(
            TAG,
            "Invalid manga URL config: base=https://comics.example, comicId=${comic.comicId}",
        )
        Toast.makeText(this, "漫画链接配置无效", Toast.LENGTH_SHORT).show()
        return
    }
    openExternalUrl(url = comicUrl)
}

private const val TAG = ""
