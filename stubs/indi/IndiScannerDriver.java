/*
 * A stand-in for an INDI scanner driver, so that the library's INDI back end runs end to end
 * where no scanner is attached. Like a driver it is a child process speaking INDI XML: commands on
 * stdin, definitions and updates on stdout. It keeps what it is sent and reports it back; it ends
 * when stdin ends.
 *
 * The device "Scanner Stand-in" first defines CONNECTION only. CONNECT defines the rest and loads
 * the feeder with 3 sheets; DISCONNECT deletes the whole device (delProperty with no name), as an
 * unplugged scanner would, until a new getProperties brings it back. Every new*Vector is answered
 * with its set*Vector in state Ok, numbers clamped to their range, or in state Alert when it names
 * an item the property lacks. RESOLUTION (dpi, 25 to 1200 in steps of 25) turns on the matching
 * RESOLUTION_PRESETS item or CUSTOM. SCAN_AREA is in 1/1000 inch on an 8.5 x 11.7 inch bed, so a
 * page is WIDTH x RESOLUTION / 1000 by HEIGHT x RESOLUTION / 1000 pixels.
 *
 * SCAN writes each page as a PNG: 1 bit for BW or bit depth 1, else GRAY or RGB at 8 or 16 bits a
 * channel, showing a gradient and one black bar per page number. Files go to the folder named by
 * the environment variable INDI_SCANNER_DIR, else to java.io.tmpdir. A page takes about a quarter
 * of a second of PROGRESS (0 to 100), then its file:// URL (URL, Ok); the scan ends with SCAN Ok.
 * The flatbed gives one page a scan; the feeder gives all its sheets in one scan, two pages a sheet
 * with DUPLEX on. An empty feeder, CANCEL during a scan or an error ends it with SCAN Alert and a
 * message.
 */
import java.awt.*;
import java.awt.color.ColorSpace;
import java.awt.image.*;
import java.io.*;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.xml.stream.*;

public class IndiScannerDriver {

    static final String DEVICE = "Scanner Stand-in";
    static final File DIR = new File(System.getenv().getOrDefault("INDI_SCANNER_DIR", System.getProperty("java.io.tmpdir")));

    /** A property: kind is Switch, Number or Text; item values are kept as text. */
    static class Prop {
        String name, kind;
        Map<String, String> values = new LinkedHashMap<>();
        Map<String, double[]> limits = new HashMap<>();
    }

    static final Map<String, Prop> props = new LinkedHashMap<>();
    static boolean connected;
    static volatile boolean cancelled;
    static volatile int sheets;
    static Thread scanner;

    static Prop prop(String name, String kind) {
        return props.computeIfAbsent(name, n -> {
            Prop p = new Prop();
            p.name = n;
            p.kind = kind;
            return p;
        });
    }

    static void switches(String name, String on, String... items) {
        for (String item : items) prop(name, "Switch").values.put(item, item.equals(on) ? "On" : "Off");
    }

    static void number(String name, String item, double value, double min, double max, double step) {
        prop(name, "Number").values.put(item, fmt(value));
        props.get(name).limits.put(item, new double[] {min, max, step});
    }

    static {
        switches("CONNECTION", "DISCONNECT", "CONNECT", "DISCONNECT");
        switches("FUNCTIONAL_UNIT", "FLATBED", "FLATBED", "FEEDER");
        switches("DUPLEX", "DISABLE", "ENABLE", "DISABLE");
        switches("RESOLUTION_PRESETS", "75", "75", "150", "300", "600", "CUSTOM");
        number("RESOLUTION", "RESOLUTION", 75, 25, 1200, 25);
        switches("PIXEL_TYPE", "RGB", "BW", "GRAY", "RGB");
        switches("BIT_DEPTH", "8", "1", "8", "16");
        number("SCAN_AREA", "LEFT", 0, 0, 8500, 0);
        number("SCAN_AREA", "TOP", 0, 0, 11700, 0);
        number("SCAN_AREA", "WIDTH", 8500, 1, 8500, 0);
        number("SCAN_AREA", "HEIGHT", 11700, 1, 11700, 0);
        switches("SCAN", null, "SCAN", "CANCEL");
        prop("URL", "Text").values.put("URL", "");
        number("PROGRESS", "PROGRESS", 0, 0, 100, 0);
    }

    static String fmt(double v) {
        return v == Math.rint(v) ? Long.toString((long) v) : Double.toString(v);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
    }

    static String on(String name) {
        return props.get(name).values.entrySet().stream().filter(e -> e.getValue().equals("On"))
                .map(Map.Entry::getKey).findFirst().orElse("");
    }

    static void turnOn(Prop p, String item) {
        p.values.replaceAll((k, v) -> k.equals(item) ? "On" : "Off");
    }

    static double value(String name, String item) {
        return Double.parseDouble(props.get(name).values.get(item));
    }

    static synchronized void send(String xml) {
        System.out.print(xml + "\n");
        System.out.flush();
    }

    /** Sends a definition (state null) or an update of the property. */
    static synchronized void vector(Prop p, String state, String message) {
        boolean def = state == null;
        StringBuilder b = new StringBuilder(def ? "<def" : "<set").append(p.kind).append("Vector device='")
                .append(DEVICE).append("' name='").append(p.name).append("' state='").append(def ? "Idle" : state);
        if (def) b.append("' label='" + p.name + "' group='Main' timeout='60' perm='"
                + (p.name.matches("URL|PROGRESS") ? "ro" : "rw"));
        if (def && p.kind.equals("Switch")) b.append("' rule='" + (p.name.equals("SCAN") ? "AtMostOne" : "OneOfMany"));
        if (message != null) b.append("' message='" + esc(message));
        b.append("'>");
        for (Map.Entry<String, String> e : p.values.entrySet()) {
            String tag = (def ? "def" : "one") + p.kind;
            double[] l = p.limits.get(e.getKey());
            b.append('<').append(tag).append(" name='").append(e.getKey()).append(def ? "' label='" + e.getKey() : "");
            if (def && l != null) b.append("' format='%g' min='" + fmt(l[0]) + "' max='" + fmt(l[1]) + "' step='" + fmt(l[2]));
            b.append("'>").append(esc(e.getValue())).append("</").append(tag).append('>');
        }
        send(b.append(def ? "</def" : "</set").append(p.kind).append("Vector>").toString());
    }

    static synchronized void report(String name, String value, String state) {
        props.get(name).values.put(name, value);
        vector(props.get(name), state, null);
    }

    static synchronized void getProperties(String device, String name) {
        if (device != null && !device.equals(DEVICE)) return;
        for (Prop p : props.values())
            if ((connected || p.name.equals("CONNECTION")) && (name == null || name.equals(p.name))) vector(p, null, null);
    }

    static synchronized void command(String name, Map<String, String> in) {
        Prop p = props.get(name);
        if (p == null || !(connected || name.equals("CONNECTION"))) return;
        if (name.equals("SCAN")) {
            if (scanner != null) cancelled |= "On".equals(in.get("CANCEL"));
            else if ("On".equals(in.get("SCAN"))) startScan(p);
            else vector(p, "Ok", null);
            return;
        }
        if (!p.values.keySet().containsAll(in.keySet())) {
            vector(p, "Alert", "No such item");
            return;
        }
        in.forEach((item, v) -> {
            double[] l = p.limits.get(item);
            if (p.kind.equals("Switch")) { if (v.equals("On")) turnOn(p, item); }
            else if (l != null && l[1] > l[0]) p.values.put(item, fmt(Math.max(l[0], Math.min(l[1], Double.parseDouble(v)))));
            else p.values.put(item, v);
        });
        Prop presets = props.get("RESOLUTION_PRESETS");
        if (name.equals("RESOLUTION")) {
            String dpi = p.values.get("RESOLUTION");
            turnOn(presets, presets.values.containsKey(dpi) ? dpi : "CUSTOM");
            vector(presets, "Ok", null);
        }
        vector(p, "Ok", null);
        if (p == presets && !on(name).equals("CUSTOM")) report("RESOLUTION", on(name), "Ok");
        if (name.equals("CONNECTION") && on(name).equals("CONNECT")) {
            connected = true;
            // Every connect reloads a fixed three sheets, whatever was left before; a real feeder
            // reports what is actually loaded in it.
            sheets = 3;
            props.values().stream().skip(1).forEach(q -> vector(q, null, null));
        } else if (name.equals("CONNECTION") && connected) {
            connected = false;
            cancelled = true;
            send("<delProperty device='" + DEVICE + "'/>");
        }
    }

    /** Starts a scan with the settings of now. */
    static void startScan(Prop scan) {
        cancelled = false;
        turnOn(scan, "SCAN");
        vector(scan, "Busy", null);
        double dots = value("RESOLUTION", "RESOLUTION") / 1000;
        int w = (int) Math.max(1, Math.round(value("SCAN_AREA", "WIDTH") * dots));
        int h = (int) Math.max(1, Math.round(value("SCAN_AREA", "HEIGHT") * dots));
        String type = on("PIXEL_TYPE");
        int bits = type.equals("BW") ? 1 : Integer.parseInt(on("BIT_DEPTH"));
        boolean feeder = on("FUNCTIONAL_UNIT").equals("FEEDER");
        int sides = feeder && on("DUPLEX").equals("ENABLE") ? 2 : 1;
        (scanner = new Thread(() -> scan(w, h, type, bits, feeder, sides))).start();
    }

    static void scan(int w, int h, String type, int bits, boolean feeder, int sides) {
        String failure = null;
        try {
            if (feeder && sheets == 0) throw new Exception("The feeder is empty");
            int page = 0;
            do {
                for (int side = 0; side < sides; side++) {
                    for (int percent = 0; percent <= 100; percent += 10) {
                        if (cancelled) throw new Exception("Scan cancelled");
                        report("PROGRESS", Integer.toString(percent), percent < 100 ? "Busy" : "Ok");
                        // Progress here is only a timer of eleven 25 ms steps, about 0.28 s a
                        // page, while a real scanner takes as long as its hardware does.
                        Thread.sleep(25);
                    }
                    report("URL", write(++page, w, h, type, bits).toPath().toUri().toString(), "Ok");
                }
            } while (feeder && --sheets > 0);
        } catch (Exception e) {
            failure = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        synchronized (IndiScannerDriver.class) {
            scanner = null;
            turnOn(props.get("SCAN"), "");
            vector(props.get("SCAN"), failure == null ? "Ok" : "Alert", failure);
        }
    }

    static File write(int page, int w, int h, String type, int bits) throws Exception {
        ColorModel rgb16 = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
                Transparency.OPAQUE, DataBuffer.TYPE_USHORT);
        BufferedImage image = bits == 1 ? new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY)
                : type.equals("GRAY") ? new BufferedImage(w, h, bits == 16 ? BufferedImage.TYPE_USHORT_GRAY : BufferedImage.TYPE_BYTE_GRAY)
                : bits == 16 ? new BufferedImage(rgb16, rgb16.createCompatibleWritableRaster(w, h), false, null)
                : new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, Color.WHITE, w, h, new Color(40, 90, 160)));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.BLACK);
        for (int i = 0; i < page; i++) g.fillRect(w / 20 + i * w / 10, h / 20, w / 20, h / 10);
        g.dispose();
        DIR.mkdirs();
        File file = File.createTempFile("scan-" + page + "-", ".png", DIR);
        ImageIO.write(image, "png", file);
        return file;
    }

    public static void main(String[] args) {
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.IS_COALESCING, true);
            // the stream is a run of elements: a root in front makes it one document
            XMLStreamReader r = factory.createXMLStreamReader(new InputStreamReader(
                    new SequenceInputStream(new ByteArrayInputStream("<indi>".getBytes()), System.in)));
            String vector = null, item = null;
            Map<String, String> items = new LinkedHashMap<>();
            StringBuilder text = new StringBuilder();
            while (r.hasNext()) {
                int event = r.next();
                String tag = r.hasName() ? r.getLocalName() : "";
                if (event == XMLStreamConstants.CHARACTERS) {
                    text.append(r.getText());
                } else if (event == XMLStreamConstants.START_ELEMENT) {
                    String device = r.getAttributeValue(null, "device"), name = r.getAttributeValue(null, "name");
                    text.setLength(0);
                    if (tag.equals("getProperties")) {
                        getProperties(device, name);
                    } else if (tag.startsWith("new")) {
                        vector = DEVICE.equals(device) ? name : null;
                        items = new LinkedHashMap<>();
                    } else {
                        item = name;
                    }
                } else if (event == XMLStreamConstants.END_ELEMENT && vector != null) {
                    if (tag.startsWith("one")) {
                        items.put(item, text.toString().trim());
                    } else if (tag.startsWith("new")) {
                        command(vector, items);
                        vector = null;
                    }
                }
            }
        } catch (Exception e) {
            // the end of stdin leaves the added root open
        }
        System.exit(0);
    }
}
