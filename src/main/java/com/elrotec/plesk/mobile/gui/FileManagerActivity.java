/*
 * Hosts one FileManagerFragment and forwards back presses and every FileManagerProvider call to
 * it. onCreate adds a fragment built from the intent extras only when the container is empty, and
 * otherwise reuses the restored one. The field is therefore set on both paths before any delegate
 * runs.
 */
package com.elrotec.plesk.mobile.gui;

import android.app.ActionBar;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.logic.FtpFile;

import java.io.File;

public class FileManagerActivity extends FragmentActivity implements FileManagerAdapter.FileManagerProvider {
    private FileManagerFragment fileManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_manager_activity);

        // After recreation the fragment manager has already restored the fragment, and adding
        // another would stack a second one in the container.
        if (getSupportFragmentManager().findFragmentById(R.id.file_manager) == null) {
            fileManager = FileManagerFragment.createInstance(getIntent().getExtras());
            // commitAllowingStateLoss commits even after the state has been saved, without
            // throwing.
            getSupportFragmentManager().beginTransaction().add(R.id.file_manager, fileManager).
                    commitAllowingStateLoss();
        } else {
            // Reuse the fragment restored after the activity was recreated.
            fileManager = (FileManagerFragment) getSupportFragmentManager().findFragmentById(R.id.file_manager);
        }

        ActionBar actionBar = getActionBar();

        // getActionBar can return null, for example under a theme without an action bar, so it is
        // checked.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setTitle(R.string.LABEL_FILES);
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs only when the fragment's onBackPressed returns false.
        if (!fileManager.onBackPressed())
            super.onBackPressed();
    }

    @Override
    public File createUniqueFile(FtpFile ftpFile) {
        return fileManager.createUniqueFile(ftpFile);
    }

    @Override
    public void renameFile(FtpFile file) {
        fileManager.renameFile(file);
    }

    @Override
    public void createNewFileOnFTPServer(String newFilename) {
        fileManager.createNewFileOnFTPServer(newFilename);
    }

    @Override
    public void createNewDirectoryOnFTPServer(String newDirectoryName) {
        fileManager.createNewDirectoryOnFTPServer(newDirectoryName);
    }

    @Override
    public void renameFileOnFTPServer(String oldName, String newName) {
        fileManager.renameFileOnFTPServer(oldName, newName);
    }
}
