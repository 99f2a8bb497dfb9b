/*
 * View-model component type that also exposes the view-model factories entry point used by
 * HiltViewModelFactory.
 */
package com.obnetor.appupdate;

import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.internal.GeneratedComponent;

public abstract class ViewModelComponentEntryPoint
        implements ViewModelComponent,
        HiltViewModelFactory.ViewModelFactoriesEntryPoint,
        GeneratedComponent {
}
