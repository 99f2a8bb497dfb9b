package com.obnetor.xfdm.data.supabase.play

import kotlin.text.Regex

/** 标准 8-4-4-4-12 形式的十六进制 UUID。 */
private val uuidPattern =
    Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

/**
 * - 必须以小写字母 a-z 开头
 * - 后续字符为小写字母、数字或下划线
 * - 总最大长度 48 个字符
 */
private val usernamePattern = Regex("^[a-z][a-z0-9_]{0,47}$")

/** 可复用的用户名规则引用。 */
internal fun getUsernamePattern(): Regex = usernamePattern

/**
 * Yields the input only when it is a UUID (trimmed, lowercased); any other string, or null, gives
 * null.
 */
internal fun sanitizeUsername(s: String?): String? = normalizeUuid(s)

/**
 * 裁剪输入；若为 UUID 则返回其小写形式，其他所有情况返回 `null`。
 */
internal fun normalizeUuid(s: String?): String? =
    s?.trim()?.takeIf { uuidPattern.matches(it) }?.lowercase()
