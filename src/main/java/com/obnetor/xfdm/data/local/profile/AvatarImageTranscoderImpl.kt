/*
 * Turns a user-picked content URI into a 512 px square WebP byte array, or into a Failure that
 * carries a code and a message. transcode runs on the Default dispatcher and takes these steps in
 * order: a cheap byte-size check, a decode with a dimension guard and power-of-two downsampling,
 * selection of a square crop, a redraw at 512 px, and compression down a quality ladder. Each
 * intermediate bitmap is recycled in a finally block once the next step has used it. The only
 * state held is the application context.
 */
package com.obnetor.xfdm.data.local.profile

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import com.obnetor.xfdm.domain.repository.AvatarCropRect
import com.obnetor.xfdm.domain.repository.AvatarRepository
import com.obnetor.xfdm.domain.repository.AvatarTranscodeResult
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [AvatarRepository] that turns a user-picked image into a 512 px square
 * WebP avatar.
 *
 * Decoding runs in [ImageDecoder]. Compression walks a quality
 * ladder (90 → 80 → 70 → 60) until the encoded WebP fits inside
 * [HARD_LIMIT_BYTES]; the result either yields the encoded bytes
 * or a user-facing failure.
 */
@Singleton
class AvatarImageTranscoderImpl @Inject constructor(
    @ApplicationContext private val context: Context
) : AvatarRepository {

    override suspend fun transcode(
        sourceUri: String,
        crop: AvatarCropRect?
    ): AvatarTranscodeResult = withContext(Dispatchers.Default) {
        val uri = sourceUri.takeUnless { it.isBlank() }?.let { Uri.parse(it) }
            ?: return@withContext failureResult("头像来源无效")

        // A null length, either unknown or unopenable, skips this check, which leaves the
        // dimension guard in decodeBitmap as the only limit; exactly 20 MiB (20,971,520 bytes)
        // still passes.
        val sourceBytes = readContentLength(uri)
        if (sourceBytes != null && sourceBytes > SOURCE_HARD_LIMIT_BYTES) {
            return@withContext failureResult("图片超过 20MB，请换一张")
        }

        val decoded = try {
            decodeBitmap(uri, crop)
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (cause: OversizeSourceException) {
            return@withContext failureResult("图片尺寸过大，请换一张")
        } catch (cause: ImageDecoder.DecodeException) {
            return@withContext AvatarTranscodeResult.Failure(
                code = AvatarTranscodeResult.FailureCode.DecodeFailed,
                message = "图片无法解析，请换一张",
                cause = cause
            )
        } catch (cause: FileNotFoundException) {
            return@withContext failureResult("无法读取所选图片", cause)
        } catch (cause: SecurityException) {
            return@withContext failureResult("无法读取所选图片", cause)
        } catch (cause: IOException) {
            return@withContext failureResult("无法读取所选图片", cause)
        } catch (cause: RuntimeException) {
            // Any other decode error becomes a failure result instead of a crash.
            return@withContext failureResult("无法读取所选图片", cause)
        }

        // drawIntoSquare512 copies pixels into a new bitmap, so the decoded source can be recycled
        // here even if cropping or drawing throws.
        val square = try {
            val cropRect = computeCropRect(decoded, crop)
            drawIntoSquare512(decoded, cropRect)
        } finally {
            decoded.recycle()
        }
        val result = try {
            compressToLimit(square)
        } finally {
            square.recycle()
        }
        result
    }

    /**
     * @return The source's byte length, or null when the provider does not
     * report it or the source cannot be opened.
     */
    private fun readContentLength(uri: Uri): Long? {
        return try {
            // A null descriptor skips the use block and also yields null.
            context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { afd ->
                val length = afd.length
                if (length == AssetFileDescriptor.UNKNOWN_LENGTH) null else length
            }
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (_: Exception) {
            null
        }
    }

    private fun decodeBitmap(uri: Uri, crop: AvatarCropRect?): Bitmap {
        val source = ImageDecoder.createSource(context.contentResolver, uri)
        // The header listener runs before pixels are allocated, so an image over 8,000 px on
        // either side, for example 8001×100, is rejected without being decoded.
        return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            if (info.size.width > HARD_DIMENSION_LIMIT || info.size.height > HARD_DIMENSION_LIMIT) {
                throw OversizeSourceException()
            }
            // A software allocation gives a bitmap whose pixels a software Canvas can read in
            // drawIntoSquare512.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            decoder.isMutableRequired = false
            // Pick a sample size that keeps the cropped source region at
            // least the output size on its shorter side.
            val rawCropWidth = info.size.width * (crop?.let { it.right - it.left }?.coerceIn(0.02f, 1f)
                ?: 1f)
            val rawCropHeight = info.size.height * (crop?.let { it.bottom - it.top }?.coerceIn(0.02f, 1f)
                ?: 1f)
            val sampleTarget = minOf(rawCropWidth, rawCropHeight).toInt()
            val sample = sampleSizeFor(sampleTarget)
            if (sample > 1) {
                decoder.setTargetSampleSize(sample)
            }
        }
    }

    private class OversizeSourceException : RuntimeException()

    /**
     * @return 1, 2, 4, 8 … — the largest power-of-two downsample that
     * still leaves [AVATAR_EDGE_PX] pixels along the cropped source's
     * shorter side.
     */
    private fun sampleSizeFor(sourceSide: Int): Int {
        var sample = 1
        /**
         * The sample doubles only while the next halving still leaves at least 512 px. For a side
         * of 1500: 1500/2 = 750 gives a sample of 2, then 1500/4 = 375 stops. Any side below 1024
         * keeps a sample of 1.
         */
        while (sourceSide / (sample * 2) >= AVATAR_EDGE_PX) {
            sample *= 2
        }
        return sample
    }

    /**
     * @return A square px rect centred on the normalised [crop] (or the
     * largest centred square when crop is null) measured in the
     * decoded source bitmap's coordinate space.
     */
    private fun computeCropRect(source: Bitmap, crop: AvatarCropRect?): Rect {
        if (crop != null) {
            // The crop is normalised; edges are clamped to the bitmap, so an inverted crop gives a
            // negative width or height and falls through to the centred square.
            val left = crop.left.coerceIn(0f, 1f) * source.width
            val right = crop.right.coerceIn(0f, 1f) * source.width
            val top = crop.top.coerceIn(0f, 1f) * source.height
            val bottom = crop.bottom.coerceIn(0f, 1f) * source.height
            val width = right - left
            val height = bottom - top
            val side = minOf(width, height)
            if (side >= 1f) {
                val centreX = (left + right) / 2f
                val centreY = (top + bottom) / 2f
                // The square's centre stays on the crop centre but is shifted to stay inside the
                // bitmap. On a 1000×800 bitmap, the crop x 0.1–0.6, y 0.2–0.7 becomes 100–600 by
                // 160–560, so the side is 400 and the Rect is (150,160,550,560).
                val x = (centreX - side / 2f).coerceIn(0f, source.width - side)
                val y = (centreY - side / 2f).coerceIn(0f, source.height - side)
                return Rect(x.toInt(), y.toInt(), (x + side).toInt(), (y + side).toInt())
            }
        }
        // This is the fallback when there is no crop or the crop side is under 1 px. For 1000×800
        // the side is 800, left is 100 and top is 0.
        val side = minOf(source.width, source.height)
        val left = (source.width - side) / 2
        val top = (source.height - side) / 2
        return Rect(left, top, left + side, top + side)
    }

    /**
     * Draws [cropRect] of [source] into a [AVATAR_EDGE_PX] square with
     * bilinear resampling via [Paint]'s `FILTER_BITMAP_FLAG`.
     */
    private fun drawIntoSquare512(source: Bitmap, cropRect: Rect): Bitmap {
        val out = Bitmap.createBitmap(AVATAR_EDGE_PX, AVATAR_EDGE_PX, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val dest = Rect(0, 0, AVATAR_EDGE_PX, AVATAR_EDGE_PX)
        // The crop region is scaled to fill the whole 512×512 destination.
        canvas.drawBitmap(source, cropRect, dest, paint)
        return out
    }

    private fun compressToLimit(bitmap: Bitmap): AvatarTranscodeResult {
        // WEBP_LOSSY exists only from API 30; older versions use the deprecated WEBP constant.
        val format = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Bitmap.CompressFormat.WEBP_LOSSY
        } else {
            @Suppress("DEPRECATION")
            Bitmap.CompressFormat.WEBP
        }
        // Each quality gets a fresh stream, and the first encoding that fits is returned, so the
        // highest passing quality wins.
        for (quality in QUALITY_LADDER) {
            val baos = ByteArrayOutputStream()
            val ok = bitmap.compress(format, quality, baos)
            // A failed compress call ends the ladder at once, with no attempt at lower qualities.
            if (!ok) {
                return AvatarTranscodeResult.Failure(
                    code = AvatarTranscodeResult.FailureCode.DecodeFailed,
                    message = "图片编码失败，请换一张"
                )
            }
            // The limit is 256 KiB (262,144 bytes), and a size exactly at the limit is accepted.
            if (baos.size() <= HARD_LIMIT_BYTES) {
                return AvatarTranscodeResult.Success(baos.toByteArray())
            }
        }
        // This is reached only after all four qualities exceed the limit.
        return AvatarTranscodeResult.Failure(
            code = AvatarTranscodeResult.FailureCode.TooLarge,
            message = "图片压缩后仍超出大小限制，请换一张"
        )
    }

    /**
     * Every failure built here uses the UnsupportedSource code.
     */
    private fun failureResult(message: String, cause: Throwable? = null): AvatarTranscodeResult.Failure {
        return AvatarTranscodeResult.Failure(
            code = AvatarTranscodeResult.FailureCode.UnsupportedSource,
            message = message,
            cause = cause
        )
    }

    private companion object {
        const val HARD_LIMIT_BYTES = 256 * 1024
        const val SOURCE_HARD_LIMIT_BYTES = 20L * 1024 * 1024
        const val HARD_DIMENSION_LIMIT = 8_000
        const val AVATAR_EDGE_PX = 512

        private val QUALITY_LADDER = intArrayOf(90, 80, 70, 60)
    }
}
