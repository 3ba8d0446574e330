package de.evnoto.tsdeos;

/**
 * Vom Build erzeugte Ressourcen-IDs.
 */
public final class R {
  private R() { }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f070060;
    public static int ic_launcher_foreground = 0x7f070061;
    public static int splash = 0x7f070070;

    private drawable() { }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_foreground = 0x7f0c0001;
    public static int ic_launcher_round = 0x7f0c0002;

    private mipmap() { }
  }

  public static final class raw {
    public static int research_extract = 0x7f0d0000;
    public static int research_images = 0x7f0d0001;
    public static int research_reverse = 0x7f0d0002;
    public static int research_submit = 0x7f0d0003;
    public static int research_upload = 0x7f0d0004;

    private raw() { }
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;

    private layout() { }
  }

  public static final class xml {
    public static int config = 0x7f110000;
    public static int file_paths = 0x7f110001;

    private xml() { }
  }

  public static final class color {
    public static int ic_launcher_background = 0x7f05003c;

    private color() { }
  }

  public static final class string {
    public static int app_name = 0x7f0e001c;
    public static int custom_url_scheme = 0x7f0e0025;
    public static int package_name = 0x7f0e002a;
    public static int title_activity_main = 0x7f0e002d;

    private string() { }
  }

  public static final class style {
    public static int AppTheme = 0x7f0f0005;
    public static int AppTheme_NoActionBar = 0x7f0f0006;
    public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;

    private style() { }
  }
}
