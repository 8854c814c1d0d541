/*
 * Example: prints the server's information, then scans each FILE and prints its result.
 *
 * After mvn -B package:
 *   java -cp target/classes example/ScanFiles.java HOST PORT [--local] FILE...
 * By default each file is sent to the server (scanFileRemote); with --local the server reads the
 * path on its own disk (scanFileLocal), so give full paths.
 */
import com.lantavia.bdamserver.BDAMClient;
import com.lantavia.bdamserver.ClientException;
import com.lantavia.bdamserver.ServerInfo;
import java.util.Calendar;

public class ScanFiles
{
  public static void main(String[] args)
    throws Exception
  {
    // HOST, PORT and at least one more argument are required. Exit code 2 marks a usage error.
    if (args.length < 3)
    {
      System.err.println("usage: ScanFiles HOST PORT [--local] FILE...");
      System.exit(2);
    }
    BDAMClient client = new BDAMClient(args[0], Integer.parseInt(args[1]));
    try
    {
      ServerInfo info = client.getServerInfo();
      System.out.println("Engine version: "+info.antimalwareEngineVersion);
      System.out.println("Records: "+info.antimalwareRecordsNumber);
      System.out.println("Released: "+time(info.antimalwareReleaseTime));
      System.out.println("Licence expires: "+time(info.licenseExpiration));
      System.out.println("Antispam data: "+(info.hasAntispamInfo ? "yes" : "no"));
      // --local is recognised only as the third argument. Anywhere else it is treated as a file
      // name.
      boolean local = args[2].equals("--local");
      for (int i = local ? 3 : 2; i < args.length; i++)
      {
        // A failed scan is reported and the loop moves on to the next file. Other exceptions end
        // the run, and the finally block still closes the client.
        try
        {
          System.out.println(args[i]+": "+(local ? client.scanFileLocal(args[i], 0) : client.scanFileRemote(args[i], 0)));
        }
        catch (ClientException e)
        {
          System.out.println(args[i]+": error "+e.getCode()+" "+e.getMessage());
        }
      }
    }
    finally
    {
      client.close();
    }
  }

  /**
   * Any of these dates may be null, and null prints as "none".
   */
  private static String time(Calendar cal)
  {
    return cal == null ? "none" : cal.getTime().toString();
  }
}
