package com.evrilio.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J47 support: help, status, tickets with an image, supplement, reopen, block-trading qualifications. */
@RunWith(RobolectricTestRunner.class)
public final class SupportTest {
  static final String BASE = "/__native/support?lang=en&theme=dark&entry=" + QuotesTest.ENTRY;

  static File file(String name) throws Exception {
    return new File(SupportTest.class.getResource("/files/" + name).toURI());
  }

  @Test
  public void explore() throws Exception {
    try (App app = App.start("/seed/support.json")) {
      QuotesTest.signIn(QuotesTest.ALICE);
      app.open(BASE + "&screen=C54&view=&entity=");
      System.out.println(app.screen());
      app.back();
      app.open(BASE + "&screen=C54&view=new-ticket&entity=");
      System.out.println(app.screen());
      app.tap("Choose a topic");
      System.out.println(app.screen());
      app.tap("Orders and delivery");
      app.type("Issue description", "The seller never delivered.");
      app.tap("Add image (optional)");
      app.pick(file("receipt.png"));
      System.out.println(app.screen());
      app.tap("Submit ticket");
      System.out.println(app.screen());
      System.out.println(app.newReturns());
      System.out.println(app.stub.drainLog());
    }
  }
}
