/*
 * Holds the form's views, each found once in the constructor by findViewById below the
 * ConstraintLayout root that bind receives. None of these lookups is checked, so an id missing
 * from the layout leaves its field null with no error until the field is used. LoginDialogBinding
 * builds this class with bind on the view it finds as login_form.
 */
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
    public final EditText emailInput;
    /** Password input. */
    public final EditText passwordInput;
    /** Email container. */
    public final View emailContainer;
    /** Password container. */
    public final View passwordContainer;
    /** Sign-in button. */
    public final NetflixTextButton loginButton;
    /** Login help button. */
    public final NetflixTextButton helpButton;
    /** Show/hide password toggle. */
    public final NetflixTextButton passwordToggle;
    /** Password inline error. */
    public final TextView passwordError;
    /** Email inline error. */
    public final TextView emailError;
    public final RecaptchaDisclaimer recaptchaDisclaimer;
    /** Alternate sign-in button that reveals the form. */
    public final NetflixTextButton alternateLoginButton;
    public final CountryFlagPicker countryFlagPicker;
    /** General help link. */
    public final View generalHelpLink;

    /**
     * Each findViewById result is cast to its field's type on assignment, so a view of another
     * class under one of these ids throws ClassCastException here.
     */
    private LoginFormBinding(ConstraintLayout root) {
        rootView = root;
        emailInput = root.findViewById(R.id.login_email_input);
        passwordInput = root.findViewById(R.id.login_password_input);
        emailContainer = root.findViewById(R.id.login_email_container);
        passwordContainer = root.findViewById(R.id.login_password_container);
        loginButton = root.findViewById(R.id.login_button);
        helpButton = root.findViewById(R.id.login_help_button);
        passwordToggle = root.findViewById(R.id.login_password_toggle);
        passwordError = root.findViewById(R.id.login_password_error);
        emailError = root.findViewById(R.id.login_email_error);
        recaptchaDisclaimer = root.findViewById(R.id.login_recaptcha_disclaimer);
        alternateLoginButton = root.findViewById(R.id.login_alternate_button);
        countryFlagPicker = root.findViewById(R.id.login_country_picker);
        generalHelpLink = root.findViewById(R.id.login_general_help);
    }

    /**
     * Returns the same view that bind was given, typed as ConstraintLayout.
     */
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * The cast rejects a root that is not a ConstraintLayout with ClassCastException. A null root
     * passes the cast and fails at the first findViewById in the constructor.
     */
    public static LoginFormBinding bind(View root) {
        return new LoginFormBinding((ConstraintLayout) root);
    }
}
