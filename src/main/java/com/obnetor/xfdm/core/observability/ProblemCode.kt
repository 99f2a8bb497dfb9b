/*
 * Fixed set of problem codes, each paired with the snake_case string held in wireName.
 */
package com.obnetor.xfdm.core.observability

/**
 * wireName is stored apart from the constant name, so renaming a constant leaves its string
 * unchanged.
 */
enum class ProblemCode(val wireName: String) {
    UnexpectedException("unexpected_exception"),
    InvalidContract("invalid_contract"),
    UnknownRemoteCode("unknown_remote_code"),
    RetryExhausted("retry_exhausted"),
    AllFallbacksFailed("all_fallbacks_failed"),
    LocalAndRemoteFailed("local_and_remote_failed"),
    StateInconsistent("state_inconsistent"),
    IntegrityFailed("integrity_failed"),
    InstallRejected("install_rejected"),
    StorageFailed("storage_failed"),

    CacheCoverageMissing("cache_coverage_missing"),
    SessionUnavailable("session_unavailable"),
    PlayerFailed("player_failed"),
    EnhancementDegraded("enhancement_degraded"),
    PaginationStalled("pagination_stalled"),
    ReconnectExhausted("reconnect_exhausted"),
    LocalCleanupFailed("local_cleanup_failed")
}
