package com.evrilio.preview;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the stub server with a seed, MainActivity under Robolectric (its host here) with the
 * page stand-in, then the steps given as arguments. After each step it prints "== step", the
 * texts of the shown views in screen order, every result handed back to the page and the stub's
 * log lines since the last step. Run through ./start (README). As a device's installed build is
 * signed, the installed app reports the debug key as its signer, and the release the sample seed
 * names (RELEASE) is the build's APK signed with that key, so the app update can run to its install.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ApkChecks.Mapped.class, ApkChecks.Signers.class})
public final class Start {
  static final File RELEASE = new File("target/debug-release.apk");

  public static void main(String[] args) {
    List<String> steps = new ArrayList<>(Arrays.asList(args));
    if (steps.size() >= 2 && steps.get(0).equals("--seed")) {
      System.setProperty("start.seed", steps.get(1));
      steps = steps.subList(2, steps.size());
    }
    System.setProperty("start.steps", String.join("\n", steps));
    Result result = new JUnitCore().run(Start.class);
    for (Failure failure : result.getFailures()) System.out.println("failed: " + failure.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    String steps = System.getProperty("start.steps", "");
    ApkChecks.Key debug = ApkChecks.Key.debug();
    debug.sign(RELEASE);
    try (App app = App.start(System.getProperty("start.seed", "stubs/seed.json"))) {
      debug.installed();
      print("start", app);
      for (String step : steps.split("\n")) {
        if (step.isBlank()) continue;
        app.step(step);
        print(step, app);
      }
    }
  }

  private static void print(String step, App app) {
    StringBuilder out = new StringBuilder("== ").append(step).append('\n');
    for (String line : app.texts()) out.append(line).append('\n');
    for (JSONObject result : app.newReturns()) out.append("returned ").append(result).append('\n');
    for (String line : app.stub.drainLog()) out.append("stub: ").append(line).append('\n');
    System.out.print(out);
    System.out.flush();
  }
}
