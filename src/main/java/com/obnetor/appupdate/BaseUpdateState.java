package com.obnetor.appupdate;

/**
 * Has no members; subclasses share only this type.
 */
public abstract class BaseUpdateState {
}
