/*
 * Declares an empty abstract class with no members of any kind.
 */
package com.obnetor.appupdate;

public abstract class AbstractPlaceholderOne {
}
