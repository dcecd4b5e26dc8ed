package com.fenlerel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the vendor's dictionary server. It serves the dictionary files of one directory
 * on 127.0.0.1 and computes every answer from the file asked for:
 * <ul>
 * <li>{@code /pdb?file=NAME&header}: record count and total length (X-MSDict-Record-Count,
 * X-MSDict-Total-Length, content type aplication/x-msdict-header);</li>
 * <li>{@code /pdb?file=NAME&record=N}: the bytes of record N with X-MSDict-Timestamp
 * (aplication/x-msdict-record);</li>
 * <li>{@code /dicts/NAME}: the whole file with Content-Length and Last-Modified, resumed with
 * {@code Range: bytes=N-} (206 and Content-Range);</li>
 * <li>{@code /audio/strcmpN?file=NAME}: the sort tables of the word list
 * (aplication/x-msdict-strcmpdata);</li>
 * <li>{@code /audio/audiolistN?file=NAME}: the words of the dictionary's main index as a
 * little-endian word list (aplication/x-msdict-audiolist, or aplication/x-msdict-emptylist);</li>
 * <li>{@code /audio/playN?file=NAME&outFmt=wav&wordId=WORD}: a 16 kHz mono 16-bit WAV whose tone
 * is computed from the word's place in that list (audio/x-wav); for a word not in the list the
 * server's message "No pronunciation" (text/plain).</li>
 * </ul>
 * Start: {@code java -cp <classes> com.fenlerel.stubs.DictionaryServer <port> <directory>}.
 */
public class DictionaryServer {

    private final File directory;
    private HttpServer server;
    private volatile boolean failAudio = false;

    public DictionaryServer(File directory) {
        this.directory = directory;
    }

    /** Starts on 127.0.0.1; port 0 takes a free port. */
    public DictionaryServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/pdb", this::handleRecords);
        server.createContext("/dicts/", this::handleFile);
        server.createContext("/audio/", this::handleAudio);
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** While set, pronunciation requests are answered with a server error (500). */
    public void setFailAudio(boolean fail) {
        failAudio = fail;
    }

    // ---- records -------------------------------------------------------------------------

    private void handleRecords(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            File f = fileOf(q.get("file"));
            if (f == null) {
                sendText(ex, 404, "No such dictionary");
                return;
            }
            Pdb pdb = new Pdb(f);
            if (q.containsKey("header")) {
                ex.getResponseHeaders().set("Content-Type", "aplication/x-msdict-header");
                ex.getResponseHeaders().set("X-MSDict-Record-Count", String.valueOf(pdb.count));
                ex.getResponseHeaders().set("X-MSDict-Total-Length", String.valueOf(pdb.length));
                send(ex, 200, new byte[0]);
                return;
            }
            String rec = q.get("record");
            if (rec == null) {
                sendText(ex, 400, "Expected header or record");
                return;
            }
            int n;
            try {
                n = Integer.parseInt(rec);
            } catch (NumberFormatException e) {
                sendText(ex, 400, "Bad record number");
                return;
            }
            if (n < 0 || n >= pdb.count) {
                sendText(ex, 404, "No such record");
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "aplication/x-msdict-record");
            ex.getResponseHeaders().set("X-MSDict-Timestamp", String.valueOf(f.lastModified()));
            send(ex, 200, pdb.record(n));
        } finally {
            ex.close();
        }
    }

    // ---- whole file ----------------------------------------------------------------------

    private void handleFile(HttpExchange ex) throws IOException {
        try {
            String name = ex.getRequestURI().getPath().substring("/dicts/".length());
            File f = fileOf(name);
            if (f == null) {
                sendText(ex, 404, "No such file");
                return;
            }
            byte[] all = Files.readAllBytes(f.toPath());
            long from = 0;
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
                from = Long.parseLong(range.substring(6, range.length() - 1));
            }
            SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            ex.getResponseHeaders().set("Last-Modified", fmt.format(new Date(f.lastModified())));
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            if (from > all.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
                send(ex, 416, new byte[0]);
                return;
            }
            int status = 200;
            if (from > 0) {
                status = 206;
                ex.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (all.length - 1) + "/" + all.length);
            }
            byte[] body = new byte[(int) (all.length - from)];
            System.arraycopy(all, (int) from, body, 0, body.length);
            send(ex, status, body);
        } finally {
            ex.close();
        }
    }

    // ---- pronunciation -------------------------------------------------------------------

    private void handleAudio(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            File f = fileOf(q.get("file"));
            if (f == null) {
                sendText(ex, 404, "No such dictionary");
                return;
            }
            if (failAudio) {
                sendText(ex, 500, "Server error");
                return;
            }
            if (path.endsWith("/strcmpN")) {
                ex.getResponseHeaders().set("Content-Type", "aplication/x-msdict-strcmpdata");
                send(ex, 200, sortTables());
            } else if (path.endsWith("/audiolistN")) {
                List<byte[]> words = new Pdb(f).words();
                if (words.isEmpty()) {
                    ex.getResponseHeaders().set("Content-Type", "aplication/x-msdict-emptylist");
                    send(ex, 200, new byte[0]);
                } else {
                    ex.getResponseHeaders().set("Content-Type", "aplication/x-msdict-audiolist");
                    send(ex, 200, wordList(words));
                }
            } else if (path.endsWith("/playN")) {
                List<byte[]> words = new Pdb(f).words();
                String word = q.get("wordId");
                int index = -1;
                if (word != null) {
                    for (int i = 0; i < words.size(); i++) {
                        if (new String(words.get(i), StandardCharsets.ISO_8859_1).equalsIgnoreCase(word)) {
                            index = i;
                            break;
                        }
                    }
                }
                if (!"wav".equals(q.get("outFmt"))) {
                    sendText(ex, 404, "Unknown format");
                    return;
                }
                if (index < 0) {
                    sendText(ex, 200, "No pronunciation");
                    return;
                }
                ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
                send(ex, 200, wav(index, words.size()));
            } else {
                sendText(ex, 404, "Unknown request");
            }
        } finally {
            ex.close();
        }
    }

    /**
     * Binary sort tables (read after the client's "SORTRSCS" tag): one section, no strings, byte
     * weights in code-point order, which is the order the main index is sorted in.
     */
    static byte[] sortTables() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DictionaryWriter.u16(b, 1); // limit
        DictionaryWriter.u16(b, 1); // sections
        DictionaryWriter.u16(b, 0); // flags
        DictionaryWriter.u16(b, 8); // offset of the section records
        DictionaryWriter.u16(b, 12); // section 0: string table
        DictionaryWriter.u16(b, 14); // section 0: weight table
        DictionaryWriter.u16(b, 0); // no strings
        for (int j = 0; j < 255; j++) {
            DictionaryWriter.u16(b, j);
        }
        return b.toByteArray();
    }

    /** AWL layout: id 1, version 0, count, count + 1 offsets, then (u16 type, word) entries. */
    static byte[] wordList(List<byte[]> words) {
        int n = words.size();
        int pos = 8 + (n + 1) * 4;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        putLe(b, 1, 2);
        putLe(b, 0, 2);
        putLe(b, n, 4);
        for (byte[] w : words) {
            putLe(b, pos, 4);
            pos += 2 + w.length;
        }
        putLe(b, pos, 4);
        for (int i = 0; i < n; i++) {
            putLe(b, i, 2);
            b.write(words.get(i), 0, words.get(i).length);
        }
        return b.toByteArray();
    }

    /** 0.25 s of a tone whose pitch follows the word's place in the list. */
    static byte[] wav(int index, int count) {
        int rate = 16000;
        int samples = rate / 4;
        double freq = 300.0 + 600.0 * index / Math.max(1, count);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write('R'); b.write('I'); b.write('F'); b.write('F');
        putLe(b, 36 + samples * 2, 4);
        b.write('W'); b.write('A'); b.write('V'); b.write('E');
        b.write('f'); b.write('m'); b.write('t'); b.write(' ');
        putLe(b, 16, 4);
        putLe(b, 1, 2);
        putLe(b, 1, 2);
        putLe(b, rate, 4);
        putLe(b, rate * 2, 4);
        putLe(b, 2, 2);
        putLe(b, 16, 2);
        b.write('d'); b.write('a'); b.write('t'); b.write('a');
        putLe(b, samples * 2, 4);
        for (int i = 0; i < samples; i++) {
            putLe(b, (int) (8000 * Math.sin(2 * Math.PI * freq * i / rate)) & 0xFFFF, 2);
        }
        return b.toByteArray();
    }

    // ---- the dictionary file -------------------------------------------------------------

    /** The Palm-PDB-style container: record n runs from its offset to the next one's. */
    static class Pdb {
        final byte[] data;
        final int count;
        final long length;
        final int[] offsets;

        Pdb(File f) throws IOException {
            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                data = new byte[(int) raf.length()];
                raf.readFully(data);
            }
            length = data.length;
            count = u16(data, 76);
            offsets = new int[count];
            for (int i = 0; i < count; i++) {
                offsets[i] = (int) u32(data, 78 + 8 * i);
            }
        }

        byte[] record(int n) {
            int start = offsets[n];
            int end = n + 1 < count ? offsets[n + 1] : data.length;
            byte[] r = new byte[end - start];
            System.arraycopy(data, start, r, 0, r.length);
            return r;
        }

        /** The words of the main index (header tag 0x07), in index order. */
        List<byte[]> words() {
            List<byte[]> out = new ArrayList<>();
            if (count == 0) {
                return out;
            }
            Tlv header = Tlv.parse(record(0));
            Tlv list = header == null ? null : header.child(0x07);
            if (list == null) {
                return out;
            }
            for (Tlv block : list.children) {
                if (block.tag != 9) {
                    continue;
                }
                Tlv b = block.child(0x0A);
                if (b == null) {
                    continue;
                }
                byte[] rec = record(b.intValue());
                int n = u16(rec, 0);
                int dataStart = 2 + 6 * n;
                for (int i = 0; i < n; i++) {
                    int from = dataStart + u16(rec, 2 + 6 * i + 4);
                    int to = i + 1 < n ? dataStart + u16(rec, 2 + 6 * (i + 1) + 4) : rec.length;
                    if (from < to && rec[from] == 0) {
                        // [0][len][sort key][word]
                        int keyLen = rec[from + 1] & 0xFF;
                        from += 2 + keyLen;
                    }
                    byte[] w = new byte[Math.max(0, to - from)];
                    System.arraycopy(rec, from, w, 0, w.length);
                    out.add(w);
                }
            }
            return out;
        }
    }

    /** One node of the header's tag-length-value encoding. */
    static class Tlv {
        int tag;
        byte[] value;
        List<Tlv> children = new ArrayList<>();

        static Tlv parse(byte[] d) {
            int[] pos = {0};
            return read(d, pos);
        }

        static Tlv read(byte[] d, int[] pos) {
            if (pos[0] >= d.length) {
                return null;
            }
            int t = d[pos[0]++] & 0xFF;
            boolean nested = (t & 0x20) != 0;
            Tlv node = new Tlv();
            node.tag = t & 0x1F;
            if (node.tag == 0x1F) {
                int v = 0;
                int c;
                do {
                    c = d[pos[0]++] & 0xFF;
                    v = (v << 7) | (c & 0x7F);
                } while ((c & 0x80) != 0);
                node.tag = v;
            }
            int len = 0;
            int c;
            do {
                c = d[pos[0]++] & 0xFF;
                len = (len << 7) | (c & 0x7F);
            } while ((c & 0x80) != 0);
            int end = Math.min(d.length, pos[0] + len);
            if (nested) {
                while (pos[0] < end) {
                    Tlv child = read(d, pos);
                    if (child == null) {
                        break;
                    }
                    node.children.add(child);
                }
            } else {
                node.value = new byte[end - pos[0]];
                System.arraycopy(d, pos[0], node.value, 0, node.value.length);
            }
            pos[0] = end;
            return node;
        }

        Tlv child(int tag) {
            for (Tlv c : children) {
                if (c.tag == tag) {
                    return c;
                }
            }
            return null;
        }

        int intValue() {
            int v = 0;
            for (byte b : value) {
                v = (v << 8) | (b & 0xFF);
            }
            return v;
        }
    }

    // ---- helpers -------------------------------------------------------------------------

    private File fileOf(String name) {
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\")
            || name.startsWith(".")) {
            return null;
        }
        File f = new File(directory, name);
        return f.isFile() ? f : null;
    }

    /** Parameters with and without '='; values are percent-decoded as Latin-1 bytes. */
    static Map<String, String> parseQuery(String raw) throws UnsupportedEncodingException {
        Map<String, String> m = new ConcurrentHashMap<>();
        if (raw == null) {
            return m;
        }
        for (String p : raw.split("&")) {
            if (p.isEmpty()) {
                continue;
            }
            int i = p.indexOf('=');
            String k = i < 0 ? p : p.substring(0, i);
            String v = i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), "ISO-8859-1");
            m.put(k, v);
        }
        return m;
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    private static void sendText(HttpExchange ex, int status, String text) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        send(ex, status, text.getBytes(StandardCharsets.UTF_8));
    }

    static int u16(byte[] d, int o) {
        return ((d[o] & 0xFF) << 8) | (d[o + 1] & 0xFF);
    }

    static long u32(byte[] d, int o) {
        return ((long) u16(d, o) << 16) | u16(d, o + 2);
    }

    private static void putLe(ByteArrayOutputStream b, int v, int bytes) {
        for (int i = 0; i < bytes; i++) {
            b.write((v >> (8 * i)) & 0xFF);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = new File(args.length > 1 ? args[1] : ".");
        DictionaryServer s = new DictionaryServer(dir).start(port);
        System.out.println("Dictionary server on http://127.0.0.1:" + s.getPort() + "/ serving " + dir.getAbsolutePath());
    }
}
