/*
 * Runs one account screen whose mode comes from the launching intent's "type" extra: registration,
 * email login, account info, or an immediate hand-off to the isNaver verification flow.
 * Registration and login both check the email, then start MTYUserVerificationAtvy with
 * REQUEST_CODE_VERIFICATION. A RESULT_OK return reaches onActivityResult, which shows a
 * confirmation and then brings MTYMainTabAtvy forward with reload actions. Logout and withdrawal
 * each pass through a confirmation dialog before calling MTYDataManager. The isUserLoggedIn value
 * read in onCreate decides whether back simply leaves or needs a second press that asks the main
 * tab to finish.
 */
package com.obviren.erc0127;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obviren.erc0127.manager.MTYDataManager;
import com.obviren.erc0127.manager.MTYNetworkManager;
import com.obviren.erc0127.model.APIResult;
import com.obviren.erc0127.util.LayoutUtil;

public class MTYUserAtvy extends AppCompatActivity {
	/**
	 * Request code used by every path that starts MTYUserVerificationAtvy; onActivityResult acts
	 * only on results carrying it.
	 */
	public static final int REQUEST_CODE_VERIFICATION = 1001;
	private FirebaseAnalytics firebaseAnalytics;

	/**
	 * Set by the first back press while not logged in, and cleared 3000 ms later by a runnable
	 * posted on container.
	 */
	private boolean isBackPressed;
	private View container;

	/**
	 * Values of the intent's "type" extra; each branch in onCreate picks which of the register,
	 * login and info containers is visible. A missing extra means TYPE_LOGIN, and any other value
	 * leaves the layout's default visibility and title untouched.
	 */
	public static final int TYPE_REGISTER = 0;
	public static final int TYPE_LOGIN = 1;
	public static final int TYPE_INFO = 2;
	public static final int TYPE_NAVER = 3;
	/**
	 * Assigned only in onCreate, so a login finished while this screen stays open does not change
	 * back-press handling here.
	 */
	private boolean isUserLoggedIn;
	/**
	 * Result code returned, together with a copy of the launching intent, by onStop, didClickClose
	 * and didClickBack; it starts as RESULT_CANCELED.
	 */
	private int resultCode = RESULT_CANCELED;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user);
		setSupportActionBar(findViewById(R.id.toolbar));

		container = findViewById(R.id.container);
		Intent intent = getIntent();
		int type = intent.getIntExtra("type", TYPE_LOGIN);

		isUserLoggedIn = MTYDataManager.getInstance(this).isUserLoggedIn();

		firebaseAnalytics = FirebaseAnalytics.getInstance(this);

		ActionBar actionBar = getSupportActionBar();
		// The up arrow is hidden, but onOptionsItemSelected still maps android.R.id.home to
		// didClickBack if that item arrives.
		actionBar.setDisplayHomeAsUpEnabled(false);

		if (type == TYPE_REGISTER) {
			findViewById(R.id.register_container).setVisibility(View.VISIBLE);
			findViewById(R.id.login_container).setVisibility(View.GONE);
			findViewById(R.id.info_container).setVisibility(View.GONE);
			actionBar.setTitle("회원 가입");

		} else if (type == TYPE_LOGIN) {
			findViewById(R.id.register_container).setVisibility(View.GONE);
			findViewById(R.id.login_container).setVisibility(View.VISIBLE);
			findViewById(R.id.info_container).setVisibility(View.GONE);

			EditText editText = findViewById(R.id.email);
			// Search/done action or Enter (without Shift) submits the login
			editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
					// IME actions may arrive with a null KeyEvent, so the null checks let them
					// through, while a hardware Enter counts only on ACTION_DOWN so one key press
					// does not submit twice through its ACTION_UP.
					if ((id == EditorInfo.IME_ACTION_SEARCH ||
							id == EditorInfo.IME_ACTION_DONE ||
							(keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN
									&& keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
					) &&
							(keyEvent == null || !keyEvent.isShiftPressed())) {
						didClickLogin(null);
						return true;
					}
					return false;
				}
			});
			actionBar.setTitle("로그인");

			findViewById(R.id.btn_google).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					didClickGoogleLogin(null);
				}
			});

		} else if (type == TYPE_INFO) {
			findViewById(R.id.register_container).setVisibility(View.GONE);
			findViewById(R.id.login_container).setVisibility(View.GONE);
			findViewById(R.id.info_container).setVisibility(View.VISIBLE);
			TextView email = findViewById(R.id.info_email);
			TextView name = findViewById(R.id.info_name);
			email.setText(String.format("메일 : %s", MTYDataManager.getInstance(this).getUserEmail()));
			name.setText(String.format("이름 : %s", MTYDataManager.getInstance(this).getUserName()));
			actionBar.setTitle("회원 정보");

		} else if (type == TYPE_NAVER) {
			findViewById(R.id.register_container).setVisibility(View.GONE);
			findViewById(R.id.login_container).setVisibility(View.VISIBLE);
			findViewById(R.id.info_container).setVisibility(View.GONE);
			actionBar.setTitle("로그인");
			(new Handler()).post(new Runnable() {
				@Override
				public void run() {
					didClickNaverLogin(null);
				}
			});
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Hands the launching intent's extras back to the caller.
		Intent intent = new Intent(getIntent());
		setResult(resultCode, intent);
	}

	public void didClickRegister(View view) {
		EditText emailEdit = findViewById(R.id.reg_email);
		EditText nameEdit = findViewById(R.id.reg_name);
		String email = emailEdit.getText().toString().trim();
		String name = nameEdit.getText().toString().trim();

		// Only a non-empty string containing "@" passes; for example "a@b" is accepted, while "ab"
		// shows a complaint and sends no request.
		if (!(email.length() > 0 && email.contains("@"))) {
			LayoutUtil.complain(this, "이메일을 입력해주세요");
			return;
		}
		if (!(name.length() > 0)) {
			LayoutUtil.complain(this, "이름을 입력해주세요");
			return;
		}

		// The email is lowercased before registering, as didClickLogin also does, so addresses
		// typed in different case reach the server the same way.
		registerUserInternal(name, email.toLowerCase().trim());
	}

	private void registerUserInternal(final String _name, final String _email) {
		// ANDROID_ID is read on the main thread and captured as final so the background task can
		// use it.
		final String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		final ProgressDialog pd = LayoutUtil.startLoading(this, "회원가입 중 입니다.");
		new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] p) {
				// Runs off the main thread; the APIResult from registerUser is handed to
				// onPostExecute, which casts it back.
				String gcmId = MTYDataManager.getInstance(MTYUserAtvy.this).getGcmId();
				return MTYDataManager.getInstance(MTYUserAtvy.this).registerUser(androidId, _name, _email, gcmId);
			}

			@Override
			protected void onPostExecute(Object r) {
				pd.dismiss();
				APIResult result = (APIResult) r;
				// On success the verification screen opens with isRegister set; that flag returns
				// through onActivityResult to choose the welcome message.
				if (result.getErrorCode() == APIResult.SUCCESS) {
					Intent intent = new Intent(MTYUserAtvy.this, MTYUserVerificationAtvy.class);
					intent.putExtra("email", _email);
					intent.putExtra("isRegister", true);
					startActivityForResult(intent, REQUEST_CODE_VERIFICATION);
				} else {
					LayoutUtil.complain(MTYUserAtvy.this, "회원 가입을 완료할 수 없습니다.\n\n사유 : \n" + result.getErrorMessage());
				}
			}
		}.execute();
	}

	/**
	 * Switches to the login form without touching the info container.
	 */
	public void didClickGotoLogin(View view) {
		findViewById(R.id.register_container).setVisibility(View.GONE);
		findViewById(R.id.login_container).setVisibility(View.VISIBLE);
	}

	/**
	 * Switches back to the registration form, the reverse of didClickGotoLogin.
	 */
	public void didClickGotoRegister(View view) {
		findViewById(R.id.register_container).setVisibility(View.VISIBLE);
		findViewById(R.id.login_container).setVisibility(View.GONE);
	}

	public void didClickLogin(View view) {
		EditText emailEdit = findViewById(R.id.email);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before the email is checked, so it is dismissed whether the email
		// is accepted or rejected.
		imm.hideSoftInputFromWindow(emailEdit.getWindowToken(), 0);
		String email = emailEdit.getText().toString().trim().toLowerCase();
		if (email.length() > 0 && email.contains("@")) {
			Intent intent = new Intent(this, MTYUserVerificationAtvy.class);
			intent.putExtra("email", email);
			startActivityForResult(intent, REQUEST_CODE_VERIFICATION);
		} else {
			LayoutUtil.complain(this, "올바른 이메일을 입력해주세요.");
		}
	}

	public void didClickTerm1(View view) {
		Intent intent = new Intent(this, MTYWebAtvy.class);
		intent.putExtra("title", "미티영 서비스 이용약관");
		intent.putExtra("url", "http://www.service.example/terms.html");
		startActivity(intent);
	}

	public void didClickTerm2(View view) {
		Intent intent = new Intent(this, MTYWebAtvy.class);
		intent.putExtra("title", "미티영 개인정보 취급방침");
		intent.putExtra("url", "http://www.service.example/privacy.html");
		startActivity(intent);
	}

	/**
	 * Only the positive button reaches logoutInternal; the negative button just closes the dialog.
	 */
	public void didClickLogout(View view) {
		new AlertDialog.Builder(this)
				.setTitle("로그아웃")
				.setMessage("로그아웃 하시겠습니까?\n\n학습기록은 유지되고\n구매 기록만 지워집니다.")
				.setPositiveButton("로그아웃", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						logoutInternal();
					}
				})
				.setNegativeButton("취소", null)
				.show();
	}

	private void logoutInternal() {
		MTYDataManager.getInstance(this).logout(this);
		Toast.makeText(this, "로그아웃 하였습니다.", Toast.LENGTH_SHORT).show();
		Intent i = new Intent(this, MTYMainTabAtvy.class);
		// With CLEAR_TOP and SINGLE_TOP, an MTYMainTabAtvy already in the task is reused and the
		// activities above it, this one included, are removed instead of a new copy being stacked.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}

	public void didClickWithdraw(View view) {
		new AlertDialog.Builder(this)
				.setTitle("회원탈퇴")
				.setMessage("회원 탈퇴 하시겠습니까?\n\n- 모든 기록이 삭제되고 복구되지 않습니다.\n- 동일 이메일로 30일간 재가입하실 수 없습니다.")
				.setPositiveButton("회원탈퇴", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						withdrawInternal();
					}
				})
				.setNegativeButton("취소", null)
				.show();
	}

	private void withdrawInternal() {
		final ProgressDialog pd = LayoutUtil.startLoading(this, "회원 탈퇴 중입니다.");
		// Withdrawal reports through a callback rather than an AsyncTask; handleData dismisses the
		// progress dialog before branching on status.
		MTYDataManager.getInstance(this).withdraw(this, new MTYNetworkManager.DataHandler() {
			@Override
			public void handleData(Object data, int status) {
				pd.dismiss();
				// A status of 0 signals success. Any other status carries an APIResult whose
				// message is shown.
				if (status == APIResult.SUCCESS) {
					LayoutUtil.confirm(MTYUserAtvy.this, "", "회원 탈퇴되었습니다.\n미티영을 이용해주셔서 감사합니다.", "확인", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// The screen closes only after the user acknowledges the confirmation.
							finish();
						}
					});
				} else {
					APIResult result = (APIResult) data;
					LayoutUtil.complain(MTYUserAtvy.this, "회원 탈퇴를 진행할 수 없습니다.\n다시 시도해주세요.\n\n- 사유 :\n" + result.getErrorMessage());

				}
			}
		});
	}

	/**
	 * Behaves the same as didClickBack: returns resultCode with a copy of the launching intent,
	 * then finishes.
	 */
	public void didClickClose(View view) {
		Intent intent = new Intent(getIntent());
		setResult(resultCode, intent);
		finish();
	}

	public void didClickBack(View view) {
		Intent intent = new Intent(getIntent());
		setResult(resultCode, intent);
		finish();
	}

	public void didClickNaverLogin(View view) {
		Intent intent = new Intent(this, MTYUserVerificationAtvy.class);
		intent.putExtra("isNaver", true);
		startActivityForResult(intent, REQUEST_CODE_VERIFICATION);
	}

	public void didClickGoogleLogin(View view) {
		Intent intent = new Intent(this, MTYUserVerificationAtvy.class);
		intent.putExtra("isGoogle", true);
		startActivityForResult(intent, REQUEST_CODE_VERIFICATION);
	}

	@Override
	public void onBackPressed() {
		// Logged-in users leave this screen with the normal back behaviour.
		if (isUserLoggedIn) {
			super.onBackPressed();
		} else {
			// Not logged in: a second back press within 3 seconds closes the app
			if (isBackPressed) {
				// The second press does not finish here; it sends "finish" in the actions extra to
				// the existing main tab, which is brought forward.
				Intent intent = new Intent(this, MTYMainTabAtvy.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("actions", "finish");
				startActivity(intent);
			} else {
				isBackPressed = true;
				Toast.makeText(this, "한 번 더 누르시면 앱을 종료합니다.", Toast.LENGTH_SHORT).show();
				container.postDelayed(new Runnable() {
					@Override
					public void run() {
						isBackPressed = false;
					}
				}, 3000);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home item is handled here; every other item falls through to the superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				didClickBack(null);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_VERIFICATION) {
			// Any result other than RESULT_OK, for instance the user backing out of verification,
			// leaves this screen as it is.
			if (resultCode == RESULT_OK) {
				// isRegister defaults to false, so a login result without the extra gets the login
				// message.
				boolean isRegister = data.getBooleanExtra("isRegister", false);
				handleLogin(isRegister);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void handleLogin(boolean isRegister) {
		// The main tab is brought forward only after the dialog's button is pressed; its actions
		// extra is the comma-separated pair reloadAll and closeMenu.
		LayoutUtil.confirm(this, "", (isRegister ? "가입해주셔서 감사합니다." : "로그인 되었습니다."), "확인", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				Intent intent = new Intent(MTYUserAtvy.this, MTYMainTabAtvy.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("actions", "reloadAll,closeMenu");
				startActivity(intent);
			}
		});
	}
}
