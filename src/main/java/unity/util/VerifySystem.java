package unity.util;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class VerifySystem
{
  private static String expiryDate;

  public VerifySystem()
  {
  }

  public static void verifyReg() throws SQLException
  {
  }

  /**
   * Returns 0 for valid, 1 for an expired trial, 2 for missing or unreadable files, and 3 for a
   * machine id that differs.
   */
  private static int verify()
  {

    if (FileExistsinJar("k.class") && FileExistsinJar("s.class")) //Key and Machine Id files exists in JAR
    {
      String key = getKey();
      // The key must decrypt to exactly 8 characters.
      if ( (key != null) && (key.length() == 8)) //verify that the Key for this jar is a proper key
      {
        if (FileExistsinJar("t.class")) //trial version
        {
          expiryDate = getExpiryDate();
          if (expiryDate == null)
          { //problem exists in Date file contents
            System.out.println("Null expiry date for trial version.");
            return 2;
          }
          if (expiryDate.equals("0"))
          {
            return 0;
          }
          Date currentDate = new Date();
          Date expirationDate;
          try
          {
            DateFormat fmt = DateFormat.getDateInstance();
            // A date-only parse yields the start of that day, so the trial is expired as soon as
            // the printed end date begins.
            expirationDate = fmt.parse(expiryDate);
          }
          catch (Exception e)
          {
            System.out.println("Exception: " + e);
            return 2;
          }
          if (currentDate.after(expirationDate))
          {
            return 1; //Expired version
          }
          else
          {
            return 0;
          }
        }
        else
        {

          // MAC address check only for the non-trial version
          String fileMachineid; //retrieve Machine Id for this jar from file
          String localMachineid; //find Machine Id of current machine

          fileMachineid = getMachineId();
          localMachineid = getSystemId();
          // If either id is missing, the machine check is skipped rather than failed.
          if ( (fileMachineid == null) || (localMachineid == null)) //a missing Machine Id is accepted
          {
            return 0;
          }
          if (fileMachineid.equals(localMachineid))
          {
            return 0;
          }
          else
          {
            return 3;
          }
        }
      }
      else //if the Key is missing or not 8 characters long
      {
        System.out.println("Improper key length.");
        return 2;
      }
    }
    else //Files {k.class,s.class} do not exist in JAR..improper JAR
    {
      System.out.println("Cannot find files in JAR.");
      return 2;
    }
  }

  public static String getSystemId()
  {
    //Invoke class FindMac to get Mac address
    String mac = FindMac.getMacAddress().substring(1);
    return (mac);
  }

  public static boolean FileExistsinJar(String name)
  {
    try
    {
      // The jar is looked up by relative name in the working directory. Any failure, including a
      // missing jar, counts as absent.
      JarFile jarFile = new JarFile("UnityJDBC.jar");
      JarEntry entry = jarFile.getJarEntry(name);
      jarFile.close();
      if (entry != null)
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    catch (Exception ex)
    {
      return false;
    }
  }

  public static String getExpiryDate()
  {
    //retrieve the string from the files in JAR
    CryptoModule crypt = new CryptoModule();
    String tdate = crypt.decrypt(getStringFromJarFile("t.class"));
    return tdate;
  }

  public static String getKey()
  {
    //retrieve the string from the files in JAR
    CryptoModule crypt = new CryptoModule();
    String key = crypt.decrypt(getStringFromJarFile("k.class"));
    return key;
  }

  public static String getMachineId()
  {
    //retrieve the string from the files in JAR
    CryptoModule crypt = new CryptoModule();
    String machineId = crypt.decrypt(getStringFromJarFile("s.class"));
    return machineId;
  }

  public static String getStringFromJarFile(String fileName)
  {
    String ret = null;
    JarFile jarFile = null;
    try
    {
      jarFile = new JarFile("UnityJDBC.jar");
      JarEntry entry = jarFile.getJarEntry(fileName);
      // A missing entry makes this throw, which the catch turns into null.
      InputStream stream = jarFile.getInputStream(entry);

      byte buf[] = new byte[2000];
      // This makes a single read of at most 2000 bytes, and the String is built from the whole
      // buffer, unused zero bytes included.
      stream.read(buf);
      ret = new String(buf);
    }
    catch (Exception e)
    {
      return null;
    }
    finally
    {
      try
      {
        if (jarFile != null)
        {
          jarFile.close();
        }
      }
      catch (java.io.IOException e)
      {
        return null;
      }
    }
    return ret;
  }
}
