package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

/**
 * The server's read-only data: books (data/book*.json), the English-Korean dictionary
 * (data/dict.json) and the plans (data/plans.json), plus the media made from them in code: a
 * silent WAV for each voice file a book names and a small PNG cover for each book.
 */
final class Catalog {
    final Map<Long, JsonObject> books = new TreeMap<>();
    final Map<String, String> dictionary = new TreeMap<>();
    /** plans.json as written: bookGroupId, title, defaultSteps, plans[planId, title, sentenceType, items[]]. */
    final JsonObject plans;
    private final Map<String, byte[]> mediaCache = new ConcurrentHashMap<>();

    Catalog(File dataDir) throws IOException {
        File[] files = dataDir.listFiles((d, name) -> name.matches("book\\d+\\.json"));
        if (files == null) {
            throw new IOException("no data folder: " + dataDir.getAbsolutePath());
        }
        Arrays.sort(files);
        for (File f : files) {
            JsonObject book = read(f).getAsJsonObject();
            books.put(book.get("bookId").getAsLong(), book);
        }
        for (Map.Entry<String, JsonElement> e : read(new File(dataDir, "dict.json")).getAsJsonObject().entrySet()) {
            dictionary.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().getAsString());
        }
        plans = read(new File(dataDir, "plans.json")).getAsJsonObject();
    }

    private static JsonElement read(File f) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    /** The book2 answer: a copy of the book with its image URL on the given base URL; null if unknown. */
    JsonObject book(long bookId, String baseUrl) {
        JsonObject book = books.get(bookId);
        if (book == null) {
            return null;
        }
        JsonObject copy = book.deepCopy();
        copy.addProperty("image", baseUrl + "/images/" + bookId + ".png");
        return copy;
    }

    String title(long bookId) {
        JsonObject book = books.get(bookId);
        return book == null ? "#" + bookId : book.get("mainTitle").getAsString();
    }

    /** Every plan item in the form MTYStudyPlanAtvy.loadPlanJson reads, in data order. */
    List<JsonObject> planItems() {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement p : plans.getAsJsonArray("plans")) {
            JsonObject plan = p.getAsJsonObject();
            for (JsonElement i : plan.getAsJsonArray("items")) {
                JsonObject item = i.getAsJsonObject();
                List<Long> ids = new ArrayList<>();
                for (JsonElement b : item.getAsJsonArray("books")) {
                    ids.add(b.getAsLong());
                }
                items.add(planJson(plan.get("planId").getAsString(), item.get("idx").getAsString(),
                        item.get("isExercise").getAsString(), plan.get("sentenceType").getAsInt(),
                        item.get("title").getAsString(), plan.get("title").getAsString(), ids,
                        item.getAsJsonArray("studySteps")));
            }
        }
        return items;
    }

    /** A one-book plan with the default steps, for the books page. */
    JsonObject bookPlan(long bookId) {
        return planJson("book", String.valueOf(bookId), "true", 0, title(bookId), "책 학습",
                Collections.singletonList(bookId), plans.getAsJsonArray("defaultSteps"));
    }

    private JsonObject planJson(String planId, String idx, String isExercise, int sentenceType, String title,
                                String planTitle, List<Long> bookIds, JsonArray steps) {
        JsonObject o = new JsonObject();
        o.addProperty("bookGroupId", plans.get("bookGroupId").getAsString());
        o.addProperty("planId", planId);
        o.addProperty("idx", idx);
        o.addProperty("isExercise", isExercise);
        o.addProperty("sentenceType", sentenceType);
        o.addProperty("title", title);
        o.addProperty("planTitle", planTitle);
        JsonArray books = new JsonArray();
        for (long id : bookIds) {
            JsonObject b = new JsonObject();
            b.addProperty("id", id);
            b.addProperty("title", title(id));
            books.add(b);
        }
        o.add("books", books);
        o.add("studySteps", steps.deepCopy());
        return o;
    }

    /** A silent 8 kHz 8-bit mono WAV as long as the book's audio, for a voice file a book names; else null. */
    byte[] audio(String fileName) {
        for (JsonObject book : books.values()) {
            if (fileName.equals(book.get("audioFileMale").getAsString())
                    || fileName.equals(book.get("audioFileFemale").getAsString())) {
                int seconds = Math.max(1, book.get("audioSeconds").getAsInt());
                return mediaCache.computeIfAbsent("audio/" + fileName, k -> silentWav(seconds));
            }
        }
        return null;
    }

    static byte[] silentWav(int seconds) {
        int rate = 8000;
        int n = rate * seconds;
        byte[] wav = new byte[44 + n];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        Arrays.fill(wav, 44, wav.length, (byte) 0x80); // unsigned 8-bit silence
        return wav;
    }

    /** A 64x64 PNG cover in a colour of its own for a known book; else null. */
    byte[] image(long bookId) {
        if (!books.containsKey(bookId)) {
            return null;
        }
        return mediaCache.computeIfAbsent("image/" + bookId, k -> {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.getHSBColor((bookId * 0.27f) % 1f, 0.5f, 0.9f));
            g.fillRect(0, 0, 64, 64);
            g.setColor(Color.WHITE);
            g.fillRect(12, 12, 40, 40);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        });
    }
}
