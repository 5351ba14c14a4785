/*
 * Signs the coach in and then moves on to the navigation drawer activity. onCreate first installs
 * a persistent cookie store on the shared HTTP client. It then checks the saved preferences for an
 * account id and skips the form if one is there. Otherwise signIn posts the typed email and
 * password to users/sign_in. On success the Session takes the token from the reply headers and the
 * account from the body, saves them to preferences and refreshes the current team before the
 * drawer opens.
 */
package com.brisavik.isoccercoach;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Signs the coach in. A stored account goes straight on to the drawer.
 */
public class LoginActivity extends Activity {

    protected EditText mEmailEditText;
    protected EditText mPasswordEditText;
    protected Button mLoginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The store must be set before any request, including the early jump to the drawer, so
        // that later requests carry the cookies saved from an earlier sign-in.
        ISHttpClient.setCookieStore(new PersistentCookieStore(getApplicationContext()));

        // -1 means no account is stored. The stored preferences decide, since a logout clears
        // them but leaves the in-memory Session as it was.
        if (getSharedPreferences(Session.PREFS_NAME, 0).getInt("accountId", -1) != -1) {
            // Leaving before setContentView means the form is never built when an account is
            // stored.
            openNavDrawer();
            return;
        }

        setContentView(R.layout.activity_login);
        mEmailEditText = (EditText) findViewById(R.id.login_email);
        mPasswordEditText = (EditText) findViewById(R.id.login_password);
        mLoginButton = (Button) findViewById(R.id.login_button);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    public void signIn() {
        String email = mEmailEditText.getText().toString();
        String password = mPasswordEditText.getText().toString();
        // Empty fields are caught here without a request; input of only spaces still goes to the
        // server.
        if (email.equals("") || password.equals("")) {
            Toast.makeText(getApplicationContext(), "Please enter your email and password", Toast.LENGTH_SHORT).show();
            return;
        }

        RequestParams params = new RequestParams();
        params.add("user[email]", email);
        params.add("user[password]", password);
        ISHttpClient.post("users/sign_in", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject account) {
                Session session = Session.getInstance(getApplicationContext());
                session.setTokenFromHeaders(headers);
                session.loadAccountFromDict(account);
                // The account is loaded from this reply before the save, so the preferences get
                // this account rather than whatever Session held before.
                session.saveSessionToUserPrefs();
                session.updateCurrentTeamSession();
                openNavDrawer();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(getApplicationContext(), "Sign in failed, please check your email and password", Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected void openNavDrawer() {
        startActivity(new Intent(this, NavDrawerActivity.class));
        // finish takes the login screen off the back stack, so Back from the drawer does not
        // return to the form.
        finish();
    }
}
