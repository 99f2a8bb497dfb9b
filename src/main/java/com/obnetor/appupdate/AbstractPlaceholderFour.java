/*
 * Declares an empty abstract class that holds no state and no behaviour.
 */
package com.obnetor.appupdate;

public abstract class AbstractPlaceholderFour {
}
