package com.obnetor.xfdm.core.analytics;

/**
 * Holds a reference to the OpenPanel analytics client.
 */
public final class OpenPanelHolder {
   /**
    * volatile, so a client set on one thread is visible to others. The field is null until
    * setClient is called.
    */
   public volatile OpenPanelClient client;

   public final OpenPanelClient getClient() { return client; }

   public final void setClient(OpenPanelClient client) { this.client = client; }
}
