// Stand-in for WebRTC's VideoCapturer: creates the Android capturer.
package org.webrtc;

public abstract class VideoCapturer {

    public static VideoCapturer create(String deviceName) {
        return new VideoCapturerAndroid(deviceName);
    }

    abstract void start(VideoSource source);
}
