/*
 * Switches the system AudioManager into communication mode for a call and keeps the speakerphone
 * on only while no wired headset is plugged in, following plug events with a broadcast receiver.
 * init() saves mode, speakerphone and microphone mute before changing them, and close()
 * unregisters the receiver and restores those values. mInitialized makes repeated init() or
 * close() calls do nothing, and mOnStateChange runs on each plug change.
 */
package at.bramenex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Puts the audio in call mode while in a room and routes it to the speaker
 * unless a wired headset is in. close() brings back what init() found.
 */
public class JCAudioManager {
    private static final String TAG = "JCAudioManager";

    private final Context mContext;
    private final Runnable mOnStateChange;
    private final AudioManager mAudioManager;

    private boolean mInitialized = false;
    private int mSavedMode;
    private boolean mSavedSpeakerphone;
    private boolean mSavedMicrophoneMute;
    private boolean mWiredHeadset;
    private BroadcastReceiver mHeadsetReceiver;

    public static JCAudioManager create(Context context, Runnable onStateChange) {
        return new JCAudioManager(context, onStateChange);
    }

    private JCAudioManager(Context context, Runnable onStateChange) {
        mContext = context;
        mOnStateChange = onStateChange;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void init() {
        if (mInitialized) {
            return;
        }
        // Saved before any change, so close() can put these three values back as they were.
        mSavedMode = mAudioManager.getMode();
        mSavedSpeakerphone = mAudioManager.isSpeakerphoneOn();
        mSavedMicrophoneMute = mAudioManager.isMicrophoneMute();

        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        mAudioManager.setMicrophoneMute(false);
        mWiredHeadset = mAudioManager.isWiredHeadsetOn();
        mAudioManager.setSpeakerphoneOn(!mWiredHeadset);

        mHeadsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The headset plug broadcast carries state 1 when plugged and 0 when unplugged; a
                // missing extra counts as unplugged.
                boolean plugged = intent.getIntExtra("state", 0) == 1;
                // The sticky broadcast on registering repeats the known state.
                if (plugged == mWiredHeadset) {
                    return;
                }
                Log.v(TAG, "wired headset " + (plugged ? "plugged in" : "unplugged"));
                mWiredHeadset = plugged;
                mAudioManager.setSpeakerphoneOn(!plugged);
                // Runs on the main thread, as the receiver is registered without a handler.
                mOnStateChange.run();
            }
        };
        mContext.registerReceiver(mHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        mInitialized = true;
    }

    public void close() {
        if (!mInitialized) {
            return;
        }
        mContext.unregisterReceiver(mHeadsetReceiver);
        mHeadsetReceiver = null;

        // Restores in reverse of the order init() set them: speakerphone and mute first, mode
        // last.
        mAudioManager.setSpeakerphoneOn(mSavedSpeakerphone);
        mAudioManager.setMicrophoneMute(mSavedMicrophoneMute);
        mAudioManager.setMode(mSavedMode);
        mInitialized = false;
    }
}
