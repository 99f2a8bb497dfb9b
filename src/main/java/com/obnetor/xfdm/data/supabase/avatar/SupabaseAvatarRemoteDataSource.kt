/*
 * Uploads a user's custom avatar to a Supabase storage bucket, records it through a database
 * function, reads the stored path back and deletes old objects. uploadAvatar needs a signed-in
 * session and returns an object path that is then passed to setCustomAvatar, which reports the
 * previous path. Upload and function-call failures become result values carrying a failure code
 * and a user-facing message instead of exceptions. Coroutine cancellation is always rethrown, so
 * callers can still be cancelled.
 */
package com.obnetor.xfdm.data.supabase.avatar

import com.obnetor.xfdm.domain.model.profile.ProfileCustomAvatarResult
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.exceptions.HttpRequestException
import io.github.jan.supabase.exceptions.RestException
import io.github.jan.supabase.gotrue.auth
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.postgrest.rpc
import io.github.jan.supabase.storage.storage
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class SupabaseAvatarRemoteDataSource @Inject constructor(
    private val supabaseClient: SupabaseClient,
    private val postgrest: Postgrest
) : AvatarStorage {

    /**
     * Unknown keys are ignored so that extra fields in a server reply do not fail decoding, and
     * non-lenient parsing still rejects malformed JSON.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = false
        encodeDefaults = true
    }

    override suspend fun uploadAvatar(bytes: ByteArray): UploadAvatarObjectResult {
        // Without a session there is no user id to build the path from, so the upload is never
        // attempted and a SessionExpired failure is returned.
        val userId = supabaseClient.auth.currentSessionOrNull()?.user?.id
            ?: return UploadAvatarObjectResult.Failed(sessionExpiredFailure())

        var attempt = 0
        while (true) {
            attempt += 1
            // Each object lives under its owner's id with a fresh random name, so a rerun of the
            // loop never reuses the name that just collided.
            val objectPath = "$userId/${UUID.randomUUID()}.webp"
            try {
                // Passing upsert = false makes an existing object at this path an error rather
                // than overwriting it, and that error is what the retry below detects.
                supabaseClient.storage.from(AVATAR_BUCKET).upload(objectPath, bytes, upsert = false)
                return UploadAvatarObjectResult.Ok(objectPath)
            } catch (cancelledException: CancellationException) {
                // This exception type is the one coroutine cancellation uses, so it must escape
                // before the general catch swallows it.
                throw cancelledException
            } catch (exception: Exception) {
                // A path collision gets one more try with a fresh object name.
                val shouldRetry = exception is RestException &&
                    (
                        exception.statusCode == 409 ||
                            extractErrorText(exception).contains("already exists")
                        )
                // attempt is 1 on the first pass and 2 on the second, so there are at most two
                // uploads; a second collision is mapped like any other error.
                if (shouldRetry && attempt < 2) {
                    continue
                }
                return UploadAvatarObjectResult.Failed(mapUploadException(exception))
            }
        }
    }

    override suspend fun setCustomAvatar(objectPath: String): SetCustomAvatarResult {
        return try {
            val result = postgrest.rpc(
                function = SET_CUSTOM_AVATAR_RPC,
                parameters = SetCustomAvatarParams(objectPath = objectPath)
            )
            // A reply that does not decode throws and is caught below, where a non-RestException
            // is reported with the Network code.
            val dto = json.decodeFromString(SetCustomAvatarDto.serializer(), result.data)

            if (dto.ok) {
                return SetCustomAvatarResult.Ok(oldObjectPath = dto.oldObjectPath)
            }

            // The when is the value of the try, so each branch is the method's result; a null or
            // unrecognised error string falls to Unknown.
            when (dto.error) {
                "membership_required" -> {
                    SetCustomAvatarResult.Failed(
                        ProfileCustomAvatarResult.Failure(
                            code = ProfileCustomAvatarResult.FailureCode.MembershipRequired,
                            message = "自定义头像是会员专属功能，开通会员后即可上传"
                        )
                    )
                }

                "unauthenticated", "profile_not_found" -> {
                    // Both an unauthenticated caller and a missing profile row are reported as an
                    // expired session.
                    SetCustomAvatarResult.Failed(sessionExpiredFailure())
                }

                else -> {
                    SetCustomAvatarResult.Failed(
                        ProfileCustomAvatarResult.Failure(
                            code = ProfileCustomAvatarResult.FailureCode.Unknown,
                            message = "头像更新失败，请稍后重试"
                        )
                    )
                }
            }
        } catch (cancelledException: CancellationException) {
            throw cancelledException
        } catch (exception: Exception) {
            SetCustomAvatarResult.Failed(toFailureResult(exception))
        }
    }

    override suspend fun currentAvatarPath(): String? {
        // Returns null when there is no session, no matching profile row, a blank path, or any
        // failure, so callers cannot tell these cases apart.
        val userId = supabaseClient.auth.currentSessionOrNull()?.user?.id ?: return null

        return try {
            val result = postgrest["profiles"]
                .select(columns = Columns.list("avatar_object_path")) {
                    filter {
                        eq("id", userId)
                    }
                }
            // The select returns a JSON array; only the first row is used, and an empty array
            // gives null.
            json.decodeFromString(ListSerializer(AvatarObjectPathDto.serializer()), result.data)
                .firstOrNull()
                ?.avatarObjectPath
                ?.takeIf { it.isNotBlank() }
        } catch (cancelledException: CancellationException) {
            throw cancelledException
        } catch (_: Exception) {
            null
        }
    }

    override suspend fun deleteAvatars(paths: List<String>) {
        // An empty list returns before any storage request is made.
        if (paths.isEmpty()) return
        try {
            supabaseClient.storage.from(AVATAR_BUCKET).delete(paths)
        } catch (cancelledException: CancellationException) {
            // Any other error is dropped, so a failed delete leaves the objects in place without
            // telling the caller.
            throw cancelledException
        } catch (_: Exception) {
            // Best-effort cleanup.
        }
    }

    /**
     * Joins the error, description and message that are present and lowercases them, so the
     * substring checks elsewhere are case-insensitive.
     */
    private fun extractErrorText(exception: RestException): String =
        listOfNotNull(exception.error, exception.description, exception.message).joinToString(" ").lowercase()

    /**
     * Used for the database function call: only a RestException with status 401 counts as an
     * expired session, other REST errors are Unknown, and every non-REST exception is treated as a
     * network failure.
     */
    private fun toFailureResult(exception: Exception): ProfileCustomAvatarResult.Failure {
        return when (exception) {
            is RestException -> {
                when {
                    exception.statusCode == 401 -> sessionExpiredFailure(exception)
                    else -> ProfileCustomAvatarResult.Failure(
                        code = ProfileCustomAvatarResult.FailureCode.Unknown,
                        message = "头像更新失败，请稍后重试",
                        cause = exception
                    )
                }
            }

            else -> networkFailure(exception)
        }
    }

    /**
     * The branches are checked in order, so a response with status 400 whose text contains
     * "maximum allowed size" maps to ImageTooLarge, not MembershipRequired. A 401 is handled first
     * and always means SessionExpired.
     */
    private fun mapUploadException(exception: Exception): ProfileCustomAvatarResult.Failure {
        return when (exception) {
            is RestException -> {
                val errorText = extractErrorText(exception)
                when {
                    exception.statusCode == 401 -> sessionExpiredFailure(exception)
                    // A size rejection may come with another status code and the code only inside
                    // the message text, which is why the quoted "413" and the wording are matched
                    // as well.
                    exception.statusCode == 413 || errorText.contains("\"413\"") ||
                        errorText.contains("maximum allowed size") -> {
                        ProfileCustomAvatarResult.Failure(
                            code = ProfileCustomAvatarResult.FailureCode.ImageTooLarge,
                            message = "图片超出大小限制，请换一张",
                            cause = exception
                        )
                    }

                    exception.statusCode == 415 || errorText.contains("\"415\"") ||
                        errorText.contains("mime") -> {
                        ProfileCustomAvatarResult.Failure(
                            code = ProfileCustomAvatarResult.FailureCode.ImageInvalid,
                            message = "图片格式不受支持，请换一张",
                            cause = exception
                        )
                    }

                    // Status 400 or 403, or a row-level security or unauthorized message, that
                    // matched none of the earlier branches is reported as MembershipRequired.
                    exception.statusCode == 403 || exception.statusCode == 400 ||
                        errorText.contains("row-level security") ||
                        errorText.contains("unauthorized") -> {
                        ProfileCustomAvatarResult.Failure(
                            code = ProfileCustomAvatarResult.FailureCode.MembershipRequired,
                            message = "自定义头像是会员专属功能，开通会员后即可上传",
                            cause = exception
                        )
                    }

                    else -> {
                        ProfileCustomAvatarResult.Failure(
                            code = ProfileCustomAvatarResult.FailureCode.Unknown,
                            message = "头像更新失败，请稍后重试",
                            cause = exception
                        )
                    }
                }
            }

            is HttpRequestException,
            is IOException -> networkFailure(exception)

            else -> {
                // Exceptions that are neither REST nor transport errors, such as unexpected
                // runtime errors, fall here as Unknown.
                ProfileCustomAvatarResult.Failure(
                    code = ProfileCustomAvatarResult.FailureCode.Unknown,
                    message = "头像更新失败，请稍后重试",
                    cause = exception
                )
            }
        }
    }

    private fun networkFailure(cause: Throwable): ProfileCustomAvatarResult.Failure {
        return ProfileCustomAvatarResult.Failure(
            code = ProfileCustomAvatarResult.FailureCode.Network,
            message = "网络异常，请稍后重试",
            cause = cause
        )
    }

    /**
     * cause defaults to null for callers with no exception to attach, such as a missing session
     * before any request.
     */
    private fun sessionExpiredFailure(cause: Throwable? = null): ProfileCustomAvatarResult.Failure {
        return ProfileCustomAvatarResult.Failure(
            code = ProfileCustomAvatarResult.FailureCode.SessionExpired,
            message = "登录状态已失效，请重新登录",
            cause = cause
        )
    }

    private companion object {
        private const val AVATAR_BUCKET = "avatars"
        private const val SET_CUSTOM_AVATAR_RPC = "set_custom_avatar"
    }
}
