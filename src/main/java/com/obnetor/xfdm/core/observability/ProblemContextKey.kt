/*
 * Fixed set of context keys, each paired with the snake_case string held in wireName.
 */
package com.obnetor.xfdm.core.observability

/**
 * wireName is stored apart from the constant name, so renaming a constant leaves its string
 * unchanged; the four keys starting at PositionBucket end their strings in _bucket.
 */
enum class ProblemContextKey(val wireName: String) {
    Attempt("attempt"),
    ConsecutiveFailures("consecutive_failures"),
    SourceMode("source_mode"),
    RecoveryPath("recovery_path"),
    CacheState("cache_state"),
    TransferState("transfer_state"),
    GroupState("group_state"),
    LeaseState("lease_state"),
    DataState("data_state"),
    NetworkClass("network_class"),
    ErrorType("error_type"),
    ErrorCode("error_code"),
    CauseType("cause_type"),
    HttpStatus("http_status"),
    FromCache("from_cache"),
    Offline("offline"),
    FallbackUsed("fallback_used"),
    PlayerState("player_state"),
    EnhancementPath("enhancement_path"),
    PositionBucket("position_bucket"),
    DurationBucket("duration_bucket"),
    BufferedBucket("buffered_bucket"),
    ItemCountBucket("item_count_bucket"),
    Blocking("blocking"),
    Recoverable("recoverable"),
    InstallStage("install_stage"),
    Section("section"),
    ItemId("item_id"),
    RuntimeAvailable("runtime_available"),
    ExpectedBytes("expected_bytes"),
    ContentLength("content_length"),
    CoveredBytes("covered_bytes"),
    LengthMatch("length_match")
}
