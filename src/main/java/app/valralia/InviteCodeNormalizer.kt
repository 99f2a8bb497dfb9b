package app.valralia

object InviteCodeNormalizer {
    fun normalize(input: String): String? {
        // Map look-alike letters onto the digits they are confused with.
        val normalized = buildString(10) {
            input.trim().uppercase().forEach { character ->
                append(
                    when (character) {
                        'O' -> '0'
                        'I', 'L' -> '1'
                        else -> character
                    }
                )
            }
        }
        // Checked after mapping and trimming, so inner spaces or dashes still make the code fail.
        if (normalized.length != 10) return null
        // I, L and O were mapped to digits above, and U is rejected.
        if (normalized.any { character -> character !in "0123456789ABCDEFGHJKMNPQRSTVWXYZ" }) return null
        return normalized
    }
}
