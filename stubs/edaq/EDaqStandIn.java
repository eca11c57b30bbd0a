/*
 * A plain stand-in for the eDAQ data-acquisition device, not the device itself: it answers the
 * HTTP requests the app makes, on port 80 and, for realtime data, on port 2345 of the loopback
 * address it is given, in the forms the app's parsers read. It keeps a little state (the
 * initialised test, the run, the stored SIE files, a logbook), so that answers follow from what
 * the app did and from the clock. JDK only.
 *
 *   java stubs/edaq/EDaqStandIn.java 127.0.0.2
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Runs two JDK HttpServer instances from start(): each port-80 request goes through http(), which
 * tests the path against a fixed sequence of cases and returns a Reply that send() writes, while
 * /realtime on port 2345 goes to realtime(). The file list, initialised test, run flag and logbook
 * are shared by the pooled threads of both servers, and the methods that read or change them hold
 * the instance lock. A run lasts from start.txt until stopRun(), which stores its length in whole
 * seconds, at least one. Sample values come from Chan.value at a clock time, a sine over 80% of
 * the user range, so file bytes, plots and stream lines are computed, not stored.
 */
public class EDaqStandIn {

    /** A measured channel of a test setup; its live value is a sine inside its user range. */
    static class Chan {
        final String name, label, units;
        final float min, max, period;

        Chan(String name, String label, String units, float min, float max, float period) {
            this.name = name;
            this.label = label;
            this.units = units;
            this.min = min;
            this.max = max;
            this.period = period;
        }

        double value(long millis) {
            double mid = (min + max) / 2.0, half = (max - min) / 2.0;
            return mid + 0.8 * half * Math.sin(2 * Math.PI * (millis / 1000.0) / period);
        }
    }

    /** A stored run: when it started and how many seconds it lasted. */
    static class Run {
        final long start;
        final long seconds;

        Run(long start, long seconds) {
            this.start = start;
            this.seconds = seconds;
        }
    }

    /** A stored SIE file with the setup it was recorded with and its runs. */
    static class SieFile {
        final String id, name;
        final boolean quarantined;
        final List<Chan> chans;
        final List<Run> runs = new ArrayList<>();
        final long modified;

        SieFile(String id, String name, boolean quarantined, long modified, List<Chan> chans) {
            this.id = id;
            this.name = name;
            this.quarantined = quarantined;
            this.modified = modified;
            this.chans = chans;
        }

        /** The file's bytes: a header and every sample of every run, one line a sample. */
        byte[] bytes() {
            StringBuilder b = new StringBuilder("SIE stand-in file " + name + "\n");
            for (Run run : runs)
                for (long s = 0; s < run.seconds; s++) {
                    for (Chan c : chans)
                        b.append((float) c.value(run.start + s * 1000)).append(' ');
                    b.append('\n');
                }
            return b.toString().getBytes(StandardCharsets.US_ASCII);
        }

        String key() {
            return name + "_" + id + ".sie";
        }
    }

    static final long DISK_KB = 1000000, DISK_BASE_KB = 20000, RAM_KB = 8192;

    final String address;
    final long bootTime = System.currentTimeMillis();
    final List<SieFile> files = new ArrayList<>();
    final List<String> log = new ArrayList<>();
    SieFile test; // the initialised test, null when none
    boolean runStarted;
    long runStart;
    int errorFlags;

    EDaqStandIn(String address) {
        this.address = address;
        reset();
    }

    /** The state the device starts in. */
    synchronized void reset() {
        long now = System.currentTimeMillis();
        files.clear();
        List<Chan> strain = List.of(
                new Chan("Strain_1", "Strain", "uE", -1000, 1000, 10),
                new Chan("Temp", "Temperature", "degC", 0, 100, 13),
                new Chan("Load", "Force", "N", 0, 150000, 17),
                new Chan("Disp", "Position", "m", -0.05f, 0.05f, 7));
        SieFile a = new SieFile("1001", "strain_test", false, now - 3600000, strain);
        a.runs.add(new Run(now - 7200000, 65));
        a.runs.add(new Run(now - 3600000, 120));
        SieFile b = new SieFile("1002", "thermal_test", false, now - 86400000, List.of(
                new Chan("Temp_1", "Temperature", "degC", -20, 80, 11),
                new Chan("Temp_2", "Temperature", "degC", -20, 80, 19)));
        b.runs.add(new Run(now - 90000000, 300));
        SieFile c = new SieFile("1003", "old_test", true, now - 172800000, List.of(strain.get(0)));
        c.runs.add(new Run(now - 180000000, 30));
        files.addAll(List.of(a, b, c));
        test = a;
        runStarted = false;
        errorFlags = 0;
        log.clear();
        note("eDAQ started; test " + a.name + " initialised");
    }

    void note(String event) {
        log.add(time("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()) + "  " + event);
    }

    static String time(String format, long millis) {
        return new SimpleDateFormat(format).format(new Date(millis));
    }

    SieFile file(String key) {
        for (SieFile f : files)
            if (f.key().equals(key) || f.id.equals(key))
                return f;
        return null;
    }

    long usedKb() {
        long used = DISK_BASE_KB;
        for (SieFile f : files)
            used += f.bytes().length / 1024 + 1;
        return used;
    }

    // ---- port 80 ----

    synchronized Reply http(String path, String query) {
        long now = System.currentTimeMillis();
        if (path.equals("/eDAQ"))
            return Reply.text("<html><body>eDAQ " + address + "</body></html>");
        if (path.equals("/-/test/_DEFAULT_/status.txt"))
            return Reply.text(status(now));
        if (path.equals("/-/test/_DEFAULT_/start.txt")) {
            if (test == null) {
                errorFlags |= 1;
                note("start refused: no test initialised");
                return Reply.status(409);
            }
            if (!runStarted) {
                runStarted = true;
                runStart = now;
                note("run " + (test.runs.size() + 1) + " of " + test.name + " started");
            }
            return Reply.text("OK");
        }
        if (path.equals("/-/test/_DEFAULT_/stop.txt")) {
            stopRun(now);
            return Reply.text("OK");
        }
        if (path.equals("/-/test/_DEFAULT_/end.txt")) {
            stopRun(now);
            if (test != null)
                note("test " + test.name + " ended");
            test = null;
            return Reply.text("OK");
        }
        if (path.equals("/eDAQ/System/Reset")) {
            reset();
            note("reset");
            return Reply.text("Resetting");
        }
        if (path.equals("/-/system/file/get.bin") && "file=var/state/power_charge_level".equals(query))
            return Reply.text(String.valueOf(Math.max(0, 560 - (now - bootTime) / 60000)));
        if (path.equals("/eDAQ/System/Shell") && query != null && query.startsWith("c=df")) {
            long used = usedKb();
            return Reply.text("Filesystem 1K-blocks Used Available Use% Mounted on\n"
                    + "/dev/ram0 8192 1024 7168 13% /ram\n"
                    + "/dev/hda1 " + DISK_KB + " " + used + " " + (DISK_KB - used) + " "
                    + (used * 100 / DISK_KB) + "% /hd\n");
        }
        if (path.equals("/-/test/_DEFAULT_/get.tce"))
            return test == null ? Reply.status(404) : Reply.text(tce(test));
        if (path.equals("/eDAQ/Test/Logbook")) {
            StringBuilder b = new StringBuilder("<html><body><h1>Logbook</h1><ul>\n");
            for (String line : log)
                b.append("<li>").append(line).append("</li>\n");
            return Reply.text(b.append("</ul></body></html>").toString());
        }
        if (path.equals("/-/test/data/sie/list.tce")) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < files.size(); i++) {
                SieFile f = files.get(i);
                int size = f.bytes().length;
                b.append("[DataFile_").append(i + 1).append("]\n")
                        .append("id=").append(f.id).append('\n')
                        .append("modified=").append(time("yyyy-MM-dd'T'HH:mm:ss", f.modified)).append('\n')
                        .append("name=").append(f.name).append('\n')
                        .append("quarantined=").append(f.quarantined ? 1 : 0).append('\n')
                        .append("si_files=1\n")
                        .append("size=").append(size).append('\n')
                        .append("size_summary=").append(size / 1024).append(" KB\n");
            }
            return Reply.text(b.toString());
        }
        Matcher m = Pattern.compile("/eDAQ/Data/SIE/([^/]+)/(Tests|\\d+)").matcher(path);
        if (m.matches() && file(m.group(1)) != null) {
            SieFile f = file(m.group(1));
            if (m.group(2).equals("Tests"))
                return "init=1".equals(query) ? initialise(f) : Reply.text(runsTable(f));
            int run = Integer.parseInt(m.group(2));
            if (run >= f.runs.size())
                return Reply.status(404);
            StringBuilder b = new StringBuilder("<html><body><table>\n");
            for (int i = 0; i < f.chans.size(); i++)
                b.append("<tr><td><a href=\"/eDAQ/Data/SIEData/").append(f.key()).append(".run").append(run)
                        .append('/').append(run * f.chans.size() + i).append("\">").append(f.chans.get(i).name)
                        .append("</a></td></tr>\n");
            return Reply.text(b.append("</table></body></html>").toString());
        }
        m = Pattern.compile("/eDAQ/Data/SIE_Plot/([^/]+)/(\\d+)").matcher(path);
        if (m.matches() && file(m.group(1)) != null && "plot=1".equals(query)) {
            SieFile f = file(m.group(1));
            int index = Integer.parseInt(m.group(2));
            if (index >= f.runs.size() * f.chans.size())
                return Reply.status(404);
            return plot(f.runs.get(index / f.chans.size()), f.chans.get(index % f.chans.size()));
        }
        m = Pattern.compile("/-/test/([^/]+)/data/get/([^/]+)\\.sie").matcher(path);
        if (m.matches() && file(m.group(1)) != null && file(m.group(1)).name.equals(m.group(2)))
            return new Reply(200, "application/octet-stream", file(m.group(1)).bytes());
        m = Pattern.compile("/~/test/([^/]+)/data/delete.txt").matcher(path);
        if (m.matches() && file(m.group(1)) != null) {
            SieFile f = file(m.group(1));
            files.remove(f);
            if (f == test) {
                runStarted = false;
                test = null;
            }
            note("file " + f.name + " deleted");
            return Reply.text("OK");
        }
        return Reply.status(404);
    }

    void stopRun(long now) {
        if (runStarted) {
            test.runs.add(new Run(runStart, Math.max(1, (now - runStart) / 1000)));
            note("run " + test.runs.size() + " of " + test.name + " stopped");
            runStarted = false;
        }
    }

    Reply initialise(SieFile f) {
        if (f.quarantined || runStarted) {
            note("initialise from " + f.name + " refused");
            return Reply.text("<html><body>Initialize failed.</body></html>");
        }
        test = f;
        note("test " + f.name + " initialised");
        return Reply.text("<html><body>Initialize succeeded.</body></html>");
    }

    /** Key=value lines in the order the app's status patterns read. */
    String status(long now) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("TestInitialized", test == null ? 0 : 1);
        s.put("RemoteControl", 0);
        s.put("Run", test == null ? 0 : test.runs.size() + 1);
        s.put("RunRequested", runStarted ? 1 : 0);
        s.put("RunStarted", runStarted ? 1 : 0);
        s.put("RunPreview", 0);
        if (runStarted) {
            long t = (now - runStart) / 1000;
            s.put("RunTime", String.format("%d:%02d:%02d", t / 3600, t / 60 % 60, t % 60));
        }
        s.put("PostRunTasks", 0);
        s.put("SetupFileLong", test == null ? "" : "/hd/setups/" + test.name + ".tce");
        s.put("SetupFile", test == null ? "" : test.name);
        s.put("DataFile", test == null ? "" : test.name + ".sie");
        s.put("ErrorFlags", errorFlags);
        long used = usedKb();
        int testSize = test == null ? 0 : test.bytes().length;
        s.put("PCCardTotal", DISK_KB + "K");
        s.put("PCCardUsed", used + "K");
        s.put("PCCardFree", (DISK_KB - used) + "K");
        s.put("PCCardDataFile", testSize / 1024 + "K");
        s.put("PCCardFileCount", files.size());
        if (test != null)
            s.put("SIEFileSize", testSize);
        // The RAM disk buffers the run's samples: 2 kB a channel a second, on top of 1 MB of its own.
        long ram = Math.min(RAM_KB, 1024 + (runStarted ? (now - runStart) / 1000 * 2 * test.chans.size() : 0));
        s.put("RamDiskTotal", RAM_KB);
        s.put("RamDiskUsed", ram);
        s.put("RamDiskFree", RAM_KB - ram);
        s.put("SifFileOnDisk", 0);
        s.put("SchedulerRunning", 0);
        s.put("LocalTime", time("yyyy-MM-dd'T'HH:mm:ss", now));
        s.put("MasterSampleRate", 100);
        s.put("ID", "eDAQ-stand-in-" + address);
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, Object> e : s.entrySet())
            b.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        return b.toString();
    }

    static String tce(SieFile f) {
        StringBuilder b = new StringBuilder("[Test]\nSetupFile=" + f.name + "\nDataFile=" + f.name + ".sie\n");
        for (int i = 0; i < f.chans.size(); i++) {
            Chan c = f.chans.get(i);
            b.append("[Channel_").append(i + 1).append("]\nName=").append(c.name).append("\nUnits=").append(c.units)
                    .append("\nUserMin=").append(c.min).append("\nUserMax=").append(c.max).append('\n');
        }
        return b.toString();
    }

    static String runsTable(SieFile f) {
        StringBuilder b = new StringBuilder("<html><body><table>\n");
        for (int i = 0; i < f.runs.size(); i++) {
            Run r = f.runs.get(i);
            b.append("<tr><td><a href=\"/eDAQ/Data/SIE/").append(f.key()).append('/').append(i).append("\">Run ")
                    .append(i + 1).append("</a></td><td>").append(time("yyyy-MM-dd'T'HH:mm:ss", r.start))
                    .append("-00:00</td><td>Run</td><td>").append(r.seconds).append("</td><td>")
                    .append(r.seconds * 100).append("</td></tr>\n");
        }
        return b.append("</table></body></html>").toString();
    }

    /** A PNG line plot of one channel over one run. */
    static Reply plot(Run run, Chan c) {
        int w = 400, h = 240;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.GRAY);
        g.drawRect(30, 10, w - 40, h - 40);
        g.setColor(Color.BLACK);
        g.drawString(c.name + " (" + c.units + ")", 35, h - 12);
        g.setColor(Color.BLUE);
        g.setStroke(new BasicStroke(2));
        int px = -1, py = -1;
        for (int x = 0; x <= w - 40; x++) {
            double v = c.value(run.start + (long) (run.seconds * 1000.0 * x / (w - 40)));
            int y = 10 + (int) ((h - 40) * (c.max - v) / (c.max - c.min));
            if (px >= 0)
                g.drawLine(30 + px, py, 30 + x, y);
            px = x;
            py = y;
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", png);
        } catch (IOException e) {
            return Reply.status(500);
        }
        return new Reply(200, "image/png", png.toByteArray());
    }

    // ---- port 2345 ----

    /** DM_ blocks for Count=0, or null when the request is for a stream. */
    synchronized String channelBlocks() {
        StringBuilder b = new StringBuilder();
        if (test != null)
            for (int i = 0; i < test.chans.size(); i++) {
                Chan c = test.chans.get(i);
                b.append("DM_LogicalChan=").append(i + 1).append("\nDM_ChanType=Analog\nDM_NumDims=2\n")
                        .append("DM_DataMode=1\nDM_DataModeType=TimeHistory\nDM_AxisLabel.Dim1=Time\n")
                        .append("DM_AxisLabel.Dim2=").append(c.label).append("\nDM_AxisUnits.Dim1=Secs\n")
                        .append("DM_AxisUnits.Dim2=").append(c.units).append("\nDM_SampleRate=100\n")
                        .append("DM_TimeBase=0.01\nDM_ChanName=").append(c.name).append("\nDM_UserMin=")
                        .append(c.min).append("\nDM_UserMax=").append(c.max).append('\n');
            }
        return b.toString();
    }

    /** One line of the stream: a value per named channel of the initialised test, "-" otherwise. */
    synchronized String streamLine(String[] names, long now) {
        StringBuilder b = new StringBuilder();
        for (String name : names) {
            String value = "-";
            if (test != null)
                for (Chan c : test.chans)
                    if (c.name.equals(name))
                        value = String.valueOf((float) c.value(now));
            b.append(b.length() == 0 ? "" : " ").append(value);
        }
        return b.append('\n').toString();
    }

    void realtime(HttpExchange ex) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                q.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        if ("0".equals(q.get("Count"))) {
            Reply.text(channelBlocks()).send(ex);
            return;
        }
        if (!q.containsKey("ChannelMap")) {
            Reply.status(404).send(ex);
            return;
        }
        String[] names = q.get("ChannelMap").split(",");
        int rate = Math.max(1, Integer.parseInt(q.getOrDefault("Rate", "1")));
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(200, 0);
        // Lines go out until the client closes the connection and a write fails.
        try (OutputStream out = ex.getResponseBody()) {
            while (true) {
                out.write(streamLine(names, System.currentTimeMillis()).getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(1000 / rate);
            }
        } catch (IOException | InterruptedException e) {
            // client gone
        }
    }

    static class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Reply text(String s) {
            return new Reply(200, "text/html", s.getBytes(StandardCharsets.UTF_8));
        }

        static Reply status(int code) {
            return new Reply(code, "text/plain", ("HTTP " + code).getBytes(StandardCharsets.US_ASCII));
        }

        void send(HttpExchange ex) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    void start() throws IOException {
        HttpServer web = HttpServer.create(new InetSocketAddress(address, 80), 50);
        web.createContext("/", ex -> http(ex.getRequestURI().getPath(), ex.getRequestURI().getRawQuery()).send(ex));
        web.setExecutor(Executors.newCachedThreadPool());
        web.start();
        HttpServer data = HttpServer.create(new InetSocketAddress(address, 2345), 50);
        data.createContext("/realtime", this::realtime);
        data.setExecutor(Executors.newCachedThreadPool());
        data.start();
        System.out.println("eDAQ stand-in listening on " + address + " ports 80 and 2345");
    }

    public static void main(String[] args) throws IOException {
        new EDaqStandIn(args.length > 0 ? args[0] : "127.0.0.2").start();
    }
}
