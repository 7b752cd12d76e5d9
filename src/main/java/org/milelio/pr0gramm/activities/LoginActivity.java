/*
 * Login screen with two panels in one layout: a login form and a password-reset email form. The
 * forgot link and the back button toggle which panel is shown. The login button passes the typed
 * credentials and the progress bar to a Login task. The send button starts a PasswordReset task
 * with the typed email. showResetAnswer is public so code holding this activity can show the reset
 * outcome in the resetanswer view.
 */
package org.milelio.pr0gramm.activities;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.milelio.pr0gramm.R;
import org.milelio.pr0gramm.api.poster.Login;
import org.milelio.pr0gramm.api.poster.PasswordReset;

public class LoginActivity extends AppCompatActivity {
	/**
	 * This is set at construction and again in onCreate, and the login listener uses it to hand
	 * the activity to the Login task.
	 */
	private LoginActivity instance = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_main);

		instance = this;

		TextView login_but 			= (TextView) findViewById(R.id.login_but);
		final EditText username 	= (EditText) findViewById(R.id.username);
		final EditText password 	= (EditText) findViewById(R.id.password);
		final ProgressBar progressbar = (ProgressBar) findViewById(R.id.progressbar);

		// The spinner starts tinted orange, and the login click re-tints it grey just before
		// making it visible.
		progressbar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.pro_orange), PorterDuff.Mode.SRC_IN);

		TextView forgot_password 	= (TextView) findViewById(R.id.forgot_password);
		TextView forgot_but 		= (TextView) findViewById(R.id.forgot_but);
		TextView forgot_back 		= (TextView) findViewById(R.id.forgot_back);

		/* Listener */

        /*
            Login Button
         */
		login_but.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String user = username.getText().toString();
				final String pass = password.getText().toString();

				progressbar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(LoginActivity.this, R.color.pro_grey_text), PorterDuff.Mode.SRC_IN);
				progressbar.setVisibility(View.VISIBLE);
				// The progress bar is passed along so the task can drive it once the request runs;
				// it is made visible here first.
				new Login(instance, user, pass, progressbar).execute();
			}
		});

        /*
            <ForgetPassword>
         */
        /*
            forget password link
         */
		forgot_password.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hiding the login container and showing the email container swaps panels in place
				// without a new screen.
				findViewById(R.id.login_container).setVisibility(View.GONE);
				findViewById(R.id.email_container).setVisibility(View.VISIBLE);
			}
		});

        /*
            send mail button
         */
		forgot_but.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = ((EditText) findViewById(R.id.email)).getText().toString();
				// The email is sent exactly as typed, with no format check in this activity.
				new PasswordReset(LoginActivity.this, email).execute();
			}
		});

        /*
            back button
         */
		forgot_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.login_container).setVisibility(View.VISIBLE);
				findViewById(R.id.email_container).setVisibility(View.GONE);
			}
		});
        /*
            </ForgetPassword>
         */
	}

	/**
	 * true shows the resetSuccessfull string, and false shows resetError, in the same resetanswer
	 * view.
	 */
	public void showResetAnswer(boolean succesfull) {
		TextView answer = (TextView)findViewById(R.id.resetanswer);

		if (succesfull) {
			answer.setText(getString(R.string.resetSuccessfull));
		} else {
			answer.setText(getString(R.string.resetError));
		}

	}
}
