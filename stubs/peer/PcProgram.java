/*
 * A stand-in for the PC program of the local mode (the phone's peer on TCP port 22201). It speaks
 * the protocol of com.evledex.dzfs.communication.protocol: head = int type, int packetSize (head
 * included), ints 32-bit little-endian, text GBK. It sends 200, then on 201 the PDF it was given
 * (1002, or 1003 with a code), writes what the phone sends into a folder and answers as the PC does.
 *
 *   java -cp target/classes peer.PcProgram usb <host> <port> <pdf> <outDir> [code]   (connects to the phone)
 *   java -cp target/classes peer.PcProgram wifi <port> <pdf> <outDir> [code]         (listens for the phone)
 * Typed lines such as 305, 404 or 405 send that command.
 */
package peer;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class PcProgram {

    private final File pdf;
    private final File outDir;
    private final int code;
    private final List<String> received = new ArrayList<>();
    private ServerSocket server;
    private volatile Socket socket;
    private int fileCount;

    /**
     * @param code the 1003 extension code, or -1 to send the PDF as 1002
     */
    public PcProgram(File pdf, File outDir, int code) {
        this.pdf = pdf;
        this.outDir = outDir;
        this.code = code;
        outDir.mkdirs();
    }

    /** USB mode: the phone listens, the PC connects. */
    public void connect(String host, int port) throws IOException {
        Socket s = new Socket();
        s.connect(new InetSocketAddress(host, port), 5000);
        startSession(s);
    }

    /** Wi-Fi mode: listens on the port and serves each phone that connects, one after another. */
    public void listen(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(port));
        Thread t = new Thread("pc-accept") {
            @Override
            public void run() {
                try {
                    while (true) {
                        Socket s = server.accept();
                        try {
                            startSession(s);
                        } catch (IOException e) {
                            System.out.println("200 not sent: " + e.getMessage());
                        }
                        readLoop(s);
                    }
                } catch (IOException e) {
                    System.out.println("stopped listening: " + e.getMessage());
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    private void startSession(Socket s) throws IOException {
        socket = s;
        System.out.println("connected: " + s.getRemoteSocketAddress());
        sendCommand(200);
        if (server == null) {
            Thread t = new Thread("pc-read") {
                @Override
                public void run() {
                    readLoop(socket);
                }
            };
            t.setDaemon(true);
            t.start();
        }
    }

    public boolean isConnected() {
        Socket s = socket;
        return s != null && !s.isClosed();
    }

    /** Sends a command packet (type 1000) with the given control code. */
    public void sendCommand(int command) throws IOException {
        send(ints(1000, 12, command));
    }

    private void sendPdf() throws IOException {
        byte[] data = Files.readAllBytes(pdf.toPath());
        if (code < 0) {
            send(ints(1002, 8 + data.length), data);
        } else {
            // extension: int length 4, its 4 bytes (the code), then int N and the N PDF bytes
            send(ints(1003, 8 + 12 + data.length, 4, code, data.length), data);
        }
    }

    private void send(byte[]... parts) throws IOException {
        Socket s = socket;
        if (s == null) {
            throw new IOException("not connected");
        }
        synchronized (s) {
            OutputStream out = s.getOutputStream();
            for (byte[] p : parts) {
                out.write(p);
            }
            out.flush();
        }
    }

    private void readLoop(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                byte[] head = new byte[8];
                in.readFully(head);
                ByteBuffer h = le(head);
                int type = h.getInt();
                int size = h.getInt();
                byte[] body = new byte[Math.max(0, size - 8)];
                in.readFully(body);
                handle(type, le(body));
            }
        } catch (EOFException e) {
            System.out.println("phone closed the connection");
        } catch (IOException e) {
            System.out.println("connection ended: " + e.getMessage());
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void handle(int type, ByteBuffer body) throws IOException {
        switch (type) {
            case 1000: {
                int command = body.getInt();
                record(type, String.valueOf(command));
                if (command == 201) {
                    sendPdf();
                } else if (command == 300) {
                    sendCommand(301);
                }
                break;
            }
            case 1001: {
                int count = body.getInt();
                boolean photos = false;
                StringBuilder files = new StringBuilder();
                for (int i = 0; i < count; i++) {
                    int fileType = body.getInt();
                    byte[] data = new byte[body.getInt()];
                    body.get(data);
                    // the phone sends photos with their mask undone: plain JPEG
                    String name = fileType == 1 ? "sign_" + (++fileCount) + ".png"
                            : "photo_" + (++fileCount) + "_" + fileType + ".jpg";
                    files.append(' ').append(fileType).append(':').append(write(name, data));
                    photos |= fileType != 1;
                }
                record(type, count + files.toString());
                if (photos) {
                    sendCommand(202);
                }
                break;
            }
            case 1002: {
                byte[] data = new byte[body.remaining()];
                body.get(data);
                record(type, write("phone_" + (++fileCount) + ".pdf", data));
                sendCommand(302);
                break;
            }
            case 1004:
            case 1005: {
                byte[] data = new byte[body.getInt()];
                body.get(data);
                String text = new String(data, "GBK");
                write(type == 1004 ? "remark.txt" : "email.txt", text.getBytes("UTF-8"));
                record(type, text);
                sendCommand(type == 1004 ? 303 : 304);
                break;
            }
            default:
                record(type, body.remaining() + " bytes");
                break;
        }
    }

    private String write(String name, byte[] data) throws IOException {
        File f = new File(outDir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f.getAbsolutePath();
    }

    private void record(int type, String what) {
        String line = type + " " + what;
        System.out.println("received " + line);
        synchronized (received) {
            received.add(line);
        }
    }

    /** What was received so far, one line a packet: "type detail" (command code, file paths, text). */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The first received line that starts with the prefix, or null. */
    public String find(String prefix) {
        for (String line : received()) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        return null;
    }

    public void close() {
        try {
            if (server != null) {
                server.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    private static ByteBuffer le(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] ints(int... values) {
        ByteBuffer b = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int v : values) {
            b.putInt(v);
        }
        return b.array();
    }

    public static void main(String[] args) throws Exception {
        boolean usb = args.length >= 5 && "usb".equals(args[0]);
        boolean wifi = args.length >= 4 && "wifi".equals(args[0]);
        if (!usb && !wifi) {
            System.out.println("usage: PcProgram usb <host> <port> <pdf> <outDir> [code]\n"
                    + "       PcProgram wifi <port> <pdf> <outDir> [code]");
            System.exit(2);
        }
        int i = usb ? 3 : 2;
        int code = args.length > i + 2 ? Integer.parseInt(args[i + 2]) : -1;
        PcProgram pc = new PcProgram(new File(args[i]), new File(args[i + 1]), code);
        if (usb) {
            pc.connect(args[1], Integer.parseInt(args[2]));
        } else {
            pc.listen(Integer.parseInt(args[1]));
            System.out.println("listening on " + args[1]);
        }
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = stdin.readLine()) != null) {
            try {
                pc.sendCommand(Integer.parseInt(line.trim()));
            } catch (NumberFormatException e) {
                System.out.println("type a command code: 305, 404 or 405");
            } catch (IOException e) {
                System.out.println("not sent: " + e.getMessage());
            }
        }
        // no more input: serve on until the link ends (USB) or the program is stopped (Wi-Fi)
        while (wifi || pc.isConnected()) {
            Thread.sleep(500);
        }
        pc.close();
    }
}
