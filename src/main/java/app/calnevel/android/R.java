package app.calnevel.android;

public final class R {
  private R() {}

  public static final class drawable {
    public static int btn_ghost = 0x7f07007d;

    public static int btn_primary = 0x7f07007e;

    public static int dialog_bg = 0x7f070088;

    public static int progress_bar = 0x7f0700e4;

    private drawable() {}
  }

  public static final class id {
    public static int dBar = 0x7f080077;

    public static int dBody = 0x7f080078;

    public static int dCancel = 0x7f080079;

    public static int dOk = 0x7f08007a;

    public static int dProgressBox = 0x7f08007b;

    public static int dProgressText = 0x7f08007c;

    public static int dScroll = 0x7f08007d;

    public static int dSub = 0x7f08007e;

    public static int dTitle = 0x7f08007f;

    public static int overlayBtn = 0x7f080139;

    public static int updateBtn = 0x7f0801c2;

    public static int ver = 0x7f0801c4;

    public static int web = 0x7f0801cc;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;

    public static int dialog_update = 0x7f0b002d;

    private layout() {}
  }

  public static final class mipmap {
    /** app icon */
    public static int ic_launcher = 0x7f0d0000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0f001c;

    public static int check_update = 0x7f0f002e;

    public static int mic_denied = 0x7f0f005e;

    public static int overlay_channel = 0x7f0f009d;

    public static int overlay_off = 0x7f0f009e;

    public static int overlay_on = 0x7f0f009f;

    private string() {}
  }

  public static final class style {
    public static int CalneVelDialog = 0x7f100122;

    public static int Theme_CalneVel = 0x7f100228;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f120000;

    private xml() {}
  }
}
