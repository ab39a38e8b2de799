package com.torvirio.oceanishome.islandlife.resources;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static final int ic_launcher_background = 0x7f02000b;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int ic_launcher = 0x7f080002;

    public static final int ic_launcher_foreground = 0x7f080004;

    public static final int ic_launcher_round = 0x7f080005;
  }

  public static final class string {
    private string() {}

    public static final int app_id = 0x7f090005;

    public static final int google_api_key = 0x7f090020;

    public static final int google_app_id = 0x7f090021;
  }

  public static final class xml {
    private xml() {}

    public static final int my_backup_rules = 0x7f0c0000;
  }
}
