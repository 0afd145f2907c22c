/*
 * Runs unity.util.Register in its own JVM against a local HTTP server from stubs/ that answers
 * every request with "1". The test types a key on standard input, then checks the prompts, the
 * refusal message and exit code 1.
 */
package unity.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Runs Register against the stand-in licence server in stubs/, which always refuses.
 */
public class RegisterTest
{
  @Test
  public void refusedKeyIsReportedAndNothingIsRegistered() throws Exception
  {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    // Port 0 lets the server pick a free port, which it prints as the last word of its first
    // output line.
    Process stub = new ProcessBuilder(java, "stubs/LicenceServerStub.java", "0").start();
    try
    {
      String started = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
      String port = started.substring(started.lastIndexOf(' ') + 1);

      // The classpath is the directory or jar that holds the compiled Register class.
      String classes = new File(Register.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
      // The system property points Register at the local server, and merging standard error into
      // standard output captures every message in one stream.
      Process reg = new ProcessBuilder(java, "-cp", classes,
        "-Dunity.registration.server=http://127.0.0.1:" + port, "unity.util.Register")
        .redirectErrorStream(true).start();
      // Closing the stream after the key ends Register's input.
      try (Writer in = new OutputStreamWriter(reg.getOutputStream()))
      {
        in.write("ABCD1234\n");
      }
      // readAllBytes returns only once Register closes its output, so waitFor then just confirms
      // the exit within the time limit.
      String out = new String(reg.getInputStream().readAllBytes());
      assertTrue(reg.waitFor(30, TimeUnit.SECONDS));

      assertTrue(out.startsWith("Retrieving system information...\nEnter registration key: "
        + "Contacting registration server...\nInvalid key entered.\n"), out);
      assertTrue(out.contains("has not been registered."), out);
      assertEquals(1, reg.exitValue());
    }
    finally
    {
      // Destroying the server in finally stops it from outliving the test even when an assertion
      // fails.
      stub.destroy();
    }
  }
}
