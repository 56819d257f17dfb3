/*
 * Sends one mail per record over an SMTP connection built from the host, contenttype and charset
 * parameters, taking from, fromname, subject, body and sendto from the record. open reads the
 * limits and opens the first connection. putRecord replaces the connection every max records and
 * after send failures, and close releases it.
 */
package is.meldetix.datapump;

/**
 * DataTarget sending each record as an e-mail.
 */
public class EmailDataTarget extends DataTargetImpl
{
  private is.meldetix.net.SMTP mail;
  private int count;
  private int maxcount, max;
  private int retry, retry_interval;


  public EmailDataTarget() {}
  
  
  public void open() throws DataException
  {
    // Defaults are max -1 and six retries spaced ten seconds apart; retry_interval is counted in
    // seconds.
    this.max = getParameterInt("max", -1);
    this.retry = getParameterInt("retry", 6);
    this.retry_interval = getParameterInt("retry_interval", 10);
    try {
      this.mail = getSMTP();
    } catch (java.io.IOException e) { throw new DataException(e); }
  }
  

  public void close() throws DataException
  {
    try { if (this.mail != null) this.mail.close(); } 
    catch (java.io.IOException e) {}
  }
  
  
  private final is.meldetix.net.SMTP getSMTP() throws java.io.IOException
  {
    // Prepare the host, if any
    String host = getParameter("host");
    if (host.equals(""))
      host = null;

    is.meldetix.net.SMTP mail = new is.meldetix.net.SMTP(host);    

    // Prepare any special contenttype
    String contenttype = getParameter("contenttype");
    if (!contenttype.equals(""))
      mail.setContentType(contenttype);
    
    // Prepare any specific charset
    String charset = getParameter("charset");
    if (!charset.equals(""))
      mail.setCharset(charset);

    log.debug("opening new socket");
    return mail;
  }
  
  
  private final void sendMail(java.util.Hashtable h, is.meldetix.net.SMTP mail) 
    throws java.io.IOException
  {
    mail.setFrom((String) h.get("from"));
    
    String fromname = (String) h.get("fromname");
    if (fromname != null)
      mail.setFromName(fromname);
    
    mail.setSubject((String) h.get("subject"));
    mail.setBody((String) h.get("body"));

    mail.send((String) h.get("sendto"));
  }
  
  
  private static final void sleep(long ms)
  {
    try { Thread.sleep(ms); } catch (InterruptedException e) {}
  }


  
  /**
   * Send the record as a mail, reconnecting after "max" mails and retrying on I/O errors.
   */
  public void putRecord(java.util.Hashtable h) throws DataException 
  {
    String sendto = (String) h.get("sendto");
    try {
      this.maxcount++;
      this.count++;
      // With the default max of -1 this holds on every call, so each record gets a fresh
      // connection. With max 3, the counter reaches 3 on every third record. The new connection is
      // opened before the old one is closed.
      if (this.maxcount >= max) {
        is.meldetix.net.SMTP temp = getSMTP();
        close();
        this.mail = temp;
        this.maxcount = 0;
      }
      
      try { sendMail(h, mail); } 
      catch (is.meldetix.net.SMTPException e1) { 
        log.warn("["+count+"] Skipping: "+sendto+" ("+e1.getMessage()+")");
        close();
        this.mail = getSMTP();
        this.maxcount = 0;
      }
    } catch (java.io.IOException e) {
      log.warn("["+count+"] "+sendto+", retrying... ("+e.getMessage()+")");
      
      boolean success = false;
      // Each try waits retry_interval seconds, rebuilds the connection and resends. After retry
      // failed tries, the last IOException is wrapped together with the running record count and
      // the recipient.
      for (int i=0; i<retry; i++) {
        sleep(retry_interval*1000);
        try { 
          close();
          this.mail = getSMTP();
          sendMail(h, mail);
          success = true;
          break;
        } catch (java.io.IOException e2) { e = e2; }
      }
      if (!success)
        throw new DataException("["+count+"] "+sendto, e);
    }
  }
}
