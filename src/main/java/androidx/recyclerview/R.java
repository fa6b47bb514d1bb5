package androidx.recyclerview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int fastScrollEnabled = 0x7f04020d;
        public static int fastScrollHorizontalThumbDrawable = 0x7f04020e;
        public static int fastScrollHorizontalTrackDrawable = 0x7f04020f;
        public static int fastScrollVerticalThumbDrawable = 0x7f040210;
        public static int fastScrollVerticalTrackDrawable = 0x7f040211;
        public static int layoutManager = 0x7f0402b5;
        public static int recyclerViewStyle = 0x7f040400;
        public static int reverseLayout = 0x7f04040b;
        public static int spanCount = 0x7f040468;
        public static int stackFromEnd = 0x7f040473;

        private attr() {
        }
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 0x7f0700da;
        public static int fastscroll_margin = 0x7f0700db;
        public static int fastscroll_minimum_range = 0x7f0700dc;
        public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f07010d;
        public static int item_touch_helper_swipe_escape_max_velocity = 0x7f07010e;
        public static int item_touch_helper_swipe_escape_velocity = 0x7f07010f;

        private dimen() {
        }
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 0x7f0a0301;

        private id() {
        }
    }

    public static final class styleable {
        public static int[] RecyclerView;
        public static int RecyclerView_android_clipToPadding = 0x00000001;
        public static int RecyclerView_android_descendantFocusability = 0x00000002;
        public static int RecyclerView_android_orientation = 0x00000000;
        public static int RecyclerView_fastScrollEnabled = 0x00000003;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 0x00000004;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 0x00000005;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 0x00000006;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 0x00000007;
        public static int RecyclerView_layoutManager = 0x00000008;
        public static int RecyclerView_reverseLayout = 0x00000009;
        public static int RecyclerView_spanCount = 0x0000000a;
        public static int RecyclerView_stackFromEnd = 0x0000000b;

        static {
            int[] attrs = new int[12];
            attrs[0] = 16842948;
            attrs[1] = 16842987;
            attrs[2] = 16842993;
            attrs[3] = 2130969101;
            attrs[4] = 2130969102;
            attrs[5] = 2130969103;
            attrs[6] = 2130969104;
            attrs[7] = 2130969105;
            attrs[8] = 2130969269;
            attrs[9] = 2130969611;
            attrs[10] = 2130969704;
            attrs[11] = 2130969715;
            RecyclerView = attrs;
        }

        private styleable() {
        }
    }
}
