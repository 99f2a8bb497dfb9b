/*
 * User account operations: suspending calls for the current user, session, password, profile,
 * avatar, captcha data, account deletion and cache, plus four observable streams.
 */
package com.obnetor.xfdm.data.supabase.user;

import app.profile.ProfileExamCaptchaToken;

import app.session.LoginIdentifier;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

public interface UserRemoteSource {
    Object clearCache(Continuation continuation);

    Object deleteAccount(String password, Continuation continuation);

    Object getCurrentUser(Continuation continuation);

    Object logout(Continuation continuation);

    Object refreshToken(Continuation continuation);

    /**
     * The observe methods return a Flow directly and take no Continuation, unlike the suspending
     * calls.
     */
    Flow observeCurrentUser();

    Flow observeSession();

    Flow observeSettings();

    Flow observeTokens();

    Object updateGeetest(String uid, ProfileExamCaptchaToken geetestPayload, Continuation continuation);

    /**
     * Takes the new password twice, as newPassword and confirmPassword, beside the current one.
     */
    Object updatePassword(String currentPassword, String newPassword, String confirmPassword, Continuation continuation);

    Object updateProfile(String nickname, String bio, String avatarUri, Continuation continuation);

    /**
     * Identifies the user by LoginIdentifier rather than by a String uid.
     */
    Object uploadAvatar(LoginIdentifier uid, String avatarUri, Continuation continuation);
}
