/*
 * Completes a login either with a mailed password that the user types or with a Google or Naver
 * account handed to the server, chosen in onCreate from the intent extras. Both paths wrap their
 * server call in a Callable that login runs on an AsyncTask behind a progress dialog. The returned
 * APIResult then either finishes the screen with RESULT_OK, offers to release the account's
 * devices and rerun the same Callable, or shows the error through fail. The closeOnFail field is
 * shared by all of these paths and decides whether an error dialog or a declined device release
 * also closes the screen.
 */
package com.obviren.erc0127;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonParser;
import com.obviren.erc0127.manager.MTYDataManager;
import com.obviren.erc0127.manager.MTYNetworkManager;
import com.obviren.erc0127.model.APIResult;
import com.obviren.erc0127.util.LayoutUtil;

import java.util.concurrent.Callable;

import signin.GoogleSignIn;
import signin.NaverSignIn;
import signin.SignInAccount;

/**
 * Finishes a login for MTYUserAtvy. With "email" the server mails a password that the user types
 * here ("isRegister" when the address was just registered: the registration mail has it); with
 * "isGoogle" / "isNaver" the account comes from that sign-in service. Ends with RESULT_OK and
 * "isRegister" once the user is logged in; otherwise the caller gets RESULT_CANCELED.
 */
public class MTYUserVerificationAtvy extends AppCompatActivity {
	private String email;
	private boolean isRegister;
	/**
	 * Stays false while the user can simply retype the password. It becomes true for third-party
	 * sign-in, or once the password mail could not be sent.
	 */
	private boolean closeOnFail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_verification);
		setSupportActionBar(findViewById(R.id.toolbar));

		Intent intent = getIntent();
		email = intent.getStringExtra("email");
		isRegister = intent.getBooleanExtra("isRegister", false);

		if (intent.getBooleanExtra("isGoogle", false)) {
			getSupportActionBar().setTitle("구글 로그인");
			login3rdParty(GoogleSignIn.signIn(), "google");
		} else if (intent.getBooleanExtra("isNaver", false)) {
			getSupportActionBar().setTitle("네이버 로그인");
			login3rdParty(NaverSignIn.signIn(), "naver");
		} else {
			getSupportActionBar().setTitle("비밀번호 확인");
			((TextView) findViewById(R.id.desc)).setText(String.format("%s 으로 보내드린 비밀번호를 입력해주세요.", email));
			// A fresh registration already mailed the password, so no second mail is requested.
			if (!isRegister) {
				requestPassword();
			}
		}
	}

	private void requestPassword() {
		final ProgressDialog pd = LayoutUtil.startLoading(this, "비밀번호를 메일로 보내는 중입니다.");
		MTYDataManager.getInstance(this).requestLoginPassword(email, new MTYNetworkManager.DataHandler() {
			@Override
			public void handleData(Object result, int status) {
				pd.dismiss();
				// On success nothing else happens here: the user types the mailed password and
				// taps confirm.
				if (status != APIResult.SUCCESS) {
					// An unknown address: no password to type, back to the login screen.
					closeOnFail = true;
					fail(((APIResult) result).getErrorMessage());
				}
			}
		});
	}

	public void didClickConfirm(View view) {
		// The password is trimmed, so input made only of spaces counts as empty and is rejected
		// below.
		final String password = ((EditText) findViewById(R.id.password)).getText().toString().trim();
		if (password.length() == 0) {
			LayoutUtil.complain(this, "비밀번호를 입력해주세요.");
			return;
		}
		final MTYDataManager dataManager = MTYDataManager.getInstance(this);
		login(new Callable<APIResult>() {
			@Override
			public APIResult call() {
				return dataManager.requestLogin(email, password, dataManager.getGcmId(), dataManager.getDeviceId());
			}
		});
	}

	private void login3rdParty(final SignInAccount account, final String provider) {
		// This is set before the null check, so every later failure on a third-party path closes
		// the screen instead of leaving the hidden form.
		closeOnFail = true;
		findViewById(R.id.container).setVisibility(View.GONE);
		if (account == null) {
			// Sign-in cancelled.
			finish();
			return;
		}
		final MTYDataManager dataManager = MTYDataManager.getInstance(this);
		login(new Callable<APIResult>() {
			@Override
			public APIResult call() {
				return dataManager.try3rdPartyLoginOrRegister(dataManager.getDeviceId(), account.name, account.email, account.id, provider, account.token);
			}
		});
	}

	/**
	 * The Callable is kept and passed on so that offerDeviceClear can rerun exactly the same login
	 * after releasing the devices.
	 */
	private void login(final Callable<APIResult> call) {
		final ProgressDialog pd = LayoutUtil.startLoading(this, "로그인 중입니다.");
		new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] p) {
				try {
					return call.call();
				} catch (Exception e) {
					// A thrown exception becomes an APIResult, so onPostExecute always receives
					// one to inspect.
					return new APIResult(e);
				}
			}

			@Override
			protected void onPostExecute(Object r) {
				pd.dismiss();
				APIResult result = (APIResult) r;
				if (result.isSuccess() || result.getErrorCode() == APIResult.SUCCESS_REGISTER) {
					Intent data = new Intent();
					// Either source makes the login a registration. For example, a first Google
					// login answers SUCCESS_REGISTER and returns isRegister true even though the
					// intent said false.
					data.putExtra("isRegister", isRegister || result.getErrorCode() == APIResult.SUCCESS_REGISTER);
					setResult(RESULT_OK, data);
					finish();
				} else if (result.getErrorCode() == APIResult.FAIL_DEVICE_LIMIT) {
					offerDeviceClear(result, call);
				} else {
					fail(result.getErrorMessage());
				}
			}
		}.execute();
	}

	/**
	 * The account has its most devices: the user may release them all and log in again here.
	 */
	private void offerDeviceClear(APIResult result, final Callable<APIResult> retry) {
		// For this error, the result's data is a JSON string whose "userId" names the account
		// whose devices will be released.
		final String userId = JsonParser.parseString((String) result.getData()).getAsJsonObject().get("userId").getAsString();
		new AlertDialog.Builder(this)
				.setMessage(result.getErrorMessage() + "\n\n등록된 기기를 모두 해제하고 이 기기로 로그인하시겠습니까?")
				.setPositiveButton("해제 후 로그인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						MTYDataManager.getInstance(MTYUserVerificationAtvy.this).clearDeviceLimit(userId, new MTYNetworkManager.DataHandler() {
							@Override
							public void handleData(Object r, int status) {
								if (status == APIResult.SUCCESS) {
									// The retry shows its own progress dialog and may again end in
									// success, another offer, or fail.
									login(retry);
								} else {
									fail(((APIResult) r).getErrorMessage());
								}
							}
						});
					}
				})
				.setNegativeButton("취소", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// With a typed password the screen stays open, so the user can try again.
						if (closeOnFail) {
							finish();
						}
					}
				})
				.show();
	}

	/**
	 * Shows why the login failed. A typed password may be typed again; otherwise the screen
	 * closes when the user acknowledges.
	 */
	private void fail(String message) {
		// Passing null as the listener leaves the dialog's button with nothing to do, so the
		// password form remains usable.
		LayoutUtil.confirm(this, "", message, getString(R.string.confirm), closeOnFail ? new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				finish();
			}
		} : null);
	}
}
