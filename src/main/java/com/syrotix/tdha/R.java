package com.syrotix.tdha;

public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int colorAccent = 2131034155;
    public static int colorPrimary = 2131034156;
    public static int colorPrimaryDark = 2131034157;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_round = 2131492865;
  }

  public static final class string {
    private string() {}
    public static int app_name = 2131558428;
    public static int custom_url_scheme = 2131558436;
    public static int package_name = 2131558438;
    public static int title_activity_main = 2131558441;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 2131623941;
    public static int AppTheme_EmergencyOverlay = 2131623942;
    public static int AppTheme_NoActionBar = 2131623943;
    public static int AppTheme_NoActionBarLaunch = 2131623944;
  }

  public static final class xml {
    private xml() {}
    public static int config = 2131755008;
    public static int file_paths = 2131755009;
  }
}
