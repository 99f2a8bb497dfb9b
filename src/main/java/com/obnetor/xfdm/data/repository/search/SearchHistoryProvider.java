/*
 * Builds a SubmitTextUseCase from a MessageRepository through
 * SearchRepositoryFactory.Companion.createSubmitText and returns what d.d gives back.
 */
package com.obnetor.xfdm.data.repository.search;

import com.obnetor.xfdm.domain.repository.MessageRepository;

import dagger.internal.d;
import dagger.internal.e;

import usecase.SubmitTextUseCase;

/**
 * Abstract with one static method; provide is called on the class itself.
 */
public abstract class SearchHistoryProvider implements e<SubmitTextUseCase> {

    public static SubmitTextUseCase provide(MessageRepository messageRepository) {
        return d.d(SearchRepositoryFactory.Companion.createSubmitText(messageRepository));
    }
}
