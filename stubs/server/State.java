package server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The server's changing state, in memory only: users, their devices and sso tokens, and each
 * user's scraps, pocket words, bookmark, finished plan items, study records and free trial.
 * Not thread-safe by itself; ObvirenServer holds its lock while it reads or changes it.
 */
final class State {
    static final int MAX_DEVICES = 2;
    private static final SecureRandom RANDOM = new SecureRandom();

    static final class User {
        String id, email, name, password, thirdParty, thirdPartyPass, messageToken, os;
        final List<String> devices = new ArrayList<>();
    }

    /** Field names as the app's BookUserData.UserScrap reads them. */
    static final class Scrap {
        long id, bookId, datetime, userId;
        String note;
        int scrapType, sentenceIdx;
    }

    /** Field names as the app's PocketWord reads them. */
    static final class Pocket {
        long serverId, datetime, bookId;
        String word, meaning, sentenceJson;
    }

    static final class StudyRecord {
        String stepSetId;
        long durationMillis, time;
        int readingWordCount, speakingWordCount, shadowingWordCount, studyType, wordCount;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    /** sso token to user id; a user has one token per login. */
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, List<Scrap>> scraps = new HashMap<>();
    final Map<String, List<Pocket>> pockets = new HashMap<>();
    /** One bookmark per user: the string map the app posted. */
    final Map<String, Map<String, String>> bookmarks = new HashMap<>();
    /** Finished plan items per user: "bookGroupId/planId/idx" to the epoch millis it was posted. */
    final Map<String, Map<String, Long>> planDone = new HashMap<>();
    final Map<String, List<StudyRecord>> studies = new HashMap<>();
    /** Free trial per user: {epoch day, end millis}. */
    final Map<String, long[]> trials = new HashMap<>();
    private long nextId = 1000;

    long nextId() {
        return ++nextId;
    }

    User newUser(String email, String name) {
        User u = new User();
        u.id = String.valueOf(nextId());
        u.email = email;
        u.name = name;
        users.put(u.id, u);
        return u;
    }

    User byEmail(String email) {
        if (email == null || email.isEmpty()) {
            return null;
        }
        for (User u : users.values()) {
            if (email.equalsIgnoreCase(u.email)) {
                return u;
            }
        }
        return null;
    }

    User byThirdParty(String thirdParty, String pass) {
        if (pass == null || pass.isEmpty()) {
            return null;
        }
        for (User u : users.values()) {
            if (pass.equals(u.thirdPartyPass) && String.valueOf(thirdParty).equals(u.thirdParty)) {
                return u;
            }
        }
        return null;
    }

    /** The user an "userId:sso" value names, if the token is live and belongs to that user; else null. */
    User byAuth(String auth) {
        if (auth == null) {
            return null;
        }
        int colon = auth.indexOf(':');
        if (colon <= 0) {
            return null;
        }
        String id = auth.substring(0, colon).trim();
        String uid = tokens.get(auth.substring(colon + 1).trim());
        return id.equals(uid) ? users.get(id) : null;
    }

    /**
     * Remembers the device. A device already known, or an empty id, always passes. A new one
     * when MAX_DEVICES are known fails if check is set; otherwise it replaces the oldest.
     */
    boolean admitDevice(User u, String deviceId, boolean check) {
        if (deviceId == null || deviceId.isEmpty() || u.devices.contains(deviceId)) {
            return true;
        }
        if (u.devices.size() >= MAX_DEVICES) {
            if (check) {
                return false;
            }
            u.devices.remove(0);
        }
        u.devices.add(deviceId);
        return true;
    }

    String issueToken(User u) {
        String token = randomHex(16);
        tokens.put(token, u.id);
        return token;
    }

    static String newPassword() {
        return String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    void deleteUser(String id) {
        users.remove(id);
        tokens.values().removeIf(id::equals);
        scraps.remove(id);
        pockets.remove(id);
        bookmarks.remove(id);
        planDone.remove(id);
        studies.remove(id);
        trials.remove(id);
    }

    /** Adds or replaces the scrap of (user, book, sentenceIdx); a scrapType of 0 or less removes it. */
    void scrap(User u, long bookId, int sentenceIdx, int scrapType, long datetime) {
        List<Scrap> list = scraps.computeIfAbsent(u.id, k -> new ArrayList<>());
        for (Iterator<Scrap> it = list.iterator(); it.hasNext(); ) {
            Scrap s = it.next();
            if (s.bookId == bookId && s.sentenceIdx == sentenceIdx) {
                it.remove();
            }
        }
        if (scrapType > 0) {
            Scrap s = new Scrap();
            s.id = nextId();
            s.bookId = bookId;
            s.sentenceIdx = sentenceIdx;
            s.scrapType = scrapType;
            s.datetime = datetime;
            s.userId = Long.parseLong(u.id);
            list.add(s);
        }
    }

    /** Adds or updates the pocket word of (user, book, word) and returns its server id. */
    long pocketWord(User u, long bookId, String word, String meaning, String sentenceJson, long datetime) {
        List<Pocket> list = pockets.computeIfAbsent(u.id, k -> new ArrayList<>());
        Pocket p = null;
        for (Pocket x : list) {
            if (x.bookId == bookId && x.word.equals(word)) {
                p = x;
            }
        }
        if (p == null) {
            p = new Pocket();
            p.serverId = nextId();
            p.bookId = bookId;
            p.word = word;
            list.add(p);
        }
        p.meaning = meaning;
        p.sentenceJson = sentenceJson;
        p.datetime = datetime;
        return p.serverId;
    }
}
