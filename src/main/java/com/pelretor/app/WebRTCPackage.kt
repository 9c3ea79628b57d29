/*
 * React Native looks modules up by name. getModule builds a WebRTCModule only for the exact name
 * "WebRTCModule", and the info provider advertises that same name, so the two strings must stay
 * equal. Each build first stores the codec-less factories on the object returned by
 * WebRTCModuleOptions.getInstance(), and it records wall-clock times in companion fields that any instance's getters read.
 */
package com.pelretor.app

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.oney.WebRTCModule.RTCVideoViewManager
import com.oney.WebRTCModule.WebRTCModule
import com.oney.WebRTCModule.WebRTCModuleOptions

import org.webrtc.VideoCodecInfo
import org.webrtc.VideoDecoder
import org.webrtc.VideoDecoderFactory
import org.webrtc.VideoEncoder
import org.webrtc.VideoEncoderFactory

/**
 * Registers the WebRTC native module and its video view manager.
 *
 * The module is set up with video encoder and decoder factories that offer no codecs, and the
 * times at which its creation starts and ends are recorded.
 */
class WebRTCPackage : BaseReactPackage() {

  companion object {
    @Volatile private var moduleStartTime: Long = 0L

    @Volatile private var moduleEndTime: Long = 0L

    /**
     * Subtract the start time to get the duration, e.g. 1042 - 1000 gives 42 ms for factory setup
     * plus the constructor.
     */
    fun getModuleEndTime(): Long = moduleEndTime;

    fun getModuleStartTime(): Long = moduleStartTime;
  }

  override fun createViewManagers(reactContext: ReactApplicationContext): List<*> =
    listOf(RTCVideoViewManager())

  /**
   * Any other name, even a case variant such as "webrtcmodule", yields null; every matching call
   * creates a new module.
   */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    if (name == "WebRTCModule") {
      moduleStartTime = System.currentTimeMillis();
      val config = WebRTCModuleOptions.getInstance()

      config.videoEncoderFactory = EmptyVideoEncoderFactory()
      config.videoDecoderFactory = EmptyVideoDecoderFactory()

      val webrtcModule = WebRTCModule(reactContext)
      moduleEndTime = System.currentTimeMillis();

      return webrtcModule
    } else {
      return null
    }
  }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
    return ReactModuleInfoProvider {
      mapOf(
        "WebRTCModule" to
          ReactModuleInfo(
            "WebRTCModule",
            WebRTCModule::class.java.name,
            false,
            false,
            false,
            false,
          )
      )
    }
  }

  /**
   * Always returns null and lists no codecs, so this factory offers nothing to encode with.
   */
  class EmptyVideoEncoderFactory internal constructor() : VideoEncoderFactory {
    override fun createEncoder(info: VideoCodecInfo): VideoEncoder? {
      return null
    }

    override fun getSupportedCodecs(): Array<VideoCodecInfo> {
      return arrayOf()
    }
  }

  class EmptyVideoDecoderFactory internal constructor() : VideoDecoderFactory {
    override fun createDecoder(info: VideoCodecInfo): VideoDecoder? {
      return null
    }

    override fun getSupportedCodecs(): Array<VideoCodecInfo> {
      return arrayOf()
    }
  }
}
