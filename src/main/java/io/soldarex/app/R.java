package io.soldarex.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int background = 2131099677;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_stat_contributing = 2131230842;
    public static int rn_edit_text_material = 2131230860;
    public static int src_assets_authbg = 2131230861;
    public static int src_assets_googleg = 2131230862;
    public static int src_assets_mark = 2131230863;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131361797;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;
    public static int ic_launcher_background = 2131558401;
    public static int ic_launcher_foreground = 2131558402;
    public static int ic_launcher_round = 2131558403;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 2131623937;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689503;
    public static int default_web_client_id = 2131689569;
    public static int gcm_defaultSenderId = 2131689578;
    public static int google_api_key = 2131689582;
    public static int google_app_id = 2131689583;
    public static int google_crash_reporting_api_key = 2131689584;
    public static int google_storage_bucket = 2131689585;
    public static int project_id = 2131689594;
    public static int react_native_dev_server_ip = 2131689596;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131755015;
  }
}
