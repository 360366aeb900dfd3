/*
 * Edits a local copy of a remote text file and uploads it back over FTP. onCreate loads the text
 * from the intent's data URI, applies the stored word-wrap layout and reads the web space's FTP
 * credentials. Saving writes the text to the local file and starts an FTPUploadFileOperation,
 * whose observer is attached in onResume and detached in onStop. Leaving through back, up or
 * cancel first writes the text, then compares its MD5 with the static
 * FileManagerFragment.checksumForFile and asks the user when they differ; a null checksum skips
 * the check. A successful upload replaces that checksum, so a later exit sees the file as
 * unchanged.
 */
package com.elrotec.plesk.mobile.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.app.NavUtils;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.logic.WebSpace;
import com.elrotec.plesk.mobile.network.FTPClientOperation;
import com.elrotec.plesk.mobile.network.FTPUploadFileOperation;
import com.elrotec.plesk.mobile.network.MyError;
import com.elrotec.plesk.mobile.utils.FilesUtils;
import com.elrotec.plesk.mobile.utils.FirebaseEvents;

import java.io.File;

public class FileEditorActivity extends Activity {
    private SharedPreferences prefs;
    private EditText text;
    private HorizontalScrollView horizScroll;
    private ScrollView verticalScroll;
    private FTPUploadFileOperation uploadFileOper;
    private String ftpLogin;
    private String ftpPassword;

    /**
     * One observer instance is reused across uploads and resumes, so reattaching it never creates
     * a second handler.
     */
    private FTPClientOperation.DataObserver<File> uploadFileObserver = new FTPClientOperation.DataObserver<File>() {

        @Override
        public boolean onChange(File file) {
            Toast.makeText(FileEditorActivity.this, R.string.DIALOG_SUCCESS_SAVE_FILE,
                    Toast.LENGTH_SHORT).show();
            // Storing the hash of the uploaded file makes the exit checks compare equal until the
            // text is edited again, so no unsaved-changes dialog appears right after a save.
            FileManagerFragment.checksumForFile = Utils.getMD5HashForFile(file);
            // Also drops the file's name from App's asyncFiles.
            App.getInstance().asyncFiles.remove(file.getName());

            return true;
        }

        @Override
        public boolean onFail(MyError error) {
            showError(error);

            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);
        setContentView(R.layout.activity_file_editor);

        text = (EditText) findViewById(R.id.editor_text);
        horizScroll = (HorizontalScrollView) findViewById(R.id.editor_horizontal_scroll);
        verticalScroll = (ScrollView) findViewById(R.id.editor_scroll);

        prefs = getSharedPreferences("editor", MODE_PRIVATE);
        // Word wrap defaults to on. The layout nests the text inside a horizontal scroll inside
        // the vertical one. Wrapping unhooks both and puts the text straight into the vertical
        // scroll, so lines are wrapped to the screen width. Each view is removed from its parent
        // before addView, because Android rejects adding a view that still has a parent.
        if (prefs.getBoolean("word_wrap", true)) {
            horizScroll.removeView(text);
            verticalScroll.removeView(horizScroll);
            verticalScroll.addView(text);
        }

        Uri uri = getIntent().getData();
        // Also sets RESULT_OK with the original intent as the activity result.
        readFile(uri);

        getActionBar().setTitle(getIntent().getExtras().getString("ftp_file_name"));
        getActionBar().setSubtitle(getIntent().getExtras().getString("ftp_path"));
        FileManagerFragment.openInMyEditor = true;

        // Read again after recreation too: the credentials are not kept in the saved state.
        WebSpace webSpace = App.getInstance().getCurrentAccount().
                getWebSpaceByID(getIntent().getExtras().
                        getInt("webSpaceId"));

        ftpLogin = webSpace.getFtpLogin();
        ftpPassword = webSpace.getFtpPassword();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The operation is null until the first save, so a fresh activity has nothing to reattach.
        if (uploadFileOper != null) {
            uploadFileOper.setDataObserver(uploadFileObserver);
        }
    }

    /**
     * The observer is detached while stopped so upload results are not delivered to a stopped
     * activity; onResume attaches it again.
     */
    public void onStop() {
        super.onStop();
        if (uploadFileOper != null) {
            uploadFileOper.removeDataObserver();
        }
    }

    @Override
    public void onBackPressed() {
        // The local file is overwritten with the current text before the comparison, whichever
        // choice the user makes in the dialog that may follow.
        if (FileManagerFragment.checksumForFile == null) {
            hideKeyboard();

            NavUtils.navigateUpFromSameTask(this);
        } else {
            Uri uri = getIntent().getData();
            writeFile(uri);

            String md5 = Utils.getMD5HashForFile(FilesUtils.createFileFromUri(this, getIntent().getData()));
            // The comparison ignores case, so "ABC1…" and "abc1…" count as the same digest; any
            // real difference in content opens the dialog.
            if (!FileManagerFragment.checksumForFile.equalsIgnoreCase(md5)) {
                showChangedFileDialog();
            } else {
                hideKeyboard();
                NavUtils.navigateUpFromSameTask(this);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.file_editor_menu, menu);
        // The checkbox mirrors the stored preference, using the same default of true as onCreate.
        menu.findItem(R.id.file_editor_word_wrap).setChecked(prefs.getBoolean("word_wrap", true));

        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.file_editor_save:
                Uri uri = getIntent().getData();
                // The upload sends the local file, so a text that could not be written there is
                // not sent as saved.
                if (writeFile(uri)) {
                    uploadFileOnFtp();
                } else {
                    Utils.showError(FileEditorActivity.this, R.string.DIALOG_UNAVAILABLE_FTP_OPERATION);
                }

                FirebaseEvents.logEvent("save_file", "Android: UI_FilesEditor",
                        "Save file", "my editor menu");

                return true;
            case android.R.id.home:
                // Same write-then-compare flow as onBackPressed, for the action bar's up arrow.
                if (FileManagerFragment.checksumForFile == null) {
                    hideKeyboard();
                    NavUtils.navigateUpFromSameTask(this);
                } else {
                    Uri uriForCompareChecksums = getIntent().getData();
                    writeFile(uriForCompareChecksums);

                    String md5 = Utils.getMD5HashForFile(FilesUtils.createFileFromUri(this, getIntent().getData()));
                    if (!FileManagerFragment.checksumForFile.equalsIgnoreCase(md5)) {
                        showChangedFileDialog();
                    } else {
                        hideKeyboard();
                        NavUtils.navigateUpFromSameTask(this);
                    }
                }

                return true;
            case R.id.file_editor_cancel:
                // Same comparison as back, but a difference opens the stricter loss-of-changes
                // dialog instead of the save/discard one.
                if (FileManagerFragment.checksumForFile == null) {
                    hideKeyboard();
                    NavUtils.navigateUpFromSameTask(this);
                } else {
                    Uri cancelUri = getIntent().getData();
                    writeFile(cancelUri);
                    String cancelMd5 = Utils.getMD5HashForFile(FilesUtils.createFileFromUri(this, getIntent().getData()));
                    if (!FileManagerFragment.checksumForFile.equalsIgnoreCase(cancelMd5)) {
                        showCancelEditFileDialog();
                    } else {
                        hideKeyboard();
                        NavUtils.navigateUpFromSameTask(this);
                    }
                }

                return true;
            case R.id.file_editor_word_wrap:
                // Toggles the check first and persists the new state, then rebuilds the view
                // nesting to match it.
                item.setChecked(!item.isChecked());
                savePreferences(item.isChecked());

                if (item.isChecked()) {
                    horizScroll.removeView(text);
                    verticalScroll.removeView(horizScroll);
                    verticalScroll.addView(text);

                    FirebaseEvents.logEvent("set_settings", "Android: UI_FilesEditor",
                            "Set settings", "word wrap");
                } else {
                    // Reverses the wrap layout: vertical scroll, then horizontal scroll, then
                    // text, so long lines scroll sideways.
                    verticalScroll.removeView(text);
                    verticalScroll.addView(horizScroll);
                    horizScroll.addView(text);

                    FirebaseEvents.logEvent("set_settings", "Android: UI_FilesEditor",
                            "Set settings", "not word wrap");
                }

                // Moving the EditText between parents drops its focus, so focus is requested
                // again.
                text.requestFocus();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showChangedFileDialog() {
        AlertDialog.Builder alertDialogBuilder;

        // The custom dialog style is applied only on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialogBuilder = new AlertDialog.Builder(this, R.style.CustomAlertDialogStyle);
        } else {
            alertDialogBuilder = new AlertDialog.Builder(this);
        }

        alertDialogBuilder.setMessage(R.string.DIALOG_FILE_CHANGED)
                .setCancelable(true)
                .setPositiveButton(R.string.BUTTON_SAVE,
                        new DialogInterface.OnClickListener() {
                            // Save starts no upload. It leaves with the local file already written
                            // and checksumForFile untouched, so the stored hash still differs from
                            // the file.
                            public void onClick(DialogInterface dialog, int id) {
                                hideKeyboard();
                                NavUtils.navigateUpFromSameTask(FileEditorActivity.this);

                                FirebaseEvents.logEvent("save_file", "Android: UI_FilesEditor",
                                        "Save file", "my editor dialog");
                            }
                        })
                .setNegativeButton(R.string.BUTTON_DISCARD_CHANGES,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Clearing the shared checksum makes later exit checks take the
                                // null path and leave without comparing.
                                FileManagerFragment.checksumForFile = null;
                                hideKeyboard();
                                NavUtils.navigateUpFromSameTask(FileEditorActivity.this);

                                FirebaseEvents.logEvent("discard_changes", "Android: UI_FilesEditor",
                                        "Discard changes", "my editor dialog");
                            }
                        })
                .setNeutralButton(R.string.BUTTON_CANCEL, new DialogInterface.OnClickListener() {
                    // Neutral button only closes the dialog and keeps the editor open.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void showCancelEditFileDialog() {
        AlertDialog.Builder alertDialogBuilder;

        alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setMessage(R.string.DIALOG_LOSS_OF_CHANGES)
                .setCancelable(false)
                .setPositiveButton(R.string.BUTTON_OK,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                FileManagerFragment.checksumForFile = null;
                                hideKeyboard();
                                NavUtils.navigateUpFromSameTask(FileEditorActivity.this);

                                FirebaseEvents.logEvent("discard_changes", "Android: UI_FilesEditor",
                                        "Discard changes", "cancel editing dialog");
                            }
                        })
                .setNegativeButton(R.string.BUTTON_CANCEL,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void uploadFileOnFtp() {
        // A new operation is created for each save and replaces the field, so onResume and onStop
        // act on the latest one. The host comes from the "hostname" extra and the credentials from
        // onCreate.
        uploadFileOper = new FTPUploadFileOperation(getIntent().getExtras().getString("hostname"), ftpLogin, ftpPassword);
        // Attached at once because the activity is in the foreground when the user saves.
        uploadFileOper.setDataObserver(uploadFileObserver);

        uploadFileOper.setWorkingDirectory(getIntent().getExtras().getString("ftp_dir"));
        // Sends the local file under the remote name "ftp_file_name" into the "ftp_dir" working
        // directory.
        uploadFileOper.setFile(FilesUtils.createFileFromUri(this, getIntent().getData()),
                getIntent().getExtras().getString("ftp_file_name"));
        uploadFileOper.executeFTPOperation();
    }

    private void showError(MyError error) {
        // Connection failures get a server-unavailable message; every other error type gets the
        // operation-failed message, both with the error details.
        if (error.type == MyError.CONNECT_ERROR) {
            Utils.showError(FileEditorActivity.this, R.string.DIALOG_UNAVAILABLE_FTP_SERVER, error.details);
        } else {
            Utils.showError(FileEditorActivity.this, R.string.DIALOG_UNAVAILABLE_FTP_OPERATION, error.details);
        }
    }

    private void readFile(Uri uri) {
        String data = FilesUtils.readDataFromUri(this, uri);
        text.setText(data);
        setResult(RESULT_OK, getIntent());
    }

    public boolean writeFile(Uri uri) {
        // Returns FilesUtils' success flag; only the save action acts on it.
        return FilesUtils.writeToFile(this,uri, text.getText().toString());
    }

    private void savePreferences(boolean wordWrap) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("word_wrap", wordWrap);
        // apply writes to disk in the background, so the toggle does not wait for storage.
        editor.apply();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the EditText's window token, so it works without a clicked view.
        imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
    }
}
