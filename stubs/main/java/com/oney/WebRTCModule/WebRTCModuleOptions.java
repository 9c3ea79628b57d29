// Stand-in for react-native-webrtc's WebRTCModuleOptions: the process-wide codec factories.
package com.oney.WebRTCModule;

import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;

public final class WebRTCModuleOptions {
  private static final WebRTCModuleOptions instance = new WebRTCModuleOptions();
  public VideoEncoderFactory videoEncoderFactory;
  public VideoDecoderFactory videoDecoderFactory;

  public static WebRTCModuleOptions getInstance() {
    return instance;
  }
}
