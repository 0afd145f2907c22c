package unity.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodes the strings Register writes into its key files and decodes the
 * strings VerifySystem reads back from them.
 */
public class CryptoModule
{
  /**
   * Returns the text encoded as Base64 over its UTF-8 bytes.
   */
  public String encrypt(String text)
  {
    return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Decodes text made by encrypt.  Text read from a JAR entry comes padded with
   * NUL characters, which are dropped first.  A missing entry (null) gives null.
   */
  public String decrypt(String text)
  {
    if (text == null)
    {
      return null;
    }
    // trim drops the NUL padding, since it removes every character up to a space. Text that is not
    // valid Base64 throws IllegalArgumentException.
    return new String(Base64.getDecoder().decode(text.trim()), StandardCharsets.UTF_8);
  }

  /**
   * Returns the charset the encoded text is written in.
   */
  public String getOutCharset()
  {
    // Base64 output is ASCII only, so nothing is lost in this charset.
    return "US-ASCII";
  }
}
