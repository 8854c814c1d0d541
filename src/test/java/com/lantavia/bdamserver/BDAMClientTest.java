/*
 * Runs BDAMClient against an AntimalwareServer that each test starts on a free loopback port, fed
 * a signature file written into a temporary directory. start builds the file, then the server,
 * then the connected client, and stop closes the client before the server. The tests cover server
 * info taken from the signature file, local and remote file scans, disinfecting a file on disk,
 * stream scans cut to a given size, and closing a client built on an existing socket.
 */
package com.lantavia.bdamserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import antimalware.AntimalwareServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job of the client through the stand-in server.
 */
class BDAMClientTest
{
  @TempDir
  Path m_dir;
  private AntimalwareServer m_server;
  private BDAMClient m_client;

  @BeforeEach
  void start()
    throws IOException
  {
    File signatures = write("signatures.txt", "# test\n\nV Test.Virus bad virus bytes\nA Test.Unwanted unwanted bytes\n");
    // The server reports this modification time as the release time, which
    // serverInfoComesFromTheSignatures checks to the millisecond.
    assertTrue(signatures.setLastModified(1700000000000L));
    // Port 0 lets the system choose a free port, and getPort passes it on to the client.
    m_server = new AntimalwareServer(0, signatures);
    m_server.start();
    m_client = new BDAMClient("127.0.0.1", m_server.getPort());
  }

  @AfterEach
  void stop()
    throws IOException
  {
    m_client.close();
    m_server.close();
  }

  @Test
  void serverInfoComesFromTheSignatures()
    throws Exception
  {
    ServerInfo info = m_client.getServerInfo();
    assertEquals(2, info.antimalwareRecordsNumber);
    assertEquals(1700000000000L, info.antimalwareReleaseTime.getTimeInMillis());
    assertFalse(info.hasAntispamInfo);
    assertNull(info.licenseExpiration);
  }

  @Test
  void scanFileLocalFindsAndDisinfects()
    throws Exception
  {
    File file = write("an infected file", "head bad virus bytes tail");
    ScanResult result = m_client.scanFileLocal(file.getAbsolutePath(), 0);
    assertEquals(ScanResult.STATUS_INFECTED, result.status);
    assertEquals(ScanResult.THREAT_VIRUS, result.malwareType);
    assertEquals("Test.Virus", result.malwareName);

    result = m_client.scanFileLocal(file.getAbsolutePath(), BDAMClient.SCANOPT_DISINFECT);
    assertEquals(ScanResult.STATUS_DISINFECTED, result.status);
    // Disinfection cut the matched bytes out of the file on disk and kept the text on both sides,
    // so the two spaces are left next to each other.
    assertEquals("head  tail", new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));

    // A relative path is refused with ERROR_INVALIDOPTION.
    ClientException e = assertThrows(ClientException.class, () -> m_client.scanFileLocal("relative.txt", 0));
    assertEquals(ClientException.ERROR_INVALIDOPTION, e.getCode());
  }

  @Test
  void scanFileRemoteSendsTheFile()
    throws Exception
  {
    File file = write("clean.txt", "nothing to see here");
    // A directory cannot be sent, so the call throws.
    assertThrows(ClientException.class, () -> m_client.scanFileRemote(m_dir.toString(), 0));
    assertEquals(ScanResult.STATUS_CLEAN, m_client.scanFileRemote(file.getPath(), 0).status);

    // each call closes the file it sent (counted where /proc lists the open files)
    String[] open = new File("/proc/self/fd").list();
    // If a sent file stayed open, twenty calls would leave twenty extra descriptors; the check is
    // skipped where /proc/self/fd cannot be listed and list returns null.
    for (int i = 0; i < 20; i++) m_client.scanFileRemote(file.getPath(), 0);
    if (open != null) assertEquals(open.length, new File("/proc/self/fd").list().length);
  }

  @Test
  void scanStreamRemoteSendsTheAnnouncedBytes()
    throws Exception
  {
    byte[] data = "some unwanted bytes".getBytes(StandardCharsets.ISO_8859_1);
    ScanResult result = m_client.scanStreamRemote(new ByteArrayInputStream(data), data.length, 0);
    assertEquals(ScanResult.STATUS_INFECTED, result.status);
    assertEquals(ScanResult.THREAT_PUA, result.malwareType);

    // the signature lies past the size given, so only clean bytes are scanned
    assertEquals(ScanResult.STATUS_CLEAN, m_client.scanStreamRemote(new ByteArrayInputStream(data), 9, 0).status);
    // The first nine bytes, "some unwa", hold no signature, and the next command still gets its
    // own reply, so the shortened exchange kept the connection in step.
    assertEquals(2, m_client.getServerInfo().antimalwareRecordsNumber);

    // A size of seven makes the call throw, while the size of nine above was accepted.
    assertThrows(ClientException.class, () -> m_client.scanStreamRemote(new ByteArrayInputStream(data), 7, 0));
  }

  @Test
  void closeClosesTheSocket()
    throws IOException
  {
    Socket socket = new Socket("127.0.0.1", m_server.getPort());
    // This constructor takes a socket that is already connected, and close has to close that
    // socket too.
    new BDAMClient(socket).close();
    assertTrue(socket.isClosed());
  }

  private File write(String name, String text)
    throws IOException
  {
    return Files.write(m_dir.resolve(name), text.getBytes(StandardCharsets.ISO_8859_1)).toFile();
  }
}
