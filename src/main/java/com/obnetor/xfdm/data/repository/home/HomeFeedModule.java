/*
 * Static provider that builds a HomeFeed from a UserSessionRepository through
 * HomeUseCaseFactory.Companion.
 */
package com.obnetor.xfdm.data.repository.home;

import com.obnetor.xfdm.domain.repository.UserSessionRepository;

import dagger.internal.e;

import homeusecase.HomeFeed;

public abstract class HomeFeedModule implements e {
    public static HomeFeed provideHomeFeed(UserSessionRepository userSessionRepository) {
        // The session repository is forwarded unchanged, and the result is cast after
        // dagger.internal.d.d.
        return (HomeFeed) dagger.internal.d.d(HomeUseCaseFactory.Companion.provideHomeFeed(userSessionRepository));
    }
}
