package site.cafemenu.kioskmode;

public final class R {
  private R() {}
}
