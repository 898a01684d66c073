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
  private int position;
  private int bufferLimit;
  private byte[] buffer;
  private OutputStream out;
  private InputStream in;
  private Socket socket;
  private int rowIndex;
  private int markPosition;
  private int[] columnTypes;
  private Variant[] variants;
  private StringEncoder encoder;
  private StringDecoder decoder;
  private BlobStream blobStream;
  private int protocolVersion;
  private boolean extended;
  private boolean legacyProtocol;
  // Bytes the server sends first to identify itself
  private static final byte[] handshakeHeader = {-77, -40, 15, -15};

  // Date, time and timestamp columns (types 13, 14, 15) get their own Variant
  private void initVariants(int[] paramArrayOfInt)
  {
    int j = 0;
    for (int i = 0; (i < paramArrayOfInt.length) && (j == 0); i++)
    {
      int k = paramArrayOfInt[i];
      j = (13 == k) || (14 == k) || (15 == k) ? 1 : 0;
    }
    if (j == 0)
      return;
    this.variants = new Variant[paramArrayOfInt.length];
    for (int i = 0; i < paramArrayOfInt.length; i++)
    {
      int m = paramArrayOfInt[i];
      if ((13 == m) || (14 == m) || (15 == m))
        this.variants[i] = new Variant();
    }
  }

  private final void handshake()
    throws SQLException
  {
    try
    {
      readPacket();
      byte[] arrayOfByte = new byte[handshakeHeader.length];
      read(arrayOfByte, 0, arrayOfByte.length);
      for (int i = 0; i < handshakeHeader.length; i++)
        if (handshakeHeader[i] != arrayOfByte[i])
        {
          close();
          SqlState.communicationFailure();
        }
      int j = readPackedInt();
      if (j != 2)
      {
        close();
        SqlState.versionMismatch(j, 2);
      }
    }
    catch (IOException localIOException)
    {
      close();
      SqlState.ioFailure(localIOException);
    }
  }

  static final Stream connect(String paramString, int paramInt)
    throws SQLException
  {
    Object localObject1 = null;
    try
    {
      localObject1 = new Socket(paramString, paramInt);
    }
    catch (IOException localIOException)
    {
      String str = localIOException.getMessage();
      if ((str != null) && (str.startsWith("Connection refused")))
        SqlState.connectionRefused(paramString, paramInt);
      else
        SqlState.ioFailure(localIOException);
    }
    Object localObject2 = null;
    try
    {
      localObject2 = new Stream((Socket)localObject1);
      ((Socket)localObject1).setSoTimeout(20000);
      ((Stream)localObject2).handshake();
      ((Socket)localObject1).setSoTimeout(0);
      return (Stream)localObject2;
    }
    catch (IOException localIOException2)
    {
      if (localObject2 != null)
        ((Stream)localObject2).close();
      SqlState.ioFailure(localIOException2);
    }
    return null;
  }

  public final void request()
    throws SQLException
  {
    try
    {
      send();
      if (!readPacket())
        SqlState.communicationFailure();
      if (this.buffer[this.position] == 66)
      {
        this.position += 1;
        String str1 = readString();
        String str2 = readString();
        throw new SQLException(str1, str2);
      }
    }
    catch (IOException localIOException)
    {
      SqlState.ioFailure(localIOException);
    }
  }

  // A packet starts with the marker -73 and a 4 byte total length
  final boolean readPacket()
    throws IOException
  {
    this.bufferLimit = 0;
    while (this.bufferLimit < 5)
    {
      int i = this.in.read(this.buffer, this.bufferLimit, this.buffer.length - this.bufferLimit);
      if (i < 0)
        return false;
      this.bufferLimit += i;
    }
    this.position = 0;
    if (this.buffer[(this.position++)] != -73)
      throw new IOException(Res.bundle.getString(32));
    int i = readPackedInt();
    if (i < 5)
      throw new IOException(Res.bundle.getString(32));
    while (this.bufferLimit < i)
    {
      if (this.bufferLimit >= this.buffer.length)
      {
        this.position = this.bufferLimit;
        grow(1);
        this.position = 5;
      }
      int j = this.in.read(this.buffer, this.bufferLimit, this.buffer.length - this.bufferLimit);
      if (j < 0)
        return false;
      this.bufferLimit += j;
    }
    return true;
  }

  public final void send()
    throws IOException
  {
    Packer.packInt(this.buffer, 1, this.position);
    this.out.write(this.buffer, 0, this.position);
    this.position = 0;
  }

  final void readValue(int paramInt, Variant paramVariant, Calendar paramCalendar)
    throws SQLException
  {
    if ((this.buffer[this.position] & 0x80) != 0)
    {
      paramVariant.setAssignedNull();
      this.position += 1;
    }
    else
    {
      switch (paramInt)
      {
      case 2:
        paramVariant.setByte(readByte());
        break;
      case 3:
        paramVariant.setShort(readShort());
        break;
      case 4:
        paramVariant.setInt(readInt());
        break;
      case 5:
        paramVariant.setLong(readLong());
        break;
      case 6:
        paramVariant.setFloat(readFloat());
        break;
      case 7:
        paramVariant.setDouble(readDouble());
        break;
      case 10:
        paramVariant.setBigDecimal(readBigDecimal());
        break;
      case 11:
        paramVariant.setBoolean(readBoolean());
        break;
      case 12:
        readInputStream(paramVariant, 12, false);
        break;
      case 13:
        readDate(paramVariant, paramCalendar);
        break;
      case 14:
        readTime(paramVariant, paramCalendar);
        break;
      case 15:
        readTimestamp(paramVariant, paramCalendar);
        break;
      case 16:
        paramVariant.setString(readString());
        break;
      case 17:
        readBinaryObject(paramVariant);
        break;
      case 18:
        byte[] arrayOfByte = readBytes();
        paramVariant.setByteArray(arrayOfByte, arrayOfByte.length);
        break;
      default:
        break;
      }
    }
  }

  final Variant readColumn(int paramInt1, int paramInt2, Variant paramVariant, Calendar paramCalendar)
    throws SQLException
  {
    int k = paramInt1 - 1;
    Variant localVariant = paramVariant;
    this.blobStream.setOffset(k);
    if ((k < 0) || (k >= this.columnTypes.length))
      SqlState.invalidColumnIndex();
    if (k < this.rowIndex)
      resetPosition(false);
    while (k > this.rowIndex)
      skipValue();
    int m = this.columnTypes[k];
    if ((this.extended) && ((13 == m) || (14 == m) || (15 == m)))
      paramVariant = this.variants[k];
    readValue(m, paramVariant, paramCalendar);
    if ((this.extended) && ((13 == m) || (14 == m) || (15 == m)))
      if (paramVariant.isNull())
        localVariant.setAssignedNull();
      else
        localVariant.setInt(1);
    if (paramInt2 != m)
      BResult.applyStreamConversion(paramVariant, paramInt2);
    this.rowIndex += 1;
    return paramVariant;
  }

  final void resetPosition(boolean paramBoolean)
  {
    this.rowIndex = 0;
    if (paramBoolean)
      this.markPosition = this.position;
    else
      this.position = this.markPosition;
  }

  final void skipRemaining()
  {
    while (this.columnTypes.length > this.rowIndex)
      skipValue();
    resetPosition(true);
  }

  private final void skipValue()
  {
    int i = this.buffer[this.position];
    int j;
    if ((i & 0x80) != 0)
      j = 1;
    else if ((i & 0x20) == 32)
      j = (i & 0x1F) + 1;
    else if ((i & 0x10) == 16)
      j = ((this.buffer[(this.position + 1)] & 0xFF) << 8 | this.buffer[(this.position + 2)] & 0xFF) + 3;
    else if ((i & 0x8) == 8)
      j = Packer.getBlobHeaderLength(this.buffer, this.position);
    else if (i == 0)
      j = stringSkipLength();
    else
      j = 0;
    this.position += j;
    this.rowIndex += 1;
  }

  // Length up to and including the zero terminator (two zero bytes, or three in the newer protocol)
  private final int stringSkipLength()
  {
    int i = this.position;
    if (this.legacyProtocol)
      while ((this.buffer[(++i)] != 0) || (this.buffer[(++i)] != 0));
    else
      while ((this.buffer[(++i)] != 0) || (this.buffer[(++i)] != 0) || (this.buffer[(++i)] != 0));
    i++;
    return i - this.position;
  }

  final void readBinaryObject(Variant paramVariant)
    throws SQLException
  {
    readInputStream(paramVariant, 17, false);
  }

  final void writeObject(Object paramObject)
    throws SQLException
  {
    try
    {
      int i = this.buffer.length - this.position;
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream(i);
      ObjectOutputStream localObjectOutputStream = new ObjectOutputStream(localByteArrayOutputStream);
      localObjectOutputStream.writeObject(paramObject);
      localObjectOutputStream.close();
      writeInputStream(new ByteArrayInputStream(localByteArrayOutputStream.toByteArray()));
    }
    catch (IOException localIOException)
    {
      SqlState.ioFailure(localIOException);
    }
  }

  final void readTimestamp(Variant paramVariant, Calendar paramCalendar)
  {
    int k = this.position;
    int m = this.buffer[(this.position++)] & 0x1F;
    long l = readLong();
    if (this.protocolVersion < 327680)
      if (paramCalendar == null)
        l += Variant.getTimeZoneOffset();
      else
        l -= paramCalendar.getTimeZone().getRawOffset();
    int n = 0;
    if (k + m > this.position)
    {
      n = Packer.unpackInt(this.buffer, this.position);
      this.position += 4;
    }
    if (!this.extended)
      paramVariant.setTimestamp(null);
    paramVariant.setTimestamp(l, n);
  }

  final void readTime(Variant paramVariant, Calendar paramCalendar)
  {
    long l = readLong();
    if (this.protocolVersion < 327680)
      if (paramCalendar == null)
        l += Variant.getTimeZoneOffset();
      else
        l -= paramCalendar.getTimeZone().getRawOffset();
    if (!this.extended)
      paramVariant.setTime(null);
    paramVariant.setTime(l);
  }

  final void readDate(Variant paramVariant, Calendar paramCalendar)
  {
    long l = readLong();
    if (this.protocolVersion < 327680)
      if (paramCalendar == null)
        l += Variant.getTimeZoneOffset();
      else
        l -= paramCalendar.getTimeZone().getRawOffset();
    if (!this.extended)
      paramVariant.setDate(null);
    paramVariant.setDate(l);
  }

  final void writeTimestamp(Timestamp paramTimestamp, Calendar paramCalendar)
  {
    if (paramTimestamp == null)
    {
      if (this.position >= this.buffer.length)
        grow(1);
      this.buffer[(this.position++)] = -64;
    }
    else
    {
      if (this.position + 14 > this.buffer.length)
        grow(14);
      int i = this.position++;
      long l = paramTimestamp.getTime();
      if (this.protocolVersion < 327680)
        if (paramCalendar == null)
          l -= Variant.getTimeZoneOffset();
        else
          l += paramCalendar.getTimeZone().getRawOffset();
      writeLong(l);
      int j = paramTimestamp.getNanos();
      if (j != 0)
      {
        Packer.packInt(this.buffer, this.position, j);
        this.position += 4;
      }
      this.buffer[i] = ((byte)(32 + (this.position - i - 1)));
    }
  }

  final void writeTime(Time paramTime, Calendar paramCalendar)
  {
    if (paramTime == null)
    {
      if (this.position >= this.buffer.length)
        grow(1);
      this.buffer[(this.position++)] = -64;
    }
    else
    {
      long l = paramTime.getTime();
      if (this.protocolVersion < 327680)
        if (paramCalendar == null)
          l -= Variant.getTimeZoneOffset();
        else
          l += paramCalendar.getTimeZone().getRawOffset();
      writeLong(l);
    }
  }

  final void writeDate(Date paramDate, Calendar paramCalendar)
  {
    if (paramDate == null)
    {
      if (this.position >= this.buffer.length)
        grow(1);
      this.buffer[(this.position++)] = -64;
    }
    else
    {
      long l = paramDate.getTime();
      if (this.protocolVersion < 327680)
        if (paramCalendar == null)
          l -= Variant.getTimeZoneOffset();
        else
          l += paramCalendar.getTimeZone().getRawOffset();
      writeLong(l);
    }
  }

  public final void readInputStream(Variant paramVariant, int paramInt, boolean paramBoolean)
    throws SQLException
  {
    int j = this.buffer[(this.position++)];
    if ((j & 0x80) != 0)
    {
      if ((j & 0xC0) != 0)
        paramVariant.setAssignedNull();
      else
        paramVariant.setUnassignedNull();
      return;
    }
    int k;
    if ((j & 0x20) != 0)
      k = j & 0x1F;
    else if ((j & 0x10) == 16)
      k = (this.buffer[(this.position++)] & 0xFF) << 8 | this.buffer[(this.position++)] & 0xFF;
    else if (j == 72)
    {
      // Value arrives in chunks; a non-zero flag byte marks the last one
      byte[] arrayOfByte = new byte[32768];
      int n = 0;
      while (true)
      {
        int i1 = this.buffer[(this.position++)];
        int i2 = this.bufferLimit - this.position;
        while (n + i2 > arrayOfByte.length)
        {
          byte[] arrayOfByte1 = new byte[2 * arrayOfByte.length];
          System.arraycopy(arrayOfByte, 0, arrayOfByte1, 0, n);
          arrayOfByte = arrayOfByte1;
        }
        System.arraycopy(this.buffer, this.position, arrayOfByte, n, i2);
        n += i2;
        if (i1 != 0)
        {
          paramVariant.setByteArray(arrayOfByte, n);
          return;
        }
        writeReq((byte)65);
        request();
        read();
      }
    }
    else
    {
      this.position -= 1;
      k = Packer.getBlobHeaderLength(this.buffer, this.position);
      this.blobStream.loadBuffer(this.buffer, this.position, k);
      this.position += k;
      paramVariant.setInputStream(this.blobStream);
      return;
    }
    byte[] arrayOfByte = new byte[k];
    System.arraycopy(this.buffer, this.position, arrayOfByte, 0, k);
    if (paramInt == 17)
      paramVariant.setObject(arrayOfByte, k);
    else
      paramVariant.setByteArray(arrayOfByte, k);
    this.position += k;
  }

  public final void writeInputStream(InputStream paramInputStream)
    throws SQLException
  {
    try
    {
      paramInputStream.reset();
    }
    catch (IOException localIOException1)
    {
    }
    try
    {
      int i = this.buffer.length - this.position;
      ReadAheadInputStream localReadAheadInputStream = new ReadAheadInputStream(i);
      int j = localReadAheadInputStream.setInputStream(paramInputStream);
      if (i < j + 3)
      {
        // Too large for the packet: send in chunks, each preceded by a flag byte
        this.buffer[(this.position++)] = 72;
        int m = 0;
        while (true)
        {
          int n = this.position;
          for (int k = this.buffer.length - ++this.position; k > 0; k -= m)
          {
            m = localReadAheadInputStream.read(this.buffer, this.position, k);
            if (m < 0)
              break;
            this.position += m;
          }
          if (m < 0)
          {
            this.buffer[n] = -1;
            return;
          }
          this.buffer[n] = 0;
          request();
          writeReq((byte)22);
        }
      }
      if (j < 0)
        j = 0;
      if (31 >= j)
        this.buffer[(this.position++)] = ((byte)(32 + j));
      else
      {
        this.buffer[(this.position++)] = 16;
        this.buffer[(this.position++)] = ((byte)(j >> 8 & 0xFF));
        this.buffer[(this.position++)] = ((byte)(j & 0xFF));
      }
      localReadAheadInputStream.read(this.buffer, this.position, j);
      this.position += j;
    }
    catch (IOException localIOException2)
    {
      SqlState.ioFailure(localIOException2);
    }
  }

  final void readIntoBuffer(InputStream paramInputStream)
    throws IOException
  {
    int i = this.buffer.length - this.position;
    int j = paramInputStream.read(this.buffer, this.position, i);
    if (j > 0)
      this.position += j;
  }

  final void decodeString(StringDecoder paramStringDecoder)
  {
    paramStringDecoder.decode(this.buffer, this.position, this.bufferLimit - this.position);
    this.position = this.bufferLimit;
  }

  public final String readString()
    throws SQLException
  {
    byte b = this.buffer[(this.position++)];
    String str;
    if ((b & 0x80) != 0)
      return null;
    int i;
    if ((b & 0x20) != 0)
      i = b & 0x1F;
    else if ((b & 0x10) == 16)
    {
      i = (this.buffer[(this.position++)] & 0xFF) << 8 | this.buffer[(this.position++)] & 0xFF;
    }
    else if (b == 0)
    {
      this.position -= 1;
      i = stringSkipLength();
      i--;
      i -= (this.legacyProtocol ? 2 : 3);
      this.position += 1;
    }
    else if (b == 72)
    {
      int j = 0;
      try
      {
        while (true)
        {
          byte b3 = this.buffer[(this.position++)];
          decodeString(this.decoder);
          if (b3 != 0)
          {
            str = this.decoder.getDecodedString();
            break;
          }
          writeReq((byte)65);
          request();
          read();
        }
      }
      finally
      {
        this.decoder.initDecoder();
      }
      return str;
    }
    else
    {
      this.position -= 1;
      i = Packer.getBlobHeaderLength(this.buffer, this.position);
      try
      {
        this.blobStream.loadBuffer(this.buffer, this.position, i);
        this.position += i;
        return this.blobStream.decodeString(this.decoder);
      }
      catch (IOException localIOException)
      {
        this.position += i;
        SqlState.ioFailure(localIOException);
      }
    }
    this.decoder.decode(this.buffer, this.position, i);
    if (b == 0)
      i += (this.legacyProtocol ? 2 : 3);
    this.position += i;
    return this.decoder.getDecodedString();
  }

  final void writeString(String paramString, boolean paramBoolean)
    throws SQLException
  {
    if (paramString == null)
    {
      if (this.position >= this.buffer.length)
        grow(1);
      this.buffer[(this.position++)] = -64;
    }
    else
    {
      int i = this.buffer.length - this.position;
      int j = paramString.length() > 31 ? 3 : 1;
      boolean bool = this.encoder.encode(paramString, this.buffer, this.position + j, i, false);
      int k = this.encoder._available();
      if (i < k + 3)
      {
        if (!paramBoolean)
          SqlState.stringTooLong(paramString);
        this.buffer[(this.position++)] = 72;
        int m = 0;
        while (true)
        {
          int n = this.position;
          for (int i1 = this.buffer.length - ++this.position; i1 > 0; i1 -= m)
          {
            m = this.encoder._read(this.buffer, this.position, i1);
            if (m < 0)
              break;
            this.position += m;
          }
          if (m < 0)
          {
            this.buffer[n] = -1;
            return;
          }
          this.buffer[n] = 0;
          request();
          writeReq((byte)22);
        }
      }
      if (31 >= k)
        this.buffer[(this.position++)] = ((byte)(32 + k));
      else
      {
        if ((!bool) && (j == 1))
          System.arraycopy(this.buffer, this.position + j, this.buffer, this.position + 3, k);
        this.buffer[(this.position++)] = 16;
        this.buffer[(this.position++)] = ((byte)(k >> 8 & 0xFF));
        this.buffer[(this.position++)] = ((byte)(k & 0xFF));
      }
      if (bool)
        this.encoder._read(this.buffer, this.position, k);
      this.position += k;
    }
  }

  final void writeStringDefault(String paramString)
    throws SQLException
  {
    writeString(paramString, false);
  }

  public final void writeStringNoEx(String paramString)
  {
    try
    {
      writeString(paramString, false);
    }
    catch (SQLException localSQLException)
    {
    }
  }

  public final boolean readBoolean()
  {
    return (this.buffer[(this.position++)] & 0x40) != 0;
  }

  public final void writeBoolean(boolean paramBoolean)
  {
    if (this.position >= this.buffer.length)
      grow(1);
    this.buffer[(this.position++)] = ((byte)(32 + (paramBoolean ? 64 : 0)));
  }

  final double readDouble()
  {
    int j = this.buffer[this.position] & 0x1F;
    double d = Packer.unpackDouble(this.buffer, this.position);
    this.position += 1 + j;
    return d;
  }

  final void writeDouble(double paramDouble)
  {
    if (this.position + 9 > this.buffer.length)
      grow(9);
    this.position += Packer.packDouble(this.buffer, this.position, paramDouble, false);
  }

  final float readFloat()
  {
    int j = this.buffer[this.position] & 0x1F;
    float f = Packer.unpackFloat(this.buffer, this.position);
    this.position += 1 + j;
    return f;
  }

  final void writeFloat(float paramFloat)
  {
    if (this.position + 5 > this.buffer.length)
      grow(5);
    this.position += Packer.packFloat(this.buffer, this.position, paramFloat, false);
  }

  final BigDecimal readBigDecimal()
  {
    int j = this.buffer[this.position] & 0x1F;
    BigDecimal localBigDecimal = Packer.unpackBigDecimal(this.buffer, this.position);
    this.position += 1 + j;
    return localBigDecimal;
  }

  final void writeBigDecimal(BigDecimal paramBigDecimal)
    throws SQLException
  {
    if (this.position + 32 > this.buffer.length)
      grow(32);
    if (paramBigDecimal == null)
    {
      this.buffer[(this.position++)] = -64;
    }
    else
    {
      int i = paramBigDecimal.scale();
      this.position += Packer.packBigDecimal(this.buffer, this.position, paramBigDecimal, 128, 128, i, true);
    }
  }

  final long readLong()
  {
    int j = this.buffer[this.position] & 0x1F;
    long l = Packer.unpackAsciiLong(this.buffer, this.position);
    this.position += 1 + j;
    return l;
  }

  final void writeLong(long paramLong)
  {
    if (this.position + 9 > this.buffer.length)
      grow(9);
    this.position += Packer.packAsciiLong(this.buffer, this.position, paramLong, true);
  }

  final short readShort()
  {
    int j = this.buffer[this.position] & 0x1F;
    short s = Packer.unpackAsciiShort(this.buffer, this.position);
    this.position += 1 + j;
    return s;
  }

  final void writeShort(short paramShort)
  {
    if (this.position + 3 > this.buffer.length)
      grow(3);
    this.position += Packer.packAsciiShort(this.buffer, this.position, paramShort, true);
  }

  final byte[] readBytes()
    throws SQLException
  {
    Variant localVariant = new Variant();
    readInputStream(localVariant, 18, false);
    return localVariant.getByteArray();
  }

  final byte readByte()
  {
    this.position += 1;
    int i = this.buffer[this.position];
    this.position += 1;
    return (byte)i;
  }

  final void writeByte(byte paramByte)
  {
    if (this.position + 2 > this.buffer.length)
      grow(2);
    this.buffer[(this.position++)] = 33;
    this.buffer[(this.position++)] = paramByte;
  }

  public final int readInt()
  {
    int j = this.buffer[this.position] & 0x1F;
    int i = Packer.unpackAsciiInt(this.buffer, this.position);
    this.position += 1 + j;
    return i;
  }

  public final void writeInt(int paramInt)
  {
    if (this.position + 5 > this.buffer.length)
      grow(5);
    this.position += Packer.packAsciiInt(this.buffer, this.position, paramInt, true);
  }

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

  final void writePackedInt(int paramInt)
  {
    if (this.position + 4 > this.buffer.length)
      grow(4);
    Packer.packInt(this.buffer, this.position, paramInt);
    this.position += 4;
  }

  public final int read(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    System.arraycopy(this.buffer, this.position, paramArrayOfByte, paramInt1, paramInt2);
    this.position += paramInt2;
    return paramInt2;
  }

  public final void write(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    if (this.position + paramInt2 > this.buffer.length)
      grow(paramInt2);
    paramInt2++;
    paramInt1--;
    this.position -= 1;
    while (--paramInt2 > 0)
    {
      this.buffer[(++this.position)] = paramArrayOfByte[(++paramInt1)];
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

  public final void write(int paramInt)
  {
    if (this.position >= this.buffer.length)
      grow(1);
    this.buffer[(this.position++)] = ((byte)paramInt);
  }

  final void seekTo(int paramInt)
  {
    this.position = paramInt;
  }

  final void setLimit()
  {
    this.bufferLimit = this.position;
  }

  final int advance(int paramInt)
  {
    this.position += paramInt;
    return paramInt;
  }

  final int readShortOffset()
  {
    int i = this.position;
    int j = Packer.unpackShort(this.buffer, this.position);
    this.position += 2;
    return i + j;
  }

  final void appendShort(short paramShort)
  {
    Packer.packShort(this.buffer, this.position, paramShort);
    this.position += 2;
  }

  final void writeShortAt(short paramShort, int paramInt)
  {
    Packer.packShort(this.buffer, paramInt, paramShort);
  }

  final void writeLengthPrefix(int paramInt)
  {
    Packer.packShort(this.buffer, paramInt, this.position - paramInt);
  }

  final int reserve(int paramInt)
  {
    int i = this.position;
    this.position += paramInt;
    return i;
  }

  // Starts a new request packet; bytes 1-4 hold the length filled in by send()
  public final void writeReq(byte paramByte)
  {
    this.buffer[0] = -73;
    this.buffer[5] = paramByte;
    this.position = 6;
  }

  final void ensureRoom(int paramInt)
  {
    if (paramInt + 6 > this.buffer.length)
      grow(paramInt + 6 - this.buffer.length);
  }

  final boolean hasFlag()
  {
    return this.buffer[6] != 0;
  }

  private final void grow(int paramInt)
  {
    int i = this.buffer.length + this.buffer.length;
    if (paramInt > this.buffer.length)
      i += paramInt;
    byte[] arrayOfByte = new byte[i];
    System.arraycopy(this.buffer, 0, arrayOfByte, 0, this.position);
    this.buffer = arrayOfByte;
  }

  final int getPosition()
  {
    return this.position;
  }

  final byte[] getBuffer()
  {
    return this.buffer;
  }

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

  final String getHostName2()
  {
    return this.socket.getInetAddress().getHostName();
  }

  final boolean isClosed()
  {
    return this.buffer == null;
  }

  final void close()
  {
    if (this.socket != null)
    {
      try
      {
        this.out.close();
      }
      catch (Exception localException1)
      {
      }
      try
      {
        this.in.close();
      }
      catch (Exception localException2)
      {
      }
      try
      {
        this.socket.close();
      }
      catch (Exception localException3)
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

  void setProtocolVersion(int paramInt)
  {
    this.protocolVersion = paramInt;
    this.legacyProtocol = (paramInt < 14);
  }

  void setTypedMode(boolean paramBoolean)
  {
    this.extended = paramBoolean;
    if (paramBoolean)
      initVariants(this.columnTypes);
    else
      this.variants = null;
  }

  Stream(Stream paramStream, int paramInt, int[] paramArrayOfInt, BlobStream paramBlobStream)
  {
    this.in = paramStream.in;
    this.out = paramStream.out;
    this.buffer = new byte[paramInt + 6];
    this.encoder = paramStream.encoder;
    this.decoder = paramStream.decoder;
    this.legacyProtocol = paramStream.legacyProtocol;
    this.columnTypes = paramArrayOfInt;
    this.blobStream = paramBlobStream;
    this.protocolVersion = paramStream.protocolVersion;
  }

  Stream(Socket paramSocket)
    throws IOException
  {
    this.socket = paramSocket;
    this.in = paramSocket.getInputStream();
    this.out = paramSocket.getOutputStream();
    this.buffer = new byte[8192];
    this.encoder = new StringEncoder();
    this.decoder = new StringDecoder(false);
  }
}
