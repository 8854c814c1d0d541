/*
 * Checks how BDAMClient turns reply lines into results and errors by scripting the peer it talks
 * to. Each test first calls peer, which connects a new client to a thread that answers each
 * command line with the next scripted reply and records the line in m_received, so the test can
 * check what was sent. The tests cover reply codes mapped to statuses, type letters mapped to
 * threats, replies that must throw, multi-line replies, option values on the wire, and the wording
 * of ScanResult.toString.
 */
package com.lantavia.bdamserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The reply rules of BDAMClient, against a scripted peer.
 */
class ReplyRulesTest
{
  private BDAMClient m_client;
  /**
   * The peer thread fills this queue and the test thread reads it; poll waits up to five seconds
   * for a line.
   */
  private final BlockingQueue<String> m_received = new LinkedBlockingQueue<>();

  @AfterEach
  void close()
    throws IOException
  {
    // Stays null in scanResultWording, which never calls peer.
    if (m_client != null) m_client.close();
  }

  @Test
  void scanCodesGiveTheirStatus()
    throws Exception
  {
    // Each scan uses up one reply in order, so the n-th reply gives the n-th status below; only
    // 223 carries a name that is checked.
    peer("220 V n", "221", "223 Suspect.Name", "224", "225", "226 V n");
    int[] statuses = { ScanResult.STATUS_DISINFECTFAILED, ScanResult.STATUS_INCOMPLETE, ScanResult.STATUS_SUSPICIOUS,
      ScanResult.STATUS_CORRUPTED, ScanResult.STATUS_ENCRYPTED, ScanResult.STATUS_DISINFECTED };
    for (int status : statuses)
    {
      ScanResult result = m_client.scanFileLocal("/f", 0);
      assertEquals(status, result.status);
      if (status == ScanResult.STATUS_SUSPICIOUS) assertEquals("Suspect.Name", result.malwareName);
    }
  }

  @Test
  void typeLettersGiveTheirThreat()
    throws Exception
  {
    // The code is 222 every time, so only the letter after it decides the threat type.
    peer("222 V n", "222 S n", "222 W n", "222 D n", "222 A n", "222 M n", "222 P n");
    int[] threats = { ScanResult.THREAT_VIRUS, ScanResult.THREAT_SPYWARE, ScanResult.THREAT_ADWARE, ScanResult.THREAT_DIALER,
      ScanResult.THREAT_PUA, ScanResult.THREAT_SPAM, ScanResult.THREAT_PHISHING };
    for (int threat : threats) assertEquals(threat, m_client.scanFileLocal("/f", 0).malwareType);
  }

  @Test
  void badScanRepliesThrow()
    throws Exception
  {
    // 222 without a name and the unknown code 299 both count as malformed replies, while 402, 403
    // and 404 each map to their own error code.
    peer("222 V", "402", "403", "404", "299");
    int[] codes = { ClientException.ERROR_SYNTAXREPLY, ClientException.ERROR_SCAN_NOACCESS, ClientException.ERROR_SCAN_NOTFOUND,
      ClientException.ERROR_INVALIDOPTION, ClientException.ERROR_SYNTAXREPLY };
    for (int code : codes) assertCode(code, () -> m_client.scanFileLocal("/f", 0));
  }

  @Test
  void responseSkipsContinuationsAndChecksTheCode()
    throws Exception
  {
    // Lines with a dash after the code are skipped until one has a space, and the name comes from
    // that last line; a code the command does not expect, here 500 for server info, is a syntax
    // error.
    peer("227-first\r\n227-second\r\n222 V Last", "500 no");
    assertEquals("Last", m_client.scanFileLocal("/f", 0).malwareName);
    assertCode(ClientException.ERROR_SYNTAXREPLY, () -> m_client.getServerInfo());
  }

  @Test
  void serverInfoRejectsAnotherIndex()
    throws Exception
  {
    // The code is right, but the first field, 2, is not one the client accepts, so the call
    // throws.
    peer("200 2 0 0 0");
    assertCode(ClientException.ERROR_SYNTAXREPLY, () -> m_client.getServerInfo());
  }

  @Test
  void scanFlagsAreSentAsTheServersValues()
    throws Exception
  {
    peer("227", "227");
    m_client.scanFileLocal("/f", BDAMClient.SCANOPT_ARCHIVES | BDAMClient.SCANOPT_DISINFECT);
    // Only the combined number reaches the wire, so these two assertions pin down the values sent
    // for these flag sets.
    assertEquals("SCANFILE 17 /f", m_received.poll(5, TimeUnit.SECONDS));
    m_client.scanFileLocal("/f", BDAMClient.SCANOPT_SPAMCHECK | BDAMClient.SCANOPT_PACKED | BDAMClient.SCANOPT_EMAILS);
    assertEquals("SCANFILE 70 /f", m_received.poll(5, TimeUnit.SECONDS));
  }

  @Test
  void streamDisinfectIsRefusedBeforeSending()
    throws Exception
  {
    peer("227");
    // The call throws before writing anything: the first line the peer receives is the
    // scanFileLocal command, and the peer's single reply goes to that command.
    assertCode(ClientException.ERROR_INVALIDOPTION,
      () -> m_client.scanStreamRemote(new ByteArrayInputStream(new byte[16]), 16, BDAMClient.SCANOPT_DISINFECT));
    m_client.scanFileLocal("/f", 0);
    assertEquals("SCANFILE 0 /f", m_received.poll(5, TimeUnit.SECONDS));
  }

  @Test
  void scanResultWording()
  {
    assertEquals("clean", describe(ScanResult.STATUS_CLEAN, 0));
    assertEquals("encrypted", describe(ScanResult.STATUS_ENCRYPTED, 0));
    assertEquals("corrupted", describe(ScanResult.STATUS_CORRUPTED, 0));
    assertEquals("incomplete", describe(ScanResult.STATUS_INCOMPLETE, 0));
    assertEquals("suspicious to be infected by X", describe(ScanResult.STATUS_SUSPICIOUS, 0));
    assertEquals("was infected by virus X", describe(ScanResult.STATUS_DISINFECTED, ScanResult.THREAT_VIRUS));
    assertEquals("is infected by virus X", describe(ScanResult.STATUS_INFECTED, ScanResult.THREAT_VIRUS));
    assertEquals("is a potentially unwanted application X", describe(ScanResult.STATUS_INFECTED, ScanResult.THREAT_PUA));
    // Spam wording leaves out the name X.
    assertEquals("is a spam email", describe(ScanResult.STATUS_INFECTED, ScanResult.THREAT_SPAM));
    // Status 0 matches none of the known statuses.
    assertEquals("Unknown status", describe(0, 0));
  }

  private static String describe(int status, int type)
  {
    ScanResult result = new ScanResult();
    result.status = status;
    result.malwareType = type;
    result.malwareName = "X";
    return result.toString();
  }

  private static void assertCode(int code, Executable call)
  {
    assertEquals(code, assertThrows(ClientException.class, call).getCode());
  }

  // Connects m_client to a peer that records each command line, answers it with the next reply and,
  // once out of replies, waits for the client to close
  private void peer(String... replies)
    throws IOException
  {
    // The socket is bound to loopback on a free port with a backlog of one, so the client's
    // connect can finish before the thread calls accept.
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    Thread thread = new Thread(() ->
    {
      // Both resources close after one connection, so each peer serves exactly one client.
      try (ServerSocket listener = server; Socket socket = listener.accept())
      {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        for (String reply : replies)
        {
          // The peer reads a command before it answers, so a reply never arrives ahead of the
          // command it belongs to.
          m_received.add(in.readLine());
          socket.getOutputStream().write((reply+"\r\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        // Blocks until the client sends another line or closes, so the peer does not close the
        // socket while a test is still running.
        in.readLine();
      }
      catch (IOException e)
      {
        // the test has ended
      }
    });
    // As a daemon, a peer still waiting in readLine cannot keep the JVM alive.
    thread.setDaemon(true);
    thread.start();
    m_client = new BDAMClient("127.0.0.1", server.getLocalPort());
  }
}
