package com.lantavia.bdamserver;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Calendar;

/**
 * The BDAMClient class
 *
 * <p>The BDAMClient provides access to Lantavia Antimalware Server.</p>
 */
public class BDAMClient
{
  /**
   * Constructs an BDAMClient and connects it to the specified address object
   * and port number on the named host.
   *
   * @param addr address to connect to for BDAnalyzer client
   * @param port port to connect to for BDAnalyzer client
   * @throws java.io.IOException
   */
  public BDAMClient(String addr, int port)
    throws IOException
  {
    m_socket = new Socket(addr, port);
    m_datain = new BufferedReader(new InputStreamReader(m_socket.getInputStream()));
    m_dataout = new DataOutputStream(m_socket.getOutputStream());
  }
  
  /**
   * Constructs client from existing socket.
   *
   * @exception IOException if an I/O error occurs when creating the input stream,
   * the socket is closed, the socket is
   * not connected, or the socket input has
   * been shutdown using shutdownInput()
   */
  public BDAMClient(Socket socket)
    throws IOException
  {
    m_socket = socket;
    m_datain = new BufferedReader(new InputStreamReader(m_socket.getInputStream()));
    m_dataout = new DataOutputStream(m_socket.getOutputStream());
  }
  /**
   * Returns BAV server information entry.
   *
   * @return BAV server information entry
   * @throws java.io.IOException 
   * @throws com.lantavia.bdamserver.ClientException 
   * @see {@link ServerInfo}
   */
  public ServerInfo getServerInfo()
    throws IOException, ClientException
  {
    // low level access to gather information
    send("INFO 1");
    // Reply fields are code, info index, license expiration, record count and release time; later
    // fields are referenced by index, so their order must match the server.
    String[] entry = response(200, 5);
    // The index echoed in field 1 is checked so that a reply to a different INFO request is
    // rejected.
    if (entry.length < 5 || !entry[1].equals("1")) throw new ClientException(ClientException.ERROR_SYNTAXREPLY, "Invalid response 1 received from server");
    ServerInfo info = new ServerInfo();

    info.hasAntimalwareInfo = true;
    info.antimalwareRecordsNumber = Long.parseLong(entry[3]);
    info.antimalwareReleaseTime = convertTime(entry[4]);
    info.licenseExpiration = convertTime(entry[2]);
    
    send("INFO 2");
    entry = response(200, 8);
    if (entry.length < 8 || !entry[1].equals("2")) throw new ClientException(ClientException.ERROR_SYNTAXREPLY, "Invalid response 2 received from server");
    info.antimalwareUpdateLastAttempted = convertTime(entry[2]);
    info.antimalwareUpdateLastSucceeded = convertTime(entry[3]);
    info.antimalwareUpdateLastPerformed = convertTime(entry[4]);
    info.antimalwareUpdatesFailed = Integer.parseInt(entry[5]);
    info.antimalwareUpdateVersion = Integer.parseInt(entry[6]);
    info.antimalwareEngineVersion = entry[7];
    
    send("INFO 3");
    entry = response(200, 8);
    if (entry.length < 8 || !entry[1].equals("3")) throw new ClientException(ClientException.ERROR_SYNTAXREPLY, "Invalid response 3 received from server");
    info.antispamUpdateLastAttempted = convertTime(entry[2]);
    info.antispamUpdateLastSucceeded = convertTime(entry[3]);
    info.antispamUpdateLastPerformed = convertTime(entry[4]);
    info.antispamUpdatesFailed = Integer.parseInt(entry[5]);
    info.antispamUpdateVersion = Integer.parseInt(entry[6]);
    info.antispamEngineVersion = entry[7];    
    // An empty antispam engine version is taken to mean that antispam data is absent.
    info.hasAntispamInfo = info.antispamEngineVersion.length() > 0;
    
    return info;
  }
  
  /**
   * <p>Scans remote file on local file system.
   * For remote streams or remote file see {@link #scanFileRemote scanFileRemote}
   * and {@link #scanStreamRemote scanStreamRemote} methods.</p>
   *
   * @param fileName file to be scanned; full path must be specified.
   * @param options scanning options (a value or a combination of SCANOPT_xxx constants)
   * This variable value is used to inform server how to treat file archives.
   * If option is 0 (zero) only files will be scanned;
   * archives and email archives will be thread as normal files.
   * Flag SCANOPT_ARCHIVES instructs server to
   * accept common archives.
   * Flag SCANOPT_EMAILS instructs server
   * to accept email archives.
   * Flag SCANOPT_PACKED instructs server
   * to scan also for packed binaries (exe, dll, etc). The standard behavior does not scan
   * for packed executables.
   * <p>
   * @return {@link ScanResult} instance
   * @throws java.io.IOException
   * @throws ClientException Client Exception
   * @see ScanResult
   */
  public ScanResult scanFileLocal(String fileName, int options)
    throws ClientException, IOException
  {
    // The path is sent as the last argument, so a path containing spaces reaches the server as is;
    // the server reads the file itself.
    send("SCANFILE "+convertScanFlags(options)+" "+fileName);
    return processScanResult(fileName);
  }

  /**
   * <p>Requests remote scan of specified file on local file system.
   * Attention! file content will be moved to BAV server side.</p>
   *
   * @param fileName file to be scanned; full path must be specified.
   * @param options scanning options (a value or a combination of SCANOPT_xxx constants)
   * This variable value is used to inform server how to treat file archives.
   * If option is 0 (zero) only files will be scanned;
   * archives and email archives will be thread as normal files.
   * Flag SCANOPT_ARCHIVES instructs server to
   * accept common archives.
   * Flag SCANOPT_EMAILS instructs server
   * to accept email archives.
   * Flag SCANOPT_PACKED instructs server
   * to scan also for packed binaries (exe, dll, etc). The standard behavior does not scan
   * for packed executables.
   * <p>
   * @return {@link ScanResult} instance
   * @throws java.io.IOException
   * @throws ClientException Client Exception
   * @see ScanResult
   */
  public ScanResult scanFileRemote(String fileName, int options)
    throws ClientException, IOException
  {
    File file = new File(fileName);
    // Directories and missing paths are rejected before any command is sent, so the connection
    // stays usable.
    if (!file.isFile()) throw new ClientException(ClientException.ERROR_INVALIDOPTION, "Passed file is not a file");        
    InputStream stream = new FileInputStream(file);
    try
    {
      return proceedRemoteScan(stream, file.length(), options, fileName);
    }
    finally
    {
      stream.close();
    }
  }
  
  /**
   * <p>Scans specified stream. Stream will be moved to BAV 
   * analyzer service on remote location. Analyzed stream
   * should contain at least 8 bytes.</p>
   *
   * @param stream scanned stream
   * @param streamSize stream size, must be at least 8
   * @param options scanning options (a value or a combination of SCANOPT_xxx constants)
   * If option is 0 (zero) only files will be scanned;
   * archives and email archives will be thread as normal files.
   * Flag SCANOPT_ARCHIVES instructs server to
   * accept common archives.
   * Flag SCANOPT_EMAILS instructs server
   * to accept email archives.
   * Flag SCANOPT_PACKED instructs server
   * to scan also for packed binaries (exe, dll, etc). The standard behavior does not scan
   * for packed executables.
   * <p>
   * @return {@link ScanResult} instance
   * @throws java.io.IOException IOException
   * @throws ClientException Client Exception
   * @see ScanResult
   */
  public ScanResult scanStreamRemote(InputStream stream, long streamSize, int options)
    throws ClientException, IOException
  {
    // "STREAM" becomes the fileName of the returned result, since a stream has no path.
    return proceedRemoteScan(stream, streamSize, options, "STREAM");
  }
  public static final int SCANOPT_ARCHIVES = 0x01;
  public static final int SCANOPT_PACKED = 0x02;
  public static final int SCANOPT_EMAILS = 0x04;
  public static final int SCANOPT_DISINFECT = 0x08;
  public static final int SCANOPT_SPAMCHECK = 0x10;
  
  /**
   * Closes the client. After closing this object is no longer usable.
   * 
   * @throws java.io.IOException
   */
  public void close()
    throws IOException
  {
    // The reader and writer are closed without null checks, so a second call to close throws
    // NullPointerException.
    m_datain.close(); m_datain = null;
    m_dataout.close(); m_dataout = null;
    if (m_socket != null)
    {
      m_socket.close(); m_socket = null;
    }
  }
  
  // Proceeds remote scanning
  private ScanResult proceedRemoteScan(InputStream stream, long streamSize, int options, String fileName)
    throws ClientException, IOException
  {
    // disinfect is not supported with stream scanning
    if ((options & SCANOPT_DISINFECT) != 0) throw new ClientException(ClientException.ERROR_INVALIDOPTION, "Disinfect is not supported with remote scanning");
    // min stream size must be at least 8 bytes
    if (streamSize < 8) throw new ClientException(ClientException.ERROR_INVALIDOPTION, "Scanned file size is under 8 bytes");
    
    send("SCANREMOTE "+convertScanFlags(options)+" "+streamSize);
    byte[] buffer = new byte[8192];
    long i = 0;
    int n;
    while (i < streamSize)
    {
      n = stream.read(buffer, 0, (int)Math.min(buffer.length, streamSize - i));
      // A stream that ends before streamSize bytes leaves the server waiting for the rest, so the
      // connection is out of step after this exception.
      if (n <= 0) throw new ClientException(ClientException.ERROR_INVALIDOPTION, "Input buffer has no more data");
      m_dataout.write(buffer, 0, n);
      i += n;
    }
    // The CRLF is written after exactly the payload bytes and before the reply is read.
    m_dataout.writeBytes("\r\n");
    return processScanResult(fileName);
  }
  
  // Sends specified command to server
  private void send(String cmd)
    throws IOException
  {
    m_dataout.writeBytes(cmd+"\r\n");
  }
  
  // Reads a response from server
  private String[] response(int expectedCode, int subCount)
    throws ClientException, IOException
  {
    String line;
    do
    {
      // A line whose fourth character is '-' is a continuation line, so only the last line of a
      // multi-line reply is parsed.
      line = m_datain.readLine();
      if (line == null) throw new IOException("Connection closed by server");
    } while (line.length() > 4 && line.charAt(3) == '-');
    
    // The split limit keeps the last token intact even if it holds spaces, so with a limit of 5
    // the fifth field takes the rest of the line.
    String[] tokens = line.split(" ", subCount);
    if (tokens.length == 0)
      throw new ClientException(ClientException.ERROR_SYNTAXREPLY, "Invalid response received from server");
    // An expected code of 0 skips the check so the caller can branch on the code itself; a
    // non-numeric first token throws NumberFormatException rather than ClientException.
    if (expectedCode != 0 && expectedCode != Integer.parseInt(tokens[0]))
      throw new ClientException(ClientException.ERROR_SYNTAXREPLY, "Unexpected code "+tokens[0]+" was received from server");
        
    return tokens;
  }
  
  // Converts time
  private Calendar convertTime(String str)
  {
    // The field is in seconds since the epoch and is scaled to milliseconds; 0 or a negative value
    // means "no time" and gives null.
    long when = Long.parseLong(str);
    if (when > 0)
    {
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(when * 1000);
      return cal;
    }
    return null;
  }
  
  // Converts scan options
  private String convertScanFlags(int options)
  {
    // Client option bits are remapped to the server's flag values: DISINFECT 0x08 becomes 0x10 and
    // SPAMCHECK 0x10 becomes 0x40, so ARCHIVES|DISINFECT (0x09) is sent as "17".
    int flags = 0;
    if ((options & SCANOPT_ARCHIVES) != 0) flags |= 0x00000001;
    if ((options & SCANOPT_PACKED) != 0) flags |= 0x00000002;
    if ((options & SCANOPT_EMAILS) != 0) flags |= 0x00000004;
    if ((options & SCANOPT_DISINFECT) != 0) flags |= 0x00000010;
    if ((options & SCANOPT_SPAMCHECK) != 0) flags |= 0x00000040;
    return String.valueOf(flags);
  }
  
  // Processes response from server after a scan has proceeded
  private ScanResult processScanResult(String filePath)
    throws ClientException, IOException
  {
    String[] res = response(0, 100);
    int code = Integer.parseInt(res[0]);
    // Codes 220 to 227 are scan outcomes; anything else is turned into a ClientException below.
    if (code >= 220 && code <= 227)
    {
      ScanResult result = new ScanResult();
      result.fileName = filePath;
      result.status = ScanResult.STATUS_CLEAN;
      result.malwareName = null;
      result.malwareType = 0;

      // 220, 222 and 226 carry a type letter and a name; 223 carries only a name in field 1.
      if (code == 220 || code == 222 || code == 226)
      {
        // malware found
        if (res.length < 3) throw new ClientException(ClientException.ERROR_SYNTAXREPLY, "Invalid reply lenght "+res.length+" received from server for code "+code);
        result.malwareName = res[2];
        switch (res[1])
        {
          case "V": result.malwareType = ScanResult.THREAT_VIRUS; break;
          case "S": result.malwareType = ScanResult.THREAT_SPYWARE; break;
          case "W": result.malwareType = ScanResult.THREAT_ADWARE; break;
          case "D": result.malwareType = ScanResult.THREAT_DIALER; break;
          case "A": result.malwareType = ScanResult.THREAT_PUA; break;
          case "M": result.malwareType = ScanResult.THREAT_SPAM; break;
          case "P": result.malwareType = ScanResult.THREAT_PHISHING; break;
          // An unknown type letter leaves malwareType at 0.
          default: break;
        }
        if (code == 220) result.status = ScanResult.STATUS_DISINFECTFAILED;
        else if (code == 222) result.status = ScanResult.STATUS_INFECTED;
        else result.status = ScanResult.STATUS_DISINFECTED;
      }
      else if (code == 223)
      {
        if (res.length < 2) throw new ClientException(ClientException.ERROR_SYNTAXREPLY, "Invalid reply lenght "+res.length+" received from server for code "+code);
        result.malwareName = res[1];
        result.status = ScanResult.STATUS_SUSPICIOUS;
      }
      else if (code == 225) result.status = ScanResult.STATUS_ENCRYPTED;
      else if (code == 221) result.status = ScanResult.STATUS_INCOMPLETE;
      else if (code == 224) result.status = ScanResult.STATUS_CORRUPTED;
      else result.status = ScanResult.STATUS_CLEAN;

      return result;
    }
    // 401 and 403 both map to ERROR_SCAN_NOTFOUND, and 404 and 405 map to ERROR_INVALIDOPTION.
    switch (code)
    {
      case 401: throw new ClientException(ClientException.ERROR_SCAN_NOTFOUND, "File not found");
      case 402: throw new ClientException(ClientException.ERROR_SCAN_NOACCESS, "File access denied");
      case 403: throw new ClientException(ClientException.ERROR_SCAN_NOTFOUND, "File cannot be opened");
      case 404: throw new ClientException(ClientException.ERROR_INVALIDOPTION, "File is not a regular file"); 
      case 405: throw new ClientException(ClientException.ERROR_INVALIDOPTION, "File path is not absolute");
      default: throw new ClientException(ClientException.ERROR_SYNTAXREPLY, "Invalid reply received from server, code "+code);
    }
  }
  
  private Socket m_socket = null;
  private BufferedReader m_datain = null;
  private DataOutputStream m_dataout = null;
}
