/*
 * Encodes and decodes little-endian binary fields over a pair of data streams. Strings are framed
 * as a 16-bit length that counts a trailing zero byte, and their text goes through the Cp1251 code
 * page. Readers pull from in, and each has a Safe twin that returns 0, false or an empty string
 * instead of throwing. Writers push to out and swallow stream errors. After seal() has run the
 * onSeal hook, every public writer first calls onWrite, while the private raw helpers skip that
 * hook so a composite write triggers it only once.
 */
package Calvatec.ICQ.Io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringBufferInputStream;

public abstract class Packet
{
/**
 * Charset used to decode string bytes in both string readers.
 */
static final String cpIn  = "Cp1251";

public static final long CODE_0 = 0x00000000;
public static final long CODE_1 = 0x00000001;
public static final long CODE_2 = 0x00000002;
public static final long CODE_3 = 0x00000003;

protected DataOutputStream out = null;
protected DataInputStream  in = null;
/**
 * Scratch bytes shared by the multi-byte readers; they hold only the most recent read.
 */
private   int b0;
private   int b1;
private   int b2;
private   int b3;

protected boolean sealed = false;

protected abstract void init(int seq);
protected abstract void onSeal();
protected abstract byte[] takeBytes();
protected abstract void onWrite();

public Packet(DataInputStream  input,
             DataOutputStream  output)
{
    this.in  = input;
    this.out = output;
}

/**
 * This constructor leaves in and out null, so reads and writes need a subclass to assign them.
 */
public Packet(int seq)
{
    init(seq);
}

public Packet(){}

/**
 * onSeal runs before the flag is set, so writes it makes do not call onWrite.
 */
public void seal()
{
    onSeal();
    sealed = true;
}

public byte readByte() throws IOException
{
    return in.readByte();
}

/**
 * The low byte comes first: bytes 0x34 then 0x12 give 0x1234.
 */
public short readShort() throws IOException
{
    b0 = in.read();
    b1 = in.read();
    return (short)((b1 << 8) + b0);
}

/**
 * Little-endian: bytes 0x01 0x02 0x00 0x00 give 0x0201, which is 513.
 */
public int readInt() throws IOException
{
    b0 = in.read();
    b1 = in.read();
    b2 = in.read();
    b3 = in.read();
    return (b3 << 24) + (b2 << 16) + (b1 << 8) + b0;
}

public String readString() throws IOException
{
    // The prefix counts the zero terminator, so a prefix of 6 means five text bytes and one
    // terminator. A prefix of 0 gives -1 and an empty result without consuming any more bytes.
    int len = (readShortSafe() & 0xFFFF) - 1;
    if (len < 0)
    {
        return "";
    }
    char[] buf = new char[len];

    for(int i=0; i<len; i++)
    {
        buf[i] = (char)readByteSafe();
    }
    // Consumes the terminator byte so the stream lines up on the next field.
    readByteSafe();

    try
    {
        String s = String.copyValueOf(buf);
        // StringBufferInputStream keeps only the low eight bits of each char, which recovers the
        // raw byte values (sign-extended by the char cast) before Cp1251 decoding.
        InputStreamReader r = new InputStreamReader(new StringBufferInputStream(s), cpIn);
        char b[] = new char[s.length()];
        r.read(b, 0, s.length());
        return new String(b);
    }
    catch(Exception e)
    {
       return "";
    }
}

public boolean readBoolean() throws IOException
{
    return in.readBoolean();
}

public byte readByteSafe()
{
    try
    {
        return in.readByte();
    }
    catch(Exception e){ return 0; }
}

public short readShortSafe()
{
    try
    {
        b0 = in.read();
        b1 = in.read();
        return (short)((b1 << 8) + b0);
    }
    catch(Exception e){ return 0; }
}

public int readIntSafe()
{
    try
    {
        b0 = in.read();
        b1 = in.read();
        b2 = in.read();
        b3 = in.read();
        return (b3 << 24) + (b2 << 16) + (b1 << 8) + b0;
    }
    catch(Exception e){ return 0; }
}

public String readStringSafe()
{
    // Same framing and decoding as readString, but nothing here propagates an exception.
    int len = (readShortSafe() & 0xFFFF) - 1;
    if (len < 0)
    {
        return "";
    }
    char[] buf = new char[len];

    for(int i=0; i<len; i++)
    {
        buf[i] = (char)readByteSafe();
    }
    readByteSafe();

    try
    {
        String s = String.copyValueOf(buf);
        InputStreamReader r = new InputStreamReader(new StringBufferInputStream(s), cpIn);
        char b[] = new char[s.length()];
        r.read(b, 0, s.length());
        return new String(b);
    }
    catch(Exception e)
    {
       return "";
    }
}

public boolean readBooleanSafe()
{
    try
    {
        return in.readBoolean();
    }
    catch(Exception e){ return false; }
}

public void writeBytes(byte[] data)
{
    if (sealed)
    {
        onWrite();
    }

    if (data != null)
    {
        for(int i=0; i<data.length; i++)
        {
            writeByteRaw(data[i]);
        }
    }
}

/**
 * Skips the onWrite hook and ignores stream errors; composite writers build on it.
 */
private void writeByteRaw(byte data)
{
    try{ out.writeByte(data); }
    catch(Exception e){}
}

public void writeByte(byte data)
{
    if (sealed)
    {
        onWrite();
    }

    try{ out.writeByte(data); }
    catch(Exception e){}
}

public void writeShort(short data)
{
    if (sealed)
    {
        onWrite();
    }

    try
    {
        writeByteRaw((byte)(data & 0xFF));
        // Unsigned shift then mask yields the high byte, written second for little-endian order.
        writeByteRaw((byte)(data >>> 8  & 0xFF));
    }
    catch(Exception e){}
}

private void writeShortRaw(short data)
{
    try
    {
        writeByteRaw((byte)(data & 0xFF));
        writeByteRaw((byte)(data >>> 8  & 0xFF));
    }
    catch(Exception e){}
}

public void writeInt(int data)
{
    if (sealed)
    {
        onWrite();
    }

    try
    {
        // Writes the low half first, then the high half, each little-endian, so 0x01020304 comes
        // out as 04 03 02 01.
        writeShortRaw((short)(data & 0xFFFF));
        writeShortRaw((short)(data >>> 16));
    }
    catch(Exception e){}
}

public void writeString(String data)
{
    if (sealed)
    {
        onWrite();
    }

    try
    {

        // Null and empty strings both come out as length 1 followed by only the zero terminator.
        if (data == null || data=="")
        {
            writeShortRaw((short)0x01);
        }
        else
        {
            char[] buf = new char[data.length()];
            data.getChars(0, data.length(), buf, 0);
            // The length counts the terminator written after the text.
            writeShortRaw((short)(buf.length + 1));
            writeCharsRangeRaw(buf, 0, buf.length);
        }
        writeByteRaw((byte)0x00);
    }
    catch(Exception e){}
}

public void writeMultiline(String data)
{
    if (sealed)
    {
        onWrite();
    }

    try
    {

        if (data == null || data=="")
        {
            writeShortRaw((short)0x01);
        }
        else
        {
            char[] buf   = new char[data.length()];
            // Twice the input length covers the case where every character is a line feed.
            char[] multi = new char[buf.length * 2];
            data.getChars(0, data.length(), buf, 0);
            int multiPos = 0;

            // Line feeds are expanded to CR LF
            for(int i=0; i<buf.length; i++, multiPos++)
            {
                if (buf[i] == '\n')
                {
                   multi[multiPos] = '\r';
                   multiPos++;
                   multi[multiPos] = '\n';
                   continue;
                }
                multi[multiPos] = buf[i];
            }
            // Example: "a\nb" becomes a, CR, LF, b, so multiPos is 4 and the prefix is 5.
            writeShortRaw((short)(multiPos + 1));
            writeCharsRangeRaw(multi, 0, multiPos);
        }
        writeByteRaw((byte)0x00);
    }
    catch(Exception e){}
}

public void writeBoolean(boolean data)
{
    if (sealed)
    {
        onWrite();
    }

    try{ out.writeBoolean(data); }
    catch(Exception e){}
}

public void writeChar(char data)
{
    if (sealed)
    {
        onWrite();
    }

    // Only the low byte of the char is sent.
    try{ writeByteRaw((byte)(data & 0xFF)); }
    catch(Exception e){}
}

public void writeChars(char[] data)
{
    if (sealed)
    {
        onWrite();
    }

    try
    {
        for(int i=0; i<data.length; i++)
        {
            // Cyrillic letters are mapped to their Cp1251 byte values
            if (data[i] >= 0x0410 && data[i] <= 0x044F)
            {
                // Maps U+0410..U+044F onto 0xC0..0xFF; for example, U+0410 gives 0xC0. Other chars
                // are cut to their low byte.
                writeByteRaw((byte)(data[i] - 0x0410 + 0xC0));
            }
            else
            {
                writeByteRaw((byte)data[i]);
            }
        }
    }

    catch(Exception e){}
}

public void writeCharsRange(char[] data, int start, int end)
{
    if (sealed)
    {
        onWrite();
    }

    writeCharsRangeRaw(data, start, end);
}

/**
 * end is exclusive. Indexes past the array end stop the loop instead of throwing.
 */
private void writeCharsRangeRaw(char[] data, int start, int end)
{
    try
    {
        for(int i=start; i<end; i++)
        {
            if (i >= data.length)
                return;

            if (data[i] >= 0x0410 && data[i] <= 0x044F)
            {
                writeByteRaw((byte)(data[i] - 0x0410 + 0xC0));
            }
            else
            {
                writeByteRaw((byte)data[i]);
            }
        }
    }
    catch(Exception e){}
}

 /**
  * Converts a signed byte to 0..255; for example, -1 becomes 255.
  */
 public int unsigned(byte data)
    {
        if (data < 0)
        {
            return 256 + data;
        }
        else
        {
            return data;
        }
    }

/**
 * When false, the subclass supplies the bytes through takeBytes. When true, only what
 * in.available() reports is read, and a failure returns null or the partly filled array.
 */
public byte[] readBytes(boolean onlyAvaliable)
{
    byte[] ret = null;

    if (!onlyAvaliable)
    {
       ret = takeBytes();
    }
    else
    {
        try
        {
            int len = in.available();
            ret = new byte[len];
            in.readFully(ret);
        }
        catch(Exception e)
        {
        }
    }
    return ret;
}

/**
 * The count of bytes actually skipped is discarded, and errors are ignored.
 */
public void skip(int cnt)
{
    try
    {
        in.skipBytes(cnt);
    }
    catch(Exception e)
    {
    }
}

}
