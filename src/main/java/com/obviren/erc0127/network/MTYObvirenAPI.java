/*
 * Builds the server URLs for each endpoint in the API enum and sends requests to them through the
 * shared MTYNetworkManager. Each request method first resolves its URL with getApiURL, which takes
 * the base host from getServer according to Constants.ENVIRONMENT. It then posts named string
 * fields as alternating key, value arguments. Methods returning APIResult call executePostApi and
 * give that result to the caller. The void ones call the async methods and pass the caller's
 * DataHandler, or null where no reply is read. One instance is shared through getInstance, and
 * clear drops it.
 */
package com.obviren.erc0127.network;

import com.google.gson.Gson;
import com.obviren.erc0127.common.Constants;
import com.obviren.erc0127.manager.MTYNetworkManager;
import com.obviren.erc0127.manager.MTYNetworkManager.DataHandler;
import com.obviren.erc0127.model.APIResult;
import com.obviren.erc0127.model.PocketWord;
import com.obviren.erc0127.model.Sentence;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * 서버 API 를 사용하기 위한 클래스
 */

public class MTYObvirenAPI {
    /**
     * Shared instance, volatile so a value set inside getInstance is visible to other threads;
     * clear sets it back to null.
     */
    private static volatile MTYObvirenAPI instance;

    /**
     * One constant per endpoint; getApiURL has a case for each of them, and the constant alone
     * selects the path.
     */
    public enum API {
        menu_url,
        request_login,
        request_login_password,
        clear_device_limit,
        loadEndMillis,
        loadFreeTrial,

        book2,
        bookUserData,
        pocket_word,
        naver_en_ko_dic,
        scrap,
        saveBookmark,

        app_study_finish,
        postPlanItem,
        naver_en_ko_dic_web,
        try_3rd_party_login_register,

        withraw,
        register_user,
        save_purchase,

        log_out,
        cancelSubsByPurchaseId,

    }

    /**
     * Creates the instance lazily; synchronized so two threads arriving together cannot both see
     * null and build separate instances.
     */
    public static synchronized MTYObvirenAPI getInstance() {

        if (instance == null) {
            instance = new MTYObvirenAPI();
        }

        return instance;
    }

    /**
     * Base host for the app endpoints. REAL gives the fixed production host. DEV reads the
     * obviren.server system property and falls back to a local default, so a dev run can be
     * pointed elsewhere without rebuilding. Any other environment value throws
     * IllegalStateException, so every getApiURL call except the two dictionary cases fails as
     * well.
     */
    public static String getServer() {

        if (Constants.ENVIRONMENT == MTYNetworkManager.NetworkManagerEnvironment.REAL) {
            return "https://api.reading-app.example";
        } else if (Constants.ENVIRONMENT == MTYNetworkManager.NetworkManagerEnvironment.DEV) {
            return System.getProperty("obviren.server", "http://192.168.0.2:8080");
        } else {
            throw new IllegalStateException("server setting is not valid");
        }
    }

    /**
     * 닷컴 도메인
     */
    public static String getDotComServer() {

        // Same branching as getServer. In DEV it reads the same property with the same default, so
        // both hosts resolve to one address there, while REAL uses a separate web host.
        if (Constants.ENVIRONMENT == MTYNetworkManager.NetworkManagerEnvironment.REAL) {
            return "https://www.reading-app.example";
        } else if (Constants.ENVIRONMENT == MTYNetworkManager.NetworkManagerEnvironment.DEV) {
            return System.getProperty("obviren.server", "http://192.168.0.2:8080");
        } else {
            throw new IllegalStateException("server setting is not valid");
        }
    }

    /**
     * URL-encodes a query value as UTF-8; for example "hello world" becomes "hello+world". UTF-8
     * is a charset every JVM must support, so the catch is not expected to run; if it did, the
     * value would come back unencoded. A null value throws NullPointerException from URLEncoder.
     */
    private String encode(String param) {
        try {
            param = URLEncoder.encode(param, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // do nothing
        }

        return param;
    }

    /* app api request and response */

    /**
     * 로그아웃
     */
    public void logout() {

        String url = getApiURL(API.log_out);
        // Sent with no fields and a null handler, so nothing here reads the reply.
        MTYNetworkManager.getInstance().asyncExecutePost(url, null);
    }

    /**
     * 구독 취소
     */
    public void cancelSubsByPurchaseId(String purchaseId, DataHandler dataHandler) {

        String url = getApiURL(API.cancelSubsByPurchaseId);
        // String.valueOf turns a null purchaseId into the text "null" instead of leaving the field
        // out.
        MTYNetworkManager.getInstance().asyncExecutePost(url, dataHandler, "purchaseId", String.valueOf(purchaseId));
    }

    /**
     * [구매] 클라이언트 이용 중 수신한 영수증 저장 (서버로 결제 정보 전송 - 정기결제)
     *
     * @param userId
     * @param type
     * @param orderToken
     * @param orderId
     * @param itemId
     */
    public APIResult postSubscriptionPurchaseSync(String userId, String type, String orderToken, String orderId, String itemId) {

        // Same endpoint and fields as postSubscriptionPurchase, but the APIResult from
        // executePostApi is returned to the caller instead of going to a DataHandler. The os field
        // is always the literal android.
        String url = getApiURL(API.save_purchase);

        APIResult apiResult = MTYNetworkManager.getInstance().executePostApi(url,
                "userId", userId,
                "type", type,
                "orderToken", orderToken,
                "orderId", orderId,
                "itemId", itemId,
                "os", "android");

        return apiResult;
    }

    /**
     * [구매] 클라이언트 이용 중 수신한 영수증 저장 (서버로 결제 정보 전송 - 정기결제)
     *
     * @param userId
     * @param type
     * @param orderToken
     * @param orderId
     * @param itemId
     */
    public void postSubscriptionPurchase(String userId, String type, String orderToken, String orderId,
                                         String itemId, DataHandler dataHandler) {

        // Asynchronous twin of postSubscriptionPurchaseSync: identical fields, with dataHandler
        // handed to the network manager in place of a returned result.
        String url = getApiURL(API.save_purchase);

        MTYNetworkManager.getInstance().asyncExecutePost(url, dataHandler,
                "userId", userId,
                "type", type,
                "orderToken", orderToken,
                "orderId", orderId,
                "itemId", itemId,
                "os", "android");
    }

    /**
     * 메뉴 정보를 가져올 URL을 제작하여 반환한다.
     */
    public String getMenuURL(String menuVersion) {

        // menuVersion is inserted without encode, so it has to be URL-safe already; version "3"
        // gives the server host followed by /reading/menu?version=3.
        return getApiURL(API.menu_url, menuVersion);
    }

    /**
     * [회원] 로그인
     *
     * @param email
     * @param password
     */
    public APIResult requestLogin(String email, String password, String gcmId, String deviceId) {

        String url = getApiURL(API.request_login);

        // checkDevice is the literal true for every login made here. The APIResult comes straight
        // back to the caller rather than through a handler.
        return MTYNetworkManager.getInstance().executePostApi(url,
                "email", email,
                "password", password,
                "gcmId", gcmId,
                "deviceId", deviceId,
                "checkDevice", "true");
    }

    /**
     * [회원] 특정 이메일로 등록된 비밀번호 보내기
     *
     * @param email
     */
    public void requestLoginPassword(String email, DataHandler dataHandler) {

        String url = getApiURL(API.request_login_password);
        MTYNetworkManager.getInstance().asyncExecutePost(url, dataHandler, "email", email);
    }

    /**
     * [회원] 로그인시 나오는 단말기 초과 메시지 클릭시 요청하는 API
     *
     * @param userId
     */
    public void clearDeviceLimit(String userId, DataHandler dataHandler) {

        String url = getApiURL(API.clear_device_limit);
        MTYNetworkManager.getInstance().asyncExecutePost(url, dataHandler, "userId", userId);
    }

    /**
     * [유저] 유저의 마지막 종료시간과 현재 시간을 알려준다. Delegate 는 String 형태의 결과를 반환한다.
     */
    public void loadEndMillis(DataHandler dataHandler) {

        String url = getApiURL(API.loadEndMillis);
        MTYNetworkManager.getInstance().asyncExecutePost(url, dataHandler);
    }

    /**
     * 쿠폰 페이지의 URL 정보를 가져온다.
     */
    public String getCouponURL() {

        // Built directly from getServer, without an API constant, and with the os query fixed to
        // android.
        return String.format("%s/reading/coupon?os=android", MTYObvirenAPI.getServer());
    }

    /**
     * [회원] 나의 체험(Free Trial) 정보를 읽는다.
     */
    public void loadFreeTrial(DataHandler dataHandler) {

        String url = getApiURL(API.loadFreeTrial);
        MTYNetworkManager.getInstance().asyncExecutePost(url, dataHandler);
    }

    /**
     * book2 를 다운받음.
     */
    public APIResult downloadBookSync(long bookId, String deviceId) {

        // The book2 case ignores the extra arguments, so bookId and deviceId reach the server only
        // as the post fields below.
        String url = getApiURL(API.book2, bookId, deviceId);

        return MTYNetworkManager.getInstance().executePostApi(url,
                "deviceId", deviceId,
                "bookId", String.valueOf(bookId));
    }

    /**
     * [책] 북유저데이터 가져오기 (book2 정보)
     *
     * @param bookId
     * @param deviceId
     */
    public APIResult getBookUserData(long bookId, String deviceId) {

        String url = getApiURL(API.bookUserData);

        // deviceId is sent under the field name userId.
        return MTYNetworkManager.getInstance().executePostApi(url,
                "bookId", String.valueOf(bookId),
                "userId", deviceId);
    }

    /**
     * [추가기능] 단어장 - 단어 등록
     *
     * @param pocketWord
     * @param dataHandler
     */
    public void postPocketWord(PocketWord pocketWord, DataHandler dataHandler) {

        // sentence 를 json 으로 변환시킨다.
        pocketWord.setSentenceJson(pocketWord.getSampleSentenceToJson());

        // The setSentenceJson call above changes the caller's PocketWord before its fields are
        // read, so the object keeps that JSON afterwards. bookId and datetime are sent as decimal
        // text.
        String url = getApiURL(API.pocket_word);
        MTYNetworkManager.getInstance().asyncExecutePost(url, dataHandler,
                "bookId", String.valueOf(pocketWord.getBookId()),
                "word", pocketWord.getWord(),
                "meaning", pocketWord.getMeaning(),
                "sentenceJson", pocketWord.getSentenceJson(),
                "datetime", String.valueOf(pocketWord.getDatetime()));
    }

    /**
     * [추가기능] 사전 검색 네이버 api 사용
     *
     * @param word
     * @param dataHandler
     */
    public void searchWord(String word, DataHandler dataHandler) {

        // The word is URL-encoded inside getApiURL. This is the only GET request in the class,
        // sent through asyncExecuteGetString to the dictionary host rather than getServer.
        String url = getApiURL(API.naver_en_ko_dic, word);
        MTYNetworkManager.getInstance().asyncExecuteGetString(url, dataHandler);
    }

    /**
     * [추가기능] 문장 scrap 요청
     *
     * @param sentence
     */
    public void postScrap(Sentence sentence, int scrapType) {

        String url = getApiURL(API.scrap);
        // No handler, so the reply is not read. The timestamp is taken at call time in
        // milliseconds since the epoch, and the index is the sentence's zero-based one.
        MTYNetworkManager.getInstance().asyncExecutePost(url, null,
                "bookId", String.valueOf(sentence.getBookId()),
                "sentenceIdx", String.valueOf(sentence.getIdxFromZero()),
                "scrapType", String.valueOf(scrapType),
                "datetime", String.valueOf(System.currentTimeMillis()));
    }

    /**
     * 북마크 정보를 서버에 전송
     *
     * @param bookmarkMap
     */
    public void saveBookmark(Map<String, String> bookmarkMap, DataHandler dataHandler) {

        String url = getApiURL(API.saveBookmark);

        // Gson writes the map as one flat JSON object, for example {"page":"12"}. That text is
        // sent as the request body rather than as form fields.
        String bookmarkJSONStr = new Gson().toJson(bookmarkMap);

        MTYNetworkManager.getInstance().asyncExecutePostBody(url, bookmarkJSONStr, dataHandler);
    }

    /**
     * app 학습 완료 요청
     */
    public String getStudyFinishURL() {

        // Only builds the URL; nothing is sent here.
        return getApiURL(API.app_study_finish);
    }

    /**
     * 슈퍼 플랜 플랜강제진행
     *
     * @param bookGroupId
     * @param planId
     * @param planItemIdx
     * @param bookIdList
     * @param isExercise
     */
    public void postPlanItem(String bookGroupId, String planId, String planItemIdx, List<Long> bookIdList, String isExercise) {

        String url = getApiURL(API.postPlanItem);
        // Joins the IDs with commas and no spaces: [12, 34, 56] gives "12,34,56". An empty list
        // gives an empty string, and a null element throws NullPointerException at toString.
        StringBuilder arrBookIdsNumStringBuilder = new StringBuilder();

        for (Long bookId : bookIdList) {

            // The builder is empty only before the first ID, so a comma goes in front of every ID
            // except the first.
            if (arrBookIdsNumStringBuilder.length() > 0) {
                arrBookIdsNumStringBuilder.append(",");
            }

            arrBookIdsNumStringBuilder.append(bookId.toString());
        }

        // Posted with a null handler, so the outcome is not read here; every field, isExercise
        // included, goes as a string.
        MTYNetworkManager.getInstance().asyncExecutePost(url, null,
                "bookGroupId", bookGroupId,
                "planId", planId,
                "planItemIdx", planItemIdx,
                "bookIds", arrBookIdsNumStringBuilder.toString(),
                "isExercise", isExercise);
    }


    /********************
     * Web API
     ***********************/

    /**
     * 사용자 3rd party (소셜 arc) 로그인 / 가입
     *
     * @param deviceId
     * @param name
     * @param email
     * @param tpId
     * @param tpName
     * @param loginToken
     */
    public APIResult try3rdPartyLoginOrRegister(String deviceId, String name, String email, String tpId, String tpName, String loginToken) {

        String url = getApiURL(API.try_3rd_party_login_register);
        // tpId is sent as thirdPartyPass, tpName as thirdParty and loginToken as messageToken. os
        // and checkDevice are fixed literals, as in requestLogin.
        return MTYNetworkManager.getInstance().executePostApi(url,
                "deviceId", deviceId,
                "name", name,
                "email", email,
                "thirdPartyPass", tpId,
                "thirdParty", tpName,
                "messageToken", loginToken,
                "os", "android",
                "checkDevice", "true");
    }

    /**
     * 회원 탈퇴요청
     *
     * @param deviceId
     */
    public void postWithdraw(String deviceId, DataHandler dataHandler) {

        String url = getApiURL(API.withraw);
        // deviceId is sent under userId, the same naming getBookUserData uses.
        MTYNetworkManager.getInstance().asyncExecutePost(url, dataHandler, "userId", deviceId);
    }

    /**
     * 사용자 등록
     *
     * @param deviceId
     * @param name
     * @param email
     * @param loginToken
     */
    public APIResult registerUser(String deviceId, String name, String email, String loginToken) {

        String url = getApiURL(API.register_user);
        // Same fields as try3rdPartyLoginOrRegister, without the two provider fields and
        // checkDevice.
        return MTYNetworkManager.getInstance().executePostApi(url,
                "deviceId", deviceId,
                "name", name,
                "email", email,
                "messageToken", loginToken,
                "os", "android");
    }


    /**
     * API URL 을 생성한다.
     *
     * @param api
     * @param parameters
     */
    public String getApiURL(API api, Object... parameters) {
        // Only menu_url and the two dictionary cases read parameters, each using parameters[0].
        // Called with no arguments they throw ArrayIndexOutOfBoundsException, and the dictionary
        // cases throw ClassCastException for a non-String. Every other case ignores any arguments
        // passed.
        String result;

        // A null api throws NullPointerException at the switch.
        switch (api) {
            case menu_url:
                result = String.format("%s/reading/menu?version=%s", MTYObvirenAPI.getServer(), parameters[0]);
                break;
            case request_login_password:
                result = String.format("%s/user/loginPassword", MTYObvirenAPI.getServer());
                break;
            case request_login:
                result = String.format("%s/user/login", MTYObvirenAPI.getServer());
                break;
            case clear_device_limit:
                result = String.format("%s/user/clearDeviceLimit", MTYObvirenAPI.getServer());
                break;
            case loadEndMillis:
                result = String.format("%s/api/loadEndMillis", MTYObvirenAPI.getServer());
                break;
            case loadFreeTrial:
                result = String.format("%s/api/loadFreeTrial", MTYObvirenAPI.getServer());
                break;
            case book2:
                result = String.format("%s/store/book2", MTYObvirenAPI.getServer());
                break;

            case bookUserData:
                result = String.format("%s/api/getBookUserData", MTYObvirenAPI.getServer());
                break;

            case pocket_word:
                result = String.format("%s/api/pocketWord", MTYObvirenAPI.getServer());
                break;
            case naver_en_ko_dic:
                // Uses the external dictionary host instead of getServer(), so this URL is the
                // same in every environment; the obviren.dictionary setting points it elsewhere.
                result = String.format("%s/enkodict/ac?st=11001&r_lt=11001&q=%s", System.getProperty("obviren.dictionary", "https://ac.dict.naver.com"), encode((String) parameters[0]));
                break;
            case naver_en_ko_dic_web:
                // This web page URL uses a fixed host, with no environment or property override;
                // its query is encoded the same way as the lookup above.
                result = String.format("https://en.dict.naver.com/#/search?range=word&query=%s", encode((String) parameters[0]));
                break;
            case scrap:
                result = String.format("%s/api/scrap", MTYObvirenAPI.getServer());
                break;
            case saveBookmark:
                result = String.format("%s/api/saveBookmark", MTYObvirenAPI.getServer());
                break;
            case app_study_finish:
                result = String.format("%s/app/studyFinish", MTYObvirenAPI.getServer());
                break;

            case postPlanItem:
                result = String.format("%s/app/postPlanItem", MTYObvirenAPI.getServer());
                break;
            case try_3rd_party_login_register:
                result = String.format("%s/user/thirdPartyLoginRegister", MTYObvirenAPI.getServer());
                break;
            case withraw:
                result = String.format("%s/user/withraw", MTYObvirenAPI.getServer());
                break;
            case register_user:
                result = String.format("%s/user/register", MTYObvirenAPI.getServer());
                break;
            case save_purchase:
                result = String.format("%s/purchase/save", MTYObvirenAPI.getServer());
                break;
            case log_out:
                result = String.format("%s/api/logOut", MTYObvirenAPI.getServer());
                break;
            case cancelSubsByPurchaseId:
                result = String.format("%s/api/cancelSubsByPurchaseId", MTYObvirenAPI.getServer());
                break;
            default:
                // Every current constant has a case, so null comes back only for a constant added
                // to API without a case here.
                result = null;
        }

        return result;
    }

    public void clear() {
        // An instance method that resets the static field, so the next getInstance call builds a
        // new object.
        instance = null;
    }

}
