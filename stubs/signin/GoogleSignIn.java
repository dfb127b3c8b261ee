/*
 * Stand-in for Google Sign-In, which cannot be had here (no Google account service on this
 * machine). signIn() returns the account the user signs in with: the one given to setAccount,
 * a sample account until then; null means the user cancelled.
 */
package signin;

public final class GoogleSignIn {
    private static SignInAccount account = new SignInAccount("google-0001", "구글 사용자", "google.user@example.com", "google-token");

    private GoogleSignIn() {
    }

    public static void setAccount(SignInAccount signedIn) {
        account = signedIn;
    }

    public static SignInAccount signIn() {
        return account;
    }
}
