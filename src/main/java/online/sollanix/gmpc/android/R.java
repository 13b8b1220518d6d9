package online.sollanix.gmpc.android;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int icon_background = 0x7F020004;
  }

  public static final class drawable {
    private drawable() {}

    public static int app_icon = 0x7F040000;
    public static int ic_account = 0x7F040001;
    public static int ic_follows = 0x7F040008;
    public static int ic_home = 0x7F040009;
    public static int ic_search = 0x7F04000A;
    public static int ic_subjects = 0x7F04000B;
    public static int ic_workspace = 0x7F04000C;
    public static int launch_background = 0x7F04000D;
  }

  public static final class id {
    private id() {}

    public static int launch_screen = 0x7F050031;
  }

  public static final class layout {
    private layout() {}

    public static int launch_screen = 0x7F070003;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int app_icon = 0x7F080000;
  }

  public static final class string {
    private string() {}

    public static int launch_copyright = 0x7F090008;
    public static int launch_name = 0x7F090009;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7F0A0000;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7F0C0000;
    public static int file_paths = 0x7F0C0001;
  }
}
