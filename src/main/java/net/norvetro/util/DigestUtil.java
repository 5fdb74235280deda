/*
 * MD5-hashes UTF-8 text and renders digests as lowercase hex, returning null for null or empty
 * input and, in md5, on any exception.
 */
package net.norvetro.util;

import java.security.MessageDigest;

public class DigestUtil
{
  public static String md5(final String text)
  {
    try {
      if (text == null || text.length() == 0) {
        return null;
      }

      final MessageDigest md = MessageDigest.getInstance("MD5");

      final byte[] bytes = text.getBytes("UTF-8");
      md.update(bytes, 0, bytes.length);

      return toHex(md.digest());
    } catch (Exception e) {
      return null;
    }
  }

  public static String toHex(final byte[] bytes)
  {
    if (bytes == null || bytes.length == 0) {
      return null;
    }

    final StringBuilder sb = new StringBuilder();

    for (byte b : bytes) {
      int part;
      for (int i = 0; i < 2; i++) {
        // Shift 4 then 0 takes the high nibble before the low one, and & 0xF drops sign-extended
        // bits: byte 0xAF yields 10 then 15, so 'a' then 'f'.
        part = (b >>> 4 * (1 - i)) & 0xF;
        if (part >= 0 && part <= 9) {
          part += '0';
        } else {
          part += 'a' - 10;
        }
        sb.append((char)part);
      }
    }

    return sb.toString();
  }
}
