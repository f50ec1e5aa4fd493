package com.netflix.nfgsdk.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.netflix.mediaclient.ui.auth.login.RecaptchaDisclaimer;
import com.netflix.mediaclient.ui.auth.login.phone.CountryFlagPicker;
import com.netflix.mediaclient.ui.widget.NetflixTextButton;
import com.netflix.nfgsdk.R;

/**
 * View binding of the login form (layout login_form), included in the login dialog.
 */
public final class LoginFormBinding {
    private final ConstraintLayout rootView;
    /** Email or phone input. */
    public final EditText Request;
    /** Password input. */
    public final EditText ServerError;
    /** Email container. */
    public final View NetworkError;
    /** Password container. */
    public final View Request$ResourceLocationType;
    /** Sign-in button. */
    public final NetflixTextButton AuthFailureError;
    /** Login help button. */
    public final NetflixTextButton ParseError;
    /** Show/hide password toggle. */
    public final NetflixTextButton TimeoutError;
    /** Password inline error. */
    public final TextView values;
    /** Email inline error. */
    public final TextView JSONException;
    public final RecaptchaDisclaimer EventSender;
    /** Alternate sign-in button that reveals the form. */
    public final NetflixTextButton VolleyError;
    public final CountryFlagPicker NoConnectionError;
    /** General help link. */
    public final View valueOf;

    private LoginFormBinding(ConstraintLayout root) {
        rootView = root;
        Request = root.findViewById(R.id.login_email_input);
        ServerError = root.findViewById(R.id.login_password_input);
        NetworkError = root.findViewById(R.id.login_email_container);
        Request$ResourceLocationType = root.findViewById(R.id.login_password_container);
        AuthFailureError = root.findViewById(R.id.login_button);
        ParseError = root.findViewById(R.id.login_help_button);
        TimeoutError = root.findViewById(R.id.login_password_toggle);
        values = root.findViewById(R.id.login_password_error);
        JSONException = root.findViewById(R.id.login_email_error);
        EventSender = root.findViewById(R.id.login_recaptcha_disclaimer);
        VolleyError = root.findViewById(R.id.login_alternate_button);
        NoConnectionError = root.findViewById(R.id.login_country_picker);
        valueOf = root.findViewById(R.id.login_general_help);
    }

    public ConstraintLayout ParseError() {
        return rootView;
    }

    public static LoginFormBinding bind(View root) {
        return new LoginFormBinding((ConstraintLayout) root);
    }
}
