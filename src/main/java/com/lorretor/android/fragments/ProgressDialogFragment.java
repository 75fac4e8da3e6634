/*
 * Shows an indeterminate ProgressDialog. newInstance stores the title, message and cancel flag in
 * the fragment's argument Bundle and onCreateDialog reads them back, so they survive the framework
 * recreating the fragment.
 */
package com.lorretor.android.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {

    /**
     * The framework recreates fragments through this public no-argument constructor, which is why
     * settings travel in the arguments.
     */
    public ProgressDialogFragment(){}

    public static ProgressDialogFragment newInstance(String title, String message, boolean cancelable){
        ProgressDialogFragment frag = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("cancelable", cancelable);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        boolean cancelable = getArguments().getBoolean("cancelable");

        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(title);
        // Set on the fragment rather than the dialog, since DialogFragment applies its own
        // cancelable flag to the dialog it shows.
        setCancelable(cancelable);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        return progressDialog;
    }

}
