package com.obnetor.appupdate;

public final class ValraLiaDeepLinkRequest {
  public final String code;
  public final long requestKey;

  public ValraLiaDeepLinkRequest(String code, long requestKey) {
      this.code = code;
      this.requestKey = requestKey;
  }

  public final String getCode() {
      return this.code;
  }

  public final long getRequestKey() {
      return this.requestKey;
  }

  @Override
  public String toString() {
      // The code is never written out, so log lines show only requestKey.
      return "XfdmValraLiaDeepLinkRequest(code=<redacted>, requestKey=" + this.requestKey + ")";
  }
}
