/*
 * Builds a GeetestPayloadDto from a captcha token by copying lot number, captcha output, pass
 * token and gen time; toDto only delegates.
 */
package com.obnetor.xfdm.data.supabase.user;

import app.profile.ProfileExamCaptchaToken;

public abstract class GeetestPayloadDtoMapper {
    public static final GeetestPayloadDto toDto(ProfileExamCaptchaToken token) {
        return createDto(token);
    }

    public static final GeetestPayloadDto createDto(ProfileExamCaptchaToken token) {
        return new GeetestPayloadDto(token.getLotNumber(), token.getCaptchaOutput(), token.getPassToken(), token.getGenTime());
    }
}
