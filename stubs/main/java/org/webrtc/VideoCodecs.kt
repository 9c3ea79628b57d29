// Stand-ins for WebRTC's VideoCodecInfo, VideoEncoder, VideoDecoder and their factories.
package org.webrtc

class VideoCodecInfo

interface VideoEncoder

interface VideoDecoder

interface VideoEncoderFactory {
  fun createEncoder(info: VideoCodecInfo): VideoEncoder?

  fun getSupportedCodecs(): Array<VideoCodecInfo>
}

interface VideoDecoderFactory {
  fun createDecoder(info: VideoCodecInfo): VideoDecoder?

  fun getSupportedCodecs(): Array<VideoCodecInfo>
}
