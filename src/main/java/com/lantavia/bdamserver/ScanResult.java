/*
 * Holds the outcome of one scan: the file name, a status flag and, for detections, the malware
 * name and threat code. toString turns these into a short phrase, testing clean, encrypted,
 * corrupted and incomplete, then infection flags, then suspicious, so when several bits are set
 * the earliest test wins.
 */
package com.lantavia.bdamserver;

/**
 * Scanning result storage.
 */
public class ScanResult
{
  public String fileName;
  
  /**
   * Zero matches no STATUS flag, so an unset result prints "Unknown status".
   */
  public int status = 0;
  public String malwareName;
  public int malwareType = 0;
  
  @Override
  public String toString()
  {
    if (status == STATUS_CLEAN)
      return "clean";
    else if ((status & STATUS_ENCRYPTED) != 0)
      return "encrypted";
    else if ((status & STATUS_CORRUPTED) != 0)
      return "corrupted";
    else if ((status & STATUS_INCOMPLETE) != 0)
      return "incomplete";
    else if ((status & (STATUS_DISINFECTED | STATUS_DISINFECTFAILED | STATUS_INFECTED)) != 0)
    {
      // Only the DISINFECTED bit gives past tense: status 0x20 reads "was infected by virus X",
      // 0x02 reads "is infected by virus X".
      String str = (status & STATUS_DISINFECTED) != 0 ? "was " : "is ";
      switch (malwareType)
      {
        case THREAT_VIRUS:    str += "infected by virus "+malwareName; break;
        case THREAT_SPYWARE:  str += "infected by spyware "+malwareName; break;
        case THREAT_ADWARE:   str += "infected by adware "+malwareName; break;
        case THREAT_DIALER:   str += "infected by dialer "+malwareName; break;
        case THREAT_PUA:      str += "a potentially unwanted application "+malwareName; break;
        case THREAT_SPAM:     str += "a spam email"; break;
        // Any other code, including THREAT_PHISHING and 0, uses the virus wording.
        default:              str += "infected by virus "+malwareName; break;
      }
      return str;
    }
    else if ((status & STATUS_SUSPICIOUS) != 0)
      return "suspicious to be infected by "+malwareName;
    return "Unknown status";
  }

  /**
   * Each status is a distinct single bit, which lets toString test them with masks.
   */
  public static final int STATUS_CLEAN = 0x00000001;
  public static final int STATUS_INFECTED = 0x00000002;
  public static final int STATUS_SUSPICIOUS = 0x00000004;
  public static final int STATUS_ENCRYPTED = 0x00000008;
  public static final int STATUS_CORRUPTED = 0x00000010;
  public static final int STATUS_DISINFECTED = 0x00000020;
  public static final int STATUS_DISINFECTFAILED = 0x00000040;
  public static final int STATUS_INCOMPLETE = 0x00000080;

  /**
   * Threat codes are sequential values rather than bits, so they are matched by switch.
   */
  public static final int THREAT_VIRUS = 0x01;
  public static final int THREAT_SPYWARE = 0x02;
  public static final int THREAT_ADWARE = 0x03;
  public static final int THREAT_DIALER = 0x04;
  public static final int THREAT_PUA = 0x05;
  public static final int THREAT_SPAM = 0x06;
  public static final int THREAT_PHISHING = 0x07;
}
