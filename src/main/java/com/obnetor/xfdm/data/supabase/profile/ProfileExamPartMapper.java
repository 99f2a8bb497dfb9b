/*
 * Static helpers that turn an exam part into its lowercase code and a captcha token into a
 * GeetestPayloadDto. The to* methods only delegate to examPartCode and createGeetestPayload.
 */
package com.obnetor.xfdm.data.supabase.profile;

import com.obnetor.xfdm.domain.model.profile.ProfileExamPart;

import app.profile.ProfileExamCaptchaToken;
import com.obnetor.xfdm.data.supabase.user.GeetestPayloadDto;

import kotlin.NoWhenBranchMatchedException;

public abstract class ProfileExamPartMapper {
    public static final String toCode(ProfileExamPart role) {
        return examPartCode(role);
    }

    public static final GeetestPayloadDto toGeetestPayload(ProfileExamCaptchaToken token) {
        return createGeetestPayload(token);
    }

    public static final String examPartCode(ProfileExamPart role) {
        // A null role throws NullPointerException at the switch, and any constant other than the
        // two below throws NoWhenBranchMatchedException.
        switch (role) {
            case Etiquette:
                return "etiquette";
            case Comprehensive:
                return "comprehensive";
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    public static final GeetestPayloadDto createGeetestPayload(ProfileExamCaptchaToken token) {
        // Copies the four token fields in constructor order, building the same DTO as
        // GeetestPayloadDtoMapper.createDto.
        return new GeetestPayloadDto(token.getLotNumber(), token.getCaptchaOutput(), token.getPassToken(), token.getGenTime());
    }
}
