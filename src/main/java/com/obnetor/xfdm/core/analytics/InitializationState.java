package com.obnetor.xfdm.core.analytics;

/**
 * In-memory state shared by analytics initialization writers and the tracker.
 */
public final class InitializationState {

   /**
    * volatile, so a flag set on one thread is seen by readers on other threads.
    */
   public volatile boolean initialized;

   public final boolean isInitialized() { return initialized;}

   /**
    * One-way: nothing shown here sets the flag back to false.
    */
   public final void markInitialized() { this.initialized = true; }
}
