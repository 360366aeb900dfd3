/*
 * Browses a web space's remote FTP directories and lets the user open, edit, create, rename and
 * delete files there. Each action goes through an FTP operation object, mostly those built in
 * initOperations, and results come back through the DataObserver fields, which redraw the list or
 * re-run the listing. To edit, a remote file is downloaded to a cache file named from a hash of
 * its path, an editor intent is started, and on return onResume compares a checksum of that copy
 * with one taken before launch to decide whether to upload it. Copies whose save failed stay
 * listed by cache name in the app-wide asyncFiles collection, so the list can mark them and offer
 * sync or discard later. selectedFtpFile, isEditFile and the static checksumForFile and
 * openInMyEditor carry this state between the steps.
 */
package com.elrotec.plesk.mobile.gui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.logic.Account;
import com.elrotec.plesk.mobile.logic.FtpFile;
import com.elrotec.plesk.mobile.logic.HasStatus;
import com.elrotec.plesk.mobile.logic.WebSpace;
import com.elrotec.plesk.mobile.network.FTPClientOperation;
import com.elrotec.plesk.mobile.network.FTPCreateDirectoryOperation;
import com.elrotec.plesk.mobile.network.FTPDeleteFileOperation;
import com.elrotec.plesk.mobile.network.FTPDownloadFileOperation;
import com.elrotec.plesk.mobile.network.FTPGetFilesOperation;
import com.elrotec.plesk.mobile.network.FTPRenameFileOperation;
import com.elrotec.plesk.mobile.network.FTPUploadFileOperation;
import com.elrotec.plesk.mobile.network.MyError;
import com.elrotec.plesk.mobile.network.ProgressFTPObserver;
import com.elrotec.plesk.mobile.utils.DLog;
import com.elrotec.plesk.mobile.utils.FirebaseEvents;
import com.elrotec.plesk.mobile.utils.IntentsUtils;

import java.io.File;
import java.util.ArrayList;

public class FileManagerFragment extends Fragment implements OnBackPressedInterceptor, FileManagerAdapter.FileManagerProvider {

    /**
     * Shared request code for the dialogs that create a directory, create a file or rename an
     * entry.
     */
    private static final int REQUEST_CODE_ADD_FILE = 0;

    private String hostname;
    private String ftpLogin;
    private String ftpPassword;
    private WebSpace webSpace;
    /**
     * Starting directory for the first listing: the siteName argument on a fresh start, or the
     * saved working directory after recreation; only initOperations reads it.
     */
    private String targetDirectory;

    /**
     * Checksum of the local copy, taken just before an editable file's editor opens; null means a
     * read-only open or no baseline yet. Being static, it is shared by every instance and survives
     * recreation of the fragment.
     */
    public static String checksumForFile;

    /**
     * These operations stay null until initOperations runs, which after a restore waits for fresh
     * account data.
     */
    private FTPDownloadFileOperation downloadFileOperation;
    private FTPUploadFileOperation uploadFileOperation;
    private FTPCreateDirectoryOperation createDirectoryOperation;
    private FTPRenameFileOperation renameFileOperation;
    private FTPGetFilesOperation getFilesOperation;

    private LinearLayout progress;
    private LinearLayout bottomPanel;
    private ActionMode mActionMode;

    private ListView filesList;

    /**
     * Static flag that onResume reads to pick the branch that saves without asking; this class
     * only ever clears it.
     */
    public static boolean openInMyEditor;
    /**
     * True when the file being opened may be written back, so onResume must look for changes;
     * false for read-only opens.
     */
    private boolean isEditFile = false;

    private ArrayList<FtpFile> files;
    /**
     * The file whose open is in progress; it stays set from the pick until onResume, a discard or
     * the upload observer resolves it.
     */
    private FtpFile selectedFtpFile = null;

    /**
     * Installed as the static FTPClientOperation.progressObserver in onViewCreated, so FTP
     * operations can show and hide this fragment's progress layout.
     */
    private ProgressFTPObserver progressObserver = new ProgressFTPObserver() {
        @Override
        public void onStartProgress() {
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStopProgress() {
            progress.setVisibility(View.GONE);
        }
    };

    private FTPClientOperation.DataObserver<ArrayList<FtpFile>> getFilesObserver = new FTPClientOperation.DataObserver<ArrayList<FtpFile>>() {
        @Override
        public boolean onChange(ArrayList<FtpFile> data) {
            // With no context the fragment is detached, so the listing is not applied and false is
            // returned.
            if (getContext() != null) {
                files = data;
                // A new adapter is built for each listing, and asyncFiles is passed so unsynced
                // copies can be marked.
                filesList.setAdapter(new FileManagerAdapter(getContext(), files,
                        App.getInstance().asyncFiles, FileManagerFragment.this));
                // The subtitle is read from the operation after listing, so moves such as ".."
                // show the directory actually reached.
                setActionBarSubtitle(getFilesOperation.getWorkingDirectory());
                return true;
            }
            return false;
        }

        @Override
        public boolean onFail(MyError error) {
            showError(error);
            return true;
        }
    };

    private FTPClientOperation.DataObserver<File> uploadFileObserver = new FTPClientOperation.DataObserver<File>() {
        @Override
        public boolean onChange(File data) {
            // A non-null selection means this upload saved an edited file, so only a toast is
            // shown; uploads of new files and syncs leave it null and refresh the listing instead.
            if (selectedFtpFile != null) {
                Toast.makeText(getContext(), R.string.DIALOG_SUCCESS_SAVE_FILE, Toast.LENGTH_SHORT).show();
            } else {
                getFilesOperation.executeFTPOperation();
            }
            // The server copy now matches, so the cache file is unmarked and deleted.
            App.getInstance().asyncFiles.remove(data.getName());
            data.delete();
            selectedFtpFile = null;
            return true;
        }

        @Override
        public boolean onFail(MyError error) {
            // An error of type 100 only shows the file-exists message and leaves the selection and
            // asyncFiles as they are.
            if (error.type == 100) {
                Toast.makeText(getContext(), R.string.DIALOG_FILE_EXISTS, Toast.LENGTH_SHORT).show();
                return true;
            }
            // A failed save records the cache file name in asyncFiles; the contains check keeps
            // names unique, and the adapter is rebuilt so the entry shows as unsynced.
            if (selectedFtpFile != null) {
                if (!App.getInstance().asyncFiles.contains(createUniqueFile(selectedFtpFile).getName())) {
                    App.getInstance().asyncFiles.add(createUniqueFile(selectedFtpFile).getName());
                    filesList.setAdapter(new FileManagerAdapter(getContext(), files,
                            App.getInstance().asyncFiles, FileManagerFragment.this));
                }
                selectedFtpFile = null;
            }
            showError(error);
            return true;
        }
    };

    private FTPClientOperation.DataObserver<Boolean> createDirectoryObserver = new FTPClientOperation.DataObserver<Boolean>() {
        @Override
        public boolean onChange(Boolean data) {
            // Re-lists so the new directory appears.
            getFilesOperation.executeFTPOperation();
            return true;
        }

        @Override
        public boolean onFail(MyError error) {
            showError(error);
            return true;
        }
    };

    private FTPClientOperation.DataObserver<Boolean> renameFileObserver = new FTPClientOperation.DataObserver<Boolean>() {
        @Override
        public boolean onChange(Boolean data) {
            // False means the rename was refused, reported as the file-exists message; true
            // re-lists.
            if (data) {
                getFilesOperation.executeFTPOperation();
                return true;
            }
            Toast.makeText(getContext(), R.string.DIALOG_FILE_EXISTS, Toast.LENGTH_SHORT).show();
            return true;
        }

        @Override
        public boolean onFail(MyError error) {
            showError(error);
            return true;
        }
    };

    private FTPClientOperation.DataObserver<Boolean> deleteFileObserver = new FTPClientOperation.DataObserver<Boolean>() {
        @Override
        public boolean onChange(Boolean data) {
            // Each deletion re-lists on its own, so deleting three files runs three listings.
            getFilesOperation.executeFTPOperation();
            return true;
        }

        @Override
        public boolean onFail(MyError error) {
            showError(error);
            return true;
        }
    };

    private FTPClientOperation.DataObserver<File> downloadFileObserver = new FTPClientOperation.DataObserver<File>() {
        @Override
        public boolean onChange(File file) {
            // A read-only file's pending open is dropped by onResume when the user came back
            // before its download ended; there is then no file to name in the editor.
            if (selectedFtpFile != null) {
                openEditorForFile(file);
            }
            return true;
        }

        @Override
        public boolean onFail(MyError error) {
            // Clearing both fields makes onResume skip its checks for this file.
            selectedFtpFile = null;
            isEditFile = false;
            showError(error);
            return true;
        }
    };

    /**
     * Used only on the restore path: rebuilds the web space and credentials from the refreshed
     * account, then initOperations starts the listing at the saved directory.
     */
    private Account.AccountObserver accountDataObserver = (account) -> {
        webSpace = Extras.getWebSpace(getArguments(), account);
        ftpLogin = webSpace.getFtpLogin();
        ftpPassword = webSpace.getFtpPassword();
        initOperations();
    };

    private HasStatus.StatusObserver accountStatusObserver = (hasStatus) -> {
    };

    /**
     * Multi-select mode started by a long press; the bottom panel with the delete button is shown
     * only while it is active.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.file_manager_action_mode_menu, menu);

            bottomPanel.setVisibility(View.VISIBLE);

            View customView = LayoutInflater.from(getContext())
                    .inflate(R.layout.action_bar_title_file_manager, null);
            TextView subtitleTextView = (TextView) customView.findViewById(R.id.subtitle);
            subtitleTextView.setText(getFilesOperation.getWorkingDirectory());
            subtitleTextView.setSelected(true);
            mode.setCustomView(customView);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu did not change after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            FileManagerAdapter adapter = (FileManagerAdapter) filesList.getAdapter();
            switch (item.getItemId()) {
                case R.id.files_select_all:
                    adapter.selectAll();
                    // The title shows the selection count, e.g. "5" after selecting five files.
                    setActionModeTitle(String.valueOf(adapter.getSelectedCount()));
                    return true;
                case R.id.files_unselect_all:
                    // Ending the mode clears the selection in onDestroyActionMode.
                    mActionMode.finish();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            ((FileManagerAdapter) filesList.getAdapter()).removeSelection();
            // Nulling the mode makes item clicks open entries again instead of toggling them.
            mActionMode = null;
            bottomPanel.setVisibility(View.GONE);
        }
    };

    /**
     * hostname and siteName are read back in onViewCreated; the whole bundle goes to
     * Extras.getWebSpace with the current account.
     */
    public static FileManagerFragment createInstance(String hostname, String siteName, int webSpaceId) {
        FileManagerFragment fragment = new FileManagerFragment();
        Bundle args = new Bundle(3);
        args.putString("hostname", hostname);
        args.putString("siteName", siteName);
        args.putInt("webSpaceId", webSpaceId);
        fragment.setArguments(args);
        return fragment;
    }

    public static FileManagerFragment createInstance(Bundle args) {
        FileManagerFragment fragment = new FileManagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Requires selectedFtpFile to be set, since its name and path are put into the intent.
     */
    private void openEditorForFile(File file) {

        Intent intent = IntentsUtils.getFileEditorIntent(requireContext(), file);

        // Only when an activity can handle the intent is the open tracked for onResume.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {

            if (isEditFile) {
                // The baseline is taken before the editor runs, so onResume can tell an edited
                // copy from an untouched one.
                checksumForFile = Utils.getMD5HashForFile(file);
                DLog.d(this, "TEST checksun of file : %s", checksumForFile);
            } else {
                checksumForFile = null;
            }
            // These extras give the receiving editor the remote name, path, host, directory and
            // web space of the file.
            intent.putExtra("ftp_file_name", selectedFtpFile.name);
            intent.putExtra("ftp_path", selectedFtpFile.idFileAbsolutePath);
            intent.putExtra("hostname", hostname);
            intent.putExtra("ftp_dir", getFilesOperation.getWorkingDirectory());
            intent.putExtra("webSpaceId", webSpace.id);
            startActivity(intent);
        } else {
            // With no handler the pending state is cleared so onResume has nothing to check, and
            // the system chooser is shown instead.
            selectedFtpFile = null;
            isEditFile = false;
            startActivity(Intent.createChooser(intent, null));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the options menu with the new directory and new file items.
        setHasOptionsMenu(true);

        DLog.d(this, "TEST siteName from Intent : %s", getArguments().getString("siteName"));
        DLog.d(this, "TEST hostname from Intent : %s", getArguments().getString("hostname"));

        DLog.d(savedInstanceState, "TEST object savedInstanceState");
        DLog.d(this, "TEST checksum of file : %s", checksumForFile);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.file_manager_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progress = (LinearLayout) findViewById(R.id.layout_progress);
        bottomPanel = (LinearLayout) findViewById(R.id.bottom_panel);

        findViewById(R.id.files_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteFilesDialog();
            }
        });

        // Static, so the most recently created view receives progress for every operation.
        FTPClientOperation.progressObserver = progressObserver;

        Bundle args = getArguments();

        hostname = Extras.getString(args, "hostname");

        Account account = App.getInstance().getCurrentAccount();

        // After recreation the account is refreshed first; the operations are built in
        // accountDataObserver once the data arrives, starting from the directory saved in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            targetDirectory = savedInstanceState.getString("currWorkingDir");
            // download new Account
            account.addAccountDataObserver(accountDataObserver);
            account.addStatusObserver(accountStatusObserver);
            progressObserver.onStartProgress();
            account.updateAccount();

        } else {
            // Fresh start: the web space comes from the arguments, and initOperations starts
            // listing at the siteName directory.
            targetDirectory = Extras.getString(args, "siteName");
            webSpace = Extras.getWebSpace(args, account);
            ftpLogin = webSpace.getFtpLogin();
            ftpPassword = webSpace.getFtpPassword();
            initOperations();
        }

        // An empty adapter is set so the list exists before any listing arrives; getFilesObserver
        // replaces it.
        files = new ArrayList<>();
        filesList = (ListView) findViewById(R.id.file_manager_list);
        filesList.setOnItemLongClickListener(new FilesListItemLongClickListener());
        filesList.setOnItemClickListener(new FilesListItemClickListener());
        filesList.setAdapter(new FileManagerAdapter(getContext(), files,
                App.getInstance().asyncFiles, FileManagerFragment.this));
    }

    @Override
    public void onResume() {
        super.onResume();

        // A non-null selectedFtpFile means an editor was launched for that file, or its download
        // for editing is still running. Returning to the fragment is the point where its local
        // copy is compared with the checksum taken before opening it.
        if (selectedFtpFile == null) {
            return;
        }
        // Same cache path the download wrote to, so the checksum compares the edited copy.
        File file = createUniqueFile(selectedFtpFile);

        if (openInMyEditor) {
            if (isEditFile) {
                // With no baseline the copy is dropped and unmarked, and the adapter refreshes
                // only when a mark was actually removed.
                if (checksumForFile == null) {
                    file.delete();
                    if (App.getInstance().asyncFiles.remove(file.getName())) {
                        ((FileManagerAdapter) filesList.getAdapter()).notifyDataSetChanged();
                    }
                    selectedFtpFile = null;
                } else if (!checksumForFile.equalsIgnoreCase(Utils.getMD5HashForFile(file))) {
                    uploadFileOperation.setWorkingDirectory(getFilesOperation.getWorkingDirectory());
                    uploadFileOperation.setFile(file, selectedFtpFile.name);
                    uploadFileOperation.executeFTPOperation();

                } else {
                    // Unchanged: the local copy goes unless it is marked unsynced.
                    deleteLocalFileIfSync(selectedFtpFile);
                    selectedFtpFile = null;
                }
                // Reset on every branch so the next resume is not taken as another edit.
                isEditFile = false;
            } else {
                deleteLocalFileIfSync(selectedFtpFile);
                selectedFtpFile = null;
            }
            openInMyEditor = false;
        } else if (isEditFile && checksumForFile == null) {
            // The download has not ended, so no editor was opened yet; its observer opens one.
        } else if (isEditFile) {
            // A copy changed in another editor needs the user's choice, so the selection stays set
            // until the dialog resolves it.
            if (!checksumForFile.equalsIgnoreCase(Utils.getMD5HashForFile(file))) {
                showChangedFileDialog(selectedFtpFile);
            } else {
                deleteLocalFileIfSync(selectedFtpFile);
                selectedFtpFile = null;
            }
            isEditFile = false;
        } else {
            // Read-only open: only the unmarked local copy is cleaned up.
            deleteLocalFileIfSync(selectedFtpFile);
            selectedFtpFile = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved only once the operations exist, i.e. after account data was available.
        if (getFilesOperation != null) {
            outState.putString("currWorkingDir", getFilesOperation.getWorkingDirectory());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The observers are added only on the restore path; both are removed whenever the view
        // goes.
        Account account = App.getInstance().getCurrentAccount();
        account.removeAccountDataObserver(accountDataObserver);
        account.removeStatusObserver(accountStatusObserver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.file_manager_options_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(getActivity());
                return true;
            case R.id.files_new_dir:
                showNewDirDialog();
                return true;
            case R.id.files_new_file:
                showNewFileDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns null before the view is created or after it is destroyed.
     */
    private View findViewById(int id) {
        return getView() == null ? null : getView().findViewById(id);
    }

    /**
     * All operations share the host and credentials; the listing runs at once, the others are
     * configured per call. Deletions use a fresh operation each time.
     */
    private void initOperations() {
        getFilesOperation = new FTPGetFilesOperation(hostname, ftpLogin, ftpPassword);
        getFilesOperation.setDataObserver(getFilesObserver);
        getFilesOperation.setTargetDirectory(targetDirectory);
        getFilesOperation.executeFTPOperation();

        downloadFileOperation = new FTPDownloadFileOperation(hostname, ftpLogin, ftpPassword);
        downloadFileOperation.setDataObserver(downloadFileObserver);

        uploadFileOperation = new FTPUploadFileOperation(hostname, ftpLogin, ftpPassword);
        uploadFileOperation.setDataObserver(uploadFileObserver);

        createDirectoryOperation = new FTPCreateDirectoryOperation(hostname, ftpLogin, ftpPassword);
        createDirectoryOperation.setDataObserver(createDirectoryObserver);

        renameFileOperation = new FTPRenameFileOperation(hostname, ftpLogin, ftpPassword);
        renameFileOperation.setDataObserver(renameFileObserver);
    }

    private void showNewDirDialog() {
        // false asks the dialog for a directory name; showNewFileDialog passes true for a file.
        AddFileDialogFragment dialogFragment = AddFileDialogFragment.newInstance(false);
        dialogFragment.setTargetFragment(this, REQUEST_CODE_ADD_FILE);
        dialogFragment.show(getFragmentManager(), null);
    }

    private void showNewFileDialog() {
        AddFileDialogFragment dialogFragment = AddFileDialogFragment.newInstance(true);
        dialogFragment.setTargetFragment(this, REQUEST_CODE_ADD_FILE);
        dialogFragment.show(getFragmentManager(), null);
    }

    private void showErrorDialog(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Toggles one row and shows the count; when it drops to zero, e.g. tapping the only selected
     * row again, the mode ends.
     */
    private void onListItemCheck(int position) {
        FileManagerAdapter adapter = (FileManagerAdapter) filesList.getAdapter();
        adapter.toggleSelection(position);

        boolean hasCheckedItems = adapter.getSelectedCount() > 0;
        setActionModeTitle(String.valueOf(adapter.getSelectedCount()));
        if (!hasCheckedItems && mActionMode != null) {
            mActionMode.finish();
        }
    }

    /**
     * Dispatches on the entry: directories are entered, unreadable files refused, read-only files
     * opened after a prompt, unsynced files get the sync dialog, and other files are downloaded
     * for editing.
     */
    public void selectFileItem(final int position) {
        final FtpFile file = files.get(position);

        if (file.isDirectory) {
            // The name is set relative to the current directory, so the ".." entry moves up.
            getFilesOperation.setWorkingDirectory(file.name);
            getFilesOperation.executeFTPOperation();
        } else if (!file.isRead) {
            Utils.showError(getActivity(), R.string.DIALOG_NO_READ_PERMISSION);
        } else if (!file.isWrite) {
            isEditFile = false;
            // The flag tells the dialog whether a marked local copy exists that can be opened
            // without downloading.
            showReadOnlyFileDialog(file, App.getInstance().asyncFiles.contains(createUniqueFile(file).getName()));
        } else if (App.getInstance().asyncFiles.contains(createUniqueFile(file).getName())) {
            showAsyncFileDialog(file);
        } else {
            isEditFile = true;
            selectedFtpFile = file;
            // The baseline of an earlier file must not be compared with this one before its
            // editor opens.
            checksumForFile = null;
            downloadFile(file);
        }
    }

    /**
     * A copy marked as unsynced holds changes not on the server, so only unmarked copies are
     * deleted.
     */
    private void deleteLocalFileIfSync(FtpFile file) {
        if (!App.getInstance().asyncFiles.contains(createUniqueFile(file).getName())) {
            createUniqueFile(file).delete();
        }
    }

    /**
     * A new operation per file lets the delete dialog issue several deletions in one loop.
     */
    private void deleteFileOnFTPServer(FtpFile file) {
        FTPDeleteFileOperation deleteFileOperation = new FTPDeleteFileOperation(hostname, ftpLogin, ftpPassword);
        deleteFileOperation.setDataObserver(deleteFileObserver);
        deleteFileOperation.setWorkingDirectory(getFilesOperation.getWorkingDirectory());
        deleteFileOperation.setFile(file);
        deleteFileOperation.executeFTPOperation();
    }

    private void downloadFile(FtpFile file) {
        // The download goes to the cache path that onResume and the upload later use.
        downloadFileOperation.setFile(createUniqueFile(file), file);
        downloadFileOperation.setWorkingDirectory(getFilesOperation.getWorkingDirectory());
        downloadFileOperation.executeFTPOperation();
    }

    @Override
    public File createUniqueFile(FtpFile file) {
        String md5 = Utils.getMD5HashForFileName(file.idFileAbsolutePath);
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.name);
        return new File(getContext().getExternalCacheDir() + File.separator + md5 + "." + extension);
    }

    @Override
    public void renameFile(FtpFile file) {
        // Prefilled with the current name; the flag is true for files and false for directories.
        AddFileDialogFragment dialogFragment = AddFileDialogFragment.newInstance(!file.isDirectory, file.name);
        dialogFragment.setTargetFragment(this, REQUEST_CODE_ADD_FILE);
        dialogFragment.show(getFragmentManager(), null);
    }

    @Override
    public void createNewFileOnFTPServer(String nameFile) {
        // An empty file is created in the cache under the given name and uploaded;
        // uploadFileObserver then refreshes the listing and deletes it. Failures are only shown as
        // a toast, and the event is logged either way.
        File file = new File(getContext().getExternalCacheDir(), nameFile);
        try {
            file.createNewFile();
            uploadFileOperation.setFile(file, file.getName());
            uploadFileOperation.setWorkingDirectory(getFilesOperation.getWorkingDirectory());
            uploadFileOperation.executeFTPOperation();
        } catch (Exception e) {
            showErrorDialog(e.toString());
        }
        FirebaseEvents.logEvent("create_new_file", "Android: UI_Files", "Create new file");
    }

    @Override
    public void createNewDirectoryOnFTPServer(String nameDir) {
        createDirectoryOperation.setNameDir(nameDir);
        createDirectoryOperation.setWorkingDirectory(getFilesOperation.getWorkingDirectory());
        createDirectoryOperation.executeFTPOperation();
        FirebaseEvents.logEvent("create_new_directory", "Android: UI_Files", "Create new directory");
    }

    @Override
    public void renameFileOnFTPServer(String oldName, String newName) {
        renameFileOperation.setWorkingDirectory(getFilesOperation.getWorkingDirectory());
        renameFileOperation.setCurrentName(oldName);
        renameFileOperation.setNewName(newName);
        renameFileOperation.executeFTPOperation();
        FirebaseEvents.logEvent("rename_file", "Android: UI_Files", "Rename file");
    }

    private void showError(MyError error) {
        // Connection errors get the server-unavailable message; all other errors the
        // operation-failed one.
        if (error.type == MyError.CONNECT_ERROR) {
            Utils.showError(getActivity(), R.string.DIALOG_UNAVAILABLE_FTP_SERVER, error.details);
        } else {
            Utils.showError(getActivity(), R.string.DIALOG_UNAVAILABLE_FTP_OPERATION, error.details);
        }
    }

    /**
     * Not cancelable, so the user must save or discard. Saving keeps the selection until
     * uploadFileObserver toasts and clears it.
     */
    private void showChangedFileDialog(final FtpFile ftpFile) {
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.DIALOG_FILE_CHANGED)
                .setCancelable(false)
                .setPositiveButton(R.string.BUTTON_SAVE, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        uploadFileOperation.setWorkingDirectory(getFilesOperation.getWorkingDirectory());
                        uploadFileOperation.setFile(createUniqueFile(ftpFile), ftpFile.name);
                        uploadFileOperation.executeFTPOperation();

                        FirebaseEvents.logEvent("save_file", "Android: UI_FilesEditor", "Save file", "external editor dialog");
                    }
                })
                .setNegativeButton(R.string.BUTTON_DISCARD_CHANGES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Discarding deletes the edited copy so the next open downloads the server
                        // version.
                        createUniqueFile(selectedFtpFile).delete();
                        selectedFtpFile = null;
                        dialog.cancel();

                        FirebaseEvents.logEvent("discard_changes", "Android: UI_FilesEditor", "Discard changes", "external editor dialog");
                    }
                })
                .show();
    }

    /**
     * The file stays non-editable here, so no checksum is taken. A marked copy opens directly;
     * otherwise the download observer opens the editor when the file arrives.
     */
    private void showReadOnlyFileDialog(final FtpFile file, final boolean isAsyncFile) {
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.DIALOG_OPEN_FILE_READ_ONLY)
                .setCancelable(false)
                .setPositiveButton(R.string.BUTTON_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedFtpFile = file;
                        if (isAsyncFile) {
                            openEditorForFile(createUniqueFile(file));
                        } else {
                            downloadFile(file);
                        }
                        FirebaseEvents.logEvent("open_file_read_only", "Android: UI_Files", "Open file read only");
                    }
                })
                .setNegativeButton(R.string.BUTTON_CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    private void showAsyncFileDialog(final FtpFile file) {
        AlertDialog.Builder builder;
        // The custom dialog style is applied only on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(getContext(),
                    R.style.CustomAlertDialogStyle);
        } else {
            builder = new AlertDialog.Builder(getContext());
        }
        builder.setMessage(R.string.DIALOG_ASYNC_FILE)
                .setPositiveButton(R.string.BUTTON_SYNC, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        uploadFileOperation.setWorkingDirectory(getFilesOperation.getWorkingDirectory());
                        uploadFileOperation.setFile(createUniqueFile(file), file.name);
                        uploadFileOperation.executeFTPOperation();

                        FirebaseEvents.logEvent("open_async_file_dialog", "Android: UI_Files", "Open Async file dialog", "sync file");
                    }
                })
                .setNegativeButton(R.string.BUTTON_DISCARD_CHANGES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Discarding only removes the mark and redraws; the cache file itself is
                        // not deleted here.
                        App.getInstance().asyncFiles.remove(createUniqueFile(file).getName());
                        ((FileManagerAdapter) filesList.getAdapter()).notifyDataSetChanged();
                        dialog.cancel();

                        FirebaseEvents.logEvent("open_async_file_dialog", "Android: UI_Files", "Open Async file dialog", "discards changes");
                    }
                })
                .setNeutralButton(R.string.BUTTON_EDIT, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Editing the marked copy sets up the checksum baseline like a fresh
                        // download would.
                        isEditFile = true;
                        selectedFtpFile = file;
                        openEditorForFile(createUniqueFile(file));

                        FirebaseEvents.logEvent("open_async_file_dialog", "Android: UI_Files", "Open Async file dialog", "edit");
                    }
                });
        builder.show();
    }

    private void showDeleteFilesDialog() {
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.DIALOG_DELETE_FILES)
                .setCancelable(false)
                .setPositiveButton(R.string.BUTTON_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FileManagerAdapter adapter = (FileManagerAdapter) filesList.getAdapter();
                        SparseBooleanArray selectedItems = adapter.getSelectedIds();
                        long countFiles = 0;
                        // Only keys whose value is true are deleted; keyAt gives the adapter
                        // position of each.
                        for (int i = 0; i < selectedItems.size(); i++) {
                            if (selectedItems.valueAt(i)) {
                                deleteFileOnFTPServer(adapter.getItem(selectedItems.keyAt(i)));
                                countFiles++;
                            }
                        }
                        // Ending the mode clears the selection and hides the delete panel.
                        mActionMode.finish();

                        FirebaseEvents.logEvent("delete_files", "Android: UI_Files", "Delete files", "count of files", String.valueOf(countFiles));
                    }
                })
                .setNegativeButton(R.string.BUTTON_CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    @Override
    public boolean onBackPressed() {
        // At the root, or before the operations exist, false lets the host handle back; otherwise
        // the listing moves up through "..".
        if (getFilesOperation == null || getFilesOperation.getWorkingDirectory().equalsIgnoreCase("/")) {
            return false;
        }
        getFilesOperation.setWorkingDirectory("..");
        getFilesOperation.executeFTPOperation();
        return true;
    }

    private void setActionBarSubtitle(String subtitle) {
        // Without an action bar the subtitle is skipped.
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(subtitle);
        }
    }

    private void setActionModeTitle(String title) {
        if (getActivity().getActionBar() != null) {
            getActivity().getActionBar().setTitle(title);
        }
    }

    private class FilesListItemLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Create rows and the ".." entry cannot be selected; any other item is cast to
            // FtpFile, so the adapter must hold only these three kinds.
            if (!(parent.getItemAtPosition(position) instanceof FileManagerAdapter.CreateFile) &&
                    !(parent.getItemAtPosition(position) instanceof FileManagerAdapter.CreateFolder) &&
                    !((FtpFile) parent.getItemAtPosition(position)).name.equals("..")) {
                mActionMode = getActivity().startActionMode(mActionModeCallback);
                onListItemCheck(position);
                return true;
            }
            return false;
        }
    }

    private class FilesListItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object object = parent.getItemAtPosition(position);

            // The create rows open their dialogs in either mode.
            if (object instanceof FileManagerAdapter.CreateFolder) {
                showNewDirDialog();
                return;
            } else if (object instanceof FileManagerAdapter.CreateFile) {
                showNewFileDialog();
                return;
            }

            if (mActionMode != null) {
                // In selection mode ".." still navigates and ends the mode, since the old
                // selection belongs to the directory being left; other taps toggle selection.
                if (((FtpFile) object).name.equals("..")) {
                    selectFileItem(position);
                    mActionMode.finish();
                } else {
                    onListItemCheck(position);
                }
            } else {
                selectFileItem(position);
            }
        }
    }
}
