/*
 * Performs one blocking HTTP exchange over the MIDP Connector and reports the outcome through
 * callbacks. sendGet appends the form-encoded body to the URL as a query string and always replies
 * to the listener. sendPost writes the body, then routes most replies through the RequestManager's
 * dispatchResponse, keyed by the manager's own requestType, and uses the listener only for a
 * non-200 status or a thrown exception. Both paths end in close, which releases whatever was
 * opened. The requestType given to the constructor is echoed back in each listener call so the
 * receiver can tell requests apart.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * A HTTP Post/Get request;
 */
public final class HttpRequest {

  public String url = "";
  public String body = "";
  private RequestManager dispatcher; // result dispatcher ....
  public ResultListener listener;
  /**
   * Echoed to the listener; sendPost also compares it with 1055 to choose a raw-header reply and a
   * size-related error text.
   */
  private int requestType = -1;
  public int method = -1;
  public static int METHOD_POST = 100;
  public static int METHOD_GET = 200;

  public HttpRequest(RequestManager dispatcher, ResultListener listener, int requestType) {
    this.dispatcher = dispatcher;
    this.listener = listener;
    this.requestType = requestType;
  }

  /**
   * Returns with no callback at all when url or body is null, so a caller waiting on onResult
   * hears nothing in that case.
   */
  public final void sendGet(String url, String body) {
    if (url == null || body == null) {
      return;
    }
    HttpConnection conn = null;
    InputStream input = null;
    try {// GetConnection
      conn = (HttpConnection) Connector.open(url + "?" + body);
      conn.setRequestMethod(HttpConnection.GET);
      conn.setRequestProperty("User-Agent", "Mozilla/4.0");
      conn.setRequestProperty("Content-Language", "en-US");
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

      int respCode = conn.getResponseCode();
      // Any status other than 200 is reported as 400, with a fixed text and that text's bytes as
      // the data.
      if (respCode != HttpConnection.HTTP_OK) {
        // no response
        listener.onResult(requestType, HttpConnection.HTTP_BAD_REQUEST, "server busy.....", new String("server busy.....").getBytes());
      } else {
        // read the whole body and hand it to the listener
        input = conn.openInputStream();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        int i;
        // Reads one byte at a time until end of stream, so the body length need not be known in
        // advance.
        while ((i = input.read()) != -1) {
          raw.write(i);
        }
        byte[] body_byte = raw.toByteArray();
        listener.onResult(requestType, respCode, new String(body_byte, "UTF-8"), body_byte);
      }
    } catch (Exception e) {
      e.printStackTrace();
      // Failures reach the listener as 400 with null data, so receivers must not assume data is
      // present.
      listener.onResult(requestType, HttpConnection.HTTP_BAD_REQUEST, "server busy....." + e.toString(), null);
    } finally {
      close(conn, input, null);
    }
  }

  public final void sendPost(String url, String body) {
    if (url == null || body == null) {
      return;
    }

    HttpConnection conn = null;
    OutputStream out = null;
    InputStream input = null;

    try {// PostConnection
      conn = (HttpConnection) Connector.open(url);
      conn.setRequestMethod(HttpConnection.POST);
      conn.setRequestProperty("User-Agent", "Mozilla/4.0");
      conn.setRequestProperty("Content-Language", "en-US");
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      // Content-Length is the body's character count.
      conn.setRequestProperty("Content-Length", String.valueOf(body.length()));

      out = conn.openOutputStream();
      out.write(body.getBytes());
      out.flush();

      int respCode = conn.getResponseCode();
      if (respCode == HttpConnection.HTTP_OK) {

        // get back response (success or failure body)...
        String serverReturnKey = "X-Velletia-Response_Code";
        // On a 200 the application status travels in this custom header, not in the HTTP status;
        // without the header the reply is dispatched as a server error and the body is never read.
        String serverReturnCode = conn.getHeaderField(serverReturnKey);
        if (serverReturnCode == null) {
            // server error
            dispatcher.dispatchResponse(dispatcher.requestType, HttpConnection.HTTP_BAD_REQUEST, "server error", null);
        } else {
          // A non-numeric header makes parseInt throw, which lands in the catch below and reaches
          // the listener instead of the dispatcher.
          int code = Integer.parseInt(serverReturnCode);
					
          input = conn.openInputStream();

          // read the whole body, growing the buffer in 5 KB steps
          int size = 0;
          int len = 5 * 1024;
          byte[] raw = new byte[len];
          int i;
          // The buffer starts at 5120 bytes and grows by 5120 whenever it is full: a 12000-byte
          // body grows it at 5120 and again at 10240, ending at 15360, and the copy below trims it
          // to exactly 12000 bytes.
          while ((i = input.read()) != -1) {
            if (size == len) {
              byte[] newbuf = new byte[len];
              System.arraycopy(raw, 0, newbuf, 0, len);
              raw = new byte[len += 5 * 1024];
              System.arraycopy(newbuf, 0, raw, 0, newbuf.length);
            }
            raw[size++] = (byte) i;
          }
				
          byte[] body_byte = new byte[size];
          System.arraycopy(raw, 0, body_byte, 0, size);
          String msg;
          if (code == HttpConnection.HTTP_BAD_REQUEST) {
            msg = new String(body_byte, "UTF-8");
            // client error
            dispatcher.dispatchResponse(dispatcher.requestType, HttpConnection.HTTP_BAD_REQUEST, msg, null);
          } else if (code == HttpConnection.HTTP_PAYMENT_REQUIRED) {
            // Code 402 is passed on only when the manager's type is 1000, the login request. For
            // any other type the app switches the canvas to screen 4 and nothing is dispatched;
            // the login screen is created first so it exists.
            if (dispatcher.requestType == 1000) {
              msg = new String(body_byte, "UTF-8");
              // auth error
              dispatcher.dispatchResponse(dispatcher.requestType, code, msg, body_byte);
            } else {// no authorization, go to login screen
              LoginScreen.getInstance();
              (MainCanvas.getInstance()).currentScreen = 4;
              (MainCanvas.getInstance()).repaint();
            }
          } else if (requestType == 1055) {
            // For request type 1055 the message is the header's code string rather than the
            // decoded body, and the bytes are passed on unchanged.
            dispatcher.dispatchResponse(dispatcher.requestType, code, serverReturnCode, body_byte);
          } else {
            msg = new String(body_byte, "UTF-8");
            dispatcher.dispatchResponse(dispatcher.requestType, code, msg, body_byte);
          }
        }
      } else {
        // server error
        listener.onResult(requestType, HttpConnection.HTTP_BAD_REQUEST, "server busy.....no response", null); 
      }
    } catch (Exception e) {
        String msg = "server busy.....";
        msg += (e.toString());
        // For type 1055 the exception text is replaced by a fixed size message.
        if (requestType == 1055) {
          msg = "size too big.....";
        }
        listener.onResult(requestType, HttpConnection.HTTP_BAD_REQUEST, msg, null);
    } finally {
      close(conn, input, out);
    }
  }

  // closes what a request opened, on success and failure alike
  private static void close(HttpConnection conn, InputStream input, OutputStream out) {
    // All three closes share one try, so an IOException from one of them skips the closes after
    // it.
    try {
      if (conn != null) {
        conn.close();
      }
      if (input != null) {
        input.close();
      }
      if (out != null) {
        out.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
