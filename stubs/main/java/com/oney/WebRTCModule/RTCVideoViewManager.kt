// Stand-in for react-native-webrtc's RTCVideoViewManager (the video view manager).
package com.oney.WebRTCModule

class RTCVideoViewManager
