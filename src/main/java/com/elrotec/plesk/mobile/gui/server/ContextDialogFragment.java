/*
 * Shows a list dialog of actions for one item and reports the chosen action back to a fragment.
 * newInstance packs the item index, the title, the chosen option codes and a reference to the
 * listener fragment into the arguments. onCreateDialog turns the codes into labels and, on a tap,
 * calls onContextMenuClicked on that fragment with the code and the index.
 */
package com.elrotec.plesk.mobile.gui.server;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.elrotec.plesk.mobile.R;

public class ContextDialogFragment extends DialogFragment {
    /**
     * Option codes for the options array; each value is also the position of its label in the
     * resources table, so a new code needs a matching entry at that index.
     */
    public static final int DELETE = 0;
    public static final int EDIT = 1;
    public static final int UPDATE = 2;

    /**
     * Each constant defined here should be associated with resource id from resources array
     */
    private static final int[] resources = {
        R.string.CONTEXT_MENU_DELETE,
        R.string.CONTEXT_MENU_EDIT,
        R.string.MENU_UPDATE
    };

    public static ContextDialogFragment newInstance(Fragment listener, int[] options, String title, int index) {
        ContextDialogFragment f = new ContextDialogFragment();
        Bundle args = new Bundle(1);
        args.putInt("index", index);
        args.putString("title", title);
        args.putIntArray("options", options);
        // Stores a fragment-manager reference to the listener rather than the object itself, so
        // the click handler can look it up again later; the listener must already be added to a
        // fragment manager.
        listener.getFragmentManager().putFragment(args, "listener", listener);

        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Resources res = getResources();
        final int index = getArguments().getInt("index");
        final String title = getArguments().getString("title");
        final int[] options = getArguments().getIntArray("options");
        String[] choice = new String[options.length];
        // Maps each option code to its label in the caller's order, e.g. options {EDIT, DELETE}
        // puts the edit label in row 0 and the delete label in row 1.
        for (int i = 0; i < options.length; i++)
            choice[i] = res.getString(resources[options[i]]);

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(title);

        b.setItems(choice, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row and is turned back into its option code, so in the
                // example above tapping row 0 reports EDIT (1) plus the index given to
                // newInstance; a listener without the interface raises a ClassCastException that
                // names it.
                Fragment listener = getFragmentManager().getFragment(getArguments(), "listener");
                try {
                    ((onContextMenuListener) listener).onContextMenuClicked(options[which], index);
                } catch (ClassCastException e) {
                    throw new ClassCastException(listener.toString() + " must implement ContextDialogFragment.onContextMenuListener");
                }
            }
        });

        return b.create();
    }

    public interface onContextMenuListener {
        void onContextMenuClicked(int option, int index);
    }
}
