/*
 * View-level Hilt component type that combines two interfaces and adds no members.
 */
package com.obnetor.appupdate;

import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.internal.GeneratedComponent;

public abstract class ViewComponentEntryPoint
        implements ViewComponent,
        GeneratedComponent {
}
