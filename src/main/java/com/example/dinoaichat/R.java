package com.example.dinoaichat;

public final class R {
  private R() {}

  public static final class color {
    public static int black;

    public static int purple_200;

    public static int purple_500;

    public static int purple_700;

    public static int splash_background_color;

    public static int teal_200;

    public static int teal_700;

    public static int white;

    static {
      R.color.black = 0x7f040002;
      R.color.purple_200 = 0x7f040007;
      R.color.purple_500 = 0x7f040008;
      R.color.purple_700 = 0x7f040009;
      R.color.splash_background_color = 0x7f04000a;
      R.color.teal_200 = 0x7f04000b;
      R.color.teal_700 = 0x7f04000c;
      R.color.white = 0x7f04000f;
    }

    private color() {}
  }

  public static final class drawable {
    public static int dinoai_logo;

    public static int ic_launcher_background;

    public static int ic_launcher_foreground;

    public static int splash_background;

    static {
      R.drawable.dinoai_logo = 0x7f060000;
      R.drawable.ic_launcher_background = 0x7f060007;
      R.drawable.ic_launcher_foreground = 0x7f060008;
      R.drawable.splash_background = 0x7f060016;
    }

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher;

    public static int ic_launcher_round;

    static {
      R.mipmap.ic_launcher = 0x7f0a0000;
      R.mipmap.ic_launcher_round = 0x7f0a0001;
    }

    private mipmap() {}
  }

  public static final class string {
    public static int app_name;

    static {
      R.string.app_name = 0x7f0b0001;
    }

    private string() {}
  }

  public static final class style {
    public static int Theme_DinoAIChat;

    public static int Theme_DinoAIChat_Splash;

    static {
      R.style.Theme_DinoAIChat = 0x7f0c000a;
      R.style.Theme_DinoAIChat_Splash = 0x7f0c000b;
    }

    private style() {}
  }

  public static final class xml {
    public static int backup_rules;

    public static int data_extraction_rules;

    static {
      R.xml.backup_rules = 0x7f0e0000;
      R.xml.data_extraction_rules = 0x7f0e0001;
    }

    private xml() {}
  }
}
