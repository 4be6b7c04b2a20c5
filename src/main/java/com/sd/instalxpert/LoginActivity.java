/*
 * Signs the user in with two chained Volley requests. The first gets an OAuth access token and
 * stores it in session preferences. The second sends brand, platform, email and password, and its
 * user id and token are stored before BaseActivity opens. When a user id is already stored, the
 * screen goes straight on to BaseActivity and passes along any non-empty detailUrl extra. While
 * requests run, the progress bar shows and the button is disabled, and each failure path shown
 * hides the bar and enables the button again.
 */
package com.sd.instalxpert;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sd.instalxpert.base.App;
import com.sd.instalxpert.dataModel.OauthToken;
import com.sd.instalxpert.dataModel.TokenModel;
import com.sd.instalxpert.network.ApiRequests;
import com.sd.instalxpert.utils.SessionPreferences;

import me.leolin.shortcutbadger.ShortcutBadger;

public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";
    private static final String LOGOUT_URL = Constants.BASE_URL + "es/c/portal/logout";

    private Button loginButton;
    private EditText emailEditText;
    private TextInputEditText passwordEditText;
    private ProgressBar mProgressBar;

    private Context ctx;
    /**
     * The link to open after login. It is taken from the intent extras only when a session already
     * exists, and passed on only when it is non-empty.
     */
    private String detailUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        ctx = this;
        // Opening this screen clears the launcher icon badge count.
        ShortcutBadger.removeCount(ctx);

        mProgressBar = findViewById(R.id.progressBar_main);

        // KEY_USER_ID is written only after a successful login in setTokenModel; when it is empty,
        // the session data is wiped, all but a pending link saved by BaseActivity.
        if(App.getSessionPreferences().getString(SessionPreferences.KEY_USER_ID, "").equals("")) {
            // No hay ninguna sesión iniciada
            String pendingUrl = App.getSessionPreferences().getString(SessionPreferences.KEY_DETAIL_URL, "");
            App.getSessionPreferences().clear();
            App.getSessionPreferences().put(SessionPreferences.KEY_DETAIL_URL, pendingUrl);
        } else {
            if (getIntent().getExtras()!= null) {
                // Only the first "detailUrl" extra with a non-empty value is kept.
                for (String key : getIntent().getExtras().keySet()) {
                    if(key.equals("detailUrl") && !getIntent().getExtras().getString(key).equals("")){
                        detailUrl = getIntent().getExtras().getString(key);

                        break;
                    }
                }
            }

            Intent intent = new Intent(this, BaseActivity.class);
            if(!detailUrl.equals(""))
                intent.putExtra("detailUrl", detailUrl);
            startActivity(intent);
            // finish does not end onCreate, so the form views and the click listener below are
            // still set up on this path.
            finish();
        }

        emailEditText = findViewById(R.id.email_edittext);
        passwordEditText = findViewById(R.id.password_edittext);

        loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgress();
                // The button stays disabled until a response or a validation failure turns it back
                // on, which stops a second tap from sending the same requests again.
                loginButton.setEnabled(false);
                doLogin(emailEditText.getText().toString(), passwordEditText.getText().toString());
            }
        });


    }



    private void doLogin(String email, String password){
        if(!checkFields(email, password)) {
            hideProgress();
            loginButton.setEnabled(true);
            Toast.makeText(this, "Por favor, rellena los campos email y contrase\u00f1a", Toast.LENGTH_SHORT).show();
        } else {
            requestAccessToken();
        }
    }

    /**
     * Returns false when either field is empty or holds only whitespace, so "  " is rejected.
     */
    private boolean checkFields(String email, String password) {
        boolean ret = true;
        if (email.isEmpty() || password.isEmpty()
                || email.trim().length() == 0 || password.trim().length() == 0) {
            ret = false;
        }
        return ret;
    }

    private void requestAccessToken(){
        // The token request uses grant type password with the fixed credentials and scope "read"
        // shown here, not the user's form input. The form's email and password go in the second
        // request. Requests are tagged with TAG.
        App.addRequest(ApiRequests.getAccessToken("password", "YOUR_API_USERNAME", "YOUR_API_PASSWORD",
                "YOUR_OAUTH_CLIENT_ID", "YOUR_OAUTH_CLIENT_SECRET", "read",
                new Response.Listener<OauthToken>() {
                    @Override
                    public void onResponse(OauthToken oauthTokenObject) {
                        setAccessTokenData(oauthTokenObject);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // String.valueOf turns a null error message into the text "null" instead
                        // of passing null to the log.
                        Log.d("====", String.valueOf(error.getMessage()));
                        hideProgress();
                        loginButton.setEnabled(true);
                    }
                }),
                TAG);
    }

    private void setAccessTokenData(@NonNull OauthToken oauthTokenObject){
        // An access token that is null or empty counts as a failure, and no login request is sent.
        if(oauthTokenObject.getAccess_token() == null || oauthTokenObject.getAccess_token().equals("")){
            hideProgress();
            loginButton.setEnabled(true);
            Log.d(TAG, "Ha ocurrido un error al obtener el access token");
        } else {
            App.getSessionPreferences().put(SessionPreferences.KEY_ACCESS_TOKEN, oauthTokenObject.getAccess_token());

            // Email and password are read from the fields again here, so the request uses whatever
            // the fields hold when the token arrives.
            App.addRequest(ApiRequests.login(BuildConfig.brand, "android", emailEditText.getText().toString(),
                    passwordEditText.getText().toString(),
                    new Response.Listener<TokenModel>() {
                        @Override
                        public void onResponse(TokenModel tokenModelObject) {
                            setTokenModel(tokenModelObject);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            hideProgress();
                            loginButton.setEnabled(true);
                        }
                    }),
                    TAG);

            // This log line runs as soon as the login request is queued, before any reply comes
            // back.
            Log.d(TAG, "Access token received");
        }
    }

    private void setTokenModel(@NonNull TokenModel tokenModelObject){
        Log.d("====", "=====" + tokenModelObject);
        // Only the exact result "ERROR" counts as a failure, and the server's message is shown.
        // Any other result is treated as success.
        if(tokenModelObject.getResult().equals("ERROR")){
            hideProgress();
            loginButton.setEnabled(true);
            Toast.makeText(this, tokenModelObject.getResultMessage(), Toast.LENGTH_SHORT).show();
        } else {
            hideProgress();
            loginButton.setEnabled(true);
            // Storing KEY_USER_ID makes onCreate skip the form and forward to BaseActivity on
            // later launches.
            App.getSessionPreferences().put(SessionPreferences.KEY_USER_ID, tokenModelObject.getUserId());
            App.getSessionPreferences().put(SessionPreferences.KEY_USER_TOKEN, tokenModelObject.getToken());
            Intent intent = new Intent(this, BaseActivity.class);
            if(!detailUrl.equals(""))
                intent.putExtra("detailUrl", detailUrl);
            startActivity(intent);
            finish();
        }

    }

    // --------------- PROGRESS BAR -------------------
    public void showProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        mProgressBar.setVisibility(View.GONE);
    }
}
