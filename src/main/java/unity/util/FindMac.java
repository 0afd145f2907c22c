package unity.util;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Finds the hardware (MAC) address of this machine.
 */
public class FindMac
{
  /**
   * Returns the hardware address of the first network interface that is up and has one,
   * each byte written as "-" and two hex digits (e.g. "-02-FC-00-00-00-01").
   * VerifySystem.getSystemId drops the leading "-".  Returns "-" alone when no
   * interface has an address.
   */
  public static String getMacAddress()
  {
    StringBuilder mac = new StringBuilder();
    try
    {
      Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
      // The loop stops at the first interface that gives any bytes.
      while (mac.length() == 0 && nis != null && nis.hasMoreElements())
      {
        NetworkInterface ni = nis.nextElement();
        byte[] addr = ni.getHardwareAddress();
        if (addr != null && ni.isUp())
        {
          for (byte b : addr)
          {
            // A negative byte prints as its unsigned value, so -4 prints as FC.
            mac.append(String.format("-%02X", b));
          }
        }
      }
    }
    catch (SocketException e)
    {
    }
    // An empty result, also after a SocketException, becomes "-".
    return mac.length() == 0 ? "-" : mac.toString();
  }
}
