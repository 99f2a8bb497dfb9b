/*
 * Declares an empty abstract type with no members of its own.
 */
package com.obnetor.xfdm.core.update;

public abstract class UpdateProgress {
}
