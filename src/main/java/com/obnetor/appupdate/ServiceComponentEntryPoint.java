/*
 * Service-level Hilt component type; it only combines two interfaces.
 */
package com.obnetor.appupdate;

import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.internal.GeneratedComponent;

public abstract class ServiceComponentEntryPoint
        implements ServiceComponent,
        GeneratedComponent {
}
