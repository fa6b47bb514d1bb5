package io.cloudx.sdk;

/* AUTO-GENERATED FILE.  DO NOT MODIFY. */

public final class R {
    private R() {}

    public static final class bool {
        public static int isTablet = 0x7f050005;

        private bool() {
        }
    }

    public static final class color {
        public static int cloudx_debugger_background = 0x7f060057;
        public static int cloudx_debugger_chevron = 0x7f060058;
        public static int cloudx_debugger_divider = 0x7f060059;
        public static int cloudx_debugger_error = 0x7f06005a;
        public static int cloudx_debugger_ok = 0x7f06005b;
        public static int cloudx_debugger_primary = 0x7f06005c;
        public static int cloudx_debugger_primary_dark = 0x7f06005d;
        public static int cloudx_debugger_row_background = 0x7f06005e;
        public static int cloudx_debugger_row_text = 0x7f06005f;
        public static int cloudx_debugger_section_text = 0x7f060060;
        public static int cloudx_debugger_warning = 0x7f060061;
        public static int cloudx_nib_media_placeholder = 0x7f060062;

        private color() {
        }
    }

    public static final class drawable {
        public static int cloudx_ic_debugger_check = 0x7f08017a;
        public static int cloudx_ic_debugger_chevron = 0x7f08017b;
        public static int cloudx_ic_debugger_warning = 0x7f08017c;
        public static int cloudx_ic_debugger_x = 0x7f08017d;
        public static int cloudx_nib_media_placeholder = 0x7f08017e;

        private drawable() {
        }
    }

    public static final class id {
        public static int cloudx_native_image_asset_uri = 0x7f0a0119;
        public static int cloudx_nib_body = 0x7f0a011a;
        public static int cloudx_nib_cta = 0x7f0a011b;
        public static int cloudx_nib_icon = 0x7f0a011c;
        public static int cloudx_nib_media = 0x7f0a011d;
        public static int cloudx_nib_options = 0x7f0a011e;
        public static int cloudx_nib_title = 0x7f0a011f;

        private id() {
        }
    }

    public static final class layout {
        public static int cloudx_native_in_banner_compact = 0x7f0d00e6;
        public static int cloudx_native_in_banner_compact_visible_media = 0x7f0d00e7;
        public static int cloudx_native_in_banner_mrec = 0x7f0d00e8;

        private layout() {
        }
    }

    public static final class style {
        public static int CloudXMediationDebuggerTheme = 0x7f140130;

        private style() {
        }
    }
}
