/*
 * Prints hex dumps of byte or char ranges, sixteen values per line, and decodes the header fields
 * of a store block. Each line starts with its offset and ends with a column showing printable
 * ASCII, with a dot for anything else. All the dump routines share one static line buffer and its
 * fill count, so each holds the class lock while printing. dumpBlockHeader calls dump while
 * already holding that lock, which works because Java monitors are reentrant.
 */
package com.borland.datastore;

import com.borland.jb.util.Diagnostic;
import com.borland.jb.util.Hex;

import java.io.PrintStream;

public class BlockLog
{
  /**
   * Line state is static and shared, so the dump methods guard it by synchronizing on this class,
   * whatever stream they print to.
   */
  private static int     lineLength = 0;
  /**
   * Both line buffers hold sixteen entries, matching the dump loops, which flush after every
   * sixteen values.
   */
  private static char[] lineChars  = new char[16];
  private static byte[] lineBytes  = new byte[16];

  private static void flushCharLine(PrintStream output)
  {
    output.print("  ");
    for (int col = 0; col < lineLength; col++)
    {
      // Only codes 33 to 126 print as themselves; space, control codes and anything above ASCII
      // show as a dot, so the column keeps one character per value.
      int chr = lineChars[col] & 0xffff;
      if ((chr < 127) && (chr > 32))
         output.print((char) chr);
      else
         output.print(".");
    }
    // Resetting the count lets the next line refill the buffer from slot zero.
    lineLength = 0;
    output.println("");
  }

  private static void flushByteLine(PrintStream output)
  {
    output.print("  ");
    for (int col = 0; col < lineLength; col++)
    {
      int chr = lineBytes[col] & 0xff;
      if ((chr < 127) && (chr > 32))
        output.print((char) chr);
      else
        output.print(".");
    }
    lineLength = 0;
    output.println();
  }

  private static void printOffset(PrintStream out, int offset)
  {
    // Pads the offset to four characters: 7 gets three spaces and 250 gets one. Offsets of 1000 or
    // more are printed unpadded.
    if (offset < 10)
      out.print("   ");
    else if (offset < 100)
      out.print("  ");
    else if (offset < 1000)
      out.print(" ");
    out.print(Integer.toString(offset));
    out.print("  ");
  }


  static void dumpChars(String label, char[] buf, int offset, int len)
  {
    // Char dumps always go to standard output, because there is no stream parameter as there is
    // for dump.
    PrintStream output = System.out;

    synchronized (BlockLog.class)
    {
       int end = offset + len;
       output.println(label + ":  Dumping off " + offset + " len " + end);
       int after;
       lineLength = 0;
       printOffset(output, offset);
       for (int ii = offset; ii < end; ii++)
       {
         after = ii - offset;
         // A new output line starts every sixteen values; the first is skipped because its offset
         // was already printed before the loop.
         if ((after % 16) == 0)
         {
            if (ii != offset)
            {
               flushCharLine(output);
               printOffset(output, ii);
            }
         }
         lineChars[lineLength++] = buf[ii];

         // Chars are masked to 16 bits, so a value above 0xff prints with three or four hex
         // digits.
         int chr = buf[ii] & 0xffff;
         if (chr < 16)
            output.print("0" + Integer.toString(chr, 16) + " ");
         else
            output.print(Integer.toString(chr, 16) + " ");
       }
       flushCharLine(output);
       output.println("------------");
    }
  }

  static void dumpString(String label, String str, int offset, int len)
  {
    // The whole string is copied, so offset and len index the string's own characters.
    char[] buf = new char[str.length()];
    str.getChars(0, buf.length, buf, 0);
    dumpChars(label, buf, offset, len);
  }


  public static boolean dump(PrintStream output, String label, byte[] buf, int offset,
                             int len)
  {
    synchronized (BlockLog.class)
    {
      int end = offset + len;
      // A null label suppresses both the heading and the closing rule, leaving only the hex lines.
      if (label != null)
        output.println(label + ":  Dumping off " + offset + " len " + end);
      int after;
      lineLength = 0;
      printOffset(output, offset);
      for (int ii = offset; ii < end; ii++)
      {
        after = ii - offset;
        if ((after % 16) == 0)
        {
          if (ii != offset)
          {
            flushByteLine(output);
            printOffset(output, ii);
          }
        }
        lineBytes[lineLength++] = buf[ii];

        int chr = buf[ii] & 0xff;
        // Values below 16 get a leading zero, so every byte takes exactly two hex digits plus a
        // space.
        if (chr < 16)
        {
          output.print('0');
          output.print(Hex.chars[chr & 0xf]);
          output.print(' ');
        }
        else
        {
          output.print(Hex.chars[(chr >> 4) & 0xf]);
          output.print(Hex.chars[chr & 0xf]);
          output.print(' ');
        }
      }
      flushByteLine(output);
      if (label != null)
         output.println("------------");
    }
    return true;
  }

  public static boolean dump(String label, byte[] buf, int offset, int len)
  {
    return dump(System.out, label, buf, offset, len);
  }

  public static boolean dump(String label, byte[] buf)
  {
    return dump(System.out, label, buf, 0, buf.length);
  }


  static boolean dumpBlockHeader(String label, byte[] buf, int width,
                                 boolean hexdump)
  {
      int     col;
      int     node;
      int     row;
      int     end = 0;

      synchronized (BlockLog.class)
      {
         // Byte 9 holds the block type bits: 0x2 marks packed rows, 0x40 a leaf and 0x4 a root
         // block.
         byte type = buf[9];
         boolean packable = ((type & 0x2) == 0x2);
         boolean leaf = ((type & 0x40) == 0x40);
         boolean rootblock = ((type & 0x4) == 0x4);

      // col starts at the end of the header and later walks the row area up to end.
      col = BlockLayout.computeHeaderSize(leaf, rootblock);
      // The raw header bytes go to standard output through dump, while the decoded fields below go
      // to Diagnostic.out.
      dump("Header", buf, 0, col);

      Diagnostic.out.print("Type(9):");
      if ((type & 0x20) == 0x20)
        Diagnostic.out.print("FileBlock");
      if ((type & 0x40) == 0x40) // LEAF block
      {
        Diagnostic.out.print("|Leaf");
        leaf = true;
      }
      if ((type & 0x20) == 0x20)
        Diagnostic.out.print("|FileBlock");
      if ((type & 0x10) == 0x10)
        Diagnostic.out.print("|DirectoryData");
      if ((type & 0x8) == 0x8)
        Diagnostic.out.print("|BlobData");
      if (rootblock)
        Diagnostic.out.print("|RootBlock");

      // Root and non-root headers hold different fields, so the root bit decides which offsets are
      // decoded.
      if (rootblock)
      {
        Diagnostic.out.print(" NextRow(39):" + Packer.unpackLong(buf, 39));
      }
      else
      {
        node = Packer.unpackInt(buf, 11);
        Diagnostic.out.print(" Slot(11):" + node);

        node = Packer.unpackShort(buf, 15);
        Diagnostic.out.print(" Revision(15):" + node);
      }

      end = Packer.unpackShort(buf, 17);
      Diagnostic.out.print(" NodeEnd(17):" + end);

      if (rootblock)
      {
        node = Packer.unpackInt(buf, 35);
        Diagnostic.out.print(" RowCount(35):" + node);
        node = Packer.unpackShort(buf, 47);
        Diagnostic.out.print(" TreeDepth(47):" + node);
        node = Packer.unpackInt(buf, 27);
        Diagnostic.out.print(" LeftChildBlock(27):" + node);
      }

      node = Packer.unpackInt(buf, 19);
      Diagnostic.out.print(" LeftSib(19):" + node);
      node = Packer.unpackInt(buf, 23);
      Diagnostic.out.print(" RightSib(23):" + node);

      Diagnostic.out.println(" packRow==" + packable);
      if (hexdump)
      {
          row = 0;
          if (leaf)
          {
              // Leaf rows vary in length: first a two-byte big-endian length (0x01 0x02 gives
              // 258), then one packing byte if the block is packable, then the data. Each row dump
              // covers the prefix and the data together.
              while (col < end)
              {
                  int nodeStart = col;
                  int length    = 0;

                  // Get the record's length.
                  length <<= 8;
                  length += (((int) buf[col++]) & 0xff);
                  length <<= 8;
                  length += (((int) buf[col++]) & 0xff);

                  if (packable)
                  {
                        Diagnostic.out.println("Packed:" + (buf[col++] & 0xff));
                  }
                  dump("Row " + row, buf, nodeStart, col + length - nodeStart);
                  col += length;
                  row++;
              }
          }
          else if (width < 1)
          {
              // Without a row width the entries cannot be split, so the whole row area is dumped
              // as one range.
              dump("No IndexWidth specified: ",buf,col,end-col);
          }
          else
          {
              // Non-leaf rows have a fixed size, so each dump is exactly width bytes.
              while (col < end)
              {
                  dump("Row " + row, buf, col, width);
                  col += width;
                  row++;
              }
          }
       }
      }
      return true;
  }

  static boolean checkBlock(String label, byte[] buf, int width)
  {
      return true;
  }

  static boolean checkAndDumpBlock(String label, byte[] buf, int width)
  {
      // Always dumps the rows as well as the header.
      return dumpBlockHeader(label, buf, width, true);
  }

  static boolean checkBlockDefault(String label, byte[] buf)
  {
      // A width of -1 sends non-leaf blocks down the single-range branch of dumpBlockHeader.
      return checkAndDumpBlock(label, buf, -1);
  }
}
