package com.obnetor.appupdate;

import dagger.internal.d;

import kotlinx.coroutines.o0_2;

public abstract class AppScopeModule implements dagger.internal.e {
  public static o0_2 provideAppScope() {
    // Takes no inputs; the scope comes from AppModule.provideApplicationScope.
    return (o0_2) d.d(AppModule.INSTANCE.provideApplicationScope());
  }
}
