package unnamed;

public final class MessageItem {
  public MessageItem() {
    title = "";
    body = "";
    sender = "";
    status = 0;
    read = false;
  }

   
  public String title;
   
  public String body;
   
  public String sender;
   
  public int status;
   
  public long timestamp;
  public boolean read = false;
}
