/*
 * Contract for a camera capture source: startCapture takes size, frame rate, context and the
 * callback that receives frames, while the other methods steer capture and report success as
 * booleans.
 */
package at.bramenex.sdk;

import android.content.Context;

public interface JCVideoCaptureInterface {

    public boolean startCapture(int width, int height, int fps, Context ctx, JCVideoCaptureCallback callback);
    public boolean stopCapture();
    public boolean resumeCapture();
    public boolean switchCamera();
    public boolean selectCamera(int which);
    public boolean enableHD(boolean enable);
}
