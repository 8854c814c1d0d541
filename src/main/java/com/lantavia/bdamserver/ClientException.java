package com.lantavia.bdamserver;

/**
 * Exception thrown by Antimalware Server Client operations.
 */
public class ClientException extends Exception
{
  /**
   * The code is kept apart from the message so callers can branch on the ERROR_ constants.
   */
  public ClientException(int code)
  {
    super();
    m_code = code;
  }
  
  public ClientException(int code, String message)
  {
    super(message);
    m_code = code;
  }
  
  /**
   * Returns error code
   * @return error code
   * @see #ERROR_SYNTAXREPLY
   * @see #ERROR_INVALIDPARAM
   * @see #ERROR_INVALIDOPTION
   * @see #ERROR_SCAN_NOTFOUND
   * @see #ERROR_SCAN_NOACCESS
   */
  public int getCode() { return m_code; }
  
  /**
   * Invalid parameter error
   */
  public static final int ERROR_INVALIDPARAM = -1;
  /**
   * Response syntax error
   */
  public static final int ERROR_SYNTAXREPLY = -5;
  /**
   * Invalid option error
   */
  public static final int ERROR_INVALIDOPTION = -6;
  /**
   * File to scan not found
   */
  public static final int ERROR_SCAN_NOTFOUND = -7;
  /**
   * Access denied to file
   */
  public static final int ERROR_SCAN_NOACCESS = -8;
  
  /**
   * The codes are negative; processScanResult reports scan failure codes in the 4xx range through
   * these values.
   */
  private int m_code = 0;
}
