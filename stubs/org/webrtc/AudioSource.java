// Stand-in for WebRTC's AudioSource: no audio device is opened.
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }
}
