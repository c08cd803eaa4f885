package com.evledex.dzfs.communication.io.server;

import com.evledex.dzfs.communication.io.server.session.Session;
import com.evledex.dzfs.communication.protocol.DataBody;
import com.evledex.dzfs.communication.protocol.EmailPacket;
import com.evledex.dzfs.communication.protocol.ExtPdfPacket;
import com.evledex.dzfs.communication.protocol.ImageBody;
import com.evledex.dzfs.communication.protocol.Packet;
import com.evledex.dzfs.communication.protocol.PdfPacket;
import com.evledex.dzfs.communication.protocol.PhotoBody;
import com.evledex.dzfs.communication.protocol.PhotoPacket;
import com.evledex.dzfs.communication.protocol.RemarkPacket;
import com.evledex.dzfs.communication.protocol.SavePacket;
import com.evledex.dzfs.communication.protocol.SignPacket;
import com.evledex.dzfs.communication.utils.ParseHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
 * The wire rules of the PC link: DecoderImpl over reads of any size, EncoderImpl's layouts.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        ParseHelper.receiveDir = tmp.getRoot().getAbsolutePath();
    }

    @Test
    public void pdfWhoseLastReadLeavesUnderFourBytesIsDelivered() throws Exception {
        byte[] pdf = bytes(10, 1);
        List<Packet> got = decode(cat(ints(1002, 18), pdf), 15, 3);
        assertEquals(1, got.size());
        assertArrayEquals(pdf, Files.readAllBytes(((PdfPacket) got.get(0)).getPdfFile().getDataFile().toPath()));
    }

    @Test
    public void streamDecodesTheSameWhateverTheReadSizes() throws Exception {
        byte[] first = bytes(700, 2), second = bytes(3000, 3);
        // 200, a 1003 PDF with extension code 3, a 1002 PDF, 305
        byte[] stream = cat(ints(1000, 12, 200), ints(1003, 8 + 12 + 700, 4, 3, 700), first,
                ints(1002, 3008), second, ints(1000, 12, 305));
        int[] ones = new int[stream.length];
        Arrays.fill(ones, 1);
        Random random = new Random(7);
        int[] mixed = new int[stream.length];
        for (int i = 0; i < mixed.length; i++) {
            mixed[i] = 1 + random.nextInt(1024);
        }
        for (int[] sizes : new int[][]{ones, mixed}) {
            List<Packet> got = decode(stream, sizes);
            assertEquals(4, got.size());
            assertEquals(200, got.get(0).getControlType());
            ExtPdfPacket extPdf = (ExtPdfPacket) got.get(1);
            assertEquals(3, ExtPdfPacket.getResult(extPdf).code);
            assertFalse(ExtPdfPacket.getResult(extPdf).needSign);
            assertArrayEquals(first, Files.readAllBytes(extPdf.getPdfFile().getDataFile().toPath()));
            assertArrayEquals(second, Files.readAllBytes(((PdfPacket) got.get(2)).getPdfFile().getDataFile().toPath()));
            assertEquals(305, got.get(3).getControlType());
        }
    }

    @Test
    public void commandsAndTextsAreEncodedLittleEndianGbk() throws Exception {
        SavePacket save = new SavePacket();
        save.setHead(SavePacket.genHead());
        assertArrayEquals(ints(1000, 12, 300), encode(save));

        RemarkPacket remark = new RemarkPacket();
        remark.setRemark("备注");
        remark.setHead(RemarkPacket.genHead(remark));
        assertArrayEquals(cat(ints(1004, 16, 4), "备注".getBytes("GBK")), encode(remark));

        EmailPacket email = new EmailPacket();
        email.setEmail("abc@139.com");
        email.setHead(EmailPacket.genHead(email));
        assertArrayEquals(cat(ints(1005, 23, 11), "abc@139.com".getBytes("GBK")), encode(email));
    }

    @Test
    public void imagesGoOutWithTypeAndLengthAndPhotosUnmasked() throws Exception {
        byte[] png = bytes(5, 4);
        PhotoPacket sign = new SignPacket();
        ImageBody signBody = new ImageBody();
        signBody.setFileType(DataBody.FileType.imageSign);
        signBody.setDataFile(file("sign.png", png));
        sign.addFile(signBody);
        sign.setHead(PhotoPacket.genHead(PhotoPacket.getPacketSize(sign)));
        assertArrayEquals(cat(ints(1001, 25, 1, 1, 5), png), encode(sign));

        byte[] jpeg = bytes(600, 5);
        byte[] masked = jpeg.clone();
        for (int i = 0; i < 500; i++) {
            masked[i] ^= (byte) 0x88;
        }
        PhotoPacket photos = new PhotoPacket();
        PhotoBody photoBody = new PhotoBody();
        photoBody.setFileType(DataBody.FileType.face);
        photoBody.setDataFile(file("photo.jpg", masked));
        photos.addFile(photoBody);
        photos.setHead(PhotoPacket.genHead(PhotoPacket.getPacketSize(photos)));
        assertArrayEquals(cat(ints(1001, 620, 1, 6, 600), jpeg), encode(photos));
    }

    /** Feeds the stream to DecoderImpl in reads of the given sizes, then EOF; returns the packets. */
    private List<Packet> decode(final byte[] stream, final int... sizes) {
        final List<Packet> got = new ArrayList<>();
        final InputStream in = new InputStream() {
            int pos, next;

            @Override
            public int read() {
                throw new UnsupportedOperationException();
            }

            @Override
            public int read(byte[] b, int off, int len) {
                if (pos >= stream.length) {
                    return -1;
                }
                int n = Math.min(Math.min(len, sizes[next++]), stream.length - pos);
                System.arraycopy(stream, pos, b, off, n);
                pos += n;
                return n;
            }
        };
        Session<Packet> session = new Session<Packet>() {
            @Override
            public void onRead(Object message) {
                got.add((Packet) message);
            }
        };
        session.setClient(new Socket() {
            @Override
            public InputStream getInputStream() {
                return in;
            }
        });
        DecoderImpl decoder = new DecoderImpl();
        decoder.setIoSession(session);
        try {
            decoder.doDecode();
        } catch (Exception eof) {
            // the end of the scripted reads
        }
        return got;
    }

    private byte[] encode(Packet packet) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        Session<Packet> session = new Session<>();
        session.setClient(new Socket() {
            @Override
            public OutputStream getOutputStream() {
                return out;
            }
        });
        new EncoderImpl().doEncode(session, packet);
        return out.toByteArray();
    }

    private File file(String name, byte[] data) throws IOException {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), data);
        return f;
    }

    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }

    private static byte[] ints(int... values) {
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
