/*
 * Writes every binary resource the game loads into one output directory, drawing the art, fonts,
 * sound and sprite sheets with Java2D and packing them with DataOutputStream into the layouts the
 * game reads. main sets the shared output directory `out` first, because each writer ends in
 * write(), which resolves file names against it. defineSets fills the static SETS, COLOURS and
 * METRICS_ONLY tables, and writeBank then reads them, so defineSets must run first. Images are
 * PNG-encoded in memory by png() and framed with a short length before being stored. The text,
 * font and bank files start with a count, then their records in a fixed order.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Writes the game's binary resources: placeholder art (flat colours, one per sprite set), the
 * four bitmap fonts rendered from DejaVu Sans (Debian package fonts-dejavu-core), the texts of
 * both languages, the placeholder sound and the sprite bank. Formats are the ones the game's
 * readers expect (StartupMenu, BitmapFont, SoundPlayer, ImageBank).
 *
 * Run from the repository root: java tools/ResourceGenerator.java src/main/resources
 */
public class ResourceGenerator {

    /**
     * Used for the bitmap fonts, the title and language words and the digit strip. SYMBOL_FILE is
     * used only for the symbols that paintBox centres on boxes. Font.createFont reads the file
     * again on each call, and a missing file makes it throw, which ends main.
     */
    static final String FONT_FILE = "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf";
    static final String SYMBOL_FILE = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
    /**
     * Set by main before any writer runs. Every output name, including "device/normal.png", is
     * resolved against this directory.
     */
    static File out;

    public static void main(String[] args) throws Exception {
        // With no argument the path is relative to the working directory, which is why the tool is
        // run from the repository root.
        out = new File(args.length > 0 ? args[0] : "src/main/resources");
        // mkdirs also creates `out` and any missing parents, so every later write finds its
        // directory. "device" is the only subdirectory any output name uses.
        new File(out, "device").mkdirs();
        // br0 gets the short length prefix of writeImageResource, whereas the load and device PNGs
        // below are stored bare.
        writeImageResource("br0", splash());
        writeSlots();
        // Writes the list of language codes. writeTexts must then be called once for each code in
        // that list, because it names its file text__<code>.txt.
        writeLang();
        writeTexts("en", EN_TEXTS, EN_TABLE);
        writeTexts("pt", PT_TEXTS, PT_TABLE);
        writeImageResource("lp__en", word("English", 18, 0x10204A, -1));
        writeImageResource("lp__pt", word("Português", 18, 0x10204A, -1));
        writeImageResource("title__en", word("mini-games", 30, 0xFFFFFF, 0x10204A));
        writeImageResource("title__pt", word("minijogos", 30, 0xFFFFFF, 0x10204A));
        writeFonts();
        writeSound();
        writePng("load0.png", box(120, 10, 0x606060, 0x303030, null));
        writePng("load1.png", box(120, 10, 0x40C040, 0x206020, null));
        writePng("load2.png", box(6, 16, 0xFFFFFF, 0x808080, null));
        writePng("device/normal.png", box(240, 262, 0x000000, 0x000000, null));
        // Must come before writeBank. writeBank calls SETS.lastKey(), and on an empty TreeMap that
        // throws NoSuchElementException.
        defineSets();
        writeBank();
    }

    // ---------------------------------------------------------------- texts

    static final String[] EN_TEXTS = {"i", "ii", "iii", "", "language", "sound", "on", "off", "restart",
            "settings", "more games", "visit the portal for more games. press ok to open it."};

    /**
     * Each row is written as a list with its own count, so the order of the rows and the position
     * of each string within a row make up the file's layout. PT_TABLE has rows of the same lengths
     * in the same order. The final empty row writes only a zero count.
     */
    static final String[][] EN_TABLE = {
            {"sound on?", "yes", "no", "Ana", "Ben", "Carla", "Dino", "You", "time"},
            {"play", "high scores", "settings", "help", "about", "exit"},
            {"run and jump|the runner walks on by himself. after enough steps past the last hurdle the marker under him lights up: press ok on one of the next steps to jump the coming hurdle, best on the brightest step, which builds a combo. three combos make a sprint. normal: reach the finish fast, the time you spare is your score. hard: an endless course, points for every step, and a crash ends the run.",
             "balance|keep the pointer in the middle of the track with left and right. the bar on the right fills while the pointer stays near the centre. press ok when the bar is above its first quarter to score: the fuller it is, the more points. running off the track costs 100. normal: 60 seconds. hard: a full bar shows a code of the digits 1, 3, 7 and 9; type it with those keys. a wrong key ends the run.",
             "rows|rows of tiles slide up the screen. press ok when a row lies on the marked line; the closer, the more points. normal: 20 rows, three misses end the round. hard: faster rows against the clock, and a miss costs points.",
             "memory|watch the lamps light up, then repeat the order with up, right, down and left. every order you repeat adds a lamp, up to ten. a wrong key ends the game. hard: the order starts longer and is shown faster."},
            {"version", "||four mini-games for your phone."},
            {"first place! a new record!", "second place, well done!", "third place, not bad!", "fourth place, keep trying!"},
            {"note", "too early!", "score", " pts", "hard mode unlocked!"},
            {"are you sure?"},
            {"sound on", "sound off"},
            {"run and jump", "balance", "rows", "memory"},
            {"normal", "hard"},
            {"resume", "sound", "help", "game choice", "main menu"},
            {"again", "menu"},
            {"hard mode champion!", "second place in hard mode!", "third place in hard mode!", "fourth place in hard mode!"},
            {"ready", "go!"},
            {"combo!"},
            {"press ok to quit"},
            {"main menu", "exit"},
            {}};

    static final String[] PT_TEXTS = {"i", "ii", "iii", "", "idioma", "som", "ligado", "desligado", "reiniciar",
            "opções", "mais jogos", "visite o portal para mais jogos. pressione ok para abri-lo."};

    static final String[][] PT_TABLE = {
            {"ligar o som?", "sim", "não", "Ana", "Bruno", "Carla", "Dino", "Você", "tempo"},
            {"jogar", "recordes", "opções", "ajuda", "sobre", "sair"},
            {"corra e salte|o corredor anda sozinho. depois de passos suficientes após o último obstáculo o marcador embaixo dele acende: pressione ok num dos passos seguintes para saltar o próximo obstáculo, de preferência no passo mais claro, que faz um combo. três combos dão uma arrancada. normal: chegue rápido, o tempo que sobra é a sua pontuação. difícil: um percurso sem fim, pontos a cada passo, e uma queda termina a corrida.",
             "equilíbrio|mantenha o ponteiro no meio da pista com esquerda e direita. a barra à direita enche enquanto o ponteiro fica perto do centro. pressione ok quando a barra passar do primeiro quarto para pontuar: quanto mais cheia, mais pontos. sair da pista custa 100. normal: 60 segundos. difícil: a barra cheia mostra um código dos dígitos 1, 3, 7 e 9; digite-o com essas teclas. uma tecla errada termina a partida.",
             "fileiras|fileiras de ladrilhos sobem pela tela. pressione ok quando uma fileira estiver sobre a linha marcada; quanto mais perto, mais pontos. normal: 20 fileiras, três erros terminam a rodada. difícil: fileiras mais rápidas contra o relógio, e um erro custa pontos.",
             "memória|observe as lâmpadas acenderem e repita a ordem com cima, direita, baixo e esquerda. cada ordem repetida soma uma lâmpada, até dez. uma tecla errada termina o jogo. difícil: a ordem começa mais longa e é mostrada mais rápido."},
            {"versão", "||quatro minijogos para o seu celular."},
            {"primeiro lugar! novo recorde!", "segundo lugar, muito bem!", "terceiro lugar, nada mal!", "quarto lugar, continue tentando!"},
            {"nota", "cedo demais!", "pontos", " pts", "modo difícil liberado!"},
            {"tem certeza?"},
            {"som ligado", "som desligado"},
            {"corra e salte", "equilíbrio", "fileiras", "memória"},
            {"normal", "difícil"},
            {"continuar", "som", "ajuda", "escolher jogo", "menu principal"},
            {"de novo", "menu"},
            {"campeão do modo difícil!", "segundo lugar no difícil!", "terceiro lugar no difícil!", "quarto lugar no difícil!"},
            {"prontos", "já!"},
            {"combo!"},
            {"pressione ok para sair"},
            {"menu principal", "sair"},
            {}};

    /**
     * Layout: the flat list first, then one list per table row. Each list is a short count
     * followed by writeUTF strings. writeUTF stores a two-byte length followed by modified UTF-8,
     * so a character such as 'ã' takes two bytes. A string over 65535 encoded bytes throws
     * UTFDataFormatException, and the file is then never written.
     */
    static void writeTexts(String lang, String[] texts, String[][] table) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        writeStrings(data, texts);
        for (String[] row : table) {
            writeStrings(data, row);
        }
        write("text__" + lang + ".txt", bytes.toByteArray());
    }

    static void writeStrings(DataOutputStream data, String[] list) throws IOException {
        // writeShort keeps only the low 16 bits of the count, so a list is limited to 65535
        // entries.
        data.writeShort(list.length);
        for (String s : list) {
            data.writeUTF(s);
        }
    }

    /** The shipped build: two languages and no portal or demo keys. */
    static void writeLang() throws IOException {
        // The same count-plus-strings layout as the texts, holding just the two language codes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeStrings(new DataOutputStream(bytes), new String[]{"en", "pt"});
        write("lang", bytes.toByteArray());
    }

    // ---------------------------------------------------------------- fonts

    static final String GLYPH_CHARS = "0123456789.,:;!?'\"-+/()%#*&=_<>[]@"
            + "ÁÀÂÃÉÊÍÓÔÕÚÜÇáàâãéêíóôõúüç";

    /** Fonts 0 menu text, 1 highlight and titles, 2 body text, 3 numbers: size, fill, outline. */
    static final int[][] FONTS = {{13, 0x10204A, -1}, {13, 0xFFFFFF, 0x000000}, {12, 0x10204A, -1}, {14, 0xFFE040, 0x000000}};

    /**
     * Layout of "font": a short font count; per font a 0 byte, a short PNG length and the glyph
     * sheet PNG; then a fixed block of two empty strings and three zero shorts; then one metrics
     * block per font. The metrics are kept in lists until every sheet is written, because all the
     * images come before all the metrics.
     */
    static void writeFonts() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        List<byte[]> metrics = new ArrayList<>();
        List<Integer> heights = new ArrayList<>();
        data.writeShort(FONTS.length);
        for (int[] spec : FONTS) {
            Font font = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_FILE)).deriveFont(Font.PLAIN, spec[0]);
            // font 3 shows a time's milliseconds as 'a' + digit: its a..j are the digits, smaller
            boolean fraction = spec == FONTS[3];
            // Four points smaller than the main size. For font 3, at size 14, the digits are drawn
            // at 10.
            Font small = font.deriveFont(Font.PLAIN, spec[0] - 4);
            StringBuilder chars = new StringBuilder();
            for (char c = 'A'; c <= 'Z'; c++) chars.append(c);
            for (char c = 'a'; c <= 'z'; c++) chars.append(c);
            chars.append(GLYPH_CHARS);
            BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            FontMetrics fm = probe.createGraphics().getFontMetrics(font);
            // The outline is drawn one pixel to each side, so outlined fonts get one pixel of
            // padding around every glyph cell.
            int pad = spec[2] >= 0 ? 1 : 0;
            // The height comes from the main font even for the small digits, so every cell of a
            // font has the same height. That height is also stored in the font block further down.
            int h = fm.getAscent() + fm.getDescent() + 2 * pad;
            // The sheet is 256 wide with room for eight glyph rows. getSubimage further down fails
            // if the accent row falls below that height.
            BufferedImage sheet = new BufferedImage(256, 8 * h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = sheet.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            ByteArrayOutputStream m = new ByteArrayOutputStream();
            int x = 0;
            int y = 0;
            for (int i = 0; i < chars.length(); i++) {
                String s = String.valueOf(chars.charAt(i));
                // In the fraction font, 'a' to 'j' are drawn as '0' to '9'. For example 'c'
                // becomes '2' and is drawn with the small font.
                boolean digit = fraction && s.charAt(0) >= 'a' && s.charAt(0) <= 'j';
                if (digit) {
                    s = String.valueOf((char) (s.charAt(0) - 'a' + '0'));
                }
                g.setFont(digit ? small : font);
                // The width is measured with whichever font was just set, then one pad is added on
                // each side. Glyphs are packed by this width, not by a fixed cell.
                int w = g.getFontMetrics().stringWidth(s) + 2 * pad;
                // Rows wrap at 240, not 256. That keeps the column at x 250, where the accent
                // records point, clear of any glyph.
                if (x + w > 240) {
                    x = 0;
                    y += h;
                }
                // The baseline uses the main font's ascent even for a small digit, so small digits
                // sit on the same baseline as full-size glyphs.
                drawOutlined(g, s, x + pad, y + pad + fm.getAscent(), spec[1], spec[2]);
                // A glyph record is five bytes: x, y, width, height, 0. write(int) keeps only the
                // low eight bits, so every value must stay below 256.
                m.write(x);
                m.write(y);
                m.write(w);
                m.write(h);
                m.write(0);
                x += w;
            }
            // ten accent records; the last one (the dot of a plain 'i') is one clear pixel
            y += h;
            for (int i = 0; i < 10; i++) {
                // All ten records name the same 1×1 pixel at x 250. It lies outside any glyph and
                // is transparent, because the ARGB sheet starts fully clear.
                m.write(250);
                m.write(y);
                m.write(1);
                m.write(1);
                m.write(0);
            }
            g.dispose();
            // Height y+1 keeps every glyph row, which ends at y, plus the single pixel row the
            // accent records point at.
            BufferedImage trimmed = sheet.getSubimage(0, 0, 256, y + 1);
            byte[] png = png(trimmed);
            // The same 0 byte plus short length framing as the image slots and sprite sheets.
            data.writeByte(0);
            data.writeShort(png.length);
            data.write(png);
            metrics.add(m.toByteArray());
            heights.add(h);
        }
        // A fixed block of two empty strings and three zero shorts, written once between the last
        // sheet and the first metrics block.
        data.writeUTF("");
        data.writeUTF("");
        data.writeShort(0);
        data.writeShort(0);
        data.writeShort(0);
        for (int i = 0; i < FONTS.length; i++) {
            // Each font block repeats GLYPH_CHARS, then fixed values around the glyph records. The
            // glyph list is 52 letters plus 60 characters of GLYPH_CHARS, 112 records, and the 10
            // accents bring it to 122 records of 5 bytes, so the length written below is 610.
            data.writeUTF(GLYPH_CHARS);
            data.writeShort(4);
            data.writeByte(1);
            data.writeShort(metrics.get(i).length);
            data.write(metrics.get(i));
            data.writeByte(4);
            data.writeByte(heights.get(i));
            data.writeByte(8);
            // Size/3+1 gives 5 for all three sizes in FONTS: 12/3+1, 13/3+1 and 14/3+1 all equal 5
            // in integer division.
            data.writeByte(FONTS[i][0] / 3 + 1);
            data.writeByte(2);
            data.writeByte(0);
        }
        write("font", bytes.toByteArray());
    }

    /**
     * When outline is negative, only the fill is drawn. Otherwise the text is first stamped at all
     * nine offsets within one pixel in the outline colour, then drawn once more in the fill colour
     * at its own spot. new Color(int) ignores the top byte, so both colours are opaque.
     */
    static void drawOutlined(Graphics2D g, String s, int x, int y, int fill, int outline) {
        if (outline >= 0) {
            g.setColor(new Color(outline));
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    g.drawString(s, x + dx, y + dy);
                }
            }
        }
        g.setColor(new Color(fill));
        g.drawString(s, x, y);
    }

    // ---------------------------------------------------------------- images

    static BufferedImage word(String text, int size, int fill, int outline) throws Exception {
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_FILE)).deriveFont(Font.PLAIN, size);
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
        // There is a 2-pixel margin on every side, which is why the text is drawn at x 2 with its
        // baseline 2 below the top plus the ascent. The ARGB image starts transparent, so only the
        // glyphs show.
        BufferedImage img = new BufferedImage(fm.stringWidth(text) + 4, fm.getAscent() + fm.getDescent() + 4, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(font);
        drawOutlined(g, text, 2, 2 + fm.getAscent(), fill, outline);
        g.dispose();
        return img;
    }

    static BufferedImage box(int w, int h, int fill, int edge, String label) throws Exception {
        // An ARGB image with the box painted over its whole area.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        paintBox(img.createGraphics(), 0, 0, w, h, fill, edge, label);
        return img;
    }

    /** A flat box with a darker edge and an optional centred symbol. */
    static void paintBox(Graphics2D g, int x, int y, int w, int h, int fill, int edge, String label) throws Exception {
        g.setColor(new Color(fill));
        g.fillRect(x, y, w, h);
        // Boxes of two pixels or less on a side get only the fill. Many frames are 1×1, and an
        // edge would cover them completely.
        if (w > 2 && h > 2) {
            g.setColor(new Color(edge));
            g.setStroke(new BasicStroke(1));
            // drawRect spans w+1 by h+1 pixels, so w-1 and h-1 keep the edge inside the box.
            g.drawRect(x, y, w - 1, h - 1);
        }
        if (label != null) {
            // The label size is three quarters of the smaller of h-2 and twice the width per
            // character, with a floor of 8. For a 16×16 box with "▲": min(14, 32)*3/4 = 10. For
            // the 120×14 "★ ★ ★": min(12, 48)*3/4 = 9. length() counts UTF-16 units.
            int size = Math.max(8, Math.min(h - 2, 2 * w / Math.max(1, label.length())) * 3 / 4);
            // A bold style is derived from the regular symbol file rather than loaded from a bold
            // file.
            Font font = Font.createFont(Font.TRUETYPE_FONT, new File(SYMBOL_FILE)).deriveFont(Font.BOLD, size);
            g.setFont(font);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            FontMetrics fm = g.getFontMetrics();
            int tx = x + (w - fm.stringWidth(label)) / 2;
            // The top of the text box is placed at half the free height, and the ascent is added
            // to give the baseline, so the label is centred both ways.
            int ty = y + (h - fm.getAscent() - fm.getDescent()) / 2 + fm.getAscent();
            // Labels are always white with a black outline, whatever the box colour.
            drawOutlined(g, label, tx, ty, 0xFFFFFF, 0x000000);
        }
    }

    static BufferedImage splash() throws Exception {
        // A 200×120 box. The 60×60 inner box at (70, 30) leaves 70 pixels on the left and right
        // and 30 above and below, so it sits centred.
        BufferedImage img = box(200, 120, 0x1A4F8B, 0x0D2A4A, null);
        Graphics2D g = img.createGraphics();
        paintBox(g, 70, 30, 60, 60, 0xF0A020, 0x804000, "★");
        return img;
    }

    /** StartupMenu's image slots: arrows, select and cancel marks, digit strip, title top, demo mark. */
    static void writeSlots() throws Exception {
        // Seven slots. Slots 4 and 5 are never drawn, so they are written as zero-length entries.
        BufferedImage[] slots = new BufferedImage[7];
        slots[0] = new BufferedImage(32, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = slots[0].createGraphics();
        paintBox(g, 0, 0, 16, 16, 0xD03030, 0x601010, "▲");
        paintBox(g, 16, 0, 16, 16, 0xD03030, 0x601010, "▼");
        slots[1] = new BufferedImage(32, 16, BufferedImage.TYPE_INT_ARGB);
        g = slots[1].createGraphics();
        paintBox(g, 0, 0, 16, 16, 0xD03030, 0x601010, "✔");
        paintBox(g, 16, 0, 16, 16, 0xD03030, 0x601010, "✖");
        String digits = "0123456789+- ";
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_FILE)).deriveFont(Font.PLAIN, 14);
        // Thirteen 11-pixel cells for "0123456789+- ", 143 pixels wide. Each character is drawn
        // one pixel into its cell with its baseline at 14.
        slots[2] = new BufferedImage(13 * 11, 17, BufferedImage.TYPE_INT_ARGB);
        g = slots[2].createGraphics();
        g.setFont(font);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        for (int i = 0; i < 13; i++) {
            drawOutlined(g, digits.substring(i, i + 1), i * 11 + 1, 14, 0xFFE040, 0x000000);
        }
        slots[3] = box(120, 14, 0xF0A020, 0x804000, "★ ★ ★");
        slots[6] = word("DEMO", 14, 0xFF4040, 0x000000);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // Layout of "l": a count byte, then for each slot a 0 byte, a short PNG length and the PNG
        // bytes, which are empty for a missing slot.
        data.writeByte(slots.length);
        for (BufferedImage slot : slots) {
            data.writeByte(0);
            byte[] png = slot == null ? new byte[0] : png(slot);
            data.writeShort(png.length);
            data.write(png);
        }
        write("l", bytes.toByteArray());
    }

    // ---------------------------------------------------------------- sound

    /** One looping placeholder tune for music id 1: a short 8 kHz wave, mime type index 1 (x-wav). */
    static void writeSound() throws IOException {
        int rate = 8000;
        int[] notes = {523, 659, 784, 659, 587, 698, 880, 698};
        // Each tone lasts a fifth of a second, 1600 samples. The eight tones make 12800 samples,
        // or 1.6 seconds.
        int per = rate / 5;
        byte[] pcm = new byte[notes.length * per];
        for (int n = 0; n < notes.length; n++) {
            for (int i = 0; i < per; i++) {
                // The envelope stays at 1 until the last 400 samples of a tone, then falls
                // linearly, reaching 1/400 on the last sample. This fades each tone out before the
                // next begins.
                double env = Math.min(1.0, (per - i) / 400.0);
                // 8-bit WAV samples are unsigned and centred on 128. An amplitude of 40 keeps
                // every sample between 88 and 168.
                pcm[n * per + i] = (byte) (128 + 40 * env * Math.sin(2 * Math.PI * notes[n] * i / rate));
            }
        }
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        DataOutputStream w = new DataOutputStream(wav);
        w.writeBytes("RIFF");
        // DataOutputStream writes big-endian, but WAV fields are little-endian, so every number
        // goes through reverseBytes. The RIFF size is 36 plus the data, here 36 + 12800 = 12836.
        w.writeInt(Integer.reverseBytes(36 + pcm.length));
        w.writeBytes("WAVEfmt ");
        w.writeInt(Integer.reverseBytes(16));
        // Format 1 (PCM) and one channel. The byte rate equals the sample rate, and the block
        // align is 1, because each mono 8-bit sample is a single byte.
        w.writeShort(Short.reverseBytes((short) 1));
        w.writeShort(Short.reverseBytes((short) 1));
        w.writeInt(Integer.reverseBytes(rate));
        w.writeInt(Integer.reverseBytes(rate));
        w.writeShort(Short.reverseBytes((short) 1));
        w.writeShort(Short.reverseBytes((short) 8));
        w.writeBytes("data");
        w.writeInt(Integer.reverseBytes(pcm.length));
        w.write(pcm);
        byte[] sound = wav.toByteArray();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // One sound record follows. Its byte data are framed by a short length, 44 header bytes
        // plus 12800 samples = 12844, which fits in the two bytes.
        data.writeShort(1);
        data.writeByte(4);
        data.writeShort(sound.length);
        data.write(sound);
        data.writeByte(1);
        data.writeShort(1);
        data.writeByte(1);
        data.writeShort(0);
        write("snd", bytes.toByteArray());
    }

    // ---------------------------------------------------------------- sprite bank

    static final int[] PALETTE_BLUE = {137815, 406379, 2119580, 2714806, 1735890, 5214930, 7121119, 8698086,
            8305390, 10210030, 11851508, 13821945, 15923453};

    /** frame: x, y, w, h from the anchor point, an optional symbol and an optional own colour. */
    static final class Frame {
        /**
         * x and y are the frame's offset from the anchor point, and w and h are its size. A colour
         * of -1 means the set's shaded colour is used.
         */
        int x, y, w, h, colour = -1;
        String label;
    }

    /**
     * A TreeMap keeps the set ids in ascending order and gives lastKey for writeBank's set count.
     * Each set is a list of animations, and each animation is a list of frames.
     */
    static final TreeMap<Integer, List<List<Frame>>> SETS = new TreeMap<>();
    /**
     * The base colour per set, or RECOLOURED for sets painted from PALETTE_BLUE instead.
     */
    static final TreeMap<Integer, Integer> COLOURS = new TreeMap<>();
    /**
     * Sets listed here still have their frame records written to the bank, but get no image file.
     */
    static final List<Integer> METRICS_ONLY = new ArrayList<>();
    /**
     * -2 is chosen so it cannot match a real RGB value or the -1 that a frame uses for "no own
     * colour".
     */
    static final int RECOLOURED = -2;

    static Frame f(int x, int y, int w, int h, String label, int colour) {
        Frame fr = new Frame();
        fr.x = x;
        fr.y = y;
        fr.w = w;
        fr.h = h;
        fr.label = label;
        fr.colour = colour;
        return fr;
    }

    static Frame f(int x, int y, int w, int h) {
        return f(x, y, w, h, null, -1);
    }

    /**
     * Replaces any earlier set with the same id. Calling anim on an id before set gives a
     * NullPointerException.
     */
    static void set(int id, int colour) {
        SETS.put(id, new ArrayList<>());
        COLOURS.put(id, colour);
    }

    /**
     * Pads the set with empty animations up to the index. For example, defining animation 18 of
     * set 17 right after animation 13 leaves animations 14 to 17 empty.
     */
    static void anim(int set, int anim, Frame... frames) {
        List<List<Frame>> anims = SETS.get(set);
        while (anims.size() <= anim) anims.add(new ArrayList<>());
        for (Frame fr : frames) anims.get(anim).add(fr);
    }

    /**
     * Repeats one identical frame count times. Several sets use this only to fix an animation's
     * frame count, as their comments say.
     */
    static void rep(int set, int anim, int count, int x, int y, int w, int h, String label) {
        for (int i = 0; i < count; i++) anim(set, anim, f(x, y, w, h, label, -1));
    }

    static void defineSets() {
        // 0: the runner of game 1; walk frames' x and y are its step lengths (x 0, feet at y)
        set(0, 0xF08020);
        rep(0, 0, 1, 0, -44, 30, 44, null);
        rep(0, 1, 2, 0, -44, 30, 44, null);
        rep(0, 2, 6, 0, -44, 30, 44, null);
        rep(0, 3, 6, 0, -44, 30, 44, "»");
        rep(0, 4, 6, 0, -44, 30, 44, "»");
        // Each frame shifts right and shrinks in height. At i = 3 the frame is at x 12, y -20,
        // size 42×20.
        for (int i = 0; i < 4; i++) anim(0, 5, f(4 * i, -44 + 8 * i, 30 + 4 * i, 44 - 8 * i));
        // Jump levels 1 to 5 fill animations 10 down to 6. The first call, for animation 10, pads
        // 6 to 9 with empty animations.
        for (int level = 1; level <= 5; level++) {
            int[] arc = {12, 22, 26, 22, 12};
            for (int i = 0; i < 5; i++) {
                // The arc height is scaled by (level+2)/4. At the top step, 26, level 1 rises
                // 26*3/4 = 19 to y -63, and level 5 rises 26*7/4 = 45 to y -89. x advances 20 per
                // frame.
                anim(0, 11 - level, f(20 * i, -44 - arc[i] * (level + 2) / 4, 30, 44));
            }
        }
        for (int i = 0; i < 4; i++) anim(0, 11, f(4 * i, -44 + 8 * i, 30 + 4 * i, 44 - 8 * i));
        rep(0, 12, 6, 0, -20, 44, 20, "✦");
        // 1: start piece, start marker, ground tile, finish piece
        set(1, 0x8B5A2B);
        anim(1, 0, f(0, -100, 50, 60, "▶", -1), f(0, -60, 70, 25));
        anim(1, 1, f(0, -40, 48, 40));
        anim(1, 2, f(0, -110, 24, 70, "⚑", -1));
        // 2: hurdles, whole and breaking
        set(2, 0xC03030);
        anim(2, 0, f(0, -80, 30, 40));
        // The breaking hurdle widens and flattens. At i = 3 it is at x -15, y -50, size 60×10.
        for (int i = 0; i < 4; i++) anim(2, 1, f(-5 * i, -80 + 10 * i, 30 + 10 * i, 40 - 10 * i));
        // 3: backdrop layers, start post, readiness marker and combo slots
        set(3, 0x4CAF50);
        anim(3, 0, f(0, 140, 120, 82));
        anim(3, 1, f(0, -6, 64, 6));
        anim(3, 2, f(0, -50, 60, 50));
        anim(3, 3, f(0, 30, 80, 20, null, 0xE0F0FF));
        anim(3, 4, f(0, 0, 10, 10));
        String[] marks = {"·", "!", "✓", "★", "★", "↑", "▲"};
        int[] markColours = {0x406040, 0xC0A020, 0x40C040, 0xFFE040, 0xFFE040, 0x40A0FF, 0xC03030};
        // Seven single-frame marks in animation 5, each with its own colour, which overrides the
        // set's shaded colour.
        for (int i = 0; i < marks.length; i++) anim(3, 5, f(-10, -10, 20, 20, marks[i], markColours[i]));
        // 4: game 2's backdrop, track, bar, bar fills, pointer and faces
        set(4, 0x00897B);
        anim(4, 0, f(0, 0, 240, 262, null, 0x103830));
        anim(4, 1, f(-66, -8, 132, 16, null, 0xB0B0B0));
        anim(4, 2, f(-8, -8, 16, 8), f(-8, 0, 16, 100, null, 0x202020), f(-8, 0, 16, 8));
        int[] fills = {0xD03030, 0xF08020, 0xF0D020, 0x40C040};
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 3; j++) anim(4, 3 + i, f(-6, 0, 12, 4, null, fills[i]));
        }
        for (int i = 0; i < 4; i++) anim(4, 7, f(-6, -14, 12, 28, "▼", 0xFFFFFF));
        String[] faces = {"☹", "☹", "◔", "◔", "◑", "◑", "☺", "☺"};
        // Each pair of faces takes one bar fill colour, fills[i/2]: faces 0 and 1 red, up to 6 and
        // 7 green.
        for (int i = 0; i < faces.length; i++) anim(4, 8, f(-22, -8, 16, 16, faces[i], fills[i / 2]));
        // 5, 6, 7: game 2's balancer holding, leaning left and leaning right (phases 0-5)
        set(5, 0xE040A0);
        int[] holds = {4, 6, 8};
        // Animations 0, 1 and 2 get 4, 6 and 8 identical frames.
        for (int p = 0; p < 3; p++) rep(5, p, holds[p], -20, -60, 40, 60, "✔");
        set(6, 0x8060E0);
        set(7, 0x6080E0);
        for (int s = 6; s <= 7; s++) {
            // Sets 6 and 7 share the same frames and differ only in the arrow symbol and base
            // colour.
            for (int p = 0; p < 4; p++) rep(s, p, 4, -20, -60, 40, 60, s == 6 ? "◀" : "▶");
            for (int i = 0; i < 6; i++) anim(s, 4, f(-20 + 4 * i, -60 + 8 * i, 40, 60 - 8 * i));
            rep(s, 5, 4, -30, -20, 60, 20, "✦");
        }
        // 9: in-game panel: corners, edges, inner cell
        set(9, 0x203C78);
        // Nine 6×6 pieces, one per animation.
        for (int i = 0; i < 9; i++) anim(9, i, f(0, 0, 6, 6));
        // 14: combo hint length and sprint banner
        set(14, 0xF0A020);
        rep(14, 0, 8, 0, 0, 1, 1, null);
        for (int i = 0; i < 4; i++) anim(14, 1, f(-50, -12, 100, 24, "★★★", -1));
        // 16: the badge that carries the time (recoloured by game 2)
        set(16, RECOLOURED);
        // Four frames of a recoloured set, so writeBank paints them with palette entries 6 to 9 in
        // turn.
        rep(16, 0, 4, -50, -15, 100, 30, null);
        // 17: menu parts: game icons, carousel counters, arrows, blink lengths, lock, score rows
        set(17, 0x2E7D32);
        // the carousel draws game 1 with icon 0, game 2 with icon 2, game 3 with icon 1, game 4 with icon 3
        String[] games = {"1", "3", "2", "4"};
        for (int i = 0; i < 4; i++) {
            // Each icon has two frames: a dark one in the set colour and a light one in 0x66CC66.
            anim(17, i, f(-20, -20, 40, 40, games[i], 0x2E7D32), f(-20, -20, 40, 40, games[i], 0x66CC66));
        }
        // Animations 4 to 7 get ten thin frames each.
        for (int i = 4; i < 8; i++) rep(17, i, 10, 0, 0, 4, 20, null);
        String[] arrows = {"◀", "▶", "▲", "▼", "◀", "▶"};
        for (String a : arrows) anim(17, 8, f(-8, -8, 16, 16, a, 0xD03030));
        rep(17, 9, 3, 0, 0, 1, 1, null);
        for (int i = 10; i < 13; i++) rep(17, i, 1, 0, 0, 1, 1, null);
        rep(17, 13, 5, 0, 0, 1, 1, null);
        // Animations 14 to 17 are left empty by the padding in anim.
        anim(17, 18, f(-10, 4, 20, 16, "✖", 0x505050), f(-10, 4, 20, 16, "★", 0xF0C020));
        int[] ranks = {0xECCF6C, 0xC0C0C0, 0xB35406, 0x8D5524};
        // Four rank badges labelled 1 to 4, each in its own colour.
        for (int i = 0; i < 4; i++) anim(17, 21, f(0, 0, 24, 24, String.valueOf(i + 1), ranks[i]));
        // 18: soft key corners (ok, back, pause) and the sound notes
        set(18, 0x37474F);
        anim(18, 0, f(0, -22, 36, 22, "✔", -1), f(0, -22, 36, 22, "✔", 0x80A0B0));
        anim(18, 1, f(-36, -22, 36, 22, "↩", -1), f(-36, -22, 36, 22, "↩", 0x80A0B0));
        anim(18, 2, f(-36, -22, 36, 22, "❚❚", -1));
        anim(18, 3, f(-10, -10, 20, 20, "♪", -1), f(-10, -10, 20, 20, "♪", -1));
        // 19: menu panel with its footer strip
        set(19, 0x1A4F8B);
        for (int i = 0; i < 9; i++) anim(19, i, f(0, 0, 8, 8));
        anim(19, 9, f(0, 0, 12, 8), f(0, 0, 8, 8), f(0, 0, 12, 8));
        // 21: length of the title screen
        set(21, 0);
        METRICS_ONLY.add(21);
        // Twenty 1×1 frames; since set 21 is metrics only, no image file is written for it.
        rep(21, 0, 20, 0, 0, 1, 1, null);
        // 22: fence rail and posts of game 1's backdrop
        set(22, 0x6D4C41);
        anim(22, 0, f(0, -24, 96, 4));
        rep(22, 1, 4, 0, -30, 6, 30, null);
        // 23: grid tile of games 3 and 4 (recoloured by both)
        set(23, RECOLOURED);
        // anim with no frames only pads, so animations 0 to 6 are empty and the tile is animation
        // 7.
        for (int i = 0; i < 7; i++) anim(23, i);
        anim(23, 7, f(0, 0, 40, 20));
        // 24: menu background
        set(24, 0x0D2A4A);
        // The offset of minus half the size centres the 240×262 background on its anchor.
        anim(24, 0, f(-120, -131, 240, 262));
        // 26: game 3's target line and feedback marks
        set(26, 0xFFFFFF);
        anim(26, 0, f(0, -2, 240, 4));
        anim(26, 1, f(-20, -12, 40, 24, "✔", 0x40C040), f(-20, -12, 40, 24, "✓", 0xC0A020), f(-20, -12, 40, 24, "✖", 0xD03030));
        // 27: game 4's lamp rail (left cap, middle, right cap)
        set(27, 0x455A64);
        anim(27, 0, f(0, 0, 10, 64), f(0, 0, 8, 64), f(0, 0, 10, 64));
        // 28: word box padding of game 2
        set(28, 0);
        METRICS_ONLY.add(28);
        anim(28, 0, f(0, 0, 8, 6));
        // 30: game 4's four lamps, off and lit
        set(30, 0x5D4037);
        String[] lamps = {"▲", "▶", "▼", "◀"};
        int[] lit = {0xFF5050, 0x50FF50, 0x5080FF, 0xFFE040};
        for (int i = 0; i < 4; i++) anim(30, i, f(-22, -22, 44, 44, lamps[i], 0x404040), f(-22, -22, 44, 44, lamps[i], lit[i]));
        // 31: unlock clip; 34 and 35: its panel in games 1 and 2
        set(31, 0xF0C020);
        // The clip grows frame by frame. At i = 7 it is at x -52, y -24, size 104×36.
        for (int i = 0; i < 8; i++) anim(31, 0, f(-10 - 6 * i, -10 - 2 * i, 20 + 12 * i, 20 + 4 * i, "★", -1));
        set(34, 0x7B1FA2);
        anim(34, 0, f(-70, -30, 140, 60));
        set(35, 0x7B1FA2);
        anim(35, 0, f(-70, -30, 140, 60));
        // 40: scroll bar track and thumb
        set(40, 0x546E7A);
        anim(40, 0, f(0, 0, 8, 8), f(0, 0, 8, 8), f(0, 0, 8, 6));
        anim(40, 1, f(0, 0, 6, 4, null, 0xE0E0E0), f(0, 0, 6, 4, null, 0xE0E0E0), f(0, 0, 6, 4, null, 0xE0E0E0));
    }

    static int shade(int colour, int step) {
        // Each step adds 18 to every channel, capped at 255. For 0xF08020 at step 3: red 240+54
        // caps at 255, green 128+54 = 182, blue 32+54 = 86, giving 0xFFB656.
        int r = Math.min(255, ((colour >> 16) & 255) + 18 * step);
        int g = Math.min(255, ((colour >> 8) & 255) + 18 * step);
        int b = Math.min(255, (colour & 255) + 18 * step);
        return (r << 16) | (g << 8) | b;
    }

    static int darker(int colour) {
        // Halves each channel. The mask clears the bit that each channel shifts in from the
        // channel above it. For example, 0xF08020 becomes 0x784010.
        return ((colour >> 1) & 0x7F7F7F);
    }

    /**
     * Layout of "bank": a short set count; for each set a byte count of animations, then for each
     * animation a short frame count and six shorts per frame; then the tables section. Each set
     * that has pixels also gets an "s<id>" file holding its sheet.
     */
    static void writeBank() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // With the highest id at 40, this writes 43 set entries. Ids never defined, including the
        // last two, are a single zero byte.
        int setCount = SETS.lastKey() + 3;
        data.writeShort(setCount);
        for (int set = 0; set < setCount; set++) {
            List<List<Frame>> anims = SETS.get(set);
            if (anims == null) {
                data.writeByte(0);
                continue;
            }
            // pack the frames in rows; each frame gets its own region
            int sheetW = 256;
            for (List<Frame> anim : anims) for (Frame fr : anim) sheetW = Math.max(sheetW, fr.w);
            List<int[]> places = new ArrayList<>();
            int x = 0, y = 0, rowH = 0;
            for (List<Frame> anim : anims) {
                for (Frame fr : anim) {
                    // Simple shelf packing: frames go left to right, and a new row starts below
                    // the tallest frame of the current row. The places are recorded in the same
                    // order as the drawing loop walks the frames, so index p pairs them.
                    if (x + fr.w > sheetW) {
                        x = 0;
                        y += rowH;
                        rowH = 0;
                    }
                    places.add(new int[]{x, y});
                    x += fr.w;
                    rowH = Math.max(rowH, fr.h);
                }
            }
            // A set whose animations all lack frames gets height 0. The sheet is then made 1 pixel
            // high only so BufferedImage accepts it, and the check further down writes no file for
            // it.
            int sheetH = y + rowH;
            // The animation count must fit in one byte.
            data.writeByte(anims.size());
            int p = 0;
            BufferedImage sheet = new BufferedImage(sheetW, Math.max(1, sheetH), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = sheet.createGraphics();
            for (int a = 0; a < anims.size(); a++) {
                List<Frame> anim = anims.get(a);
                data.writeShort(anim.size());
                for (int i = 0; i < anim.size(); i++) {
                    Frame fr = anim.get(i);
                    int[] place = places.get(p++);
                    // Per frame: position on the sheet, offset from the anchor, then width and
                    // height, each as a short.
                    data.writeShort(place[0]);
                    data.writeShort(place[1]);
                    data.writeShort(fr.x);
                    data.writeShort(fr.y);
                    data.writeShort(fr.w);
                    data.writeShort(fr.h);
                    int fill;
                    int edge;
                    // The Integer from the map is unboxed for this comparison. Recoloured sets
                    // cycle fills through palette entries 6 to 9 by (a+i)%4, and every frame gets
                    // the edge colour of entry 2.
                    if (COLOURS.get(set) == RECOLOURED) {
                        fill = PALETTE_BLUE[6 + (a + i) % 4];
                        edge = PALETTE_BLUE[2];
                    } else {
                        // A frame's own colour wins. Otherwise the shade step (a+i)%4 gives
                        // neighbouring frames and animations slightly different tints of the set
                        // colour.
                        fill = fr.colour >= 0 ? fr.colour : shade(COLOURS.get(set), (a + i) % 4);
                        edge = darker(fill);
                    }
                    paintBox(g, place[0], place[1], fr.w, fr.h, fill, edge, fr.label);
                }
            }
            g.dispose();
            // contains boxes the int, and Integer equality holds for these small values.
            if (!METRICS_ONLY.contains(set) && sheetH > 0) {
                byte[] png = png(sheet);
                ByteArrayOutputStream image = new ByteArrayOutputStream();
                DataOutputStream imageData = new DataOutputStream(image);
                // The same 0 byte plus short length framing as the glyph sheets and image slots.
                imageData.writeByte(0);
                imageData.writeShort(png.length);
                imageData.write(png);
                write("s" + set, image.toByteArray());
            }
        }
        // tables: table 2 row 0 holds the symbols that game 2's hard mode asks for
        data.writeShort(3);
        data.writeShort(0);
        data.writeShort(0);
        data.writeShort(1);
        data.writeShort(4);
        for (int s : new int[]{1, 3, 7, 9}) data.writeShort(s);
        write("bank", bytes.toByteArray());
    }

    // ---------------------------------------------------------------- output

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A PNG encoder for ARGB images ships with ImageIO, so the transparency drawn above is
        // kept.
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    static void writePng(String name, BufferedImage img) throws IOException {
        write(name, png(img));
    }

    /** An image as StartupMenu.readImage reads it: a short length, then the PNG. */
    static void writeImageResource(String name, BufferedImage img) throws IOException {
        // Unlike the slots and sprite sheets, this framing has no leading 0 byte, only the short
        // length.
        byte[] png = png(img);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(png.length);
        data.write(png);
        write(name, bytes.toByteArray());
    }

    static void write(String name, byte[] content) throws IOException {
        // Replaces any existing file of that name. The stream is closed even when the write fails.
        try (FileOutputStream file = new FileOutputStream(new File(out, name))) {
            file.write(content);
        }
    }
}
