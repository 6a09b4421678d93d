package androidx.coordinatorlayout;

/**
 * Convenience class for accessing source-defined resource IDs.
 */
public final class R {
  private R() {
  }

  /**
   * Attributes specific to coordinator layout.
   */
  public static final class attr {
    public static int coordinatorLayoutStyle = 0x7f040130;
    public static int keylines = 0x7f040247;
    public static int layout_anchor = 0x7f040252;
    public static int layout_anchorGravity = 0x7f040253;
    public static int layout_behavior = 0x7f040254;
    public static int layout_dodgeInsetEdges = 0x7f040285;
    public static int layout_insetEdge = 0x7f04028f;
    public static int layout_keyline = 0x7f040290;
    public static int statusBarBackground = 0x7f0403d1;

    private attr() {
    }
  }

  /**
   * View ids used by coordinator layout.
   */
  public static final class id {
    public static int bottom = 0x7f0a0072;
    public static int end = 0x7f0a00dd;
    public static int left = 0x7f0a015b;
    public static int none = 0x7f0a01ad;
    public static int right = 0x7f0a01d5;
    public static int start = 0x7f0a0221;
    public static int top = 0x7f0a025b;

    private id() {
    }
  }

  /**
   * Styles specific to coordinator layout.
   */
  public static final class style {
    public static int Widget_Support_CoordinatorLayout = 0x7f11045c;

    private style() {
    }
  }

  /**
   * Attributes specific to coordinator layout.
   */
  public static final class styleable {
    public static int CoordinatorLayout_Layout_android_layout_gravity = 0x00000000;
    public static int CoordinatorLayout_Layout_layout_anchor = 0x00000001;
    public static int CoordinatorLayout_Layout_layout_anchorGravity = 0x00000002;
    public static int CoordinatorLayout_Layout_layout_behavior = 0x00000003;
    public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 0x00000004;
    public static int CoordinatorLayout_Layout_layout_insetEdge = 0x00000005;
    public static int CoordinatorLayout_Layout_layout_keyline = 0x00000006;
    public static int CoordinatorLayout_keylines = 0x00000000;
    public static int CoordinatorLayout_statusBarBackground = 0x00000001;
    public static int[] CoordinatorLayout = {
      0x7f040247, 0x7f0403d1
    };
    public static int[] CoordinatorLayout_Layout = {
      0x010100b3, 0x7f040252, 0x7f040253, 0x7f040254, 0x7f040285,
      0x7f04028f, 0x7f040290
    };

    private styleable() {
    }
  }
}
