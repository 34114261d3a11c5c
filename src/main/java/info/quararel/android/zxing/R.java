package info.quararel.android.zxing;

public final class R {


    public static final class style {
        public static final int Theme_ZXingCaptureActivity=2131493032;
    }
    public static final class string {
        public static final int button_ok=2131427347 ;
        public static final int msg_camera_framework_bug=2131427349 ;
        public static final int msg_default_status=2131427350;
    }

    public static final class id {
        public static final int decode=2131296260 ;
        public static final int decode_failed=2131296261 ;
        public static final int decode_succeeded=2131296262;
        public static final int preview_view=2131296338 ;
        public static final int quit=2131296266 ;
        public static final int return_scan_result=2131296267;
        public static final int status_view=2131296340;
        public static final int viewfinder_view=2131296339;
    }

    public static final class color {
        public static final int possible_result_points=2131165222;
        public static final int result_points=2131165231;
        public static final int result_view=2131165232;
        public static final int transparent=2131165243;
        public static final int viewfinder_laser=2131165244;
        public static final int viewfinder_mask=2131165245;
        public static final int status_text=2131165239 ;
    }

    public static final class layout {
        public static final int capture=2130903064;
    }

}
