package com.obnetor.xfdm.domain.repository;

import app.anime.AnimeSearchInput;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

public interface MessageRepository {
  Flow observeMessages();

  Object sendMessage(AnimeSearchInput animeSearchInput, Continuation continuation);

  /**
   * reason is a bare int, so any value compiles; callers must pass a code the implementation
   * accepts.
   */
  Object reportMessage(String messageId, int reason, Continuation continuation);

  Object clearHistory(Continuation continuation);

  Object loadMessages(int page, Continuation continuation);

  Object markAsRead(String messageId, Continuation continuation);

  Object deleteMessage(String messageId, Continuation continuation);
}
