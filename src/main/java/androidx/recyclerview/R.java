package androidx.recyclerview;

public final class R {
    private R() {}

    public static final class attr {
        public static int fastScrollEnabled = 0x7f010004;
        public static int fastScrollHorizontalThumbDrawable = 0x7f010005;
        public static int fastScrollHorizontalTrackDrawable = 0x7f010006;
        public static int fastScrollVerticalThumbDrawable = 0x7f010007;
        public static int fastScrollVerticalTrackDrawable = 0x7f010008;
        public static int layoutManager = 0x7f010017;
        public static int recyclerViewStyle = 0x7f01001a;
        public static int reverseLayout = 0x7f01001b;
        public static int spanCount = 0x7f01001e;
        public static int stackFromEnd = 0x7f01001f;
        private attr() {}
    }

    public static final class dimen {
        public static int fastscroll_default_thickness = 0x7f030007;
        public static int fastscroll_margin = 0x7f030008;
        public static int fastscroll_minimum_range = 0x7f030009;
        public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f03000a;
        public static int item_touch_helper_swipe_escape_max_velocity = 0x7f03000b;
        public static int item_touch_helper_swipe_escape_velocity = 0x7f03000c;
        private dimen() {}
    }

    public static final class id {
        public static int item_touch_helper_previous_elevation = 0x7f050045;
        private id() {}
    }

    public static final class styleable {
        public static int[] RecyclerView = {
            0x010100c4, 0x010100eb, 0x010100f1, 0x7f010004,
            0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008,
            0x7f010017, 0x7f01001b, 0x7f01001e, 0x7f01001f
        };
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_stackFromEnd = 11;
        private styleable() {}
    }
}
