/*
 * Empty abstract base that leaves every FlowCollector member to its subclasses.
 */
package com.obnetor.xfdm.domain.repository;

import kotlinx.coroutines.flow.FlowCollector;

public abstract class BaseStateCollector implements FlowCollector {
}
