/*
 * Declares an empty abstract class with no fields, constructors or methods.
 */
package com.obnetor.appupdate;

public abstract class AbstractPlaceholderFive {
}
