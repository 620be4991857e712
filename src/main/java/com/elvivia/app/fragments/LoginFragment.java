/*
 * Login screen that checks the credentials with the API and stores them in preferences when the
 * check succeeds. The login button is enabled only while both trimmed fields are longer than three
 * characters. Tapping it clears the error text and runs the API call through load; failures reach
 * onException, which shows the message. Navigation is hidden while this view exists and shown
 * again when it is destroyed. Back finishes the whole activity.
 */
package com.elvivia.app.fragments;

import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.peldelio.framework.Progress;
import com.peldelio.framework.Tracking;
import com.peldelio.framework.fragments.KeyUpHandler;
import com.elvivia.app.BaseFragment;
import com.elvivia.app.Preferences;
import com.elvivia.app.R;
import com.elvivia.app.api.API;
import com.elvivia.app.models.Login;

import javax.inject.Inject;

public class LoginFragment extends BaseFragment implements Tracking.Trackable, KeyUpHandler {
	@Inject
	private API api;
	@Inject
	private Preferences preferences;

	public LoginFragment() {
		setLayoutId(R.layout.login);
		setAddToBackStack(false);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			getFragmentActivity().finish();
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onCreateView() {
		super.onCreateView();

		getFragmentActivity().hideNavigation();

		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Both trimmed fields need at least four characters; a four-character username
				// with the password "abc" keeps the button disabled.
				boolean enabled = ui.id(R.id.UsernameEdit).getText().toString().trim().length() > 3 && ui.id(R.id.PasswordEdit).getText().toString().trim().length() > 3;
				ui.id(R.id.LoginButton).enabled(enabled);
			}
		};
		ui.id(R.id.UsernameEdit).as(EditText.class).addTextChangedListener(textWatcher);
		// Prefills the stored username; the password field is not prefilled here.
		ui.id(R.id.UsernameEdit).text(preferences.getLoginUsername());

		ui.id(R.id.PasswordEdit).as(EditText.class).addTextChangedListener(textWatcher);

		ui.id(R.id.LoginButton).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onClearException();

				load(new LoaderCallback() {
					Login login;

					@Override
					public void onLoad() throws Exception {
						login = new Login(ui.id(R.id.UsernameEdit).getText().toString().trim(), ui.id(R.id.PasswordEdit).getText().toString().trim());
						api.login(login);

						// Credentials are saved only after api.login returns without throwing.
						preferences.setLogin(login);
					}

					@Override
					public void onLoaded() {
					}
				});
			}
		});

		ui.id(R.id.RegisterButton).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Registration and password recovery open as web pages through the activity's URI
				// handling, with the app language passed as the store parameter.
				getFragmentActivity().handleUri(Uri.parse(String.format("%s/customer/account/create/?___store=%s", "https://www.mediashop.example", getApp().getLanguage())));
			}
		});

		ui.id(R.id.ForgetPasswordButton).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getFragmentActivity().handleUri(Uri.parse(String.format("%s/customer/account/forgotpassword/?___store=%s", "https://www.mediashop.example", getApp().getLanguage())));
			}
		});
	}

	@Override
	protected void onShowView() {
		// Opens the soft keyboard on the username field every time the view is shown.
		Progress.showSoftInput(ui.id(R.id.UsernameEdit).getView());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		getFragmentActivity().showNavigation();
	}

	@Override
	public void onException(Throwable ex) {
		ui.id(R.id.ExceptionText).text(ex.getMessage());
		ui.id(R.id.ExceptionText).visible();
	}

	@Override
	public void onClearException() {
		// Uses invisible rather than gone, so the layout keeps the error text's space.
		ui.id(R.id.ExceptionText).invisible();
	}

	@Override
	public String getTrackingKey() {
		return "login";
	}
}
