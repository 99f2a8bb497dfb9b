package com.obnetor.xfdm.domain.repository

interface ItemListRepository {
    /**
     * The key ids the installed verifier supports; read at once, no Flow or Continuation involved.
     */
    val items: List<String>
}
