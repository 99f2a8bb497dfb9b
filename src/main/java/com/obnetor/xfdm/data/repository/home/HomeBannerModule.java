/*
 * Static provider that builds a HomeBanner from a UserSessionRepository through
 * HomeUseCaseFactory.Companion.
 */
package com.obnetor.xfdm.data.repository.home;

import com.obnetor.xfdm.domain.repository.UserSessionRepository;

import dagger.internal.e;

import homeusecase.HomeBanner;

public abstract class HomeBannerModule implements e {
    public static HomeBanner provideHomeBanner(UserSessionRepository userSessionRepository) {
        // The companion's result goes through dagger.internal.d.d and is then cast to HomeBanner.
        return (HomeBanner) dagger.internal.d.d(HomeUseCaseFactory.Companion.provideHomeBanner(userSessionRepository));
    }
}
