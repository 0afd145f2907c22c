/*
 * Registers the software on this machine from the console. It reads a key and asks a registration
 * server to check it against this machine's id. On success it writes encrypted key, machine id
 * and, for trials, expiry files into the working directory and adds them to the JAR there. main
 * drives every step, and verifyKey fills the static user and licence fields that main then prints,
 * so verifyKey must run before those fields are read. A trial stores a 30-day expiry date, while a
 * full key stores the expiry as "0", which VerifySystem reads as no expiry.
 */
package unity.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Register
{
  /**
   * Filled by verifyKey only when the server answers code 0; otherwise it keeps its default value.
   */
  private static int numRegistrations = 0;

  private static int numLicenses;

  /**
   * Server-supplied owner details; a userName equal to TRIAL selects the trial path in main.
   */
  private static String userName, companyName, userEmail;

  public Register()
  {
  }

  public static void main(String[] args)
  {
    boolean textVersion = true;
    // Arguments do not change the flow: the console path runs with or without them.
    if (args.length > 0)
    {
      textVersion = true;
    }
    String dateString = null;
    String keyVal = null;
    String systemId = null;
    if (textVersion)
    {
      System.out.println("Retrieving system information...");
      // The machine id is read first so that it can be sent to the server and later stored
      // encrypted in s.class.
      systemId = VerifySystem.getSystemId();
      System.out.print("Enter registration key: ");
      try
      {
        BufferedReader reader = new BufferedReader(
          new InputStreamReader(System.in));
        // readLine returns null when input ends; verifyKey then sends the text null as the key,
        // because it passes the key through String.valueOf.
        keyVal = reader.readLine();
        System.out.println("Contacting registration server...");
        // Codes: 0 valid, 1 invalid key, 2 more registrations than paid licences, 3 server error;
        // any other nonzero value prints only the final not-registered message before exiting with
        // status 1.
        int code = verifyKey(keyVal, systemId);
        if (code == 0)
        {
          System.out.println("Key is valid.  Completing registration...");
        }
        else
        {
          if (code == 1)
          {
            System.out.println("Invalid key entered.");
          }
          else
          if (code == 2)
          {
            System.out.println(
              "Valid key entered BUT the key has been used to register "
              + numRegistrations +
                               " times but only " + numLicenses +
                               " were paid for.");
          }
          else
          if (code == 3)
          {
            System.out.println(
              "Error with the registration system.  Try again later.");
          }
          System.out.println("UnityJDBC has not been registered.");
          System.exit(1);
        }

        // One CryptoModule instance encrypts every value written below and supplies the charset
        // used to write the files.
        CryptoModule cm = new CryptoModule();
        // userName is set at this point because only code 0 gets past the exit above, and
        // verifyKey reads the user lines only for code 0.
        if (userName.equals("TRIAL"))
        {
          // A t.class already in the JAR means an earlier registration; a stored "0" marks a full
          // registration and anything else is a trial date, and both cases stop with status 1.
          if (FileExistsinJar("t.class"))
          {
            String expiryDate = VerifySystem.getExpiryDate();
            if (expiryDate.equals("0"))
            {
              System.out.println(
                "UnityJDBC has already been registered as a full version.");
            }
            else
            {
              System.out.println(
                "UnityJDBC has already been registered for a 30-day trial.");
              System.out.println("Trial period ends on: " + expiryDate);
            }
            System.exit(1);
          }
          // for a trial version, add 30 days to the current date
          GregorianCalendar expirationDate =
            new GregorianCalendar();
          // DateFormat.getDateInstance uses the default locale's date style, and VerifySystem
          // parses the expiry with the same formatter, so registering and checking must run under
          // the same locale.
          expirationDate.add(Calendar.DATE, 30);
          DateFormat format = DateFormat.getDateInstance();
          dateString = format.format(expirationDate.getTime());
          // The files are written to the working directory first because jar uf adds files by
          // their path from there.
          CreateKeyFile("s.class", cm.encrypt(systemId), cm);
          CreateKeyFile("k.class", cm.encrypt(keyVal), cm);
          CreateKeyFile("t.class", cm.encrypt(dateString), cm);
          // All three names are passed so that the trial JAR holds the key, the machine id and the
          // expiry.
          if (! (EmbedIntoJar("k.class", "s.class", "t.class")))
          {
            System.out.println("Failed to register JAR for trial.");
            System.exit(1);
          }
          System.out.println(
            "Your system has been configured for a 30-day trial.");
          System.out.println("Your trial period ends on: " + dateString);
        }
        else
        {
          // A full key stores the key and the machine id; VerifySystem later compares the stored
          // id with the running machine's id.
          CreateKeyFile("s.class", cm.encrypt(systemId), cm);
          CreateKeyFile("k.class", cm.encrypt(keyVal), cm);
          String tFileName = null;

          // if there's a "t" file in the JAR, convert it to a full version.
          if (FileExistsinJar("t.class"))
          {
            // Overwriting t.class with "0" turns an earlier trial into a full registration, since
            // VerifySystem treats an expiry of "0" as valid with no date check.
            CreateKeyFile("t.class", cm.encrypt("0"), cm);
            tFileName = "t.class";
          }
          // With no earlier trial, tFileName stays null and EmbedIntoJar adds only the key and
          // machine id files.
          if (! (EmbedIntoJar("k.class", "s.class", tFileName)))
          {
            System.out.println("Failed to register JAR.");
            System.exit(1);
          }
          System.out.println(
            "UnityJDBC has been successfully registered for this machine with user information: ");
          System.out.println("User: " + userName);
          System.out.println("Company: " + companyName);
          System.out.println("Email: " + userEmail);
          System.out.println("Key: " + keyVal);
          System.out.println("# of registrations: " + numRegistrations);
          System.out.println("# of paid licenses: " + numLicenses);
          System.out.println("System Id: " + systemId);
        }
      }
      catch (IOException e)
      {
        System.out.println("IO Exception: " + e);
        System.out.println("UnityJDBC has not been registered.");
        System.exit(1);
      }
    }
  }

  /**
   * Sends the key and machine id as URL-encoded query parameters and reads a line-based reply:
   * first an integer code, then, only when it is 0, five lines in fixed order: name, company,
   * email, registration count and licence count. A non-numeric or missing number line throws
   * NumberFormatException, which is not an IOException.
   */
  private static int verifyKey(String keyVal, String systemId)
    throws IOException
  {
    // the server's address is the system property unity.registration.server
    String urlText =
      System.getProperty("unity.registration.server", "http://registration.example") +
      "/_regkey.jsp?keyval=" +
      URLEncoder.encode(String.valueOf(keyVal), "UTF-8") +
      "&sysid=" + URLEncoder.encode(String.valueOf(systemId), "UTF-8");
    URL url = new URL(urlText);
    URLConnection conn = url.openConnection();
    conn.connect();
    InputStream in = conn.getInputStream();
    BufferedReader reader = new BufferedReader(
      new InputStreamReader(in));
    int code = Integer.parseInt(reader.readLine());
    if (code != 0)
    {
      return code;
    }
    userName = reader.readLine();
    companyName = reader.readLine();
    userEmail = reader.readLine();
    numRegistrations = Integer.parseInt(reader.readLine());
    numLicenses = Integer.parseInt(reader.readLine());
    return code;
  }

  /**
   * Writes one encrypted value to a file of that name in the working directory, replacing any
   * existing file, using the crypto module's output charset.
   */
  private static void CreateKeyFile(String EncFile_Name, String EncryptedVal,
                                    CryptoModule cm) throws
    java.io.FileNotFoundException, java.lang.NullPointerException,
    java.io.IOException
  {
    OutputStream dos = new FileOutputStream(new File(EncFile_Name));
    OutputStreamWriter dosw = new OutputStreamWriter(dos, cm.getOutCharset());
    dosw.write(EncryptedVal);
    dosw.close();
  }

  /**
   * Adds the files to the JAR with the jar tool's update mode, and a null TrialFile leaves that
   * file out. It returns true as soon as exec starts the process, without waiting for the tool to
   * finish or checking its exit status.
   */
  private static boolean EmbedIntoJar(String KeyFile, String MACFile,
                                      String TrialFile) throws IOException
  {
    try
    {
      if (TrialFile != null)
      {
        Runtime.getRuntime().exec("jar uf UnityJDBC.jar " + KeyFile + " " +
          MACFile + " " + TrialFile, null);
      }
      else
      {
        Runtime.getRuntime().exec("jar uf UnityJDBC.jar " + KeyFile + " " +
          MACFile, null, null);
      }
      return true;
    }
    catch (Exception ex)
    {
      try //try with jar.exe in CurrentDirectory
      {
        // Only a failure to start the first command reaches this point; the fallback runs jar.exe
        // from the working directory if that file exists.
        File jarFileCurDir = new File("jar.exe");
        if (jarFileCurDir.exists() == true)
        {
          if (TrialFile != null)
          {
            Runtime.getRuntime().exec(".\\jar.exe uf UnityJDBC.jar " + KeyFile +
              " " + MACFile + " " + TrialFile, null);
          }
          else
          {
            Runtime.getRuntime().exec(".\\jar.exe uf UnityJDBC.jar " + KeyFile +
              " " + MACFile, null, null);
          }
          return true;
        }
        else //if jar.exe not in current directory
        {
          // With no jar.exe in the working directory the tool cannot be run, so registration
          // reports failure.
          return false;
        }
      }
      catch (Exception e) //if not jar.exe
      {
        System.out.println("Cannot find jar program.  Make sure it is in your path.");
        return false;
      }
    }
  }

  /**
   * Delegates to VerifySystem, which opens the JAR in the working directory; if the JAR cannot be
   * opened, the file counts as absent.
   */
  private static boolean FileExistsinJar(String name)
  {
    return VerifySystem.FileExistsinJar(name);
  }
}
