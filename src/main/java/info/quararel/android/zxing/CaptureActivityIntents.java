package info.quararel.android.zxing;

import android.content.Intent;

public final class CaptureActivityIntents {

    // Extra read by CaptureActivity for the text under the preview.
    public static final String EXTRA_PROMPT_MESSAGE = "PROMPT_MESSAGE";

    private CaptureActivityIntents() {
    }

    public static void setPromptMessage(Intent intent, String message) {
        intent.putExtra(EXTRA_PROMPT_MESSAGE, message);
    }
}
