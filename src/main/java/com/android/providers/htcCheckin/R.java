package com.android.providers.htcCheckin;

public final class R {
    public static final class attr {
    }
    public static final class string {
        public static final int ap_version_id=0x7f020000;
        public static final int htc_private_app = 0x7f020001;
        public static final int htc_app_detail = 0x7f020002;
        public static final int htc_company_name = 0x7f020003;
    }
}
