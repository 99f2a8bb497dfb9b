/*
 * Declares an empty abstract class; it has no fields or methods.
 */
package com.obnetor.appupdate;

public abstract class AbstractPlaceholderThree {
}
