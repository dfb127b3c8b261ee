/*
 * Exercises the local store behind MTYDataManager under Robolectric. A book parsed from BOOK_JSON
 * with Gson is saved and read back with its sentences, dictionary words and base forms. Scraps and
 * pocket words are inserted, duplicated and changed, the built-in study step sets are loaded and a
 * favourite is saved, and zipped feedback clicks and page splits are decoded. Each test fetches
 * the manager with getInstance in setUp, and tearDown clears it so rows written by one test are
 * not seen by the next.
 */
package com.obviren.erc0127.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.obviren.erc0127.model.Book;
import com.obviren.erc0127.model.BookUserData;
import com.obviren.erc0127.model.PocketWord;
import com.obviren.erc0127.model.RecordFeedback;
import com.obviren.erc0127.model.RecordFile;
import com.obviren.erc0127.model.RecordOfPage;
import com.obviren.erc0127.model.RecordOfPageClick;
import com.obviren.erc0127.model.Sentence;
import com.obviren.erc0127.model.StudyStep;
import com.obviren.erc0127.model.StudyStepSet;
import com.obviren.erc0127.util.StringUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MTYDataManagerTest {
    /**
     * Book 7 lists its two sentences out of order (idx 2 before idx 1), and the sentences carry no
     * bookId of their own. The read-back test expects "Tom wakes up." (idx 1, sid 71) first, so
     * the store must not keep the JSON order. The second translation holds a starred note after
     * its text.
     */
    static final String BOOK_JSON = "{\"bookId\":7,\"mainTitle\":\"Tom's Day\",\"youtube\":\"abcdefghijk\","
            + "\"audioFileMale\":\"b7_m.m4a\",\"audioFileFemale\":\"b7_f.m4a\",\"genre\":\"story\","
            + "\"sentences\":[{\"sid\":72,\"a\":\"He went home.\",\"b\":\"그는 집에 갔다.\",\"idx\":2,\"startMale\":1500},"
            + "{\"sid\":71,\"a\":\"Tom wakes up.\",\"b\":\"톰이 일어난다. *메모\",\"idx\":1,\"startMale\":0}],"
            + "\"dicWords\":[{\"word\":\"wake up\",\"meaning\":\"일어나다\"}],"
            + "\"basicForms\":[{\"basic\":\"go\",\"trans\":\"went\"}],"
            + "\"roles\":[{\"name\":\"Tom\",\"talkingRole\":\"A\"}]}";

    Context context;
    MTYDataManager dataManager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        dataManager = MTYDataManager.getInstance(context);
    }

    @After
    public void tearDown() {
        // Clearing here is what lets scrapAndPocketWordRoundTrip expect its first insertScrap and
        // insertPocketWord to return true.
        dataManager.clear();
    }

    @Test
    public void savedBookReadsBackInOrder() {
        Book book = new Gson().fromJson(BOOK_JSON, Book.class);
        // saveBook followed by saveBookOnly is the same pair the other tests use to store a
        // downloaded book.
        dataManager.saveBook(book);
        dataManager.saveBookOnly(book);
        // a second download replaces the rows instead of doubling them
        dataManager.saveBook(book);
        dataManager.saveBookOnly(book);

        // Only book 7 was stored, so id 8 must report not downloaded.
        assertTrue(dataManager.isBookDownloaded(context, 7));
        assertFalse(dataManager.isBookDownloaded(context, 8));
        assertEquals("Tom's Day", dataManager.getBook(7).getSimpleTitle());
        assertEquals("b7_f.m4a", dataManager.getBook(7).getAudioFileFemale());
        List<Sentence> sentences = dataManager.getSentences(7);
        assertEquals(2, sentences.size());
        assertEquals("Tom wakes up.", sentences.get(0).getA());
        // Index 1 is the idx 2 sentence, whose startMale is 1500 in the JSON. Its bookId of 7 is
        // absent from the sentence JSON, so saving must take it from the enclosing book.
        assertEquals(1500, sentences.get(1).getStartMale());
        assertEquals(7L, (long) sentences.get(1).getBookId());
        assertEquals("일어나다", dataManager.getDicWords(7).get(0).getMeaning());
        assertEquals("go", dataManager.getBasicForms(7).get(0).getBasic());
    }

    @Test
    public void scrapAndPocketWordRoundTrip() {
        dataManager.saveBook(new Gson().fromJson(BOOK_JSON, Book.class));
        // get(1) is the idx 2 sentence, "He went home.", the one the scrap below must land on.
        Sentence second = dataManager.getSentences(7).get(1);
        // a scrap as the server's book user data gives it back: zero-based index
        BookUserData userData = new Gson().fromJson(
                "{\"scraps\":[{\"bookId\":7,\"sentenceIdx\":1,\"scrapType\":1}]}", BookUserData.class);
        // The scrap's sentenceIdx 1 must map through toSentence to the stored sentence with idx 2.
        // Inserting the same scrap again returns false instead of adding a second row.
        assertTrue(dataManager.insertScrap(userData.getScraps().get(0).toSentence()));
        assertFalse(dataManager.insertScrap(userData.getScraps().get(0).toSentence()));
        assertEquals(1, dataManager.getScrapType(second));
        // getScraps(7) holds exactly that one sentence after the insert.
        assertEquals(Arrays.asList(second), dataManager.getScraps(7));
        dataManager.unscrap(Arrays.asList(second));
        // After unscrap the scrap type reads 0, the value for a sentence with no scrap.
        assertEquals(0, dataManager.getScrapType(second));

        PocketWord word = new PocketWord();
        word.setWord("home");
        word.setMeaning("집");
        word.setBookId(7);
        word.setSampleSentence(second);
        assertTrue(dataManager.insertPocketWord(word));
        // Inserting the same pocket word a second time returns false.
        assertFalse(dataManager.insertPocketWord(word));
        word.setMeaning("집, 가정");
        // Only the meaning is changed; it is read back through getPocketWordWithDicWordModel,
        // whose first row is the one pocket word of book 7.
        dataManager.updatePocketWordMeaning(word);
        assertEquals("집, 가정", dataManager.getPocketWordWithDicWordModel(7).get(0).getMeaning());
        List<Sentence> samples = dataManager.getPocketWordSentences(7);
        assertEquals("He went home.", samples.get(0).getA());
        // The sample is "He went home.", stored with idx 2 by getSentences, yet this list reports
        // idx 1 for it. The sample-sentence list therefore numbers sentences differently from
        // getSentences.
        assertEquals(1, samples.get(0).getIdx());
    }

    @Test
    public void defaultStudyStepSetsLoadWithTheirSteps() {
        // Every lookup below reads the sets this call stores, so it must run first.
        dataManager.initializeStudyStepSet();

        StudyStep repeat = dataManager.getRepeatStudyStepSet().getStudySteps().get(0);
        assertTrue(repeat.isSentenceStep());
        assertEquals(StudyStep.StudyStepType.Sentence_AUDIO, repeat.getSubStudySteps().get(0).getType());
        // Ids -1005 and -1008 name built-in sets; an unknown id such as 12345 gives null rather
        // than throwing.
        assertEquals(StudyStep.StudyStepType.Video, dataManager.getStudyStepSetById(-1005).getStudySteps().get(0).getType());
        assertTrue(dataManager.getStudyStepSetById(-1008).getStudySteps().get(0).hasSubStep());
        assertNull(dataManager.getStudyStepSetById(12345));

        List<StudyStepSet> all = dataManager.getStudyStepSetAll(true);
        // Passing true yields more sets than false. The last set of the longer list is taken as a
        // preset whose favourite flag is then changed.
        assertTrue(all.size() > dataManager.getStudyStepSetAll(false).size());
        StudyStepSet preset = all.get(all.size() - 1);
        preset.setFavorite(true);
        dataManager.updateStudyStepSetFavorite(preset);
        // The flag is read back through a fresh lookup by id after updateStudyStepSetFavorite.
        assertTrue(dataManager.getStudyStepSetById(preset.getStepId()).isFavorite());
    }

    @Test
    public void feedbackClicksReadBackFromTheirZip() {
        List<RecordOfPageClick> clicks = Arrays.asList(new RecordOfPageClick(3, 1, 1200), new RecordOfPageClick(4, 0, 2500));
        RecordFeedback feedback = new RecordFeedback();
        // The clicks are turned to JSON by Gson, then zipped and Base64-encoded by StringUtil;
        // getClicks must undo both steps.
        feedback.setClicksJsonZip(StringUtil.zipAndBase64String(new Gson().toJson(clicks)));

        assertEquals(2, feedback.getClicks().size());
        // The constructor takes the sentence idx first and the start millis last, as the second
        // click (4, 0, 2500) reads back.
        assertEquals(4, feedback.getClicks().get(1).getSentenceIdx());
        assertEquals(2500, feedback.getClicks().get(1).getStartMillis());

        // a record split into new pages: the click on the fourth sentence is second on page 2
        RecordOfPage page = new RecordOfPage();
        page.setSentences(Arrays.asList(new Sentence(), new Sentence(), new Sentence(), new Sentence()));
        page.setClicks(Arrays.asList(new RecordOfPageClick(3, 3, 1200)));
        RecordFile file = new RecordFile();
        file.setRecordOfPages(Arrays.asList(page));
        // Starts 0 and 2 split the four sentences into pages 0–1 and 2–3. The click on sentence 3
        // falls on the second page at position 3 − 2 = 1.
        assertEquals(1, file.splitPages(Arrays.asList(0, 2)).get(1).getClicks().get(0).getSentencePageIdx());
    }
}
