/*
 * Stores and reads a book's content and the learner's study data in local SQL tables through one
 * MTYDBHandler: books, sentences, dictionary words, basic forms, roles, scraps, pocket words and
 * study step sets. Write methods turn model objects into alternating column-name and value
 * arguments for the handler's insert or update. Read methods run a select, walk the Cursor, map
 * each row to a model through a private load method that reads columns by position, then close the
 * cursor. Scraps store a zero-based sentence index, while sentence rows carry idx, and getScraps
 * joins the two by adding one.
 */
package com.obviren.erc0127.manager;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.obviren.erc0127.model.BasicForm;
import com.obviren.erc0127.model.Book;
import com.obviren.erc0127.model.DicWord;
import com.obviren.erc0127.model.PocketWord;
import com.obviren.erc0127.model.Sentence;
import com.obviren.erc0127.model.StudyStep;
import com.obviren.erc0127.model.StudyStepSet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MTYDBManager {
    /**
     * Created once in the constructor and used by every method; close and the three transaction
     * methods only forward to it.
     */
    private MTYDBHandler dbHandler;

    public MTYDBManager(Context context) {
        this.dbHandler = new MTYDBHandler(context);
    }

    public MTYDBHandler getDbHandler() {
        return dbHandler;
    }

    public void close() {
        dbHandler.close();
    }

    /**
     * Callers that group several adds are expected to call beginTransaction, then
     * setTransactionSuccessful, then endTransaction, so the handler can commit or roll back the
     * whole batch.
     */
    public void beginTransaction() {
        dbHandler.beginTransaction();
    }

    public void setTransactionSuccessful() {
        dbHandler.setTransactionSuccessful();
    }

    public void endTransaction() {
        dbHandler.endTransaction();
    }

    /**
     * The whereArgs varargs array is passed on unchanged, so placeholders in whereClause are
     * filled in order.
     */
    public void delete(String table, String whereClause, String... whereArgs) {
        dbHandler.delete(table, whereClause, whereArgs);
    }

    /**
     * A count query yields one row, so the result is normally that row's count; 0 is kept only if
     * the cursor has no first row.
     */
    public int getSentenceCount(Long bookId) {
        Cursor countCursor = dbHandler.select("select count(sid) from sentence where bookId=?", String.valueOf(bookId));
        int sentenceCount = 0;
        if(countCursor.moveToFirst()){
            sentenceCount = countCursor.getInt(0);
        }
        countCursor.close();
        return sentenceCount;
    }

    /**
     * True as soon as any book row with this id exists; the finally block closes the cursor on
     * both the true and the false return.
     */
    public boolean isBookInfoDownloaded(Long bookId) {
        Cursor cursor = dbHandler.select("select bookId from book where bookId=?", String.valueOf(bookId));
        try{
            if(cursor.moveToFirst()){
                return true;
            }

            return false;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns null when no row matches. The selected column order must stay in step with the fixed
     * indices 0 to 17 read in loadBook.
     */
    public Book getBook(Long bookId) {
        Cursor cursor = dbHandler.select("select bookId, mainTitle, subTitle, level, lines, studyTypes," +
                " desc, media, length, image, mediaSize, youtube, audioFileMale, audioFileFemale" +
                ", audioSeconds, videoSeconds, show, genre from book where bookId=?", String.valueOf(bookId));
        Book book = null;
        if(cursor.moveToFirst()) {
            book = loadBook(cursor);
        }
        cursor.close();
        return book;
    }

    /**
     * Reads each column by position, so inserting or reordering a column in getBook's select
     * shifts every later index; for example, index 4 is the lines column and ends up in setLine.
     */
    private Book loadBook(Cursor cursor) {
        Book book;
        book = new Book();
        long _bookId = cursor.getLong(0);
        String mainTitle = cursor.getString(1);
        String subTitle = cursor.getString(2);
        int level = cursor.getInt(3);
        int lines = cursor.getInt(4);
        String studyTypes = cursor.getString(5);
        String desc = cursor.getString(6);
        String media = cursor.getString(7);
        int length = cursor.getInt(8);
        String image = cursor.getString(9);
        int mediaSize = cursor.getInt(10);
        String youtube = cursor.getString(11);
        String audioFileMale = cursor.getString(12);
        String audioFileFemale = cursor.getString(13);
        int audioSeconds = cursor.getInt(14);
        int videoSeconds = cursor.getInt(15);
        String show = cursor.getString(16);
        String genre = cursor.getString(17);
        book.setBookId(_bookId);
        book.setMainTitle(mainTitle);
        book.setSubTitle(subTitle);
        book.setLevel(level);
        book.setLine(lines);
        book.setStudyTypes(studyTypes);
        book.setDesc(desc);
        book.setMedia(media);
        book.setLength(length);
        book.setImage(image);
        book.setMediaSize(mediaSize);
        book.setYoutube(youtube);
        book.setAudioFileMale(audioFileMale);
        book.setAudioFileFemale(audioFileFemale);
        book.setAudioSeconds(audioSeconds);
        book.setVideoSeconds(videoSeconds);
        book.setShow(show);
        book.setGenre(genre);
        return book;
    }

    /**
     * Null paragraph, a and b values are written as empty strings instead of nulls; the other
     * fields go in as the getters return them. The returned value is whatever the handler's insert
     * returns.
     */
    public long addSentence(Sentence sentence) {
        return dbHandler.insert("sentence"
                , "bookId", sentence.getBookId()
                , "sid", sentence.getSid()
                , "start", sentence.getStart()
                , "duration", sentence.getDuration()
                , "paragraph_", sentence.getParagraph() != null ?sentence.getParagraph() : ""
                , "a", sentence.getA() != null ? sentence.getA() : ""
                , "b", sentence.getB() != null ? sentence.getB() : ""
                , "idx", sentence.getIdx()
                , "role", sentence.getRole()
                , "startMale", sentence.getStartMale()
                , "durationMale", sentence.getDurationMale()
                , "startFemale", sentence.getStartFemale()
                , "videoStart", sentence.getVideoStart()
                , "videoEnd", sentence.getVideoEnd()
                , "durationFemale", sentence.getDurationFemale()
        );
    }

    /**
     * Unlike the other adds, the book id here is passed as its String form rather than as a long.
     */
    public void addDictionaryWord(long _bookId, String word, String meaning) {
        dbHandler.insert("dictionary"
                , "bookId", String.valueOf(_bookId)
                , "word", word
                , "meaning", meaning);
    }

    public void addBasicForm(long _bookId, String basic, String trans) {
        dbHandler.insert("basicForm"
                , "bookId", _bookId
                , "basic", basic
                , "trans", trans
        );
    }

    public void addRole(long bookId, String name, String talkingRole, String thumb) {
        dbHandler.insert("role", "bookId", bookId, "name", name, "talkingRole", talkingRole, "thumb", thumb);
    }

    /**
     * Inserts without first checking whether the bookId already exists, unlike scrap and
     * saveStudyStepSet, which look up the row first.
     */
    public void saveBookOnly(Book book) {
        dbHandler.insert("book"
                , "bookId", book.getBookId()
                , "mainTitle", book.getMainTitle()
                , "subTitle", book.getSubTitle()
                , "level", book.getLevel()
                , "lines", book.getLine()
                , "studyTypes", book.getStudyTypes()
                , "desc", book.getDesc()
                , "media", book.getMedia()
                , "length", book.getLength()
                , "image", book.getImage()
                , "mediaSize", book.getMediaSize()
                , "youtube", book.getYoutube()
                , "audioFileMale", book.getAudioFileMale()
                , "audioFileFemale", book.getAudioFileFemale()
                , "audioSeconds", book.getAudioSeconds()
                , "videoSeconds", book.getVideoSeconds()
                , "show", book.getShow()
                , "genre", book.getGenre()
        );
    }

    /**
     * Uses the sentence's zero-based index, the same index the scrap table stores.
     */
    public boolean scrap(Sentence sentence, int scrapType) {
        return scrap(sentence.getBookId(), sentence.getIdxFromZero(), scrapType);
    }

    /**
     * Works as insert-or-update keyed on bookId plus sentenceIdx, stamping datetime with the
     * current time either way. It returns true only when a new row was inserted. Example:
     * scrap(5L, 0, 2) on an empty table inserts type 2 and returns true; a later scrap(5L, 0, 1)
     * finds that row, changes its type to 1 and returns false.
     */
    public boolean scrap(Long bookId, int sentenceIdxFromZero, int scrapType) {
        Cursor cursor = dbHandler.select("select _id from scrap where bookId=? and sentenceIdx=?"
                , String.valueOf(bookId), String.valueOf(sentenceIdxFromZero));
        boolean exists = false;
        if(cursor.moveToNext()){
            exists = true;
        }
        cursor.close();
        // Saved because the cursor is already closed by the time the insert or update runs.
        boolean newScrap = !exists;

        if(newScrap) {

            dbHandler.insert("scrap"
                    , "bookId", bookId
                    , "sentenceIdx", sentenceIdxFromZero
                    , "scrapType", scrapType
                    , "datetime", System.currentTimeMillis());
        } else {
            dbHandler.update("update scrap set scrapType=?, datetime=? where bookId=? and sentenceIdx=?", scrapType, System.currentTimeMillis(), bookId, sentenceIdxFromZero);
        }

        return newScrap;
    }

    /**
     * Deduplicates on bookId plus word: an existing row leaves both the table and the passed
     * object untouched and returns false, so a changed meaning must go through
     * updatePocketWordMeaning. On insert, a null server id becomes 0 and a non-positive datetime
     * becomes the current time.
     */
    public boolean addPocketWord(PocketWord pocketWord) {
        int count = dbHandler.count("select _localId from pocketWord where bookId=? and word=?", String.valueOf(pocketWord.getBookId()), pocketWord.getWord());
        boolean addNew = count <= 0;

        if(addNew) {
            long serverId = pocketWord.getServerId() != null ? pocketWord.getServerId() : 0L;
            String sampleJson = null;

            // A non-empty stored sentence JSON wins; otherwise the JSON is built from the word's
            // sample sentence, so an empty string is treated the same as null.
            if(pocketWord.getSentenceJson() != null && pocketWord.getSentenceJson().length() > 0) {
                sampleJson = pocketWord.getSentenceJson();
            } else {
                sampleJson = pocketWord.getSampleSentenceToJson();
            }

            long datetime = pocketWord.getDatetime() <= 0 ? System.currentTimeMillis() : pocketWord.getDatetime();
            long localId = dbHandler.insert("pocketWord"
                    , "word", pocketWord.getWord()
                    , "meaning", pocketWord.getMeaning()
                    , "sentenceJson", sampleJson
                    , "datetime", datetime
                    , "serverId", serverId
                    , "bookId", pocketWord.getBookId()
            );
            // Writes the new row id back onto the caller's object, narrowed to int, so it can
            // later be used by updatePocketWordServerId.
            pocketWord.setLocalId((int) localId);
        }

        return addNew;
    }

    /**
     * Returns zero-based sentence indexes in ascending order, or an empty list when the book has
     * no scraps.
     */
    public ArrayList<Integer> getScrapIdxs(Long bookId) {
        ArrayList<Integer> scrapIdxList = new ArrayList<Integer>();
        Cursor cursor = dbHandler.select("select sentenceIdx from scrap where bookId=? order by sentenceIdx asc", String.valueOf(bookId));
        while(cursor.moveToNext()){
            scrapIdxList.add(cursor.getInt(0));
        }
        cursor.close();
        return scrapIdxList;
    }

    /**
     * Sorted alphabetically by word; the select's column order matches the positions read in
     * loadPocketWord.
     */
    public List<PocketWord> getPocketWords(long bookId) {
        Cursor cursor = dbHandler.select("select _localId, serverId, word, meaning, sentenceJson, datetime, bookId from pocketWord where bookId=? order by word asc", String.valueOf(bookId));

        List<PocketWord> list = new ArrayList<PocketWord>();

        while(cursor.moveToNext()) {
            list.add(loadPocketWord(cursor));
        }
        cursor.close();

        return list;
    }

    private PocketWord loadPocketWord(Cursor cursor) {
        PocketWord pocketWord = new PocketWord();
        pocketWord.setLocalId(cursor.getInt(0));
        pocketWord.setServerId(cursor.getLong(1));
        pocketWord.setWord(cursor.getString(2));
        pocketWord.setMeaning(cursor.getString(3));
        pocketWord.setSentenceJson(cursor.getString(4));
        pocketWord.setDatetime(cursor.getLong(5));
        pocketWord.setBookId(cursor.getLong(6));
        return pocketWord;
    }

    /**
     * Returns null when no row matches. Because the loop keeps overwriting stepSet, if several
     * rows share the stepId, the last one read is returned.
     */
    public StudyStepSet getStudyStepSet(long stepId) {
        Cursor cursor = dbHandler.select("select stepId, stepInfo, stepName, studySteps, isPopsong," +
                " isStudyContinuable, isVideoStudy, isStaticParagraph, paragraphCount, isFavorite from studyStepSet where stepId=?"
                , String.valueOf(stepId));

        StudyStepSet stepSet = null;
        while(cursor.moveToNext()){
            stepSet = loadStudyStepSet(cursor);
        }
        cursor.close();
        return stepSet;
    }

    /**
     * Flag columns are stored as "T" or "F" by saveStudyStepSet; any other value, including null,
     * reads as false.
     */
    private StudyStepSet loadStudyStepSet(Cursor cursor) {
        StudyStepSet stepSet;
        stepSet = new StudyStepSet();
        int stepId = cursor.getInt(0);
        String stepInfo = cursor.getString(1);
        String stepName = cursor.getString(2);
        String studyStepsJson = cursor.getString(3);
        boolean popsong = "T".equals(cursor.getString(4));
        boolean isStudyContinuable = "T".equals(cursor.getString(5));
        boolean isVideoStudy = "T".equals(cursor.getString(6));
        boolean isStaticParagraph = "T".equals(cursor.getString(7));
        int paragraphCount = cursor.getInt(8);

        stepSet.setStepId(stepId);
        stepSet.setStepInfo(stepInfo);
        stepSet.setStepName(stepName);
        stepSet.setPopsong(popsong);
        stepSet.setStudyContinuable(isStudyContinuable);
        stepSet.setVideoStudy(isVideoStudy);
        stepSet.setStaticParagraph(isStaticParagraph);
        stepSet.setParagraphCount(paragraphCount);
        stepSet.setFavorite("T".equals(cursor.getString(9)));

        // The list is attached to the step set before parsing, so a JSONException part-way through
        // leaves the steps parsed so far in place. Only the error is logged, and the step set is
        // still returned.
        List<StudyStep> studySteps = new ArrayList<StudyStep>();
        stepSet.setStudySteps(studySteps);

        try {
            JSONArray jsonArray = new JSONArray(studyStepsJson);
            for(int i = 0; i < jsonArray.length(); i++) {
                studySteps.add(StudyStep.fromJsonObject(jsonArray.getJSONObject(i)));

            }
        } catch (JSONException je) {
            Log.e("obviren", "json parsing error", je);
        }
        return stepSet;
    }

    /**
     * Public so other readers can reuse it. It expects exactly this column order: bookId, sid, a,
     * b, duration, paragraph_, start, idx, role, startMale, durationMale, startFemale,
     * durationFemale, videoStart, videoEnd. That order differs from the insert order in
     * addSentence, and every select passed here must follow it.
     */
    public Sentence loadSentence(Cursor cursor) {
        long bookId = cursor.getLong(0);
        long sid = cursor.getLong(1);
        String a = cursor.getString(2);
        String b = cursor.getString(3);
        long duration = cursor.getLong(4);
        String paragraph_ = cursor.getString(5);
        long start = cursor.getLong(6);
        int idx = cursor.getInt(7);
        String role = cursor.getString(8);
        long startMale = cursor.getLong(9);
        long durationMale = cursor.getLong(10);
        long startFemale = cursor.getLong(11);
        long durationFemale = cursor.getLong(12);
        int videoStart = cursor.getInt(13);
        int videoEnd = cursor.getInt(14);

        Sentence sentence = new Sentence();
        sentence.setBookId(bookId);
        sentence.setSid(sid);
        sentence.setA(a);
        sentence.setB(b);
        sentence.setDuration(duration);
        sentence.setParagraph(paragraph_);
        sentence.setStart(start);
        sentence.setIdx(idx);
        sentence.setRole(role);
        sentence.setStartMale(startMale);
        sentence.setDurationMale(durationMale);
        sentence.setStartFemale(startFemale);
        sentence.setDurationFemale(durationFemale);
        sentence.setVideoStart(videoStart);
        sentence.setVideoEnd(videoEnd);
        return sentence;
    }

    /**
     * Scrap rows hold a zero-based index and sentence rows hold idx, so the join matches idx to
     * sentenceIdx + 1. For example, a scrap with sentenceIdx 0 pairs with the sentence whose idx
     * is 1. Scraps with no matching sentence are dropped by the inner join.
     */
    public List<Sentence> getScraps(long bookId) {
        Cursor cursor = dbHandler.select("select a.bookId, a.sid, a.a, a.b, a.duration, a.paragraph_, a.start, a.idx, a.role, a.startMale, a.durationMale, a.startFemale, a.durationFemale, a.videoStart, a.videoEnd\n" +
                "from sentence a inner join scrap b on a.bookId=b.bookId and a.idx=(b.sentenceIdx + 1)\n" +
                "where b.bookId=?" +
                "order by a.idx asc", String.valueOf(bookId));

        List<Sentence> sentenceList = new ArrayList<Sentence>();

        while(cursor.moveToNext()){
            sentenceList.add(loadSentence(cursor));
        }
        cursor.close();
        return sentenceList;
    }

    /**
     * Returns every sentence of the book in idx order, using the column order loadSentence reads.
     */
    public List<Sentence> getSentences(long bookId) {
        Cursor cursor = dbHandler.select("select bookId, sid, a, b, duration, paragraph_," +
                " start, idx, role, startMale, durationMale, startFemale, durationFemale" +
                ", videoStart, videoEnd" +
                " from sentence where bookId=?" +
                " order by idx asc", String.valueOf(bookId));

        List<Sentence> sentenceList = new ArrayList<Sentence>();

        while(cursor.moveToNext()){
            sentenceList.add(loadSentence(cursor));
        }
        cursor.close();
        return sentenceList;
    }

    public List<DicWord> getDicWords(long bookId) {
        // The query has no order by, so words come back in whatever order the database returns
        // them.
        Cursor cursor = dbHandler.select("select word, meaning, bookId from dictionary where bookId=?", String.valueOf(bookId));
        List<DicWord> dicWordList = new ArrayList<DicWord>();

        while(cursor.moveToNext()){
            dicWordList.add(loadDicWord(cursor));
        }

        cursor.close();

        return dicWordList;
    }

    private DicWord loadDicWord(Cursor cursor) {
        String word = cursor.getString(0);
        String meaning = cursor.getString(1);
        long dictionaryBookId = cursor.getLong(2);

        DicWord dicWord = new DicWord();
        dicWord.setWord(word);
        dicWord.setMeaning(meaning);
        dicWord.setBookId(dictionaryBookId);
        return dicWord;
    }

    /**
     * Only basic and trans are selected, so the returned BasicForm objects never have a book id
     * set.
     */
    public List<BasicForm> getBasicForms(long bookId) {
        Cursor cursor = dbHandler.select("select basic, trans from basicForm where bookId=?", String.valueOf(bookId));
        List<BasicForm> basicFormList = new ArrayList<BasicForm>();
        while(cursor.moveToNext()){
            basicFormList.add(loadBasicForm(cursor));
        }
        cursor.close();
        return basicFormList;
    }

    private BasicForm loadBasicForm(Cursor cursor) {
        BasicForm basicForm = new BasicForm();
        basicForm.setBasic(cursor.getString(0));
        basicForm.setTrans(cursor.getString(1));
        return basicForm;
    }

    //update server id
    public void updatePocketWordServerId(long localId, Long serverId) {
        // Matches on _localId, the id addPocketWord wrote back onto the PocketWord after inserting
        // it.
        dbHandler.update("update pocketWord set serverId=? where _localId=?", serverId, localId);
    }

    /**
     * Uses the same bookId plus word key that addPocketWord deduplicates on, so it targets the
     * single row for that word.
     */
    public void updatePocketWordMeaning(PocketWord pocketWord) {
        dbHandler.update("update pocketWord set meaning=? where bookId=? and word=?", pocketWord.getMeaning(), pocketWord.getBookId(), pocketWord.getWord());
    }

    /**
     * Returns 0 when no scrap row exists for the book and index, and a positive stored type as is.
     * A stored 0 or negative value still counts as scrapped and comes back as 3, so callers never
     * get 0 for an existing row.
     */
    public int getScrapType(long bookId, long sentenceIdxFromZero) {
        Cursor cursor = dbHandler.select("select scrapType from scrap where bookId=? and sentenceIdx=?", String.valueOf(bookId), String.valueOf(sentenceIdxFromZero));
        try{
            if(cursor.moveToNext()){
                int type = cursor.getInt(0);
                if(type > 0) {
                    return type;
                }
                // stored type not positive: treat as type 3
                return 3;
            }

            return 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Insert-or-update keyed on stepId, checked through the select's row count. Flags are written
     * as "T" or "F" to match how loadStudyStepSet reads them. The paragraphCount column is filled
     * from getParagraphSentenceCount but read back through setParagraphCount.
     */
    public void saveStudyStepSet(StudyStepSet studyStepSet) {
        Cursor existingCursor = dbHandler.select("select stepId from studyStepSet where stepId=?", String.valueOf(studyStepSet.getStepId()));
        int existingCount = existingCursor.getCount();
        existingCursor.close();
        if(existingCount <= 0) {
            dbHandler.insert("studyStepSet"
                    , "stepId", studyStepSet.getStepId()
                    , "stepInfo", studyStepSet.getStepInfo()
                    , "stepName", studyStepSet.getStepName()
                    , "studySteps", studyStepSet.getStudyStepsJson()
                    , "isPopsong", studyStepSet.isPopsong() ? "T" : "F"
                    , "isStudyContinuable", studyStepSet.isStudyContinuable()? "T" : "F"
                    , "isStaticParagraph", studyStepSet.isStaticParagraph()? "T" : "F"
                    , "isVideoStudy", studyStepSet.isVideoStudy() ? "T" : "F"
                    , "paragraphCount", studyStepSet.getParagraphSentenceCount()
                    , "isFavorite", studyStepSet.isFavorite() ? "T" : "F"
            );
        } else {
            // The arguments fill the placeholders strictly in order, so stepId must stay last to
            // match the where clause.
            dbHandler.update("update studyStepSet set stepInfo=?, stepName=?, studySteps=?, isPopsong=?, isStudyContinuable=?, isStaticParagraph=?, isVideoStudy=?, paragraphCount=?, isFavorite=?" +
                            " where stepId=?"
                    , studyStepSet.getStepInfo()
                    , studyStepSet.getStepName()
                    , studyStepSet.getStudyStepsJson()
                    , studyStepSet.isPopsong() ? "T" : "F"
                    , studyStepSet.isStudyContinuable()? "T" : "F"
                    , studyStepSet.isStaticParagraph()? "T" : "F"
                    , studyStepSet.isVideoStudy() ? "T" : "F"
                    , studyStepSet.getParagraphSentenceCount()
                    , studyStepSet.isFavorite() ? "T" : "F"
                    , studyStepSet.getStepId()
            );
        }
    }

    /**
     * Converts the boolean to the same "T"/"F" form used when saving, then maps each matching row
     * through loadStudyStepSet.
     */
    public List<StudyStepSet> getStudyStepSetList(boolean isVideoStudy) {
        List<StudyStepSet> stepSetList = new ArrayList<StudyStepSet>();
        Cursor cursor = dbHandler.select("select stepId, stepInfo, stepName, studySteps, isPopsong, " +
                "isStudyContinuable, isVideoStudy, isStaticParagraph, paragraphCount, isFavorite from studyStepSet where isVideoStudy=?", isVideoStudy ? "T" : "F");
        while(cursor.moveToNext()) {
            stepSetList.add(loadStudyStepSet(cursor));
        }
        cursor.close();
        return stepSetList;
    }

    /**
     * Changes only the favorite flag, leaving the step JSON and the other flags as stored; with no
     * row for the stepId, nothing is written.
     */
    public void updateStudyStepSetFavorite(StudyStepSet studyStepSet) {
        dbHandler.update("update studyStepSet set isFavorite=? where stepId=?"
                , studyStepSet.isFavorite() ? "T" : "F"
                , studyStepSet.getStepId()
        );
    }
}
