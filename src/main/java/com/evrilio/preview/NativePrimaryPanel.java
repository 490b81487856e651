package com.evrilio.preview;

/**
 * A primary native screen as MainActivity drives it: one at a time, over the page, with its
 * lifecycle and the return hand-off to the page.
 */
interface NativePrimaryPanel {
  void activate();
  void refresh();
  void pause();
  void close();
  void fontScaleChanged();
  void reflow();

  /** False declines, and the page gets the back event. */
  boolean back();

  void awaitReturn(String action);
  void returnKept();
  void returnFailed(Runnable retry);

  /** True slides the screen off to the left; reveal runs once it is gone. */
  void finishReturn(boolean forward, Runnable reveal);
}
