/*
 * Runs a background thread that queues bytes written into a send buffer, exchanges them with an
 * HTTP server, and holds the reply for parsing. Callers append data with the write methods, which
 * advance writePos. requestFlush seals everything written so far as one batch, and run sends it on
 * its next half-second pass through doHttpExchange. A successful exchange fills receiveBuffer,
 * sets responseReady and rewinds readPos; readString and readBytes then consume the reply, and
 * reset clears the ready flag. The status byte and lastActivityTime are shared with the caller's
 * thread and decide whether run attempts further exchanges.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class OnlineSyncThread extends Thread {
  /**
   * run and doHttpExchange set 8 on exceptions, doHttpExchange sets 7 on a rejected response
   * length and 5 on the stop byte, and run attempts no exchange while it holds 5 or 6.
   */
  private byte status;
  /**
   * Refreshed only by construction, a disabled reset and a successful exchange; after 150 s
   * without one, run stops exchanging and getStatus reports 1.
   */
  private long lastActivityTime;
  private boolean running;
  private boolean enabled;
  private boolean requesting;
  /**
   * Set after a failed exchange; once more than 5 s have passed since the last success, run folds
   * newly written bytes into the batch it resends.
   */
  private boolean retryPending = false;
  private boolean responseReady = false;
  private boolean active;
  private byte[] receiveBuffer = new byte[8092];
  private byte[] sendBuffer = new byte[8092];
  private int responseLength;
  private int sendLength;
  private boolean flushPending;
  private int readPos;
  private int writePos;
  public String url;
  private int requestMode; /* 0 = POST; 1 = GET */

  public OnlineSyncThread() {
    this.active = true;
    this.running = true;
    this.enabled = true;
    this.requesting = false;
    this.status = 0;
    this.lastActivityTime = System.currentTimeMillis();
    this.flushPending = false;
    this.readPos = 0;
    this.writePos = 0;
    this.requestMode = 0;
    this.start();
  }

  public final void shutdown() {
    this.running = false;
  }

  public final void enable() {
    this.enabled = true;
  }

  public final void disable() {
    this.enabled = false;
  }

  /**
   * Only when disabled does it rewind writePos and readPos and restart the 150 s window. In that
   * case active is raised at once unless an exchange is running, and otherwise run raises it on
   * its next pass. responseReady is cleared in every case.
   */
  public final void reset() {
    if (!this.enabled) {
      this.enabled = true;
      this.active = false;
      this.status = 0;
      this.lastActivityTime = System.currentTimeMillis();
      this.writePos = 0;
      this.readPos = 0;
      if (!this.requesting) {
        this.active = true;
      }
    }
    this.responseReady = false;
  }

  public final void run() {
    while (this.running) {
      try {
        long elapsed = System.currentTimeMillis() - this.lastActivityTime;
        if (this.enabled &&
          !this.requesting &&
          elapsed < 150000L &&
          this.status != 5 &&
          this.status != 6) {
          if (!this.active) this.active = true;
          // Example: a 10-byte batch failed and 4 more bytes were written since. Once elapsed
          // exceeds 5000 ms, the flush below makes sendLength 14, so the retry carries the new
          // bytes too.
          if (this.retryPending && elapsed > 5000L)
            this.flushPending = true;
          if (this.flushPending) {
            // A batch is sealed only when none is queued or something has been written; otherwise
            // flushPending stays set for a later pass. With sendLength and writePos both 0,
            // sendLength stays 0 and nothing is posted.
            if ((this.sendLength == 0 ||
                this.writePos > 0)) {
              this.sendLength = this.writePos;
              this.flushPending = false;
            }
          }
          /* Send pending data, or poll with GET while no response is buffered. */
          if (this.enabled && this.sendLength != 0 ||
            this.requestMode == 1 && this.responseLength <= 0) {
            // A successful exchange drops the sent batch and moves bytes written since to the
            // front. A failure keeps sendLength so the same bytes are resent, unless the server
            // said stop.
            if (this.doHttpExchange()) {
              this.responseReady = true;
              this.retryPending = false;
              // Example: with sendLength 10 and writePos 14, bytes 10 to 13 move to 0 to 3 and
              // writePos becomes 4, so data written during the send stays queued.
              System.arraycopy(this.sendBuffer, this.sendLength, this.sendBuffer, 0,
                this.writePos - this.sendLength);
              this.writePos -= this.sendLength;
              this.sendLength = 0;
            } else if (this.status != 5) {
              // Status 5 leaves retryPending clear, and the gate above then skips every pass until
              // status changes.
              this.retryPending = true;
            }
          }
        }
        try {
          Thread.sleep(500L);
        } catch (InterruptedException exception) {
          this.status = 8;
        }
      } catch (RuntimeException exception) {
        this.status = 8;
      }
    }
  }

  public final void requestFlush() {
    this.flushPending = true;
  }

  /* Reports status 1 once nothing has been received for too long. */
  public final byte getStatus() {
    if (System.currentTimeMillis() - this.lastActivityTime > 150000L)
      return 1;
    return this.status;
  }

  private boolean doHttpExchange() {
    HttpConnection connection = null;
    InputStream inputStream = null;
    OutputStream outputStream = null;
    try {
      if (this.requesting) return false;
      this.requesting = true;
      System.gc();
      connection = (HttpConnection) Connector.open(this.url);
      if (this.requestMode == 0) {
        connection.setRequestMethod("POST");
      } else {
        connection.setRequestMethod("GET");
      }
      connection.setRequestProperty("X-Online-Host", "@REDIRECT@");
      if (this.requestMode == 0) {
        connection.setRequestProperty("Content-Type", "application/binary");
        connection.setRequestProperty("Content-Length", "" + this.sendLength);
        outputStream = connection.openOutputStream();
        outputStream.write(this.sendBuffer, 0,
          this.sendLength);
        outputStream.flush();
      }
      // A non-OK reply fails the exchange through the catch below, and sendLength is kept so run
      // resends the batch.
      if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
        this.status = 7;
        throw new IOException();
      }
      inputStream = connection.openInputStream();
      // HttpConnection.getLength returns -1 when no length is declared, so such replies are
      // rejected here, as are replies larger than receiveBuffer. The finally block still closes
      // the streams.
      this.responseLength = (int) connection.getLength();
      if (this.responseLength < 0 ||
        this.responseLength > this.receiveBuffer.length) {
        this.responseLength = -1;
        this.status = 7;
        return false;
      }
      // A single read() may return fewer bytes than requested, so this reads until the declared
      // length has arrived; a response that ends early fails the exchange.
      new DataInputStream(inputStream).readFully(this.receiveBuffer, 0,
        this.responseLength);
      /* A single byte 3 from the server stops further exchanges. */
      if (this.responseLength == 1 &&
        this.receiveBuffer[0] == 3) {
        this.status = 5;
        return false;
      }
      this.lastActivityTime = System.currentTimeMillis();
      this.readPos = 0;
    } catch (Exception exception) {
      exception.printStackTrace();
      this.status = 8;
      return false;
    } finally {
      // Each close is guarded separately so a failing close does not skip the later ones. A close
      // failure sets status 8, but the method still returns true if the exchange itself succeeded.
      this.requesting = false;
      try {
        if (inputStream != null)
          inputStream.close();
      } catch (Exception ex) {
        ex.printStackTrace();
        this.status = 8;
      }
      try {
        if (outputStream != null)
          outputStream.close();
      } catch (Exception ex) {
        ex.printStackTrace();
        this.status = 8;
      }
      try {
        if (connection != null)
          connection.close();
      } catch (Exception ex) {
        ex.printStackTrace();
        this.status = 8;
      }
      System.gc();
    }
    return true;
  }

  public final void setRequestMode(int mode) {
    this.requestMode = mode;
  }

  /**
   * Stores value big-endian, most significant byte at writePos. The caller must keep writePos + 8
   * within sendBuffer.
   */
  public final void writeLong(long value) {
    this.sendBuffer[this.writePos + 7] = (byte) (255L & value);
    this.sendBuffer[this.writePos + 6] = (byte) ((65280L & value) >> 8);
    this.sendBuffer[this.writePos + 5] = (byte) ((16711680L & value) >> 16);
    this.sendBuffer[this.writePos + 4] = (byte) ((-16777216L & value) >> 24);
    this.sendBuffer[this.writePos + 3] = (byte) ((1095216660480L & value) >> 32);
    this.sendBuffer[this.writePos + 2] = (byte) ((280375465082880L & value) >> 40);
    this.sendBuffer[this.writePos + 1] = (byte) ((71776119061217280L & value) >> 48);
    this.sendBuffer[this.writePos] = (byte) ((-72057594037927936L & value) >> 56);
    this.writePos += 8;
  }

  public final void writeInt(int value) {
    TextUtils.packInt(value, this.sendBuffer, this.writePos);
    this.writePos += 4;
  }

  /**
   * Layout is a two-byte big-endian length followed by the UTF-8 bytes, the format readString
   * parses. Example: "abc" becomes 0, 3 and then its three bytes. Encoded lengths over 32767 turn
   * negative in the short cast, and readString rejects that prefix. If the encoding is
   * unavailable, nothing is written.
   */
  public final void writeString(String str) {
    try {
      byte[] stringBytes = str.getBytes("utf-8");
      short length = (short) stringBytes.length;
      this.sendBuffer[this.writePos + 1] = (byte) (255 & length);
      this.sendBuffer[this.writePos] = (byte) ((65280 & length) >> 8);
      this.writePos += 2;
      TextUtils.copyBytes(stringBytes, this.sendBuffer, 0,
        this.writePos, stringBytes.length);
      this.writePos += stringBytes.length;
    } catch (UnsupportedEncodingException exception) {
    }
  }

  public final void writeBytes(byte[] data) {
    System.arraycopy(data, 0, this.sendBuffer, this.writePos,
      data.length);
    this.writePos += data.length;
  }

  public final void writeBytes(byte[] data, int length) {
    System.arraycopy(data, 0, this.sendBuffer, this.writePos,
      length);
    this.writePos += length;
  }

  public final boolean isResponseReady() {
    return this.responseReady;
  }

  public final int getResponseLength() {
    return this.responseLength;
  }

  /**
   * Returns null when fewer than two bytes remain. The prefix is consumed before its length is
   * checked, so a length that overruns the reply also yields null but leaves readPos two bytes
   * further on. Example: responseLength 7, readPos 0 and prefix 5 read bytes 2 to 6 and leave
   * readPos at 7.
   */
  public final String readString() {
    if (this.readPos < 0 || this.readPos + 2 > this.responseLength)
      return null;
    short length = (short) (((255 & this.receiveBuffer[this.readPos]) << 8) |
      (255 & this.receiveBuffer[this.readPos + 1]));
    this.readPos += 2;
    String result = null;
    if (length < 0 || length > this.responseLength - this.readPos)
      return null;
    try {
      byte[] stringBytes = new byte[length];
      TextUtils.copyBytes(this.receiveBuffer, stringBytes, this.readPos,
        0, length);
      result = new String(stringBytes, "utf-8");
      this.readPos += length;
    } catch (UnsupportedEncodingException exception) {
    }
    return result;
  }

  /**
   * Clamps count to the unread bytes and to zero. Example: responseLength 10, readPos 8 and count
   * 5 return 2 bytes; after a rejected reply, with responseLength -1, the result is an empty
   * array.
   */
  public final byte[] readBytes(int count) {
    if (count > this.responseLength - this.readPos)
      count = this.responseLength - this.readPos;
    if (count < 0)
      count = 0;
    byte[] result = new byte[count];
    System.arraycopy(this.receiveBuffer, this.readPos, result,
      0, count);
    this.readPos += count;
    return result;
  }

}
