/*
 * Feeds byte streams to DecoderImpl through a Session whose socket returns a scripted InputStream.
 * The test checks that packets come out whole whatever sizes the stream is read in. Each packet
 * starts with two little-endian ints, a type and the packet's total length including those 8
 * bytes. Control packets (1000) carry a 4-byte control type. PDF packets (1002, 1003) carry file
 * bytes that the decoder writes to files under ParseHelper.receiveDir.
 */
package com.evledex.dzfs.communication.io.server;

import com.evledex.dzfs.communication.io.server.session.Session;
import com.evledex.dzfs.communication.protocol.ExtPdfPacket;
import com.evledex.dzfs.communication.protocol.Packet;
import com.evledex.dzfs.communication.protocol.PdfPacket;
import com.evledex.dzfs.communication.utils.ParseHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The wire rules of the PC link: DecoderImpl over reads of any size.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // Received PDF data is written under this directory, so each test's files go to its own
        // temporary folder.
        ParseHelper.receiveDir = tmp.getRoot().getAbsolutePath();
    }

    @Test
    public void pdfWhoseLastReadLeavesUnderFourBytesIsDelivered() throws Exception {
        // Type 1002 with total length 18: the 8-byte header plus 10 PDF bytes.
        byte[] pdf = bytes(10, 1);
        // The first read returns 15 bytes, the header and 7 PDF bytes, and the last read returns
        // the remaining 3, fewer than an int.
        List<Packet> got = decode(cat(ints(1002, 18), pdf), 15, 3);
        assertEquals(1, got.size());
        assertArrayEquals(pdf, Files.readAllBytes(((PdfPacket) got.get(0)).getPdfFile().getDataFile().toPath()));
    }

    @Test
    public void streamDecodesTheSameWhateverTheReadSizes() throws Exception {
        // Seeded random bytes, so every run decodes the same data.
        byte[] first = bytes(700, 2), second = bytes(3000, 3);
        // 200, a 1003 PDF with extension code 3, a 1002 PDF, 305
        byte[] stream = cat(ints(1000, 12, 200), ints(1003, 8 + 12 + 700, 4, 3, 700), first,
                ints(1002, 3008), second, ints(1000, 12, 305));
        // Every read returns a single byte, which splits every header and length field.
        int[] ones = new int[stream.length];
        Arrays.fill(ones, 1);
        // A fixed seed of 7 gives the same read sizes, from 1 to 1024, on every run.
        Random random = new Random(7);
        // One size per stream byte is always enough, since every read returns at least one byte.
        int[] mixed = new int[stream.length];
        for (int i = 0; i < mixed.length; i++) {
            mixed[i] = 1 + random.nextInt(1024);
        }
        for (int[] sizes : new int[][]{ones, mixed}) {
            // The same 3752-byte stream (12 + 20 + 700 + 8 + 3000 + 12) must give the same four
            // packets under both read patterns.
            List<Packet> got = decode(stream, sizes);
            assertEquals(4, got.size());
            assertEquals(200, got.get(0).getControlType());
            ExtPdfPacket extPdf = (ExtPdfPacket) got.get(1);
            // Code 3 is the third int of the 1003 packet, read back through getResult.
            assertEquals(3, ExtPdfPacket.getResult(extPdf).code);
            assertFalse(ExtPdfPacket.getResult(extPdf).needSign);
            // The 1003 packet's file holds exactly the 700 bytes after its 20-byte header.
            assertArrayEquals(first, Files.readAllBytes(extPdf.getPdfFile().getDataFile().toPath()));
            assertArrayEquals(second, Files.readAllBytes(((PdfPacket) got.get(2)).getPdfFile().getDataFile().toPath()));
            assertEquals(305, got.get(3).getControlType());
        }
    }

    /** Feeds the stream to DecoderImpl in reads of the given sizes, then EOF; returns the packets. */
    private List<Packet> decode(final byte[] stream, final int... sizes) {
        final List<Packet> got = new ArrayList<>();
        final InputStream in = new InputStream() {
            // pos is the next stream byte to hand out and next is the index of the next read size.
            int pos, next;

            @Override
            public int read() {
                // Single-byte reads are refused, so the decoder is held to the array read and the
                // scripted sizes.
                throw new UnsupportedOperationException();
            }

            @Override
            public int read(byte[] b, int off, int len) {
                // At the end of the stream the read returns -1, which ends doDecode.
                if (pos >= stream.length) {
                    return -1;
                }
                // Each read returns the smallest of the caller's room, the scripted size and what
                // is left of the stream; with sizes 15 then 3 on 18 bytes it returns 15, then 3,
                // then -1.
                int n = Math.min(Math.min(len, sizes[next++]), stream.length - pos);
                System.arraycopy(stream, pos, b, off, n);
                pos += n;
                return n;
            }
        };
        // onRead collects each packet the decoder completes, in stream order.
        Session<Packet> session = new Session<Packet>() {
            @Override
            public void onRead(Object message) {
                got.add((Packet) message);
            }
        };
        // The session only takes its input stream from the client socket, so an unconnected Socket
        // overriding getInputStream is enough.
        session.setClient(new Socket() {
            @Override
            public InputStream getInputStream() {
                return in;
            }
        });
        DecoderImpl decoder = new DecoderImpl();
        decoder.setIoSession(session);
        try {
            // doDecode loops until the stream fails, so it ends by throwing, and the packets
            // collected up to then are the result.
            decoder.doDecode();
        } catch (Exception eof) {
            // the end of the scripted reads
        }
        return got;
    }

    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }

    private static byte[] ints(int... values) {
        // Little-endian, the byte order the decoder reads ints in.
        ByteBuffer b = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : values) {
            b.putInt(v);
        }
        return b.array();
    }

    private static byte[] cat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p);
        }
        return out.toByteArray();
    }
}
