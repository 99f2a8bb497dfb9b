/*
 * Empty abstract base, so each subclass must supply Flow's collect method.
 */
package com.obnetor.xfdm.domain.repository;

import kotlinx.coroutines.flow.Flow;

public abstract class BaseProgressFlow implements Flow {
}
