/*
 * Mutable holder for one message's sender, subject, body, id, timestamp and read flag, initialized
 * empty.
 */
package unnamed;

public final class MessageItem {
  public MessageItem() {
    from = "";
    subject = "";
    body = "";
    id = 0;
    read = false;
  }

   
  public String from;
   
  public String subject;
   
  public String body;
   
  public int id;
   
  public long timestamp;
  public boolean read = false;
}
