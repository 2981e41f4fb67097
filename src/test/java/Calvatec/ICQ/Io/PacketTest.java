/*
 * Unit tests that pin Packet's wire format: little-endian numbers, length-prefixed NUL-terminated
 * strings with a one-byte Cyrillic mapping, CR LF for multiline text, and the seal and onWrite
 * hooks. TestPacket records init's sequence number, counts seals and writes, and keeps written
 * bytes in a memory buffer that readBytes(false) returns. reader wraps fixed bytes in an input
 * stream for the read tests. Write tests compare exact byte arrays, and round-trip tests feed one
 * packet's output to a reader.
 */
package Calvatec.ICQ.Io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class PacketTest
{
    /**
     * The int fields let tests check what init received and how often onSeal and onWrite ran.
     */
    static class TestPacket extends Packet
    {
        ByteArrayOutputStream buffer;
        int initSeq;
        int seals;
        int writes;

        TestPacket(int seq)
        {
            super(seq);
        }

        TestPacket(DataInputStream input, DataOutputStream output)
        {
            super(input, output);
        }

        protected void init(int seq)
        {
            initSeq = seq;
            buffer = new ByteArrayOutputStream();
            out = new DataOutputStream(buffer);
        }

        protected void onSeal()
        {
            seals++;
        }

        protected void onWrite()
        {
            writes++;
        }

        protected byte[] takeBytes()
        {
            return buffer.toByteArray();
        }
    }

    /**
     * Casts each int to a byte so tests can list values like 0xFF without casts; values above 127
     * wrap to negative bytes.
     */
    static byte[] bytes(int... values)
    {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
        {
            b[i] = (byte)values[i];
        }
        return b;
    }

    static TestPacket reader(byte[] data)
    {
        return new TestPacket(new DataInputStream(new ByteArrayInputStream(data)), null);
    }

    @Test
    void startRunsInitOrWrapsStreams()
    {
        TestPacket p = new TestPacket(42);
        assertEquals(42, p.initSeq);
        assertNotNull(p.out);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(new byte[0]));
        DataOutputStream out = new DataOutputStream(new ByteArrayOutputStream());
        TestPacket wrapped = new TestPacket(in, out);
        assertSame(in, wrapped.in);
        assertSame(out, wrapped.out);
        // The wrapping constructor skips init, so initSeq keeps its default 0.
        assertEquals(0, wrapped.initSeq);
    }

    @Test
    void writesNumbersLittleEndian()
    {
        TestPacket p = new TestPacket(1);
        p.writeByte((byte)0x7F);
        p.writeShort((short)0x1234);
        p.writeInt(0x12345678);
        p.writeInt(-2);
        p.writeBoolean(true);
        p.writeBytes(bytes(9, 8));
        p.writeBytes(null);
        // -2 is FE FF FF FF, low byte first, and true is the single byte 1. The null array adds
        // nothing, so the bytes end with 9, 8.
        assertArrayEquals(bytes(0x7F, 0x34, 0x12, 0x78, 0x56, 0x34, 0x12, 0xFE, 0xFF, 0xFF, 0xFF, 1, 9, 8),
            p.readBytes(false));
    }

    @Test
    void writesStringsWithPrefixCountingNul()
    {
        TestPacket p = new TestPacket(1);
        p.writeString("Аbя");
        p.writeString(null);
        p.writeString("");
        // The prefix counts the NUL: "Аbя" is three chars plus NUL, giving 4, with 'А' as C0 and
        // 'я' as FF. null and "" both write prefix 1 and a lone NUL.
        assertArrayEquals(bytes(4, 0, 0xC0, 'b', 0xFF, 0, 1, 0, 0, 1, 0, 0), p.readBytes(false));
    }

    @Test
    void writesCharsWithCyrillicMapping()
    {
        TestPacket p = new TestPacket(1);
        p.writeChars(new char[] {'А', 'Я', 'а', 'я', 'Ё', 'z'});
        // writeChar keeps only the low byte, without the mapping.
        p.writeChar('Я');
        // End is exclusive and writing stops at the array's end.
        p.writeCharsRange(new char[] {'a', 'б', 'c'}, 1, 2);
        p.writeCharsRange(new char[] {'a', 'б', 'c'}, 1, 9);
        // 'Я' through writeChar is 0x042F, so only 0x2F is written. The range 1..2 writes 'б'
        // once, and 1..9 writes 'б' and 'c'.
        assertArrayEquals(bytes(0xC0, 0xDF, 0xE0, 0xFF, 0x01, 'z', 0x2F, 0xE1, 0xE1, 'c'), p.readBytes(false));
    }

    @Test
    void writesMultilineWithCrLf()
    {
        TestPacket p = new TestPacket(1);
        p.writeMultiline("a\nb");
        p.writeMultiline("\n\n");
        p.writeMultiline("");
        // "a\nb" becomes a, CR, LF, b, which is four bytes plus NUL, giving prefix 5. "\n\n"
        // becomes two CR LF pairs, also 5.
        assertArrayEquals(bytes(5, 0, 'a', 0x0D, 0x0A, 'b', 0, 5, 0, 0x0D, 0x0A, 0x0D, 0x0A, 0, 1, 0, 0),
            p.readBytes(false));
    }

    /**
     * Seven write calls in all; the sealed test expects one onWrite per call, even for multi-byte
     * writes like writeInt or writeString.
     */
    static void writeAll(Packet p)
    {
        p.writeInt(7);
        p.writeShort((short)3);
        p.writeString("Дом");
        p.writeString("");
        p.writeMultiline("x\ny");
        p.writeMultiline("");
        p.writeCharsRange(new char[] {'a', 'b'}, 0, 2);
    }

    @Test
    void sealedWritesCallOnWriteOncePerCall()
    {
        TestPacket open = new TestPacket(1);
        writeAll(open);
        assertEquals(0, open.writes);
        assertEquals(0, open.seals);

        TestPacket sealed = new TestPacket(1);
        sealed.seal();
        assertEquals(1, sealed.seals);
        assertEquals(0, sealed.writes);
        writeAll(sealed);
        assertEquals(7, sealed.writes);
        // Sealing changes only the hook calls, not the bytes written.
        assertArrayEquals(open.readBytes(false), sealed.readBytes(false));
    }

    @Test
    void readsNumbersLittleEndian() throws IOException
    {
        TestPacket p = reader(bytes(0x80, 0x34, 0x12, 0x78, 0x56, 0x34, 0x12, 0xFE, 0xFF, 0xFF, 0xFF, 1, 0x55, 0x56, 0xFF));
        assertEquals((byte)0x80, p.readByte());
        assertEquals(0x1234, p.readShort());
        assertEquals(0x12345678, p.readInt());
        assertEquals(-2, p.readInt());
        assertTrue(p.readBoolean());
        // skip(2) passes over 0x55 and 0x56, so readByte gets 0xFF, which unsigned turns into 255
        // rather than -1.
        p.skip(2);
        assertEquals(255, p.unsigned(p.readByte()));
        assertEquals(0, p.unsigned((byte)0));
    }

    @Test
    void readsStringsAndRoundTrips() throws IOException
    {
        TestPacket p = reader(bytes(4, 0, 'a', 'b', 'c', 0, 0, 0, 9, 3, 0, 0xC0, 0xFF, 0));
        assertEquals("abc", p.readString());
        // Prefix 0 reads no NUL, so the next byte is still there.
        assertEquals("", p.readString());
        assertEquals(9, p.readByte());
        // Prefix 3 covers two chars plus NUL, read back through the reverse mapping: C0 gives 'А'
        // and FF gives 'я'.
        assertEquals("Ая", p.readString());

        TestPacket w = new TestPacket(1);
        w.writeString("Привет, мир");
        w.writeMultiline("строка\nline");
        w.writeString("");
        TestPacket r = reader(w.readBytes(false));
        assertEquals("Привет, мир", r.readString());
        // Reading does not undo CR LF: the multiline text comes back with \r\n.
        assertEquals("строка\r\nline", r.readString());
        assertEquals("", r.readString());
    }

    @Test
    void safeReadsMatchOrFallBack()
    {
        // Layout: byte 5, short, int, string with prefix 2 holding DF and NUL, then boolean byte
        // 1.
        TestPacket good = reader(bytes(5, 0x34, 0x12, 0x78, 0x56, 0x34, 0x12, 2, 0, 0xDF, 0, 1));
        assertEquals(5, good.readByteSafe());
        assertEquals(0x1234, good.readShortSafe());
        assertEquals(0x12345678, good.readIntSafe());
        assertEquals("Я", good.readStringSafe());
        assertTrue(good.readBooleanSafe());

        InputStream failing = new InputStream()
        {
            public int read() throws IOException
            {
                throw new IOException("broken");
            }
        };
        TestPacket bad = new TestPacket(new DataInputStream(failing), null);
        // Each Safe read swallows the IOException and returns a default: 0, an empty string or
        // false.
        assertEquals(0, bad.readByteSafe());
        assertEquals(0, bad.readShortSafe());
        assertEquals(0, bad.readIntSafe());
        assertEquals("", bad.readStringSafe());
        assertFalse(bad.readBooleanSafe());
    }

    @Test
    void readBytesTakesSubclassBytesOrAvailable() throws IOException
    {
        TestPacket w = new TestPacket(1);
        w.writeShort((short)0x0102);
        // false returns the takeBytes contents, here the short 0x0102 written little-endian as 2,
        // 1.
        assertArrayEquals(bytes(2, 1), w.readBytes(false));

        TestPacket r = reader(bytes(1, 2, 3));
        r.readByte();
        // true reads what is still available from the input, so after one readByte only 2 and 3
        // remain.
        assertArrayEquals(bytes(2, 3), r.readBytes(true));
    }
}
