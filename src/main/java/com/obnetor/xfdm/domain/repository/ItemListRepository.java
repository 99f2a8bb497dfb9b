/*
 * Returns a raw List synchronously, with no Flow or suspension.
 */
package com.obnetor.xfdm.domain.repository;

import java.util.List;

public interface ItemListRepository {
  List getItems();
}
