/*
 * Runs MTYDataManager against a local server started by TestServer. It covers registration and
 * login with a six-digit mailed code, the per-account device limit and its clearing, and a
 * downloaded book whose scrap and pocket word come back from the server. It also covers the free
 * trial, a refused purchase with no coupon after it, and the dictionary lookup. Calls named Sync
 * and login return an APIResult at once. Callback calls finish later, so tests wait in
 * TestServer.idleUntil until an AtomicReference is filled. A fresh server is started in setUp and
 * stopped in tearDown, while the manager comes from getInstance and is not cleared here.
 */
package com.obviren.erc0127.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.obviren.erc0127.TestServer;
import com.obviren.erc0127.model.APIResult;
import com.obviren.erc0127.model.Book;
import com.obviren.erc0127.model.BookUserData;
import com.obviren.erc0127.model.PocketWord;
import com.obviren.erc0127.model.Sentence;
import com.obviren.erc0127.network.MTYObvirenAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.ObvirenServer;

@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {
    ObvirenServer server;
    Context context;
    MTYDataManager dataManager;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        context = RuntimeEnvironment.getApplication();
        dataManager = MTYDataManager.getInstance(context);
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    /**
     * Returns the first run of six digits in the last mail the server sent to this address. The
     * assert fails the test if no such code was mailed.
     */
    private String mailedPassword(String email) {
        Matcher m = Pattern.compile("(\\d{6})").matcher(server.lastMailTo(email));
        assertTrue(m.find());
        return m.group(1);
    }

    /**
     * Registration mails the code and logging in with it from device-a leaves the manager logged
     * in, which the book and trial tests need before their calls.
     */
    private void registerAndLogIn(String email) {
        assertTrue(dataManager.registerUser("device-a", "Tom", email, "").isSuccess());
        assertTrue(dataManager.requestLogin(email, mailedPassword(email), "", "device-a").isSuccess());
    }

    @Test
    public void registerLoginWrongPasswordAndDeviceLimit() {
        assertTrue(dataManager.registerUser("device-a", "Tom", "tom@example.com", "").isSuccess());
        // A second registration of the same address is refused.
        assertFalse(dataManager.registerUser("device-a", "Tom", "tom@example.com", "").isSuccess());
        String password = mailedPassword("tom@example.com");

        // Picks a code that cannot match the mailed one: 000000, or 111111 when the mailed code
        // happens to be 000000.
        APIResult wrong = dataManager.requestLogin("tom@example.com", "000000".equals(password) ? "111111" : "000000", "", "device-a");
        assertEquals(APIResult.ETC_ERROR, wrong.getErrorCode());
        // A refused login leaves the manager logged out.
        assertFalse(dataManager.isUserLoggedIn());

        assertTrue(dataManager.requestLogin("tom@example.com", password, "", "device-a").isSuccess());
        assertTrue(dataManager.isUserLoggedIn());
        assertEquals("Tom", dataManager.getUserName());

        // The device-b result is not checked; what matters is that a third distinct device,
        // device-c, is refused with FAIL_DEVICE_LIMIT.
        dataManager.requestLogin("tom@example.com", password, "", "device-b");
        APIResult limited = dataManager.requestLogin("tom@example.com", password, "", "device-c");
        assertEquals(APIResult.FAIL_DEVICE_LIMIT, limited.getErrorCode());
        final AtomicReference<Integer> cleared = new AtomicReference<>();
        // The refusal's data is a JSON string carrying the account's userId, which
        // clearDeviceLimit takes.
        String userId = new Gson().fromJson((String) limited.getData(), com.google.gson.JsonObject.class).get("userId").getAsString();
        dataManager.clearDeviceLimit(userId, (result, status) -> cleared.set(status));
        TestServer.idleUntil(() -> cleared.get() != null);
        // Status 0 is success for these callbacks, as in the dictionary test; afterwards device-c
        // can log in.
        assertEquals(0, (int) cleared.get());
        assertTrue(dataManager.requestLogin("tom@example.com", password, "", "device-c").isSuccess());

        // a 200 answer that holds no JSON envelope fails as an error answer does
        assertEquals(APIResult.ETC_ERROR, MTYNetworkManager.getInstance().executeGetApi(server.getBaseUrl() + "/reading/menu").getErrorCode());
    }

    @Test
    public void bookScrapAndPocketWordComeBackOnTheirSentence() {
        registerAndLogIn("ann@example.com");
        // The book JSON arrives in the result's data string and is stored with the same pair of
        // saves as in MTYDataManagerTest.
        APIResult res = dataManager.downloadBookSync(1, dataManager.getDeviceId());
        assertTrue(res.isSuccess());
        Book book = new Gson().fromJson((String) res.getData(), Book.class);
        dataManager.saveBook(book);
        dataManager.saveBookOnly(book);
        // get(2) is the third sentence, and its idx is 3: idx counts from one here.
        Sentence third = dataManager.getSentences(1).get(2);
        assertEquals(3, third.getIdx());

        // scrap and addPocketWord change the local store and reach the server later, hence the
        // wait below.
        dataManager.scrap(Arrays.asList(third), 1);
        PocketWord word = new PocketWord();
        word.setWord("kitchen");
        word.setMeaning("부엌");
        word.setBookId(1);
        word.setSampleSentence(third);
        assertTrue(dataManager.addPocketWord(word));

        // a fresh device: the records come back from the server
        TestServer.idleUntil(() -> {
            // getBookUserData asks the server again on every pass. The wait ends once one scrap
            // and one pocket word are there and the word carries a server id, which shows its
            // upload finished.
            APIResult r = dataManager.getBookUserData(1);
            BookUserData data = new Gson().fromJson((String) r.getData(), BookUserData.class);
            return data.getScraps().size() == 1 && data.getPocketWords().size() == 1
                    && data.getPocketWords().get(0).getServerId() != null;
        });
        // The local store still holds exactly the one pocket word of book 1.
        assertTrue(dataManager.getPocketWordWithDicWordModel(1).size() == 1);
        BookUserData data = new Gson().fromJson((String) dataManager.getBookUserData(1).getData(), BookUserData.class);
        // The server's scrap, turned back with toSentence, equals the stored third sentence, so
        // its position survives the round trip.
        assertEquals(third, data.getScraps().get(0).toSentence());
        assertEquals(third.getA(), data.getPocketWords().get(0).getSampleSentence().getA());
    }

    @Test
    public void freeTrialEndsAnHourAfterTheFirstRequestAndNoCoupon() {
        registerAndLogIn("kim@example.com");
        final AtomicReference<Object> first = new AtomicReference<>();
        final AtomicReference<Object> second = new AtomicReference<>();
        // Taken before the first request so the trial end can be bounded from both sides.
        long before = System.currentTimeMillis();
        dataManager.loadFreeTrial((result, status) -> first.set(result));
        TestServer.idleUntil(() -> first.get() != null);
        dataManager.loadFreeTrial((result, status) -> second.set(result));
        TestServer.idleUntil(() -> second.get() != null);
        // The trial end comes back as epoch milliseconds in a string. It must be 3600000 ms, one
        // hour, after some moment between before and now.
        long end = Long.parseLong((String) first.get());
        assertTrue(end >= before + 3600000 && end <= System.currentTimeMillis() + 3600000);
        // The second request returns the same end, so the hour counts from the first request only.
        assertEquals(first.get(), second.get());

        // The purchase call is expected to fail. Auth is then reloaded with true and waited for,
        // and hasCoupon must still be false.
        APIResult purchase = dataManager.postSubscriptionPurchaseSync(dataManager.getUserId(), "subs", "token", "order", "monthly_0127_a1");
        assertFalse(purchase.isSuccess());
        final AtomicReference<Boolean> loaded = new AtomicReference<>();
        MTYAuthManager.getInstance(context).loadAuth(true, () -> loaded.set(true));
        TestServer.idleUntil(() -> loaded.get() != null);
        assertFalse(MTYAuthManager.getInstance(context).hasCoupon());
    }

    @Test
    public void dictionaryLookUpGivesMeaningOrNotFound() {
        final AtomicReference<Object[]> hit = new AtomicReference<>();
        final AtomicReference<Object[]> miss = new AtomicReference<>();
        // Both lookups run together and the wait needs both callbacks. A hit returns the meaning
        // with status 0, while an unknown word returns status ETC_ERROR.
        dataManager.searchNaverDic("Kitchen", (result, status) -> hit.set(new Object[]{result, status}));
        dataManager.searchNaverDic("zyzzyva", (result, status) -> miss.set(new Object[]{result, status}));
        TestServer.idleUntil(() -> hit.get() != null && miss.get() != null);
        assertEquals("부엌", hit.get()[0]);
        assertEquals(0, hit.get()[1]);
        assertEquals(APIResult.ETC_ERROR, miss.get()[1]);
        // getApiURL builds a URL for the dictionary entry even for a one-letter word.
        assertNotNull(MTYObvirenAPI.getInstance().getApiURL(MTYObvirenAPI.API.naver_en_ko_dic, "a"));
    }
}
