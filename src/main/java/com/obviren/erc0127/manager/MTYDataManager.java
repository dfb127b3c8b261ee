/*
 * Sits between screens and storage: it reads and writes books, sentences, scraps, pocket words and
 * study step sets through MTYDBManager, keeps the logged-in user in a private preference file, and
 * forwards server calls to MTYObvirenAPI. getInstance creates the single instance. Its constructor
 * hands any stored login to MTYNetworkManager, and saveUser does so again after each login, so
 * MTYNetworkManager holds the userId:sso authorization. Scraps and pocket words are written
 * locally first and then posted; withdraw wipes local records only after the server reports
 * success. clear drops the instance and closes the database, so later calls must go through
 * getInstance again.
 */
package com.obviren.erc0127.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obviren.erc0127.model.APIResult;
import com.obviren.erc0127.model.BasicForm;
import com.obviren.erc0127.model.Book;
import com.obviren.erc0127.model.DicWord;
import com.obviren.erc0127.model.PocketWord;
import com.obviren.erc0127.model.Role;
import com.obviren.erc0127.model.Sentence;
import com.obviren.erc0127.model.StudyStep;
import com.obviren.erc0127.model.StudyStepSet;
import com.obviren.erc0127.network.MTYObvirenAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The app's data: local records through MTYDBManager, the user kept on this device, and the
 * server calls that keep both in step.
 */
public class MTYDataManager {
    /**
     * This id is positive, so the negative-id filter in getStudyStepSetAll does not remove the
     * repeat set.
     */
    public static final int REPEAT_SET_ID = 9998;

    private static final String USER_PREFERENCES = "user";
    private static final String USER_AGENT = "obviren-android";

    /**
     * getInstance writes this under the class lock and clear sets it back to null. volatile makes
     * both writes visible to other threads.
     */
    private static volatile MTYDataManager instance;

    private final Context context;
    private final MTYDBManager dbManager;

    private MTYDataManager(Context context) {
        // Only the application context is kept, so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.dbManager = new MTYDBManager(this.context);
        // Hands a login stored by an earlier session to MTYNetworkManager before any request is
        // made through this instance.
        handOnAuthorization();
    }

    /**
     * Only the first call uses its context. Later calls return the same instance whatever context
     * they pass.
     */
    public static synchronized MTYDataManager getInstance(Context context) {
        if (instance == null) {
            instance = new MTYDataManager(context);
        }
        return instance;
    }

    /**
     * Drops the shared instance; the next getInstance opens the database again.
     */
    public void clear() {
        // The database is closed before the instance is dropped. Anyone still holding the old
        // reference should fetch a new one from getInstance.
        dbManager.close();
        instance = null;
    }

    // MARK: study step sets

    /**
     * Stores the default sets: the repeat set, the plan's video (-1005) and sentence (-1008) sets
     * and a few presets.
     */
    public void initializeStudyStepSet() {
        // Stores seven sets with fixed ids: 9998, -1005, -1008, 1, 2, 4 and 5. Only -1005, 4 and 5
        // are flagged as video study.
        StudyStep repeat = StudyStep.newSentence();
        repeat.addSubStep(StudyStep.newSentenceAudio(true, true));
        repeat.addSubStep(StudyStep.newSentenceMute(true, false));
        repeat.addSubStep(StudyStep.newSentenceRead(true, false));
        saveDefault(REPEAT_SET_ID, "반복 학습", "내가 정한 순서로 문장을 반복합니다.", false, repeat);

        // This set has no sentence wrapper: the video step itself is the top step.
        saveDefault(-1005, "영상 보기", "영상을 문장별로 봅니다.", true, StudyStep.newVideo(true, true));

        StudyStep sentence = StudyStep.newSentence();
        sentence.addSubStep(StudyStep.newSentenceAudio(true, true));
        sentence.addSubStep(StudyStep.newSentenceRead(true, false));
        saveDefault(-1008, "문장 학습", "문장을 듣고 읽습니다.", false, sentence);

        StudyStep listen = StudyStep.newSentence();
        listen.addSubStep(StudyStep.newSentenceAudio(true, true));
        listen.addSubStep(StudyStep.newSentenceAudio(true, false));
        listen.addSubStep(StudyStep.newSentenceMute500(true, false));
        saveDefault(1, "듣고 따라하기", "음성을 두 번 듣고 따라 말합니다.", false, listen);

        StudyStep shadow = StudyStep.newSentence();
        shadow.addSubStep(StudyStep.newSentenceAudio(true, false));
        shadow.addSubStep(StudyStep.newSentenceMute(false, true));
        shadow.addSubStep(StudyStep.newSentenceRead(true, true));
        saveDefault(2, "쉐도잉", "음성을 들으며 바로 따라 말합니다.", false, shadow);

        StudyStep video = StudyStep.newSentence();
        video.addSubStep(StudyStep.newSentenceVideo(true, true));
        video.addSubStep(StudyStep.newSentenceMute(true, false));
        saveDefault(4, "영상 따라하기", "영상을 보고 따라 말합니다.", true, video);

        StudyStep videoRead = StudyStep.newSentence();
        videoRead.addSubStep(StudyStep.newSentenceVideo(true, false));
        videoRead.addSubStep(StudyStep.newSentenceRead(true, true));
        saveDefault(5, "영상 보고 읽기", "영상을 보고 문장을 읽습니다.", true, videoRead);
    }

    /**
     * Every default set is marked continuable and gets a finished step added after the given step.
     */
    private void saveDefault(int stepId, String name, String info, boolean isVideoStudy, StudyStep step) {
        StudyStepSet set = new StudyStepSet();
        set.setStepId(stepId);
        set.setStepName(name);
        set.setStepInfo(info);
        set.setVideoStudy(isVideoStudy);
        set.setStudyContinuable(true);
        set.addStudyStep(step);
        set.addStudyStep(StudyStep.newStudyStepFinished());
        dbManager.saveStudyStepSet(set);
    }

    public StudyStepSet getRepeatStudyStepSet() {
        return dbManager.getStudyStepSet(REPEAT_SET_ID);
    }

    public StudyStepSet getStudyStepSetById(int stepId) {
        return dbManager.getStudyStepSet(stepId);
    }

    /**
     * The presets: the audio sets, and the video sets too when includeVideo is set. The plan's
     * own sets (negative ids) are no presets.
     */
    public List<StudyStepSet> getStudyStepSetAll(boolean includeVideo) {
        // Starts from the non-video list, so audio sets come first and video sets follow when
        // requested.
        List<StudyStepSet> list = dbManager.getStudyStepSetList(false);
        if (includeVideo) {
            list.addAll(dbManager.getStudyStepSetList(true));
        }
        // Removes through the iterator, because removing from the list inside a for-each loop
        // would throw ConcurrentModificationException. Negative ids such as -1005 and -1008 are
        // dropped; 9998 and the positive presets are kept.
        for (Iterator<StudyStepSet> it = list.iterator(); it.hasNext(); ) {
            if (it.next().getStepId() < 0) {
                it.remove();
            }
        }
        return list;
    }

    public void saveStudyStepSet(StudyStepSet studyStepSet) {
        dbManager.saveStudyStepSet(studyStepSet);
    }

    public void updateStudyStepSetFavorite(StudyStepSet studyStepSet) {
        dbManager.updateStudyStepSetFavorite(studyStepSet);
    }

    // MARK: books

    public Book getBook(long bookId) {
        return dbManager.getBook(bookId);
    }

    /**
     * The book row and its sentences are both stored.
     */
    public boolean isBookDownloaded(Context context, long bookId) {
        // True only when the book row exists and at least one sentence row does. A book stored by
        // saveBookOnly alone still counts as not downloaded.
        return isBookInfoDownloaded(bookId) && isBookSentenceDownloaded(bookId);
    }

    public boolean isBookInfoDownloaded(long bookId) {
        return dbManager.isBookInfoDownloaded(bookId);
    }

    public boolean isBookSentenceDownloaded(long bookId) {
        return dbManager.getSentenceCount(bookId) > 0;
    }

    /**
     * Replaces the book's sentences, dictionary words, basic forms and roles in one transaction.
     */
    public void saveBook(Book book) {
        // The book row itself is not written here; saveBookOnly stores it. Every step below runs
        // inside one transaction.
        long bookId = book.getBookId();
        String id = String.valueOf(bookId);
        dbManager.beginTransaction();
        // Any exception before setTransactionSuccessful rolls the deletes back, so the old rows
        // remain. endTransaction in the finally always closes the transaction.
        try {
            dbManager.delete("sentence", "bookId=?", id);
            dbManager.delete("dictionary", "bookId=?", id);
            dbManager.delete("basicForm", "bookId=?", id);
            dbManager.delete("role", "bookId=?", id);
            // Null lists are skipped. A book without dictionary words therefore ends with none
            // stored, since the deletes above already removed the old ones.
            if (book.getSentences() != null) {
                for (Sentence sentence : book.getSentences()) {
                    // Each sentence is stamped with this book's id before insertion, whatever id
                    // it arrived with.
                    sentence.setBookId(bookId);
                    dbManager.addSentence(sentence);
                }
            }
            if (book.getDicWords() != null) {
                for (DicWord dicWord : book.getDicWords()) {
                    dbManager.addDictionaryWord(bookId, dicWord.getWord(), dicWord.getMeaning());
                }
            }
            if (book.getBasicForms() != null) {
                for (BasicForm basicForm : book.getBasicForms()) {
                    dbManager.addBasicForm(bookId, basicForm.getBasic(), basicForm.getTrans());
                }
            }
            if (book.getRoles() != null) {
                for (Role role : book.getRoles()) {
                    dbManager.addRole(bookId, role.getName(), role.getTalkingRole(), role.getThumb());
                }
            }
            dbManager.setTransactionSuccessful();
        } finally {
            dbManager.endTransaction();
        }
    }

    /**
     * Replaces the book row.
     */
    public void saveBookOnly(Book book) {
        // The old row is deleted first because bookId is the book table's primary key, and a
        // second insert with the same key would fail.
        dbManager.delete("book", "bookId=?", String.valueOf(book.getBookId()));
        dbManager.saveBookOnly(book);
    }

    public List<Sentence> getSentences(long bookId) {
        return dbManager.getSentences(bookId);
    }

    public List<Sentence> getScraps(long bookId) {
        return dbManager.getScraps(bookId);
    }

    /**
     * The sample sentences of the book's pocket words, numbered from 1.
     */
    public List<Sentence> getPocketWordSentences(long bookId) {
        List<Sentence> sentences = new ArrayList<>();
        // Words without a sample sentence are skipped, so the numbering has no gaps. For three
        // words where the second has no sentence, the kept sentences get idx 1 and 2.
        for (PocketWord pocketWord : dbManager.getPocketWords(bookId)) {
            Sentence sentence = pocketWord.getSampleSentence();
            if (sentence != null) {
                sentence.setBookId(bookId);
                sentence.setIdx(sentences.size() + 1);
                sentences.add(sentence);
            }
        }
        return sentences;
    }

    public List<DicWord> getDicWords(long bookId) {
        return dbManager.getDicWords(bookId);
    }

    public List<BasicForm> getBasicForms(long bookId) {
        return dbManager.getBasicForms(bookId);
    }

    public List<DicWord> getPocketWordWithDicWordModel(long bookId) {
        List<DicWord> dicWords = new ArrayList<>();
        for (PocketWord pocketWord : dbManager.getPocketWords(bookId)) {
            // Each pocket word becomes a DicWord through its own toDicWord. Repeated words are all
            // kept, even though DicWord compares equal by word.
            dicWords.add(pocketWord.toDicWord());
        }
        return dicWords;
    }

    public void putBasicForm(BasicForm basicForm) {
        dbManager.addBasicForm(basicForm.getBookId(), basicForm.getBasic(), basicForm.getTrans());
    }

    public void updatePocketWordMeaning(PocketWord pocketWord) {
        dbManager.updatePocketWordMeaning(pocketWord);
    }

    /**
     * 0 when the sentence is not scrapped.
     */
    public int getScrapType(Sentence sentence) {
        // Looks up by book id and the zero-based sentence index, the same key that unscrap uses to
        // delete scrap rows.
        return dbManager.getScrapType(sentence.getBookId(), sentence.getIdxFromZero());
    }

    /**
     * A scrap downloaded from the server, stored locally only; true when it is new here.
     */
    public boolean insertScrap(Sentence sentence) {
        // Stored with scrap type 1 and not posted, unlike scrap, which posts each change.
        return dbManager.scrap(sentence, 1);
    }

    /**
     * A pocket word downloaded from the server, stored locally only; true when it is new here.
     */
    public boolean insertPocketWord(PocketWord pocketWord) {
        return dbManager.addPocketWord(pocketWord);
    }

    /**
     * Each sentence is written locally and then posted with the same scrapType. A list of three
     * sentences gives three posts.
     */
    public void scrap(List<Sentence> sentences, int scrapType) {
        for (Sentence sentence : sentences) {
            dbManager.scrap(sentence, scrapType);
            MTYObvirenAPI.getInstance().postScrap(sentence, scrapType);
        }
    }

    public void unscrap(List<Sentence> sentences) {
        for (Sentence sentence : sentences) {
            dbManager.delete("scrap", "bookId=? and sentenceIdx=?",
                    String.valueOf(sentence.getBookId()), String.valueOf(sentence.getIdxFromZero()));
            // Posting type 0 tells the server the scrap is gone, which matches getScrapType
            // returning 0 for a sentence that is not scrapped.
            MTYObvirenAPI.getInstance().postScrap(sentence, 0);
        }
    }

    /**
     * Stores a new pocket word and posts it; the server's id is stored back. False when the book
     * already holds the word.
     */
    public boolean addPocketWord(final PocketWord pocketWord) {
        // The local insert comes first; when it fails nothing is posted.
        if (!dbManager.addPocketWord(pocketWord)) {
            return false;
        }
        // The answer arrives later through the handler. Until then the stored word has no server
        // id.
        MTYObvirenAPI.getInstance().postPocketWord(pocketWord, new MTYNetworkManager.DataHandler() {
            @Override
            public void handleData(Object result, int status) {
                if (status == APIResult.SUCCESS && result != null) {
                    // The success result must be the id as text, so "1234" is stored as 1234. Text
                    // that is not a number throws NumberFormatException inside the handler.
                    dbManager.updatePocketWordServerId(pocketWord.getLocalId(), Long.parseLong((String) result));
                }
            }
        });
        return true;
    }

    // MARK: files

    public boolean hasFile(String name) {
        // Looks only in the app's private files directory. A null name gives false instead of an
        // error from File.
        return name != null && new File(context.getFilesDir(), name).exists();
    }

    /**
     * Removes the voice files of a book; true when one was there.
     */
    public boolean removeLocalFile(long bookId) {
        Book book = getBook(bookId);
        if (book == null) {
            return false;
        }
        // Each voice file is deleted by the last segment of its path, and a null path is skipped.
        // Both deletions always run because they are separate statements, and the result is true
        // if either removed a file.
        boolean male = book.getAudioFileMale() != null && context.deleteFile(fileName(book.getAudioFileMale()));
        boolean female = book.getAudioFileFemale() != null && context.deleteFile(fileName(book.getAudioFileFemale()));
        return male || female;
    }

    private static String fileName(String path) {
        // lastIndexOf returns -1 when there is no slash, so the whole path is kept: "a/b.mp3"
        // gives "b.mp3", and "b.mp3" stays "b.mp3".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    // MARK: user

    private SharedPreferences userPreferences() {
        return context.getSharedPreferences(USER_PREFERENCES, Context.MODE_PRIVATE);
    }

    public boolean isUserLoggedIn() {
        // Both the id and the sso must be stored; either one alone counts as logged out.
        return getUserId() != null && getUserSSO() != null;
    }

    public String getUserId() {
        return userPreferences().getString("userId", null);
    }

    public String getUserSSO() {
        return userPreferences().getString("sso", null);
    }

    /**
     * userId:sso, or null when logged out.
     */
    public String getUserSSOForAuth() {
        // For example, id 42 and sso abc give "42:abc".
        return isUserLoggedIn() ? String.format("%s:%s", getUserId(), getUserSSO()) : null;
    }

    public String getUserEmail() {
        return userPreferences().getString("email", null);
    }

    public String getUserName() {
        return userPreferences().getString("name", null);
    }

    public String getDeviceId() {
        // The platform's ANDROID_ID. It is sent to the server as the device id for book user data
        // and withdrawal.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * No push messaging here: the server gets an empty token.
     */
    public String getGcmId() {
        return "";
    }

    /**
     * Sets the user agent and the userId:sso authorization only when both parts are stored; when
     * logged out nothing is set here.
     */
    private void handOnAuthorization() {
        if (isUserLoggedIn()) {
            MTYNetworkManager.getInstance().setUserAgent(USER_AGENT);
            MTYNetworkManager.getInstance().setAuthorization(getUserSSOForAuth());
        }
    }

    /**
     * Keeps the user of a login answer: {"userId", "sso", "email", "name"}.
     */
    private void saveUser(APIResult result) {
        // The result data must be JSON object text with userId and sso; if either is missing, get
        // returns null and getAsString throws. email and name are optional and stored as null when
        // absent. commit writes synchronously before returning.
        JsonObject user = JsonParser.parseString((String) result.getData()).getAsJsonObject();
        userPreferences().edit()
                .putString("userId", user.get("userId").getAsString())
                .putString("sso", user.get("sso").getAsString())
                .putString("email", user.has("email") ? user.get("email").getAsString() : null)
                .putString("name", user.has("name") ? user.get("name").getAsString() : null)
                .commit();
        // Runs after the write, so the new login reaches MTYNetworkManager at once.
        handOnAuthorization();
    }

    public APIResult registerUser(String deviceId, String name, String email, String gcmId) {
        return MTYObvirenAPI.getInstance().registerUser(deviceId, name, email, gcmId);
    }

    public void requestLoginPassword(String email, MTYNetworkManager.DataHandler dataHandler) {
        MTYObvirenAPI.getInstance().requestLoginPassword(email, dataHandler);
    }

    /**
     * On success the user is kept on this device.
     */
    public APIResult requestLogin(String email, String password, String gcmId, String deviceId) {
        APIResult result = MTYObvirenAPI.getInstance().requestLogin(email, password, gcmId, deviceId);
        // Only a successful answer is saved. An error leaves any stored user as it was.
        if (result.isSuccess()) {
            saveUser(result);
        }
        return result;
    }

    public void clearDeviceLimit(String userId, MTYNetworkManager.DataHandler dataHandler) {
        MTYObvirenAPI.getInstance().clearDeviceLimit(userId, dataHandler);
    }

    /**
     * On success or a new registration the user is kept on this device.
     */
    public APIResult try3rdPartyLoginOrRegister(String deviceId, String name, String email, String tpId, String tpName, String loginToken) {
        APIResult result = MTYObvirenAPI.getInstance().try3rdPartyLoginOrRegister(deviceId, name, email, tpId, tpName, loginToken);
        // A new registration reports SUCCESS_REGISTER through getErrorCode, not isSuccess, so both
        // checks are needed to keep the user.
        if (result.isSuccess() || result.getErrorCode() == APIResult.SUCCESS_REGISTER) {
            saveUser(result);
        }
        return result;
    }

    /**
     * Logs out on the server; study records stay, the coupon state goes.
     */
    public void logout(Context context) {
        MTYObvirenAPI.getInstance().logout();
        // The local user is cleared whatever the server call did, since logout returns nothing to
        // check. clear empties the whole user preference file.
        userPreferences().edit().clear().commit();
        MTYAuthManager.clear();
    }

    /**
     * Withdraws on the server; on success every local record goes.
     */
    public void withdraw(Context context, final MTYNetworkManager.DataHandler dataHandler) {
        MTYObvirenAPI.getInstance().postWithdraw(getDeviceId(), new MTYNetworkManager.DataHandler() {
            @Override
            public void handleData(Object result, int status) {
                if (status == APIResult.SUCCESS) {
                    // studyStepSet is not in this list, so study step sets survive a withdrawal. A
                    // null where clause empties each listed table.
                    for (String table : new String[]{"book", "sentence", "dictionary", "basicForm", "role", "scrap", "pocketWord"}) {
                        dbManager.delete(table, null);
                    }
                    userPreferences().edit().clear().commit();
                    MTYAuthManager.clear();
                }
                // The caller's handler is called in every case, after the local wipe when the
                // server succeeded.
                dataHandler.handleData(result, status);
            }
        });
    }

    // MARK: server

    public APIResult downloadBookSync(long bookId, String deviceId) {
        return MTYObvirenAPI.getInstance().downloadBookSync(bookId, deviceId);
    }

    public APIResult getBookUserData(long bookId) {
        return MTYObvirenAPI.getInstance().getBookUserData(bookId, getDeviceId());
    }

    /**
     * Hands the handler the first meaning that the dictionary answers, or an error code when it
     * knows no meaning.
     */
    public void searchNaverDic(String word, final MTYNetworkManager.DataHandler dataHandler) {
        MTYObvirenAPI.getInstance().searchWord(word, new MTYNetworkManager.DataHandler() {
            @Override
            public void handleData(Object result, int status) {
                String meaning = null;
                if (status == APIResult.SUCCESS) {
                    try {
                        // The meaning is read at items[0][0][1][0] of the answer. A missing level
                        // or a value of the wrong type throws, and the catch treats that as no
                        // meaning.
                        JsonArray items = JsonParser.parseString((String) result).getAsJsonObject()
                                .getAsJsonArray("items").get(0).getAsJsonArray();
                        if (items.size() > 0) {
                            meaning = items.get(0).getAsJsonArray().get(1).getAsJsonArray().get(0).getAsString();
                        }
                    } catch (RuntimeException e) {
                        meaning = null;
                    }
                }
                // The handler always gets exactly one callback: the meaning with SUCCESS, or null
                // with ETC_ERROR for a failed request or an answer without a meaning.
                if (meaning != null) {
                    dataHandler.handleData(meaning, APIResult.SUCCESS);
                } else {
                    dataHandler.handleData(null, APIResult.ETC_ERROR);
                }
            }
        });
    }

    public String getSearchUrl(String word) {
        return MTYObvirenAPI.getInstance().getApiURL(MTYObvirenAPI.API.naver_en_ko_dic_web, word);
    }

    public void loadFreeTrial(MTYNetworkManager.DataHandler dataHandler) {
        MTYObvirenAPI.getInstance().loadFreeTrial(dataHandler);
    }

    public void postPlanItem(String bookGroupId, String planId, String planItemIdx, List<Long> bookIdList, String isExercise) {
        MTYObvirenAPI.getInstance().postPlanItem(bookGroupId, planId, planItemIdx, bookIdList, isExercise);
    }

    public APIResult postSubscriptionPurchaseSync(String userId, String type, String orderToken, String orderId, String itemId) {
        return MTYObvirenAPI.getInstance().postSubscriptionPurchaseSync(userId, type, orderToken, orderId, itemId);
    }

    public void postSubscriptionPurchase(String userId, String type, String orderToken, String orderId,
                                         String itemId, MTYNetworkManager.DataHandler dataHandler) {
        MTYObvirenAPI.getInstance().postSubscriptionPurchase(userId, type, orderToken, orderId, itemId, dataHandler);
    }

    public void cancelSubsByPurchaseId(String purchaseId, MTYNetworkManager.DataHandler dataHandler) {
        MTYObvirenAPI.getInstance().cancelSubsByPurchaseId(purchaseId, dataHandler);
    }
}
