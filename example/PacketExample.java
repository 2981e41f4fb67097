/*
 * Builds a packet from command-line arguments, prints its bytes in hex, then parses those bytes
 * back through a second packet. BufferPacket supplies the output stream in init and hands the
 * written bytes back through takeBytes. main writes the sequence number and each text, then seals.
 * It writes a count after sealing, so onWrite runs for that write. Finally it reads the values
 * back in the same order they were written.
 */
import Calvatec.ICQ.Io.Packet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Plays the caller's part: subclasses Packet, writes SEQ and each TEXT, seals, takes the bytes and
 * reads them back. Run after `mvn -B package`:
 * java -cp target/classes example/PacketExample.java SEQ TEXT...
 */
public class PacketExample
{
    static class BufferPacket extends Packet
    {
        // No initializer: init(seq) runs inside super(seq), before field initializers would.
        private ByteArrayOutputStream buffer;

        BufferPacket(int seq)
        {
            super(seq);
        }

        BufferPacket(DataInputStream input)
        {
            super(input, null);
        }

        protected void init(int seq)
        {
            buffer = new ByteArrayOutputStream();
            out = new DataOutputStream(buffer);
        }

        protected void onSeal()
        {
            System.out.println("onSeal");
        }

        protected void onWrite()
        {
            System.out.println("onWrite");
        }

        protected byte[] takeBytes()
        {
            return buffer.toByteArray();
        }
    }

    public static void main(String[] args) throws IOException
    {
        if (args.length < 2)
        {
            System.err.println("usage: java -cp target/classes example/PacketExample.java SEQ TEXT...");
            System.exit(1);
        }
        int seq = Integer.parseInt(args[0]);

        BufferPacket packet = new BufferPacket(seq);
        packet.writeInt(seq);
        for (int i = 1; i < args.length; i++)
        {
            // Texts with a newline go through writeMultiline, which the tests show turns each \n
            // into CR LF; other texts use writeString.
            if (args[i].indexOf('\n') >= 0)
            {
                packet.writeMultiline(args[i]);
            }
            else
            {
                packet.writeString(args[i]);
            }
        }
        packet.seal();
        // Written after seal, so this call triggers onWrite; the value is the number of texts,
        // e.g. args "5 a b" give 2.
        packet.writeInt(args.length - 1);

        // false takes the bytes from takeBytes, that is, everything written to buffer, including
        // the trailing count.
        byte[] bytes = packet.readBytes(false);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes)
        {
            hex.append(String.format("%02X ", b));
        }
        System.out.println("bytes: " + hex.toString().trim());

        // The reading constructor passes a null output and does not run init, so buffer stays null
        // and this packet is only read from.
        BufferPacket reader = new BufferPacket(new DataInputStream(new ByteArrayInputStream(bytes)));
        System.out.println("seq: " + reader.readInt());
        for (int i = 1; i < args.length; i++)
        {
            // CR and LF are printed escaped so a multiline text stays on one console line.
            System.out.println("text: " + reader.readString().replace("\r", "\\r").replace("\n", "\\n"));
        }
        System.out.println("count: " + reader.readInt());
    }
}
