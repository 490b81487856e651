/*
 * Calls the route parsers directly with a fixed origin and entry: a well-formed URL yields its
 * fields, and each malformed variant makes parse return null rather than a partial route.
 */
package com.evrilio.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native route rules every /__native/... job rests on. */
@RunWith(RobolectricTestRunner.class)
public final class RouteTest {
  private static final String ORIGIN = "http://127.0.0.1:8787";
  private static final String ENTRY = "0123456789abcdef0123456789abcdef";

  @Test
  public void acceptsAWellFormedRouteOfTheSameOrigin() {
    // lang=zh sets chinese and theme=light sets light; page and entry are copied from screen and
    // entry.
    NativeAuthRoute route = NativeAuthRoute.parse(ORIGIN, ORIGIN + "/__native/auth?screen=C41&lang=zh&theme=light&entry=" + ENTRY);
    assertEquals("C41", route.page);
    assertEquals(ENTRY, route.entry);
    assertTrue(route.chinese);
    assertTrue(route.light);
  }

  @Test
  public void refusesMalformedRoutes() {
    String good = "/__native/auth?screen=C01&lang=en&theme=dark&entry=" + ENTRY;
    // Another origin, another port, a fragment, an unknown screen, a repeated or extra key, an
    // escape and a short entry each fail.
    assertNull(NativeAuthRoute.parse(ORIGIN, "http://example.com" + good));
    assertNull(NativeAuthRoute.parse(ORIGIN, "http://127.0.0.1:8788" + good));
    assertNull(NativeAuthRoute.parse(ORIGIN, ORIGIN + good + "#x"));
    assertNull(NativeAuthRoute.parse(ORIGIN, ORIGIN + good.replace("C01", "C04")));
    assertNull(NativeAuthRoute.parse(ORIGIN, ORIGIN + good + "&lang=en"));
    assertNull(NativeAuthRoute.parse(ORIGIN, ORIGIN + good + "&view=x"));
    // The escape is refused even though it decodes to the accepted value dark.
    assertNull(NativeAuthRoute.parse(ORIGIN, ORIGIN + good.replace("dark", "da%72k")));
    // Dropping one character leaves a 31-character entry.
    assertNull(NativeAuthRoute.parse(ORIGIN, ORIGIN + good.replace(ENTRY, ENTRY.substring(1))));
  }

  @Test
  public void primaryRoutesKeepTheirExactKeys() {
    String assets = ORIGIN + "/__native/assets?screen=C58&lang=en&theme=dark&entry=" + ENTRY;
    assertEquals(ENTRY, NativeAssetsRoute.parse(ORIGIN, assets).entry);
    // The assets route accepts only its own screen value.
    assertNull(NativeAssetsRoute.parse(ORIGIN, assets.replace("C58", "C59")));
    // The doubled ampersand adds an empty pair, which is refused like an extra key.
    assertNull(NativeAssetsRoute.parse(ORIGIN, assets.replace("&entry", "&&entry")));
  }
}
