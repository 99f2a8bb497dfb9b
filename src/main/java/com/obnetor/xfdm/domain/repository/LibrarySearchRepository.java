/*
 * Combines four Flows (favorites, recent, results, trending) with suspending calls that filter,
 * clear history, delete entries, update titles, fetch config, save items, load suggestions and
 * rename items.
 */
package com.obnetor.xfdm.domain.repository;

import app.profile.ProfileExamCaptchaToken;
import app.session.LoginIdentifier;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

public interface LibrarySearchRepository {
  /**
   * Takes a ProfileExamCaptchaToken along with the query string.
   */
  Object applyFilter(String query, ProfileExamCaptchaToken profileExamCaptchaToken, Continuation continuation);

  Object clearHistory(Continuation continuation);

  Object deleteEntry(String entryId, Continuation continuation);

  Flow observeFavorites();

  Flow observeRecent();

  Flow observeResults();

  Flow observeTrending();

  Object updateTitle(String newTitle, String filterString, String note, Continuation continuation);

  Object fetchConfig(Continuation continuation);

  /**
   * Saves a string value together with a LoginIdentifier.
   */
  Object saveItem(LoginIdentifier loginIdentifier, String value, Continuation continuation);

  Object loadSuggestions(Continuation continuation);

  /**
   * Receives both the old and the new name along with the item id.
   */
  Object renameItem(String itemId, String oldName, String newName, Continuation continuation);
}
