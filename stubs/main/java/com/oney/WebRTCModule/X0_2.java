// Stand-in for react-native-webrtc's WebRTCModuleOptions: the process-wide codec factories.
package com.oney.WebRTCModule;

import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;

public final class X0_2 {
  private static final X0_2 instance = new X0_2();
  public VideoEncoderFactory a;
  public VideoDecoderFactory b;

  public static X0_2 a() {
    return instance;
  }
}
