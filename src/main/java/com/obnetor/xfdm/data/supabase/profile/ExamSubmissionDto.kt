/*
 * Holds one exam question submission in serializable form, with each @SerialName mapping a
 * snake_case payload key onto its Kotlin property.
 */
package com.obnetor.xfdm.data.supabase.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when any key is absent: nullable fields
 * become null, strings become empty, options an empty list, showContributor false, version 0 and
 * attributionVersion 1.
 */
@Serializable
data class ExamSubmissionDto(
    @SerialName("id")
    val id: String = "",
    @SerialName("body")
    val body: String = "",
    @SerialName("options")
    val options: List<ExamOptionDto> = emptyList(),
    @SerialName("correct_option")
    val correctOption: String = "",
    @SerialName("explanation")
    val explanation: String = "",
    @SerialName("submitter_note")
    val submitterNote: String? = null,
    @SerialName("status")
    val status: String = "",
    @SerialName("review_note")
    val reviewNote: String? = null,
    @SerialName("reviewed_at")
    val reviewedAt: String? = null,
    @SerialName("published_at")
    val publishedAt: String? = null,
    @SerialName("version")
    val version: Int = 0,
    @SerialName("created_at")
    val createdAt: String = "",
    @SerialName("updated_at")
    val updatedAt: String = "",
    @SerialName("show_contributor")
    val showContributor: Boolean = false,
    @SerialName("attribution_version")
    val attributionVersion: Int = 1
)
