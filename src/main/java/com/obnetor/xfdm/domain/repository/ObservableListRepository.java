/*
 * Exposes a Flow of items and a plain, non-suspending refresh call.
 */
package com.obnetor.xfdm.domain.repository;

import kotlinx.coroutines.flow.Flow;

public interface ObservableListRepository {
  Flow observeItems();

  void refresh();
}
