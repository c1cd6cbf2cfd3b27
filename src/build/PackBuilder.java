/*
 * Converts text pack descriptions into the binary packs that Game.openResource and its readers
 * take apart. main passes each .txt file's lines to build. build groups the lines under their
 * "object" heads and hands each group to object, which encodes it by its type, with strings, image
 * and sheet as helpers. build then puts a count and each object's cumulative end in front of the
 * bytes. Objects are numbered by their order in the file, matching the ids that Game.seek and
 * readBytes look up.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Build-time generator: turns each readable pack description in the input folder (NAME.txt) into
 * the binary pack "/NAME" that Game.openResource reads. A pack is an int count, the cumulative end
 * of each object, then the objects' bytes. Run as: java PackBuilder.java inDir outDir
 */
public class PackBuilder {

    public static void main(String[] args) throws IOException {
        File out = new File(args[1]);
        out.mkdirs();
        // Only names ending in .txt are read; any other file in the input folder is passed over.
        for (File f : new File(args[0]).listFiles()) {
            if (f.getName().endsWith(".txt")) {
                byte[] pack = build(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
                // The output is named by the input with ".txt" removed, so "EN.txt" becomes the
                // pack "EN", which the game opens as "/EN".
                Files.write(new File(out, f.getName().replace(".txt", "")).toPath(), pack);
            }
        }
    }

    static byte[] build(List<String> lines) throws IOException {
        List<byte[]> objects = new ArrayList<>();
        String head = null;
        List<String> body = new ArrayList<>();
        for (String line : lines) {
            // A head line closes the object before it; lines that come before the first head
            // belong to no object and are dropped.
            if (line.startsWith("object ")) {
                if (head != null) {
                    objects.add(object(head, body));
                }
                head = line;
                body = new ArrayList<>();
            } else if (head != null && !line.startsWith("##") && (head.contains(" strings") || !line.startsWith("#"))) {
                body.add(line);
            }
        }
        if (head != null) {
            objects.add(object(head, body));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(objects.size());
        // For objects of 3 and 5 bytes this writes the count 2, then 3 and 8. The header is 4 +
        // 4*2 = 12 bytes, so object 1 starts at 12 + 3 = 15, as Game.objectStart computes.
        int end = 0;
        for (byte[] o : objects) {
            end += o.length;
            data.writeInt(end);
        }
        for (byte[] o : objects) {
            data.write(o);
        }
        return bytes.toByteArray();
    }

    /** The head is "object N TYPE values..."; the body holds the lines up to the next object. */
    static byte[] object(String head, List<String> body) throws IOException {
        // h[1], the N of the head, is never read: an object's id is its position among the heads.
        String[] h = head.trim().split("\\s+");
        String type = h[2];
        List<String> words = new ArrayList<>();
        for (int i = 3; i < h.length; i++) {
            words.add(h[i]);
        }
        // strings and sheet parse their own body lines, so only the other types gather the body's
        // words after the head's words.
        if (!type.equals("strings") && !type.equals("sheet")) {
            for (String line : body) {
                for (String w : line.trim().split("\\s+")) {
                    if (!w.isEmpty()) {
                        words.add(w);
                    }
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        switch (type) {
            case "raw":
                for (String w : words) {
                    // writeByte keeps only the low 8 bits, so 255 and -1 give the same byte.
                    data.writeByte(Integer.parseInt(w));
                }
                break;
            case "list":
                // The tags 1 and 2 tell Game.readObject whether a byte[] or an int[] follows the
                // count.
                data.writeByte(1);
                data.writeInt(words.size());
                for (String w : words) {
                    data.writeByte(Integer.parseInt(w));
                }
                break;
            case "ints":
                data.writeByte(2);
                data.writeInt(words.size());
                for (String w : words) {
                    data.writeInt(Integer.parseInt(w));
                }
                break;
            case "strings":
                strings(data, body);
                break;
            case "image":
                // The PNG goes straight into bytes, and the colour word is hex: "image 16 8
                // ff0000" gives a 16x8 red picture.
                image(bytes, Integer.parseInt(words.get(0)), Integer.parseInt(words.get(1)), Integer.parseInt(words.get(2), 16));
                break;
            case "sheet":
                sheet(data, body);
                break;
            default:
                throw new IOException("unknown object type " + type);
        }
        return bytes.toByteArray();
    }

    /** Count, the cumulative end of each string, then one byte a character; "\n" is a line break. */
    static void strings(DataOutputStream data, List<String> body) throws IOException {
        data.writeInt(body.size());
        int end = 0;
        List<byte[]> texts = new ArrayList<>();
        for (String line : body) {
            // A line written as "A\nB" in the file becomes the three bytes A, line break, B. With
            // "Hi" before it, the ends written are 2 and 5.
            byte[] text = line.replace("\\n", "\n").getBytes(StandardCharsets.ISO_8859_1);
            texts.add(text);
            end += text.length;
            data.writeInt(end);
        }
        for (byte[] text : texts) {
            data.write(text);
        }
    }

    /** A blank placeholder picture of one colour. */
    static void image(ByteArrayOutputStream out, int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ImageIO.write(img, "png", out);
    }

    /**
     * Lines: "frame W H OX OY RRGGBB [label]", "offsets FRAME x y ...", "size FRAME W H" (the
     * bounding box the frame reports where it is bigger than the drawn rectangle), "module SIZE",
     * "anim MS LOOPS frames...", "font SIZE STYLE LINEHEIGHT LINEGAP", "palette RRGGBB ...".
     */
    static void sheet(DataOutputStream data, List<String> body) throws IOException {
        List<String[]> frames = new ArrayList<>();
        List<String[]> offsets = new ArrayList<>();
        List<String[]> sizes = new ArrayList<>();
        List<String[]> anims = new ArrayList<>();
        // Without a font or palette line, the sheet gets font size -1 with zeros and an empty
        // palette. For module, font and palette, the last line given wins.
        String[] font = {"font", "-1", "0", "0", "0"};
        String[] palette = {"palette"};
        int module = 0;
        for (String line : body) {
            String[] w = line.trim().split("\\s+");
            switch (w[0]) {
                // The split limit of 7 keeps a label's inner spaces, so "frame 8 8 0 0 ffffff Big
                // hit" has the label "Big hit".
                case "frame": frames.add(line.trim().split("\\s+", 7)); break;
                case "offsets": offsets.add(w); break;
                case "size": sizes.add(w); break;
                case "anim": anims.add(w); break;
                case "module": module = Integer.parseInt(w[1]); break;
                case "font": font = w; break;
                case "palette": palette = w; break;
                // A blank line splits to one empty word and is skipped.
                case "": break;
                default: throw new IOException("unknown sheet line " + line);
            }
        }
        // The sections are written in a fixed order: frames, offsets, sizes, module, anims, font,
        // palette. Each list is prefixed by a short count.
        data.writeShort(frames.size());
        for (String[] f : frames) {
            for (int i = 1; i < 5; i++) {
                data.writeShort(Integer.parseInt(f[i]));
            }
            data.writeInt(Integer.parseInt(f[5], 16));
            // writeUTF puts a two-byte length before the text, so a frame without a label costs
            // two zero bytes.
            data.writeUTF(f.length > 6 ? f[6] : "");
        }
        data.writeShort(offsets.size());
        for (String[] o : offsets) {
            data.writeShort(Integer.parseInt(o[1]));
            // The count of values written is the number of words after the frame index.
            data.writeShort(o.length - 2);
            for (int i = 2; i < o.length; i++) {
                data.writeShort(Integer.parseInt(o[i]));
            }
        }
        data.writeShort(sizes.size());
        for (String[] s : sizes) {
            for (int i = 1; i < 4; i++) {
                data.writeShort(Integer.parseInt(s[i]));
            }
        }
        data.writeShort(module);
        data.writeShort(anims.size());
        for (String[] a : anims) {
            data.writeShort(Integer.parseInt(a[1]));
            data.writeShort(Integer.parseInt(a[2]));
            // The frame count excludes the anim, MS and LOOPS words.
            data.writeShort(a.length - 3);
            for (int i = 3; i < a.length; i++) {
                data.writeShort(Integer.parseInt(a[i]));
            }
        }
        // Size and style take a byte each, so only their low 8 bits survive, while line height and
        // gap take a short each.
        data.writeByte(Integer.parseInt(font[1]));
        data.writeByte(Integer.parseInt(font[2]));
        data.writeShort(Integer.parseInt(font[3]));
        data.writeShort(Integer.parseInt(font[4]));
        data.writeShort(palette.length - 1);
        for (int i = 1; i < palette.length; i++) {
            data.writeInt(Integer.parseInt(palette[i], 16));
        }
    }
}
