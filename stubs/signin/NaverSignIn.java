/*
 * Stand-in for Naver login (네이버 아이디로 로그인), which cannot be had here. signIn() returns
 * the account the user signs in with: the one given to setAccount, a sample account until then;
 * null means the user cancelled.
 */
package signin;

public final class NaverSignIn {
    private static SignInAccount account = new SignInAccount("naver-0001", "네이버 사용자", "naver.user@example.com", "naver-token");

    private NaverSignIn() {
    }

    public static void setAccount(SignInAccount signedIn) {
        account = signedIn;
    }

    public static SignInAccount signIn() {
        return account;
    }
}
