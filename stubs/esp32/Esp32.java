/*
 * Esp32.java - a stand-in for the ESP32 remote board (small display + buttons),
 * for trying the app's IoT Wi-Fi camera screen on this machine without the board.
 *
 * Run (Java 17+, JDK only):   java stubs/esp32/Esp32.java [port]      (default port 8266)
 * Then point the app at this machine's IP address and that port.
 *
 * - Every line typed on stdin is sent to the phone with "\r\n", e.g.
 *     displaytype:ST7789   displaytype:SSD1306   imagetype:jpeg   iot:newframerequest
 *     iot:0:0:0:1 (snapshot)   iot:0:1:0:0 (video mode)
 *     iot:<photo>:<video>:<flash>:<snapshot>[:<toggle camera>[:<toggle display>[:<display type>]]]
 * - Every text line from the phone is printed. A frame ("preview:<length>:<width>:<height>"
 *   followed by <length> bytes) is decoded according to the last displaytype:/imagetype:
 *   lines typed here and saved as frame.png in the current folder (overwritten each time).
 * - Exits when stdin ends (Ctrl-D).
 */
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;

public class Esp32 {
    static final File FRAME_FILE = new File("frame.png");
    static final Object lock = new Object();
    static OutputStream phone;                        // current connection, null if none (guarded by lock)
    static volatile String displayType = "ST7789";    // last displaytype: typed
    static volatile boolean jpeg = false;             // last imagetype: typed was "jpeg"

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8266;
        Thread stdin = new Thread(Esp32::readStdin, "stdin");
        stdin.setDaemon(true);
        stdin.start();
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("ESP32 stand-in listening on port " + port + "; type lines to send to the phone");
            while (true) {
                try (Socket s = server.accept()) {
                    System.out.println("phone connected from " + s.getRemoteSocketAddress());
                    synchronized (lock) { phone = s.getOutputStream(); }
                    readPhone(new BufferedInputStream(s.getInputStream()));
                } catch (IOException e) {
                    System.out.println("connection error: " + e.getMessage());
                } finally {
                    synchronized (lock) { phone = null; }
                }
                System.out.println("phone disconnected; waiting for the next connection");
            }
        }
    }

    /** Sends each stdin line to the phone; remembers the display/image type; exits at end of input. */
    static void readStdin() {
        try (var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("displaytype:")) displayType = line.substring(12).trim();
                if (line.startsWith("imagetype:")) jpeg = line.substring(10).trim().equalsIgnoreCase("jpeg");
                synchronized (lock) {
                    if (phone == null) { System.out.println("(no phone connected, not sent)"); continue; }
                    try {
                        phone.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
                        phone.flush();
                    } catch (IOException e) {
                        System.out.println("send failed: " + e.getMessage());
                    }
                }
            }
        } catch (IOException e) {
            System.out.println("stdin error: " + e.getMessage());
        }
        System.out.println("stdin closed, exiting");
        System.exit(0);
    }

    /** Prints text lines from the phone and saves each preview frame, until the phone disconnects. */
    static void readPhone(InputStream in) throws IOException {
        for (String line; (line = readLine(in)) != null; ) {
            System.out.println("phone: " + line);
            if (!line.startsWith("preview:")) continue;
            String[] p = line.split(":");
            int length, width, height;
            try {
                length = Integer.parseInt(p[1].trim());
                width = Integer.parseInt(p[2].trim());
                height = Integer.parseInt(p[3].trim());
            } catch (RuntimeException e) {
                System.out.println("warning: bad preview header, ignored");
                continue;
            }
            if (length < 0 || length > 64 << 20) throw new IOException("unreasonable frame length " + length);
            byte[] data = in.readNBytes(length);
            if (data.length < length) throw new IOException("connection closed in the middle of a frame");
            saveFrame(data, width, height);
        }
    }

    /** Reads one line ending with "\n" (a "\r" before it is dropped); null at end of stream. */
    static String readLine(InputStream in) throws IOException {
        var buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') buf.write(b);
        if (b == -1 && buf.size() == 0) return null;
        String s = buf.toString(StandardCharsets.UTF_8);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    static void saveFrame(byte[] d, int w, int h) {
        try {
            BufferedImage img;
            if (jpeg) {
                img = ImageIO.read(new ByteArrayInputStream(d));
                if (img == null) { System.out.println("warning: frame is not a readable JPEG"); return; }
            } else if (w <= 0 || h <= 0) {
                System.out.println("warning: bad frame size " + w + "x" + h); return;
            } else if (displayType.equalsIgnoreCase("ST7789")) {
                checkLength(d.length, w * h * 2, "RGB565");
                img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                for (int i = 0; i < Math.min(d.length / 2, w * h); i++) {
                    int v = (d[2 * i] & 0xff) << 8 | (d[2 * i + 1] & 0xff);
                    int r = v >> 11, g = (v >> 5) & 0x3f, b = v & 0x1f;
                    int rgb = (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (b << 3 | b >> 2);
                    img.setRGB(i % w, i / w, rgb);
                }
            } else {
                checkLength(d.length, (w * h + 7) / 8, "one-bit");
                img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);   // starts all black
                for (int k = 0; k < Math.min(d.length * 8, w * h); k++) {
                    boolean set = (d[k / 8] >> (7 - k % 8) & 1) != 0;   // MSB first, column by column
                    if (set) img.setRGB(k / h, k % h, 0xffffff);
                }
            }
            ImageIO.write(img, "png", FRAME_FILE);
            System.out.println("saved " + FRAME_FILE.getAbsolutePath() + " (" + img.getWidth() + "x"
                    + img.getHeight() + ", " + FRAME_FILE.length() + " bytes)");
        } catch (IOException e) {
            System.out.println("warning: could not decode/save frame: " + e.getMessage());
        }
    }

    static void checkLength(int got, int expected, String kind) {
        if (got != expected)
            System.out.println("warning: " + kind + " frame has " + got + " bytes, expected " + expected
                    + "; saving what is there");
    }
}
