/*
 * Tests the account screen against a local test server that is started before and stopped after
 * each test. The flows covered are register, email login, Google and Naver login, member info,
 * logout, withdrawal, terms links and the back button. Each test builds MTYUserAtvy with a "type"
 * extra and polls the main looper through TestServer.idleUntil. The screen it starts for result is
 * never created on its own, so the test builds that verification screen from the same intent and
 * hands its result back with receiveResult. Passwords come from the mails the server records.
 * Login state is checked on the MTYDataManager singleton.
 */
package com.obviren.erc0127;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obviren.erc0127.manager.MTYDataManager;
import com.obviren.erc0127.network.MTYObvirenAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.ObvirenServer;
import signin.GoogleSignIn;
import signin.NaverSignIn;
import signin.SignInAccount;

@RunWith(RobolectricTestRunner.class)
public class MTYUserAtvyTest {
    /**
     * Server for the current test; setUp assigns it and tearDown stops it.
     */
    ObvirenServer server;
    MTYDataManager dataManager;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // Login state and user fields are asserted through this manager rather than read from the
        // screens.
        dataManager = MTYDataManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        TestServer.stop(server);
    }

    /** MTYUserAtvy as the main screen and the web bridge start it. */
    private MTYUserAtvy user(int type) {
        // The "type" extra picks which flow the screen shows, for example TYPE_REGISTER shows the
        // register container.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MTYUserAtvy.class);
        intent.putExtra("type", type);
        // setup() runs the lifecycle through resume, so views are laid out and any flow the type
        // starts at once has already run.
        return Robolectric.buildActivity(MTYUserAtvy.class, intent).setup().get();
    }

    /** The verification screen MTYUserAtvy started for result, built from that intent. */
    private MTYUserVerificationAtvy verification(MTYUserAtvy user, AtomicReference<ShadowActivity.IntentForResult> started) {
        // getNextStartedActivityForResult takes the entry out of the queue, so the first hit is
        // cached in the reference and later polls do not lose it; the caller keeps the reference
        // for handBack.
        TestServer.idleUntil(() -> {
            if (started.get() == null) {
                started.set(shadowOf(user).getNextStartedActivityForResult());
            }
            return started.get() != null;
        });
        assertEquals(MTYUserVerificationAtvy.class.getName(), started.get().intent.getComponent().getClassName());
        // receiveResult later finds the request by this intent, so both the target class and the
        // request code are checked first.
        assertEquals(MTYUserAtvy.REQUEST_CODE_VERIFICATION, started.get().requestCode);
        // The verification screen is built from the exact started intent, so it sees every extra
        // the user screen put on it.
        return Robolectric.buildActivity(MTYUserVerificationAtvy.class, started.get().intent).setup().get();
    }

    /** Waits until the verification screen closes and hands its result back to MTYUserAtvy. */
    private void handBack(MTYUserAtvy user, AtomicReference<ShadowActivity.IntentForResult> started, MTYUserVerificationAtvy v) {
        // Its result code and intent are only final once it has called finish.
        TestServer.idleUntil(v::isFinishing);
        // Delivers onActivityResult to the user screen as if the verification screen had returned
        // on its own.
        shadowOf(user).receiveResult(started.get().intent, shadowOf(v).getResultCode(), shadowOf(v).getResultIntent());
    }

    private static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null unless the latest dialog is still showing, so text from a dismissed dialog
        // cannot satisfy awaitDialog; String.valueOf turns the CharSequence message into a String.
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
    }

    private static void awaitDialog(String message) {
        // The whole message must match, not just a prefix.
        TestServer.idleUntil(() -> message.equals(dialogMessage()));
    }

    private static void clickDialog(int which) {
        // Always acts on the newest alert dialog, so the dialog being confirmed must be the last
        // one shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        TestServer.idleUntil(() -> true);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * lastMailTo returns only the latest mail to the address, so the subject text is what tells a
     * registration mail from a login mail.
     */
    private String password(String email, String subject) {
        TestServer.idleUntil(() -> server.lastMailTo(email) != null && server.lastMailTo(email).contains(subject));
        // Takes the six digits after the password label, so a body containing that label followed
        // by 123456 yields "123456".
        Matcher m = Pattern.compile("비밀번호: (\\d{6})").matcher(server.lastMailTo(email));
        assertTrue(m.find());
        return m.group(1);
    }

    /** After the welcome dialog, the main screen is asked to reload and close its menu. */
    private void assertWelcomedBackToMain(MTYUserAtvy user, String message) {
        awaitDialog(message);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The main tab is started with a comma-separated "actions" extra naming the steps it
        // should run.
        Intent main = shadowOf(user).getNextStartedActivity();
        assertEquals(MTYMainTabAtvy.class.getName(), main.getComponent().getClassName());
        assertEquals("reloadAll,closeMenu", main.getStringExtra("actions"));
        assertTrue(dataManager.isUserLoggedIn());
    }

    private void registered(String email, String name) {
        // Registering makes the server mail a password to the address, which loggedIn and the
        // login tests read later.
        assertTrue(dataManager.registerUser("device-a", name, email, "").isSuccess());
    }

    @Test
    public void registerWithNameAndEmailThenMailedPassword() {
        MTYUserAtvy user = user(MTYUserAtvy.TYPE_REGISTER);
        assertEquals(View.VISIBLE, user.findViewById(R.id.register_container).getVisibility());
        // An address without '@' is refused first, even though the name is valid.
        type(user, R.id.reg_email, "kim.example.com");
        type(user, R.id.reg_name, "김철수");
        user.didClickRegister(null);
        awaitDialog("이메일을 입력해주세요");
        // Surrounding spaces and capitals in the email pass here, but a blank name is refused.
        type(user, R.id.reg_email, " Kim@Example.com ");
        type(user, R.id.reg_name, " ");
        user.didClickRegister(null);
        awaitDialog("이름을 입력해주세요");

        type(user, R.id.reg_name, "김철수");
        user.didClickRegister(null);
        AtomicReference<ShadowActivity.IntentForResult> started = new AtomicReference<>();
        MTYUserVerificationAtvy v = verification(user, started);
        // The description shows the address trimmed and lowercased, and the password mail goes to
        // that form too.
        assertEquals("kim@example.com 으로 보내드린 비밀번호를 입력해주세요.", ((TextView) v.findViewById(R.id.desc)).getText().toString());
        type(v, R.id.password, password("kim@example.com", "가입을 환영합니다"));
        v.didClickConfirm(null);
        handBack(user, started, v);
        assertWelcomedBackToMain(user, "가입해주셔서 감사합니다.");
        assertEquals("김철수", dataManager.getUserName());
    }

    @Test
    public void logInByEmailAndMailedPassword() {
        registered("tom@example.com", "Tom");
        MTYUserAtvy user = user(MTYUserAtvy.TYPE_LOGIN);
        type(user, R.id.email, " Tom@Example.com");
        user.didClickLogin(null);
        AtomicReference<ShadowActivity.IntentForResult> started = new AtomicReference<>();
        MTYUserVerificationAtvy v = verification(user, started);
        // Email login mails a fresh password under a different subject from the registration mail.
        type(v, R.id.password, password("tom@example.com", "새 비밀번호 안내"));
        v.didClickConfirm(null);
        handBack(user, started, v);
        assertWelcomedBackToMain(user, "로그인 되었습니다.");
        assertEquals("tom@example.com", dataManager.getUserEmail());
    }

    @Test
    public void logInByGoogleRegistersANewAccount() {
        // Stubs the account the Google sign-in hands back; no password is typed and the
        // verification screen finishes by itself.
        GoogleSignIn.setAccount(new SignInAccount("g-42", "구글이", "gg@example.com", "gtoken"));
        MTYUserAtvy user = user(MTYUserAtvy.TYPE_LOGIN);
        user.findViewById(R.id.btn_google).performClick();
        AtomicReference<ShadowActivity.IntentForResult> started = new AtomicReference<>();
        MTYUserVerificationAtvy v = verification(user, started);
        handBack(user, started, v);
        // An email the server does not know yet is registered, which is why the registration
        // thanks appears rather than the login one.
        assertWelcomedBackToMain(user, "가입해주셔서 감사합니다.");
        assertEquals("구글이", dataManager.getUserName());
    }

    @Test
    public void naverTypeStartsNaverLoginAtOnceIntoTheExistingAccount() {
        registered("nana@example.com", "나나");
        NaverSignIn.setAccount(new SignInAccount("n-7", "네이버 나나", "nana@example.com", "ntoken"));
        // The Naver type starts sign-in as soon as the screen is created, with no button click.
        MTYUserAtvy user = user(MTYUserAtvy.TYPE_NAVER);
        AtomicReference<ShadowActivity.IntentForResult> started = new AtomicReference<>();
        MTYUserVerificationAtvy v = verification(user, started);
        assertTrue(started.get().intent.getBooleanExtra("isNaver", false));
        handBack(user, started, v);
        assertWelcomedBackToMain(user, "로그인 되었습니다.");
        // The existing account keeps its registered name; the Naver profile name is not applied.
        assertEquals("나나", dataManager.getUserName());
    }

    private void loggedIn(String email, String name) {
        registered(email, name);
        // Logs in straight through the manager with the manager's own device id, so the info
        // screen opens for a logged-in user.
        assertTrue(dataManager.requestLogin(email, password(email, "가입을 환영합니다"), "", dataManager.getDeviceId()).isSuccess());
    }

    @Test
    public void memberInfoThenLogout() {
        loggedIn("lee@example.com", "이영희");
        MTYUserAtvy user = user(MTYUserAtvy.TYPE_INFO);
        assertEquals("메일 : lee@example.com", ((TextView) user.findViewById(R.id.info_email)).getText().toString());
        assertEquals("이름 : 이영희", ((TextView) user.findViewById(R.id.info_name)).getText().toString());

        user.didClickLogout(null);
        // Confirms the logout question.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(dataManager.isUserLoggedIn());
        assertEquals("로그아웃 하였습니다.", ShadowToast.getTextOfLatestToast());
        Intent main = shadowOf(user).getNextStartedActivity();
        assertEquals(MTYMainTabAtvy.class.getName(), main.getComponent().getClassName());
        // CLEAR_TOP brings back the existing main tab instead of stacking a new one.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // the server no longer takes the old token
        AtomicReference<Integer> status = new AtomicReference<>();
        // A status other than zero shows the server refused the request made with the old token.
        dataManager.loadFreeTrial((r, s) -> status.set(s));
        TestServer.idleUntil(() -> status.get() != null);
        assertNotEquals(0, (int) status.get());
    }

    @Test
    public void withdrawThroughTheServer() {
        loggedIn("park@example.com", "박");
        MTYUserAtvy user = user(MTYUserAtvy.TYPE_INFO);
        user.didClickWithdraw(null);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        awaitDialog("회원 탈퇴되었습니다.\n미티영을 이용해주셔서 감사합니다.");
        assertFalse(dataManager.isUserLoggedIn());
        // Called on the API directly: after withdrawal any password gets the unregistered-address
        // error.
        assertEquals("가입되지 않은 이메일입니다.", MTYObvirenAPI.getInstance().requestLogin("park@example.com", "000000", "", "x").getErrorMessage());
        // The screen stays open until the closing message is confirmed.
        assertFalse(user.isFinishing());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(user.isFinishing());
    }

    @Test
    public void termsPagesAndDoubleBackExit() {
        MTYUserAtvy user = user(MTYUserAtvy.TYPE_REGISTER);
        user.didClickTerm1(null);
        Intent term1 = shadowOf(user).getNextStartedActivity();
        user.didClickTerm2(null);
        Intent term2 = shadowOf(user).getNextStartedActivity();
        assertEquals(MTYWebAtvy.class.getName(), term1.getComponent().getClassName());
        // Each terms button opens the web screen; the first carries the terms URL and the second
        // the privacy policy title.
        assertEquals("http://www.service.example/terms.html", term1.getStringExtra("url"));
        assertEquals("미티영 개인정보 취급방침", term2.getStringExtra("title"));

        // The first back press only shows a toast and starts nothing.
        user.onBackPressed();
        assertEquals("한 번 더 누르시면 앱을 종료합니다.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(user).getNextStartedActivity());
        user.onBackPressed();
        Intent main = shadowOf(user).getNextStartedActivity();
        assertEquals(MTYMainTabAtvy.class.getName(), main.getComponent().getClassName());
        // The second back press asks the main tab to finish.
        assertEquals("finish", main.getStringExtra("actions"));
    }

    @Test
    public void verificationErrorsAndDeviceLimit() {
        // an unknown address: its message, and back to the login screen
        MTYUserAtvy user = user(MTYUserAtvy.TYPE_LOGIN);
        type(user, R.id.email, "nobody@example.com");
        user.didClickLogin(null);
        // A fresh reference is enough here because no result is handed back.
        MTYUserVerificationAtvy v = verification(user, new AtomicReference<>());
        awaitDialog("가입되지 않은 이메일입니다.");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Confirming the error closes verification with RESULT_CANCELED.
        assertTrue(v.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(v).getResultCode());

        // the account already has two other devices
        registered("full@example.com", "Full");
        // Registration used device-a and this login uses device-b, so the manager's own device id
        // is a third device.
        assertTrue(MTYObvirenAPI.getInstance().requestLogin("full@example.com", password("full@example.com", "가입을 환영합니다"), "", "device-b").isSuccess());
        type(user, R.id.email, "full@example.com");
        user.didClickLogin(null);
        AtomicReference<ShadowActivity.IntentForResult> started = new AtomicReference<>();
        v = verification(user, started);
        String password = password("full@example.com", "새 비밀번호 안내");
        // Confirming with an empty field brings up the prompt to enter a password.
        v.didClickConfirm(null);
        awaitDialog("비밀번호를 입력해주세요.");
        // Picks a six-digit value sure to differ from the mailed one, so the mismatch case always
        // fires.
        type(v, R.id.password, "000000".equals(password) ? "111111" : "000000");
        v.didClickConfirm(null);
        awaitDialog("비밀번호가 일치하지 않습니다.");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // A wrong password leaves the screen open for another try.
        assertFalse(v.isFinishing());

        type(v, R.id.password, password);
        v.didClickConfirm(null);
        // Only the fixed start of the device-limit message is matched; the user is still logged
        // out until it is confirmed.
        TestServer.idleUntil(() -> dialogMessage() != null && dialogMessage().startsWith("등록 가능한 기기 수(2대)를 초과했습니다."));
        assertFalse(dataManager.isUserLoggedIn());
        // Confirming the device-limit dialog carries the login on, so the verification screen
        // finishes and the welcome follows.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        handBack(user, started, v);
        assertWelcomedBackToMain(user, "로그인 되었습니다.");
    }
}
