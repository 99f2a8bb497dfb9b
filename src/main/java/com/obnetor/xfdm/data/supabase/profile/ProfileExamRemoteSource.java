/*
 * Suspending calls for exam records, favorites, history, preferences and settings in the profile
 * area. Some take an explicit userId while others take none, and three listings page by page and
 * pageSize. Exam writes carry a ProfileExamCaptchaToken, which ProfileExamPartMapper can convert
 * into a GeetestPayloadDto alongside a part code.
 */
package com.obnetor.xfdm.data.supabase.profile;

import com.obnetor.xfdm.domain.model.detail.FavoriteStatus;
import com.obnetor.xfdm.domain.model.profile.ProfileExamPart;

import app.profile.ProfileExamCaptchaToken;
import app.profile.ProfileUpdateInput;

import java.util.List;

import kotlin.coroutines.Continuation;

public interface ProfileExamRemoteSource {
    Object addExamRecord(ProfileExamCaptchaToken token, Continuation continuation);

    Object clearHistory(Continuation continuation);

    Object deleteFavorite(long animeId, Continuation continuation);

    /**
     * Keyed by part and user id; ProfileExamPartMapper.toCode maps a part to its string code.
     */
    Object fetchExamRecord(ProfileExamPart part, String userId, Continuation continuation);

    Object fetchExamStats(Continuation continuation);

    Object fetchExamSummary(Continuation continuation);

    Object fetchFavoriteStatus(String animeUid, Continuation continuation);

    Object fetchFavorites(String filter, Continuation continuation);

    /**
     * Favorites are listed either by a filter string in fetchFavorites or by status with paging
     * here.
     */
    Object fetchFavoritesByStatus(FavoriteStatus status, int page, int pageSize, Continuation continuation);

    Object fetchHistoryPage(String userId, int page, int pageSize, Continuation continuation);

    Object fetchPreferences(Continuation continuation);

    Object fetchRecords(int page, int pageSize, Continuation continuation);

    Object fetchWrongAnswers(String userId, Continuation continuation);

    Object saveSettings(ProfileUpdateInput input, Continuation continuation);

    Object setFavoriteStatus(long animeId, FavoriteStatus status, Continuation continuation);

    /**
     * Takes the user id and a raw List of records.
     */
    Object syncExamRecords(String userId, List records, Continuation continuation);

    Object updateExamPart(String userId, ProfileExamCaptchaToken token, Continuation continuation);

    Object updateExamRecord(ProfileExamPart part, ProfileExamCaptchaToken token, Continuation continuation);
}
