/*
 * Wraps a socket connection to a datastore server around one growable byte buffer, which holds the
 * request being built and later the reply packet just read. A caller starts a packet with
 * writeReq, appends tagged values with the write methods, then calls request, which sends the
 * packet, reads the reply into the same buffer and turns an error reply into an SQLException. Each
 * value begins with a tag byte whose bits select null, a short inline length, a two-byte length, a
 * blob header or a zero-terminated string. Row replies are read column by column: readColumn
 * rewinds to a marked row start or skips forward as needed. Strings and streams too large for one
 * packet travel as a run of chunk packets, each exchanged through request. Streams built from a
 * parent share its socket streams, encoder and decoder.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.Packer;
import com.borland.datastore.ReadAheadInputStream;
import com.borland.datastore.StringDecoder;
import com.borland.datastore.StringEncoder;
import com.borland.dx.dataset.Variant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class Stream
{
  /**
   * Offset of the next byte to read or write in buffer; send and the packet builders treat it as
   * the packet length so far.
   */
  private int position;
  /**
   * Number of valid bytes received into buffer by readPacket; chunk readers take everything from
   * position up to here.
   */
  private int bufferLimit;
  private byte[] buffer;
  private OutputStream out;
  private InputStream in;
  private Socket socket;
  /**
   * Zero-based index of the column that position currently points at within the current row.
   */
  private int columnIndex;
  /**
   * Buffer offset where the current row starts; resetPosition(false) returns here so earlier
   * columns can be read again.
   */
  private int markPosition;
  private int[] columnTypes;
  /**
   * Per-column holders used only in typed mode; only date, time and timestamp slots are filled,
   * the rest stay null.
   */
  private Variant[] variants;
  private StringEncoder encoder;
  private StringDecoder decoder;
  private BlobStream blobStream;
  private int protocolVersion;
  /**
   * Typed mode, set by setTypedMode; readColumn then decodes temporal columns into the variants
   * array instead of the caller's Variant.
   */
  private boolean extended;
  /**
   * True for protocol versions below 14, where a zero-terminated string ends with two zero bytes
   * instead of three.
   */
  private boolean legacyProtocol;
  // Bytes the server sends first to identify itself
  private static final byte[] handshakeHeader = {-77, -40, 15, -15};

  // Date, time and timestamp columns (types 13, 14, 15) get their own Variant
  private void initVariants(int[] types)
  {
    // The first pass stops at the first temporal column; when there is none the method returns
    // without touching variants.
    int found = 0;
    for (int i = 0; (i < types.length) && (found == 0); i++)
    {
      int type = types[i];
      found = (Variant.DATE == type) || (Variant.TIME == type) || (Variant.TIMESTAMP == type) ? 1 : 0;
    }
    if (found == 0)
      return;
    this.variants = new Variant[types.length];
    for (int i = 0; i < types.length; i++)
    {
      int type = types[i];
      if ((Variant.DATE == type) || (Variant.TIME == type) || (Variant.TIMESTAMP == type))
        this.variants[i] = new Variant();
    }
  }

  /**
   * Reads the server's first packet, checks that it starts with handshakeHeader and then carries
   * protocol version 2; any mismatch or I/O error closes the stream before reporting through
   * SqlState.
   */
  private final void handshake()
    throws SQLException
  {
    try
    {
      readPacket();
      byte[] header = new byte[handshakeHeader.length];
      read(header, 0, header.length);
      for (int i = 0; i < handshakeHeader.length; i++)
        if (handshakeHeader[i] != header[i])
        {
          close();
          SqlState.communicationFailure();
        }
      int version = readPackedInt();
      if (version != 2)
      {
        close();
        SqlState.versionMismatch(version, 2);
      }
    }
    catch (IOException e)
    {
      close();
      SqlState.ioFailure(e);
    }
  }

  /**
   * Opens the socket, maps a "Connection refused" message to a connection-refused error and other
   * I/O errors to an I/O failure, then performs the handshake.
   */
  static final Stream connect(String host, int port)
    throws SQLException
  {
    Socket socket = null;
    try
    {
      socket = new Socket(host, port);
    }
    catch (IOException e)
    {
      String message = e.getMessage();
      if ((message != null) && (message.startsWith("Connection refused")))
        SqlState.connectionRefused(host, port);
      else
        SqlState.ioFailure(e);
    }
    Stream stream = null;
    try
    {
      stream = new Stream(socket);
      // The handshake may wait at most 20000 ms for the server; afterwards a timeout of 0 makes
      // later reads wait without limit.
      socket.setSoTimeout(20000);
      stream.handshake();
      socket.setSoTimeout(0);
      return stream;
    }
    catch (IOException e)
    {
      if (stream != null)
        stream.close();
      SqlState.ioFailure(e);
    }
    return null;
  }

  /**
   * Sends the packet built since writeReq and reads the reply; on return position is 5, at the
   * reply's code byte.
   */
  public final void request()
    throws SQLException
  {
    try
    {
      send();
      if (!readPacket())
        SqlState.communicationFailure();
      // Reply code 66 marks an error reply carrying a reason string followed by an SQL state
      // string.
      if (this.buffer[this.position] == 66)
      {
        this.position += 1;
        String reason = readString();
        String sqlState = readString();
        throw new SQLException(reason, sqlState);
      }
    }
    catch (IOException e)
    {
      SqlState.ioFailure(e);
    }
  }

  // A packet starts with the marker -73 and a 4 byte total length
  final boolean readPacket()
    throws IOException
  {
    // Reads until at least the 5 header bytes are present, then keeps reading until the packet's
    // total length, which counts the header, has arrived. Returns false on end of stream.
    this.bufferLimit = 0;
    while (this.bufferLimit < 5)
    {
      int count = this.in.read(this.buffer, this.bufferLimit, this.buffer.length - this.bufferLimit);
      if (count < 0)
        return false;
      this.bufferLimit += count;
    }
    this.position = 0;
    if (this.buffer[(this.position++)] != -73)
      throw new IOException(Res.bundle.getString(32));
    // Total length of the packet, header included; anything below 5 cannot hold the header and is
    // rejected.
    int length = readPackedInt();
    if (length < 5)
      throw new IOException(Res.bundle.getString(32));
    while (this.bufferLimit < length)
    {
      if (this.bufferLimit >= this.buffer.length)
      {
        // grow copies only the bytes below position, so position is moved to bufferLimit to keep
        // every received byte, then set back to 5, just past the header.
        this.position = this.bufferLimit;
        grow(1);
        this.position = 5;
      }
      int count = this.in.read(this.buffer, this.bufferLimit, this.buffer.length - this.bufferLimit);
      if (count < 0)
        return false;
      this.bufferLimit += count;
    }
    return true;
  }

  /**
   * Writes the packet length, which is position, into bytes 1 to 4, sends bytes 0 to position and
   * resets position for the next packet.
   */
  public final void send()
    throws IOException
  {
    Packer.packInt(this.buffer, 1, this.position);
    this.out.write(this.buffer, 0, this.position);
    this.position = 0;
  }

  /**
   * A tag byte with bit 0x80 set is a one-byte null; otherwise the column type picks the decoder,
   * and an unknown type reads nothing.
   */
  final void readValue(int type, Variant value, Calendar calendar)
    throws SQLException
  {
    if ((this.buffer[this.position] & 0x80) != 0)
    {
      value.setAssignedNull();
      this.position += 1;
    }
    else
    {
      switch (type)
      {
      case Variant.BYTE:
        value.setByte(readByte());
        break;
      case Variant.SHORT:
        value.setShort(readShort());
        break;
      case Variant.INT:
        value.setInt(readInt());
        break;
      case Variant.LONG:
        value.setLong(readLong());
        break;
      case Variant.FLOAT:
        value.setFloat(readFloat());
        break;
      case Variant.DOUBLE:
        value.setDouble(readDouble());
        break;
      case Variant.BIGDECIMAL:
        value.setBigDecimal(readBigDecimal());
        break;
      case Variant.BOOLEAN:
        value.setBoolean(readBoolean());
        break;
      case Variant.INPUTSTREAM:
        readInputStream(value, Variant.INPUTSTREAM, false);
        break;
      case Variant.DATE:
        readDate(value, calendar);
        break;
      case Variant.TIME:
        readTime(value, calendar);
        break;
      case Variant.TIMESTAMP:
        readTimestamp(value, calendar);
        break;
      case Variant.STRING:
        value.setString(readString());
        break;
      case Variant.OBJECT:
        readBinaryObject(value);
        break;
      case Variant.BYTE_ARRAY:
        byte[] bytes = readBytes();
        value.setByteArray(bytes, bytes.length);
        break;
      default:
        break;
      }
    }
  }

  /**
   * Reads the 1-based column of the current row. Going back rewinds to markPosition and skips
   * forward from column 0, so reading columns in ascending order avoids rescanning. For example,
   * reading column 3 and then column 2 rewinds to the row start and skips column 1.
   */
  final Variant readColumn(int column, int type, Variant value, Calendar calendar)
    throws SQLException
  {
    int index = column - 1;
    Variant callerValue = value;
    this.blobStream.setOffset(index);
    if ((index < 0) || (index >= this.columnTypes.length))
      SqlState.invalidColumnIndex();
    if (index < this.columnIndex)
      resetPosition(false);
    while (index > this.columnIndex)
      skipValue();
    int columnType = this.columnTypes[index];
    // In typed mode a temporal value goes into that column's own Variant, and the caller's Variant
    // only receives assigned-null or the int 1 to signal whether a value is present.
    if ((this.extended) && ((Variant.DATE == columnType) || (Variant.TIME == columnType) || (Variant.TIMESTAMP == columnType)))
      value = this.variants[index];
    readValue(columnType, value, calendar);
    if ((this.extended) && ((Variant.DATE == columnType) || (Variant.TIME == columnType) || (Variant.TIMESTAMP == columnType)))
      if (value.isNull())
        callerValue.setAssignedNull();
      else
        callerValue.setInt(1);
    // A requested type that differs from the stored column type is converted in place on the
    // Variant that is returned.
    if (type != columnType)
      BResult.applyStreamConversion(value, type);
    this.columnIndex += 1;
    return value;
  }

  /**
   * With mark true, records the current position as the row start; with false, rewinds to it. Both
   * set columnIndex to column 0.
   */
  final void resetPosition(boolean mark)
  {
    this.columnIndex = 0;
    if (mark)
      this.markPosition = this.position;
    else
      this.position = this.markPosition;
  }

  /**
   * Moves past the unread columns of the current row and marks the next row's start, so it must be
   * called once per row before reading the next one.
   */
  final void skipRemaining()
  {
    while (this.columnTypes.length > this.columnIndex)
      skipValue();
    resetPosition(true);
  }

  /**
   * Derives the value's encoded size from its tag byte without decoding it. Tag 0x25 is inline
   * with 5 data bytes, so 6 bytes are skipped; tag 0x10 followed by 0x01 0x02 has length 258, so
   * 261 bytes are skipped. An unrecognised tag skips nothing but still counts as a column.
   */
  private final void skipValue()
  {
    int tag = this.buffer[this.position];
    int length;
    if ((tag & 0x80) != 0)
      length = 1;
    else if ((tag & 0x20) == 32)
      length = (tag & 0x1F) + 1;
    else if ((tag & 0x10) == 16)
      length = ((this.buffer[(this.position + 1)] & 0xFF) << 8 | this.buffer[(this.position + 2)] & 0xFF) + 3;
    else if ((tag & 0x8) == 8)
      length = Packer.getBlobHeaderLength(this.buffer, this.position);
    else if (tag == 0)
      length = stringSkipLength();
    else
      length = 0;
    this.position += length;
    this.columnIndex += 1;
  }

  // Length up to and including the zero terminator (two zero bytes, or three in the newer protocol)
  private final int stringSkipLength()
  {
    // Example in the legacy protocol with bytes 0, 5, 0, 0 at position: i checks the 5, then both
    // zeros, stopping on the last zero; after i++ the result is 4, the tag and terminator
    // included.
    int i = this.position;
    if (this.legacyProtocol)
      while ((this.buffer[(++i)] != 0) || (this.buffer[(++i)] != 0));
    else
      while ((this.buffer[(++i)] != 0) || (this.buffer[(++i)] != 0) || (this.buffer[(++i)] != 0));
    i++;
    return i - this.position;
  }

  final void readBinaryObject(Variant value)
    throws SQLException
  {
    readInputStream(value, Variant.OBJECT, false);
  }

  /**
   * Java-serializes the object into memory and sends the bytes as a stream value, so large objects
   * can go out in chunks.
   */
  final void writeObject(Object object)
    throws SQLException
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(this.buffer.length - this.position);
      ObjectOutputStream objectOut = new ObjectOutputStream(bytes);
      objectOut.writeObject(object);
      objectOut.close();
      writeInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }
    catch (IOException e)
    {
      SqlState.ioFailure(e);
    }
  }

  /**
   * The tag's low five bits give the payload length; if bytes remain after the long, they hold 4
   * bytes of nanoseconds.
   */
  final void readTimestamp(Variant value, Calendar calendar)
  {
    int start = this.position;
    int length = this.buffer[(this.position++)] & 0x1F;
    long millis = readLong();
    // Below protocol version 327680, times travel shifted by a zone offset; reads undo the shift
    // that the write methods apply, so a value written and read with the same calendar
    // round-trips.
    if (this.protocolVersion < 327680)
      if (calendar == null)
        millis += Variant.getTimeZoneOffset();
      else
        millis -= calendar.getTimeZone().getRawOffset();
    int nanos = 0;
    if (start + length > this.position)
    {
      nanos = Packer.unpackInt(this.buffer, this.position);
      this.position += 4;
    }
    // In typed mode the per-column Variant is set directly, without first setting it to null.
    if (!this.extended)
      value.setTimestamp(null);
    value.setTimestamp(millis, nanos);
  }

  final void readTime(Variant value, Calendar calendar)
  {
    long millis = readLong();
    if (this.protocolVersion < 327680)
      if (calendar == null)
        millis += Variant.getTimeZoneOffset();
      else
        millis -= calendar.getTimeZone().getRawOffset();
    if (!this.extended)
      value.setTime(null);
    value.setTime(millis);
  }

  final void readDate(Variant value, Calendar calendar)
  {
    long millis = readLong();
    if (this.protocolVersion < 327680)
      if (calendar == null)
        millis += Variant.getTimeZoneOffset();
      else
        millis -= calendar.getTimeZone().getRawOffset();
    if (!this.extended)
      value.setDate(null);
    value.setDate(millis);
  }

  /**
   * A null timestamp is the single tag byte -64. Otherwise a tag byte is reserved, the long and
   * any non-zero nanos are written, and the tag is patched to 32 plus the payload size; if the
   * long took 9 bytes and nanos follow, the payload is 13 and the tag is 45.
   */
  final void writeTimestamp(Timestamp timestamp, Calendar calendar)
  {
    if (timestamp == null)
    {
      if (this.position >= this.buffer.length)
        grow(1);
      this.buffer[(this.position++)] = -64;
    }
    else
    {
      // 14 covers the reserved tag, the long and 4 bytes of nanos.
      if (this.position + 14 > this.buffer.length)
        grow(14);
      int start = this.position++;
      long millis = timestamp.getTime();
      if (this.protocolVersion < 327680)
        if (calendar == null)
          millis -= Variant.getTimeZoneOffset();
        else
          millis += calendar.getTimeZone().getRawOffset();
      writeLong(millis);
      int nanos = timestamp.getNanos();
      if (nanos != 0)
      {
        Packer.packInt(this.buffer, this.position, nanos);
        this.position += 4;
      }
      this.buffer[start] = ((byte)(32 + (this.position - start - 1)));
    }
  }

  /**
   * A null time is the tag byte -64; otherwise the millisecond value, shifted for old protocols,
   * is written as a long.
   */
  final void writeTime(Time time, Calendar calendar)
  {
    if (time == null)
    {
      if (this.position >= this.buffer.length)
        grow(1);
      this.buffer[(this.position++)] = -64;
    }
    else
    {
      long millis = time.getTime();
      if (this.protocolVersion < 327680)
        if (calendar == null)
          millis -= Variant.getTimeZoneOffset();
        else
          millis += calendar.getTimeZone().getRawOffset();
      writeLong(millis);
    }
  }

  /**
   * Same encoding as writeTime, applied to a date's millisecond value.
   */
  final void writeDate(Date date, Calendar calendar)
  {
    if (date == null)
    {
      if (this.position >= this.buffer.length)
        grow(1);
      this.buffer[(this.position++)] = -64;
    }
    else
    {
      long millis = date.getTime();
      if (this.protocolVersion < 327680)
        if (calendar == null)
          millis -= Variant.getTimeZoneOffset();
        else
          millis += calendar.getTimeZone().getRawOffset();
      writeLong(millis);
    }
  }

  /**
   * Decodes a binary value: inline with a short or two-byte length, chunked across packets for tag
   * 72, or otherwise a blob header handed to the shared blobStream.
   */
  public final void readInputStream(Variant value, int type, boolean paramBoolean)
    throws SQLException
  {
    int tag = this.buffer[(this.position++)];
    if ((tag & 0x80) != 0)
    {
      if ((tag & 0xC0) != 0)
        value.setAssignedNull();
      else
        value.setUnassignedNull();
      return;
    }
    int length;
    if ((tag & 0x20) != 0)
      length = tag & 0x1F;
    else if ((tag & 0x10) == 16)
      length = (this.buffer[(this.position++)] & 0xFF) << 8 | this.buffer[(this.position++)] & 0xFF;
    else if (tag == 72)
    {
      // Value arrives in chunks; a non-zero flag byte marks the last one
      byte[] bytes = new byte[32768];
      int total = 0;
      while (true)
      {
        int last = this.buffer[(this.position++)];
        // Everything after the flag byte, up to bufferLimit, belongs to this chunk; the array
        // doubles until the chunk fits.
        int chunkLength = this.bufferLimit - this.position;
        while (total + chunkLength > bytes.length)
        {
          byte[] larger = new byte[2 * bytes.length];
          System.arraycopy(bytes, 0, larger, 0, total);
          bytes = larger;
        }
        System.arraycopy(this.buffer, this.position, bytes, total, chunkLength);
        total += chunkLength;
        if (last != 0)
        {
          value.setByteArray(bytes, total);
          return;
        }
        // Request 65 asks for the next chunk; read() then consumes the reply code, so the next
        // flag is read from byte 6.
        writeReq((byte)65);
        request();
        read();
      }
    }
    else
    {
      // Steps back onto the tag byte because the blob header length is measured from it.
      this.position -= 1;
      length = Packer.getBlobHeaderLength(this.buffer, this.position);
      this.blobStream.loadBuffer(this.buffer, this.position, length);
      this.position += length;
      value.setInputStream(this.blobStream);
      return;
    }
    // Inline data is copied out of the buffer, so the value stays valid after the buffer is
    // reused.
    byte[] bytes = new byte[length];
    System.arraycopy(this.buffer, this.position, bytes, 0, length);
    if (type == Variant.OBJECT)
      value.setObject(bytes, length);
    else
      value.setByteArray(bytes, length);
    this.position += length;
  }

  /**
   * Writes the stream as a binary value. Inline form is used when the whole value plus a 3-byte
   * header fits in the room left in the packet; otherwise the value is written in chunks.
   */
  public final void writeInputStream(InputStream input)
    throws SQLException
  {
    try
    {
      // Rewinds the stream if it supports reset; an exception here is ignored and reading starts
      // from the current point.
      input.reset();
    }
    catch (IOException e)
    {
    }
    try
    {
      int room = this.buffer.length - this.position;
      ReadAheadInputStream readAhead = new ReadAheadInputStream(room);
      int length = readAhead.setInputStream(input);
      // In chunk mode every full packet gets flag 0 and is sent with request; the last packet gets
      // flag -1 and is left for the caller to send. If the data ends exactly when a packet fills,
      // one more packet carrying only the -1 flag follows.
      if (room < length + 3)
      {
        // Too large for the packet: send in chunks, each preceded by a flag byte
        this.buffer[(this.position++)] = 72;
        int count = 0;
        while (true)
        {
          int flagPosition = this.position;
          // The pre-increment skips the flag byte reserved at flagPosition before the packet is
          // filled.
          for (int remaining = this.buffer.length - ++this.position; remaining > 0; remaining -= count)
          {
            count = readAhead.read(this.buffer, this.position, remaining);
            if (count < 0)
              break;
            this.position += count;
          }
          if (count < 0)
          {
            this.buffer[flagPosition] = -1;
            return;
          }
          this.buffer[flagPosition] = 0;
          request();
          // Later chunks go in packets with request code 22, with the flag byte again at offset 6.
          writeReq((byte)22);
        }
      }
      // A negative length from the read-ahead is treated as an empty value.
      if (length < 0)
        length = 0;
      // Lengths up to 31 fit in the tag byte as 32 plus the length; longer ones use tag 16
      // followed by a two-byte big-endian length.
      if (31 >= length)
        this.buffer[(this.position++)] = ((byte)(32 + length));
      else
      {
        this.buffer[(this.position++)] = 16;
        this.buffer[(this.position++)] = ((byte)(length >> 8 & 0xFF));
        this.buffer[(this.position++)] = ((byte)(length & 0xFF));
      }
      readAhead.read(this.buffer, this.position, length);
      this.position += length;
    }
    catch (IOException e)
    {
      SqlState.ioFailure(e);
    }
  }

  /**
   * Appends one read's worth of bytes at position, at most the space left in the buffer; end of
   * stream or a zero count leaves position unchanged.
   */
  final void readIntoBuffer(InputStream input)
    throws IOException
  {
    int count = input.read(this.buffer, this.position, this.buffer.length - this.position);
    if (count > 0)
      this.position += count;
  }

  /**
   * Feeds the rest of the received packet to the decoder and marks it consumed.
   */
  final void decodeString(StringDecoder stringDecoder)
  {
    stringDecoder.decode(this.buffer, this.position, this.bufferLimit - this.position);
    this.position = this.bufferLimit;
  }

  /**
   * Returns null for a null tag; otherwise reads inline, zero-terminated, chunked (tag 72) or
   * blob-backed text.
   */
  public final String readString()
    throws SQLException
  {
    byte tag = this.buffer[(this.position++)];
    String value;
    if ((tag & 0x80) != 0)
      return null;
    int length;
    if ((tag & 0x20) != 0)
      length = tag & 0x1F;
    else if ((tag & 0x10) == 16)
    {
      length = (this.buffer[(this.position++)] & 0xFF) << 8 | this.buffer[(this.position++)] & 0xFF;
    }
    else if (tag == 0)
    {
      // stringSkipLength counts from the tag, so position steps back onto the tag. The tag and the
      // 2- or 3-byte terminator are then subtracted, leaving only the text bytes, and position
      // moves past the tag again.
      this.position -= 1;
      length = stringSkipLength();
      length--;
      length -= (this.legacyProtocol ? 2 : 3);
      this.position += 1;
    }
    else if (tag == 72)
    {
      try
      {
        while (true)
        {
          // Each chunk packet starts with a flag byte; all chunks go to the same decoder, and the
          // text is taken only after the chunk whose flag is non-zero.
          byte last = this.buffer[(this.position++)];
          decodeString(this.decoder);
          if (last != 0)
          {
            value = this.decoder.getDecodedString();
            break;
          }
          writeReq((byte)65);
          request();
          read();
        }
      }
      finally
      {
        // Resets the decoder even when a request fails, because the decoder is shared with parent
        // and child streams.
        this.decoder.initDecoder();
      }
      return value;
    }
    else
    {
      this.position -= 1;
      length = Packer.getBlobHeaderLength(this.buffer, this.position);
      try
      {
        this.blobStream.loadBuffer(this.buffer, this.position, length);
        this.position += length;
        return this.blobStream.decodeString(this.decoder);
      }
      catch (IOException e)
      {
        this.position += length;
        SqlState.ioFailure(e);
      }
    }
    this.decoder.decode(this.buffer, this.position, length);
    // The terminator of a zero-terminated string is skipped but not decoded.
    if (tag == 0)
      length += (this.legacyProtocol ? 2 : 3);
    this.position += length;
    return this.decoder.getDecodedString();
  }

  /**
   * A null string is the tag -64. Otherwise the text is encoded, then written inline with a 1- or
   * 3-byte header, or in chunk packets when allowChunks permits and the encoded length plus 3
   * exceeds the room left.
   */
  final void writeString(String value, boolean allowChunks)
    throws SQLException
  {
    if (value == null)
    {
      if (this.position >= this.buffer.length)
        grow(1);
      this.buffer[(this.position++)] = -64;
    }
    else
    {
      int room = this.buffer.length - this.position;
      // The header size is guessed from the character count so the encoder can write straight
      // after it; the real header is chosen later from the encoded byte count.
      int headerLength = value.length() > 31 ? 3 : 1;
      boolean overflow = this.encoder.encode(value, this.buffer, this.position + headerLength, room, false);
      // Encoded byte count; when encode returned true, the bytes are pulled from the encoder with
      // _read instead of already sitting in the buffer.
      int length = this.encoder._available();
      if (room < length + 3)
      {
        if (!allowChunks)
          SqlState.stringTooLong(value);
        this.buffer[(this.position++)] = 72;
        int count = 0;
        while (true)
        {
          int flagPosition = this.position;
          for (int remaining = this.buffer.length - ++this.position; remaining > 0; remaining -= count)
          {
            count = this.encoder._read(this.buffer, this.position, remaining);
            if (count < 0)
              break;
            this.position += count;
          }
          if (count < 0)
          {
            this.buffer[flagPosition] = -1;
            return;
          }
          this.buffer[flagPosition] = 0;
          request();
          writeReq((byte)22);
        }
      }
      if (31 >= length)
        this.buffer[(this.position++)] = ((byte)(32 + length));
      else
      {
        // The bytes were encoded after a 1-byte header guess but need the 3-byte header, so they
        // are moved two bytes further along first.
        if ((!overflow) && (headerLength == 1))
          System.arraycopy(this.buffer, this.position + headerLength, this.buffer, this.position + 3, length);
        this.buffer[(this.position++)] = 16;
        this.buffer[(this.position++)] = ((byte)(length >> 8 & 0xFF));
        this.buffer[(this.position++)] = ((byte)(length & 0xFF));
      }
      if (overflow)
        this.encoder._read(this.buffer, this.position, length);
      this.position += length;
    }
  }

  final void writeStringDefault(String value)
    throws SQLException
  {
    writeString(value, false);
  }

  /**
   * Any SQLException from writeString, such as one for a string too long for the packet, is
   * dropped here.
   */
  public final void writeStringNoEx(String value)
  {
    try
    {
      writeString(value, false);
    }
    catch (SQLException e)
    {
    }
  }

  /**
   * A boolean is a single tag byte whose 0x40 bit carries the value.
   */
  public final boolean readBoolean()
  {
    return (this.buffer[(this.position++)] & 0x40) != 0;
  }

  public final void writeBoolean(boolean value)
  {
    if (this.position >= this.buffer.length)
      grow(1);
    // 32 marks an inline value of length 0; 64 adds the true bit.
    this.buffer[(this.position++)] = ((byte)(32 + (value ? 64 : 0)));
  }

  /**
   * The tag's low five bits give the number of payload bytes after it; the read methods below
   * advance past the tag and payload in the same way.
   */
  final double readDouble()
  {
    int length = this.buffer[this.position] & 0x1F;
    double d = Packer.unpackDouble(this.buffer, this.position);
    this.position += 1 + length;
    return d;
  }

  final void writeDouble(double value)
  {
    // 9 bytes are reserved: a tag byte plus up to 8 payload bytes. The other writers reserve their
    // maximum encoded size the same way.
    if (this.position + 9 > this.buffer.length)
      grow(9);
    this.position += Packer.packDouble(this.buffer, this.position, value, false);
  }

  final float readFloat()
  {
    int length = this.buffer[this.position] & 0x1F;
    float f = Packer.unpackFloat(this.buffer, this.position);
    this.position += 1 + length;
    return f;
  }

  final void writeFloat(float value)
  {
    if (this.position + 5 > this.buffer.length)
      grow(5);
    this.position += Packer.packFloat(this.buffer, this.position, value, false);
  }

  final BigDecimal readBigDecimal()
  {
    int length = this.buffer[this.position] & 0x1F;
    BigDecimal value = Packer.unpackBigDecimal(this.buffer, this.position);
    this.position += 1 + length;
    return value;
  }

  /**
   * 32 bytes are reserved up front, which covers both the one-byte null tag and the packed
   * decimal.
   */
  final void writeBigDecimal(BigDecimal value)
    throws SQLException
  {
    if (this.position + 32 > this.buffer.length)
      grow(32);
    if (value == null)
    {
      this.buffer[(this.position++)] = -64;
    }
    else
    {
      this.position += Packer.packBigDecimal(this.buffer, this.position, value, 128, 128, value.scale(), true);
    }
  }

  final long readLong()
  {
    int length = this.buffer[this.position] & 0x1F;
    long l = Packer.unpackAsciiLong(this.buffer, this.position);
    this.position += 1 + length;
    return l;
  }

  final void writeLong(long value)
  {
    if (this.position + 9 > this.buffer.length)
      grow(9);
    this.position += Packer.packAsciiLong(this.buffer, this.position, value, true);
  }

  final short readShort()
  {
    int length = this.buffer[this.position] & 0x1F;
    short s = Packer.unpackAsciiShort(this.buffer, this.position);
    this.position += 1 + length;
    return s;
  }

  final void writeShort(short value)
  {
    if (this.position + 3 > this.buffer.length)
      grow(3);
    this.position += Packer.packAsciiShort(this.buffer, this.position, value, true);
  }

  final byte[] readBytes()
    throws SQLException
  {
    Variant value = new Variant();
    readInputStream(value, Variant.BYTE_ARRAY, false);
    return value.getByteArray();
  }

  /**
   * Skips the tag byte and returns the single data byte that follows it.
   */
  final byte readByte()
  {
    this.position += 1;
    int i = this.buffer[this.position];
    this.position += 1;
    return (byte)i;
  }

  final void writeByte(byte value)
  {
    if (this.position + 2 > this.buffer.length)
      grow(2);
    // 33 is the inline tag for a 1-byte payload.
    this.buffer[(this.position++)] = 33;
    this.buffer[(this.position++)] = value;
  }

  public final int readInt()
  {
    int length = this.buffer[this.position] & 0x1F;
    int value = Packer.unpackAsciiInt(this.buffer, this.position);
    this.position += 1 + length;
    return value;
  }

  public final void writeInt(int value)
  {
    if (this.position + 5 > this.buffer.length)
      grow(5);
    this.position += Packer.packAsciiInt(this.buffer, this.position, value, true);
  }

  /**
   * Reads a raw 4-byte int with no tag byte, as used in packet headers.
   */
  final int readPackedInt()
  {
    int i = Packer.unpackInt(this.buffer, this.position);
    this.position += 4;
    return i;
  }

  final short readPackedShort()
  {
    short s = Packer.unpackShort(this.buffer, this.position);
    this.position += 2;
    return s;
  }

  final void writePackedInt(int value)
  {
    if (this.position + 4 > this.buffer.length)
      grow(4);
    Packer.packInt(this.buffer, this.position, value);
    this.position += 4;
  }

  /**
   * Copies bytes from the buffer without bounds or limit checks against bufferLimit.
   */
  public final int read(byte[] dest, int offset, int length)
  {
    System.arraycopy(this.buffer, this.position, dest, offset, length);
    this.position += length;
    return length;
  }

  /**
   * The pre-incremented indices copy exactly length bytes from src[offset] to buffer[position],
   * and position ends advanced by length; a length of 0 leaves position unchanged.
   */
  public final void write(byte[] src, int offset, int length)
  {
    if (this.position + length > this.buffer.length)
      grow(length);
    length++;
    offset--;
    this.position -= 1;
    while (--length > 0)
    {
      this.buffer[(++this.position)] = src[(++offset)];
    }
    this.position += 1;
  }

  public final byte read()
  {
    return this.buffer[(this.position++)];
  }

  public final byte peek()
  {
    return this.buffer[this.position];
  }

  public final void write(int value)
  {
    if (this.position >= this.buffer.length)
      grow(1);
    this.buffer[(this.position++)] = ((byte)value);
  }

  final void seekTo(int pos)
  {
    this.position = pos;
  }

  /**
   * Marks the current position as the end of valid data, which is what chunk readers and
   * bytesAvailable measure against.
   */
  final void setLimit()
  {
    this.bufferLimit = this.position;
  }

  final int advance(int count)
  {
    this.position += count;
    return count;
  }

  /**
   * Turns a 2-byte offset stored relative to its own location into an absolute buffer offset.
   */
  final int readShortOffset()
  {
    int start = this.position;
    int offset = Packer.unpackShort(this.buffer, this.position);
    this.position += 2;
    return start + offset;
  }

  final void appendShort(short value)
  {
    Packer.packShort(this.buffer, this.position, value);
    this.position += 2;
  }

  final void writeShortAt(short value, int offset)
  {
    Packer.packShort(this.buffer, offset, value);
  }

  /**
   * Stores at start the distance from start to the current position, which includes the 2-byte
   * field itself when start came from reserve(2).
   */
  final void writeLengthPrefix(int start)
  {
    Packer.packShort(this.buffer, start, this.position - start);
  }

  /**
   * Skips count bytes and returns where they begin, so they can be filled in later with
   * writeShortAt or writeLengthPrefix.
   */
  final int reserve(int count)
  {
    int start = this.position;
    this.position += count;
    return start;
  }

  // Starts a new request packet; bytes 1-4 hold the length filled in by send()
  public final void writeReq(byte code)
  {
    this.buffer[0] = -73;
    this.buffer[5] = code;
    this.position = 6;
  }

  /**
   * Ensures the buffer can hold size bytes after the 6-byte request header.
   */
  final void ensureRoom(int size)
  {
    if (size + 6 > this.buffer.length)
      grow(size + 6 - this.buffer.length);
  }

  /**
   * Byte 6 is the first byte after a packet's code byte.
   */
  final boolean hasFlag()
  {
    return this.buffer[6] != 0;
  }

  /**
   * Doubles the buffer, adding needed when that alone exceeds the current size: from 8192, needed
   * 14 gives 16384 and needed 10000 gives 26384. Only bytes below position are copied.
   */
  private final void grow(int needed)
  {
    int newLength = this.buffer.length + this.buffer.length;
    if (needed > this.buffer.length)
      newLength += needed;
    byte[] larger = new byte[newLength];
    System.arraycopy(this.buffer, 0, larger, 0, this.position);
    this.buffer = larger;
  }

  final int getPosition()
  {
    return this.position;
  }

  final byte[] getBuffer()
  {
    return this.buffer;
  }

  /**
   * Bytes of the received packet not yet consumed.
   */
  final int bytesAvailable()
  {
    return this.bufferLimit - this.position;
  }

  public int getPort()
  {
    return this.socket.getPort();
  }

  final InetAddress getInetAddress()
  {
    return this.socket.getInetAddress();
  }

  final String getHostName()
  {
    return this.socket.getInetAddress().getHostName();
  }

  /**
   * close clears the buffer, so a null buffer means the stream is closed.
   */
  final boolean isClosed()
  {
    return this.buffer == null;
  }

  /**
   * Only a stream that owns a socket closes the socket and its streams; a child stream, whose
   * socket is null, just drops its references to the shared streams.
   */
  final void close()
  {
    if (this.socket != null)
    {
      try
      {
        this.out.close();
      }
      catch (Exception e)
      {
      }
      try
      {
        this.in.close();
      }
      catch (Exception e)
      {
      }
      try
      {
        this.socket.close();
      }
      catch (Exception e)
      {
      }
    }
    this.socket = null;
    this.in = null;
    this.out = null;
    this.buffer = null;
    this.columnTypes = null;
    this.encoder = null;
    this.decoder = null;
  }

  void setProtocolVersion(int version)
  {
    this.protocolVersion = version;
    this.legacyProtocol = (version < 14);
  }

  /**
   * The typed-mode array is built from columnTypes, so this needs a stream created with column
   * types.
   */
  void setTypedMode(boolean typed)
  {
    this.extended = typed;
    if (typed)
      initVariants(this.columnTypes);
    else
      this.variants = null;
  }

  /**
   * Child stream for a result set: it shares the parent's socket streams, encoder, decoder and
   * protocol settings but has its own buffer and column layout. It does not copy typed mode.
   */
  Stream(Stream parent, int bufferSize, int[] columnTypes, BlobStream blobStream)
  {
    this.in = parent.in;
    this.out = parent.out;
    // The extra 6 bytes hold the packet header and request code in front of bufferSize bytes of
    // data.
    this.buffer = new byte[bufferSize + 6];
    this.encoder = parent.encoder;
    this.decoder = parent.decoder;
    this.legacyProtocol = parent.legacyProtocol;
    this.columnTypes = columnTypes;
    this.blobStream = blobStream;
    this.protocolVersion = parent.protocolVersion;
  }

  /**
   * Top-level stream that owns the socket, with an 8192-byte buffer and a fresh encoder and
   * decoder; the protocol version stays 0 and legacyProtocol false until setProtocolVersion is
   * called.
   */
  Stream(Socket socket)
    throws IOException
  {
    this.socket = socket;
    this.in = socket.getInputStream();
    this.out = socket.getOutputStream();
    this.buffer = new byte[8192];
    this.encoder = new StringEncoder();
    this.decoder = new StringDecoder(false);
  }
}
