package androidx.recyclerview;

/**
 * Convenience class for accessing source-defined resource IDs.
 */
public final class R {
  private R() {
  }

  /**
   * Attributes specific to recycler view.
   */
  public static final class attr {
    public static int fastScrollEnabled = 0x7f0401af;
    public static int fastScrollHorizontalThumbDrawable = 0x7f0401b0;
    public static int fastScrollHorizontalTrackDrawable = 0x7f0401b1;
    public static int fastScrollVerticalThumbDrawable = 0x7f0401b2;
    public static int fastScrollVerticalTrackDrawable = 0x7f0401b3;
    public static int layoutManager = 0x7f040251;
    public static int recyclerViewStyle = 0x7f040364;
    public static int reverseLayout = 0x7f04036d;
    public static int spanCount = 0x7f0403b8;
    public static int stackFromEnd = 0x7f0403c3;

    private attr() {
    }
  }

  /**
   * Dimensions specific to recycler view.
   */
  public static final class dimen {
    public static int fastscroll_default_thickness = 0x7f0700b7;
    public static int fastscroll_margin = 0x7f0700b8;
    public static int fastscroll_minimum_range = 0x7f0700b9;
    public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f0700c1;
    public static int item_touch_helper_swipe_escape_max_velocity = 0x7f0700c2;
    public static int item_touch_helper_swipe_escape_velocity = 0x7f0700c3;

    private dimen() {
    }
  }

  /**
   * View ids used by recycler view.
   */
  public static final class id {
    public static int item_touch_helper_previous_elevation = 0x7f0a0155;

    private id() {
    }
  }

  /**
   * Attributes specific to recycler view.
   */
  public static final class styleable {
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
    public static int[] RecyclerView = {
      0x010100c4, 0x010100eb, 0x010100f1, 0x7f0401af, 0x7f0401b0,
      0x7f0401b1, 0x7f0401b2, 0x7f0401b3, 0x7f040251, 0x7f04036d,
      0x7f0403b8, 0x7f0403c3
    };

    private styleable() {
    }
  }
}
