/*
 * Declares an empty abstract class carrying no fields, constructors or methods.
 */
package com.obnetor.appupdate;

public abstract class AbstractPlaceholderTwo {
}
