package com.lantavia.bdamserver;

import java.util.Calendar;

/**
 * Information storage related to server state.
 *
 * @see #licenseExpiration
 * @see #hasAntimalwareInfo
 * @see #antimalwareRecordsNumber
 * @see #antimalwareReleaseTime
 * @see #antimalwareUpdateLastAttempted
 * @see #antimalwareUpdateLastSucceeded
 * @see #antimalwareUpdateLastPerformed
 * @see #antimalwareUpdatesFailed
 * @see #antimalwareUpdateVersion
 * @see #antimalwareEngineVersion
 * @see #hasAntispamInfo
 * @see #antispamUpdateLastAttempted
 * @see #antispamUpdateLastSucceeded
 * @see #antispamUpdateLastPerformed
 * @see #antispamUpdatesFailed
 * @see #antispamUpdateVersion
 * @see #antispamEngineVersion
 */
public class ServerInfo
{
  /**
   * Last license expiration date-time; may be null.
   */
  public Calendar licenseExpiration = null;
  /**
   * Set to true when the INFO 1 reply has been parsed; the reply is required, so a returned
   * ServerInfo always has it set.
   */
  public boolean hasAntimalwareInfo = false;
  /**
   * Antimalware definitions latest release time; may be null.
   */
  public Calendar antimalwareReleaseTime = null;
  /**
   * Number of antimalware records in current signatures loaded
   * in antimalware engine.
   */
  public long antimalwareRecordsNumber = 0;
  /**
   * Last attempted time to update antimalware database.
   */
  public Calendar antimalwareUpdateLastAttempted = null;
  /**
   * Last succeeded update time of antimalware database.
   */
  public Calendar antimalwareUpdateLastSucceeded = null;
  /**
   * Last performed update time of antimalware database.
   */
  public Calendar antimalwareUpdateLastPerformed = null;
  /**
   * Number of failed antimalware update attempts.
   */
  public int antimalwareUpdatesFailed = 0;
  /**
   * Current version of the definitions.
   */
  public int antimalwareUpdateVersion = 0;
  /**
   * Current version of the antimalware engine.
   */
  public String antimalwareEngineVersion = "";
  
  /**
   * True only when the antispam engine version reported by INFO 3 is non-empty; the antispam
   * fields may still be filled when it is false.
   */
  public boolean hasAntispamInfo;
  /**
   * Last attempted time to update antispam database.
   */
  public Calendar antispamUpdateLastAttempted = null;
  /**
   * Last succeeded update time of antispam database.
   */
  public Calendar antispamUpdateLastSucceeded = null;
  /**
   * Last performed update time of antispam database.
   */
  public Calendar antispamUpdateLastPerformed = null;
  /**
   * Number of failed antispam update attempts.
   */
  public int antispamUpdatesFailed = 0;
  /**
   * Current antispam definitions version.
   */
  public int antispamUpdateVersion = 0;
  /**
   * Current version of the antispam engine.
   */
  public String antispamEngineVersion = "";
}
