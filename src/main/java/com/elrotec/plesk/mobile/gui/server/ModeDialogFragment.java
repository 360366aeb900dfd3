/*
 * Shows a single-choice list of mode labels with the current one preselected, and reports a
 * different choice to a listener fragment. The listener is not held in a field: its reference is
 * saved into the arguments through the fragment manager and looked up again on each click. Picking
 * the item that is already current only closes the dialog.
 */
package com.elrotec.plesk.mobile.gui.server;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.elrotec.plesk.mobile.R;

public class ModeDialogFragment extends DialogFragment {

    public interface OnModeSelectedListener {
        public void onModeSelected(int which);
    }

    public static ModeDialogFragment newInstance(int curModeInd, String[] modes, Fragment listener) {
        ModeDialogFragment fragment = new ModeDialogFragment();
        Bundle args = new Bundle();
        args.putInt("curModeInd", curModeInd);
        args.putStringArray("modes", modes);
        // Stores the listener's fragment reference in the Bundle, so the listener must be attached
        // to a fragment manager when this is called.
        listener.getFragmentManager().putFragment(args, "listener", listener);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] modes = getArguments().getStringArray("modes");
        final int curModeInd = getArguments().getInt("curModeInd", 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.LABEL_MODE);
        builder.setSingleChoiceItems(modes, curModeInd, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reselecting the current index sends no callback.
                if (which == curModeInd) {
                    dismiss();
                } else {
                    // The listener is resolved at click time from the saved key, so it is the
                    // instance the fragment manager currently holds under it.
                    Fragment listener = getFragmentManager().getFragment(getArguments(), "listener");
                    try {
                        ((OnModeSelectedListener) listener).onModeSelected(which);
                        dismiss();
                    } catch (ClassCastException e) {
                        // Rethrows with a message naming the listener that lacks the interface.
                        throw new ClassCastException(listener.toString() +
                                " must implement ModeDialogFragment.OnModeSelectedListener");
                    }
                }
            }
        });
        return builder.create();
    }
}
