/*
 * Component type for views inside fragments, made only of two interfaces.
 */
package com.obnetor.appupdate;

import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.internal.GeneratedComponent;

public abstract class ViewWithFragmentComponentEntryPoint
        implements ViewWithFragmentComponent,
        GeneratedComponent {
}
