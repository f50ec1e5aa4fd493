package com.netflix.nfgsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netflix.nfgsdk.R;

/**
 * View binding of the login dialog (layout login_dialog) with its included form.
 */
public final class LoginDialogBinding {
    private final View rootView;
    /** The progress container shown while signing in. */
    public final View submitView;
    /** The progress status text. */
    public final TextView statusText;
    /** The included login form. */
    public final LoginFormBinding loginForm;

    private LoginDialogBinding(View rootView, View submitView, TextView statusText, LoginFormBinding form) {
        this.rootView = rootView;
        this.submitView = submitView;
        this.statusText = statusText;
        this.loginForm = form;
    }

    public View getRoot() {
        return rootView;
    }

    /** Inflates the layout without attaching it to the parent. */
    public static LoginDialogBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        View root = inflater.inflate(R.layout.login_dialog, parent, false);
        return new LoginDialogBinding(root,
                root.findViewById(R.id.login_submit_view),
                root.findViewById(R.id.login_status_text),
                LoginFormBinding.bind(root.findViewById(R.id.login_form)));
    }
}
