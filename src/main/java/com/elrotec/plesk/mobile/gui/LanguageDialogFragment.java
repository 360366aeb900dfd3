/*
 * Shows a single-choice language picker built from the LIST_LANGUAGES array, with entry 0 replaced
 * by a default label naming the device's display language. The chosen index goes to an
 * OnLanguageSelectedListener, while picking the current entry just closes the dialog.
 * setSystemDefault can cache the default label beforehand; otherwise onCreateDialog builds the
 * label itself.
 */
package com.elrotec.plesk.mobile.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.elrotec.plesk.mobile.R;

import java.util.Locale;

public class LanguageDialogFragment extends DialogFragment {

    private OnLanguageSelectedListener listener;
    private int curLangInd;
    /**
     * Shared by all instances and stays null until setSystemDefault runs.
     */
    private static String defaultLocalizedStr;

    public static void setSystemDefault(Resources res) {
        // For a default label "Default" and an English locale, this yields "Default (English)".
        defaultLocalizedStr = String.format("%1$s (%2$s)", res.getString(R.string.LABEL_DEFAULT_LANGUAGE), Locale.getDefault().getDisplayLanguage());
    }

    /**
     * curLangInd is kept in the arguments. A fragment recreated by the framework has no listener
     * and takes the settings screen's one in onCreateDialog.
     */
    public static LanguageDialogFragment newInstance(int curLang, OnLanguageSelectedListener listener) {
        LanguageDialogFragment dialogFragment = new LanguageDialogFragment();
        dialogFragment.listener = listener;
        Bundle args = new Bundle();
        args.putInt("curLangInd", curLang);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    public static String langToString(int ind, Resources res) {
        // Index 0 gives only the default label, without the language suffix the dialog shows.
        if (ind == 0)
            return res.getString(R.string.LABEL_DEFAULT_LANGUAGE);
        String[] langs = res.getStringArray(R.array.LIST_LANGUAGES);
        return langs[ind];
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        curLangInd = getArguments().getInt("curLangInd");
        if (listener == null && getActivity() instanceof SettingsActivity)
            listener = ((SettingsActivity) getActivity()).langSelectListener;
        Resources resources = getResources();
        String[] langs = resources.getStringArray(R.array.LIST_LANGUAGES);
        String[] localizedLangs = new String[langs.length];
        if (defaultLocalizedStr == null)
            localizedLangs[0] = String.format("%1$s (%2$s)", resources.getString(R.string.LABEL_DEFAULT_LANGUAGE), Locale.getDefault().getDisplayLanguage());
        else
            localizedLangs[0] = defaultLocalizedStr;
        // Copies every entry after the first, so localizedLangs matches langs in length and order
        // apart from index 0.
        System.arraycopy(langs, 1, localizedLangs, 1, localizedLangs.length - 1);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.LABEL_LANGUAGE);
        builder.setSingleChoiceItems(localizedLangs, curLangInd, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // For any other choice, this code calls the listener and does not dismiss the
                // dialog itself.
                if (which == curLangInd)
                    LanguageDialogFragment.this.dismiss();
                else
                    listener.onLanguageSelected(which);
            }
        });

        return builder.create();
    }

    public interface OnLanguageSelectedListener {
        void onLanguageSelected(int ind);
    }
}
