/*
 * Drives FileManagerActivity against the StandIn FTP server and checks the result on the files
 * under StandIn.FTP_ROOT. Each test first resets the server and the app's statics. open then adds
 * a client account, waits for its webspaces and starts the activity at the example.test site.
 * Helpers read the list as names, tap and long-press rows, fill and press dialogs, and read the
 * latest toast. Requests run on other threads, so each result is awaited through
 * TestSupport.waitFor, which keeps idling the main looper. Edits made by another app are simulated
 * by writing through the content URI of the editor intent.
 */
package com.elrotec.plesk.mobile.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.elrotec.plesk.mobile.TestSupport;
import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.logic.Account;
import com.elrotec.plesk.mobile.logic.FtpFile;
import com.elrotec.plesk.mobile.logic.storage.AccountStorage;
import com.elrotec.plesk.mobile.utils.FilesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.StandIn;

/** The file manager over the stand-in's FTP server, checked on the server's disk. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest
{
    /**
     * The site's folder on the server disk; disk() reads files under it to confirm what the FTP
     * operations wrote.
     */
    private static final File SITE = new File(StandIn.FTP_ROOT, "example.test");

    private ActivityController<FileManagerActivity> controller;
    private FileManagerActivity activity;
    private ListView list;

    /**
     * Runs before each test, so each one starts with the server data restored and the static
     * editor flags cleared.
     */
    @Before
    public void standIn()
    {
        TestSupport.standIn();
        // the app's statics outlive each test's application
        FileManagerFragment.openInMyEditor = false;
        FileManagerFragment.checksumForFile = null;
        // Android creates the manifest's providers; Robolectric leaves this one out.
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.elrotec.plesk.mobile.fileprovider";
        info.grantUriPermissions = true;
        // Registers FileProvider under the authority the editor intents use, so the content URIs
        // they carry can be read and written in the tests.
        Robolectric.buildContentProvider(FileProvider.class).create(info);
    }

    /** Opens the file manager as the domain list's "Files" row does, at the given FTP host. */
    private void open(String host)
    {
        Account account = TestSupport.addAccount(TestSupport.CLIENT, TestSupport.CLIENT_PASSWORD);
        new AccountStorage(App.getInstance()).saveCurrentAccount(account);
        // The webspace id the intent needs is only known once this update has loaded the account's
        // sites, hence the wait below.
        account.updateAccount();
        TestSupport.waitFor("webspaces", () -> account.getWebSiteByName("example.test") != null);
        Intent intent = new Intent(App.getInstance(), FileManagerActivity.class);
        intent.putExtra("hostname", host);
        intent.putExtra("siteName", "example.test");
        // The webspace is found through the site's id, so the site must be loaded before this line
        // runs.
        intent.putExtra("webSpaceId", account.getWebSpaceBySiteId(account.getWebSiteByName("example.test").id).id);
        controller = Robolectric.buildActivity(FileManagerActivity.class, intent).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.file_manager_list);
    }

    private void open()
    {
        open(TestSupport.HOST);
        // readme.txt is in the site folder of the server data, so seeing it means the first
        // listing has arrived.
        showsAfter(null, "readme.txt");
    }

    private List<String> names()
    {
        // Every adapter item is an FtpFile; on a wide screen the create rows are items too, and
        // their names are the labels.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            names.add(((FtpFile) list.getAdapter().getItem(i)).name);
        }
        return names;
    }

    private void showsAfter(String tapped, String name)
    {
        if (tapped != null)
        {
            // The row must already be listed, since indexOf returns -1 for an absent name.
            int i = names().indexOf(tapped);
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        // With tapped null this only waits, which open uses for the first listing.
        TestSupport.waitFor(name, () -> names().contains(name));
    }

    private void longPress(String name)
    {
        int i = names().indexOf(name);
        // The long-press listener is called directly with no view, passing the row index as both
        // position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
    }

    private String subtitle()
    {
        // The subtitle shows the current FTP path, such as /example.test/images after entering
        // images.
        return String.valueOf(activity.getActionBar().getSubtitle());
    }

    private static String disk(String path) throws Exception
    {
        return Files.readString(new File(SITE, path).toPath());
    }

    private AlertDialog dialog()
    {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Enters a name in the add/rename dialog and presses OK. */
    private void name(String name)
    {
        // Idling first lets a dialog opened by a menu click be shown before its field is looked
        // up.
        ShadowLooper.idleMainLooper();
        ((EditText) dialog().findViewById(R.id.file_name)).setText(name);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    /** Presses a dialog button; the dialog handles the press on the main looper. */
    private static void press(AlertDialog dialog, int button)
    {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String toast()
    {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps a file and returns the editor intent the app starts for it. */
    private Intent openFile(String name)
    {
        int i = names().indexOf(name);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        Intent[] started = new Intent[1];
        // The lambda stores the intent in a one-element array because a captured local must be
        // effectively final; getNextStartedActivity also takes the intent off the queue.
        TestSupport.waitFor("editor intent", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** What another app does with the shared file: it writes through the content URI. */
    private void edit(Intent intent, String text) throws Exception
    {
        // Mode wt truncates the copy first, so the new text replaces the old one instead of
        // overwriting only its start.
        try (OutputStream out = activity.getContentResolver().openOutputStream(intent.getData(), "wt"))
        {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void listsTheSiteAndMovesThroughFoldersAndBack() throws Exception
    {
        // Written before open so the first listing already has them; images itself comes with the
        // server data.
        Files.writeString(new File(SITE, "images/logo.png").toPath(), "png");
        new File(SITE, "images/thumbs").mkdir();
        open();
        // Expected order: the parent row, then folders, then files.
        assertEquals(List.of("..", "images", "index.html", "readme.txt"), names());
        assertEquals("/example.test", subtitle());

        showsAfter("images", "logo.png");
        assertEquals(List.of("..", "thumbs", "logo.png"), names());
        assertEquals("/example.test/images", subtitle());
        showsAfter("..", "readme.txt");
        assertEquals("/example.test", subtitle());

        // a rotation keeps the folder
        showsAfter("images", "logo.png");
        // recreate plays the part of a rotation; the list is looked up again because the old view
        // belongs to the destroyed activity.
        activity = controller.recreate().get();
        list = activity.findViewById(R.id.file_manager_list);
        TestSupport.waitFor("images again", () -> names().contains("logo.png"));
        assertEquals("/example.test/images", subtitle());
        // Back goes up one folder at a time to the FTP root, which has no parent row, and only
        // from there finishes the activity.
        activity.onBackPressed();
        TestSupport.waitFor("site dir", () -> names().contains("readme.txt"));
        activity.onBackPressed();
        // shop.example.test is a folder listed at the FTP root, so seeing it means the root
        // listing has arrived.
        TestSupport.waitFor("root", () -> names().contains("shop.example.test"));
        assertEquals("/", subtitle());
        assertFalse(names().contains(".."));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void opensAFileThroughTheFileProvider() throws Exception
    {
        open();
        Intent view = openFile("readme.txt");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.elrotec.plesk.mobile.fileprovider", view.getData().getAuthority());
        assertEquals("text/plain", view.getType());
        // The write grant lets the other app save its changes back to the local copy.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        assertEquals("readme.txt", view.getStringExtra("ftp_file_name"));
        assertEquals("/example.test", view.getStringExtra("ftp_dir"));
        // Reading through the provider must give the server's text, proving the download filled
        // the local copy before the intent was sent.
        byte[] got = activity.getContentResolver().openInputStream(view.getData()).readAllBytes();
        assertEquals(disk("readme.txt"), new String(got, StandardCharsets.UTF_8));

        // back unchanged: nothing to upload and the local copy is gone
        File local = activity.getExternalCacheDir().listFiles()[0];
        controller.pause().stop().restart().resume();
        assertFalse(local.exists());
        assertTrue(ShadowAlertDialog.getLatestDialog() == null);
    }

    @Test
    public void uploadsAFileEditedInAnotherAppOnReturn() throws Exception
    {
        open();
        Intent view = openFile("index.html");
        // The edit happens while the activity is stopped, as when another app is in front; the
        // check on resume then finds the change and asks to upload.
        controller.pause().stop();
        edit(view, "<html>edited</html>\n");
        controller.restart().resume();

        assertEquals(activity.getString(R.string.DIALOG_FILE_CHANGED),
                shadowOf(dialog()).getMessage().toString());
        // Positive confirms the upload; the success toast appears only after the FTP write has
        // returned.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        TestSupport.waitFor("saved", () -> activity.getString(R.string.DIALOG_SUCCESS_SAVE_FILE).equals(toast()));
        assertEquals("<html>edited</html>\n", disk("index.html"));
    }

    @Test
    public void aFailedUploadStaysUnsyncedUntilSynced() throws Exception
    {
        Files.writeString(new File(SITE, "images/notes.txt").toPath(), "old");
        open();
        showsAfter("images", "notes.txt");
        Intent view = openFile("notes.txt");
        controller.pause().stop();
        edit(view, "new");
        // the folder goes away on the server while the file is being edited
        Files.delete(new File(SITE, "images/notes.txt").toPath());
        // The folder has to be empty before Files.delete can remove it, hence the file first.
        Files.delete(new File(SITE, "images").toPath());
        controller.restart().resume();
        AlertDialog changed = dialog();
        press(changed, AlertDialog.BUTTON_POSITIVE);
        // The error dialog replaces the confirmation, so waiting for a different latest dialog
        // waits for the failed upload.
        TestSupport.waitFor("error", () -> dialog() != changed);
        assertEquals(activity.getString(R.string.DIALOG_UNAVAILABLE_FTP_OPERATION), shadowOf(dialog()).getTitle().toString());
        int row = names().indexOf("notes.txt");
        // A file whose upload failed shows the sync indicator in its row.
        assertEquals(View.VISIBLE, list.getAdapter().getView(row, null, list).findViewById(R.id.sync_indicator).getVisibility());

        // With the folder back on the server, the next upload can succeed.
        new File(SITE, "images").mkdir();
        // A null view is enough here: tapping an unsynced file asks to sync it instead of opening
        // it.
        list.performItemClick(null, row, row);
        assertEquals(activity.getString(R.string.DIALOG_ASYNC_FILE), shadowOf(dialog()).getMessage().toString());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // asyncFiles holds the files still waiting for an upload; it empties once the sync
        // succeeds.
        TestSupport.waitFor("synced", () -> App.getInstance().asyncFiles.isEmpty());
        assertEquals("new", disk("images/notes.txt"));
    }

    @Test
    public void leavingAndReturningBeforeTheDownloadEndsStillOpensTheFile()
    {
        open();
        int i = names().indexOf("readme.txt");
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // Leaving and returning while the download runs must keep the pending open; the intent
        // still comes once the download ends.
        controller.pause().stop().restart().resume();
        Intent[] started = new Intent[1];
        TestSupport.waitFor("editor intent", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("readme.txt", started[0].getStringExtra("ftp_file_name"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void selectAllOnATabletLeavesOutTheCreateRows()
    {
        open();
        assertEquals(List.of(activity.getString(R.string.DIALOG_LABEL_CREATE_FILE), activity.getString(R.string.DIALOG_LABEL_CREATE_DIR),
                "..", "images", "index.html", "readme.txt"), names());
        // A long press starts selection mode, in which selectAll applies.
        longPress("index.html");
        FileManagerAdapter adapter = (FileManagerAdapter) list.getAdapter();
        adapter.selectAll();
        // Of the six rows only images, index.html and readme.txt are selected, giving 3, so the
        // parent row is left out as well as the create rows at 0 and 1.
        assertEquals(3, adapter.getSelectedCount());
        assertFalse(adapter.getSelectedIds().get(0) || adapter.getSelectedIds().get(1));
    }

    @Test
    public void savesAFileFromTheAppsOwnEditor() throws Exception
    {
        open();
        Intent view = openFile("readme.txt");
        controller.pause().stop();
        // the editor is turned once before the edit
        FileEditorActivity editor = Robolectric.buildActivity(FileEditorActivity.class, view).setup().recreate().get();
        EditText text = editor.findViewById(R.id.editor_text);
        // The editor shows the downloaded copy, so its text equals the file on the server.
        assertEquals(disk("readme.txt"), text.getText().toString());
        assertEquals("readme.txt", editor.getActionBar().getTitle());

        text.setText("Edited in the app\n");
        // Save writes the local copy and uploads it; the toast confirms the upload, after which
        // the server file holds the new text.
        shadowOf(editor).clickMenuItem(R.id.file_editor_save);
        TestSupport.waitFor("saved", () -> editor.getString(R.string.DIALOG_SUCCESS_SAVE_FILE).equals(toast()));
        assertEquals("Edited in the app\n", disk("readme.txt"));

        // back with nothing changed since the save leaves without asking
        editor.onBackPressed();
        assertEquals(null, ShadowAlertDialog.getLatestDialog());
        controller.restart().resume();
        // Back in the file manager after a save, the local copy has been removed.
        assertEquals(0, activity.getExternalCacheDir().listFiles().length);

        // a text that could not be written to the local copy is not uploaded as saved
        view.setData(Uri.fromFile(new File(activity.getCacheDir(), "gone/readme.txt")));
        FileEditorActivity broken = Robolectric.buildActivity(FileEditorActivity.class, view).setup().get();
        shadowOf(broken).clickMenuItem(R.id.file_editor_save);
        assertEquals(broken.getString(R.string.DIALOG_UNAVAILABLE_FTP_OPERATION), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void theEditorAsksBeforeLeavingUnsavedChanges() throws Exception
    {
        open();
        Intent view = openFile("readme.txt");
        controller.pause().stop();
        FileEditorActivity editor = Robolectric.buildActivity(FileEditorActivity.class, view).setup().get();
        ((EditText) editor.findViewById(R.id.editor_text)).setText("unsaved");
        // Cancel with unsaved text asks first; pressing negative keeps the editor open.
        shadowOf(editor).clickMenuItem(R.id.file_editor_cancel);
        assertEquals(editor.getString(R.string.DIALOG_LOSS_OF_CHANGES), shadowOf(dialog()).getMessage().toString());
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(editor.isFinishing());

        editor.onBackPressed();
        // Back also asks, this time with the file-changed message, and negative discards the
        // changes.
        assertEquals(editor.getString(R.string.DIALOG_FILE_CHANGED), shadowOf(dialog()).getMessage().toString());
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        // discarded: back in the file manager the local copy goes and nothing is uploaded
        controller.restart().resume();
        // Idling lets the resume handling, which removes the local copy, run before the checks.
        ShadowLooper.idleMainLooper();
        assertEquals(0, activity.getExternalCacheDir().listFiles().length);
        assertTrue(disk("readme.txt").startsWith("Site example.test"));
    }

    /** Before Android 6 the editor gets the local copy as a file URI. */
    @Test
    public void theEditorsFileHelpersSaveShorterTextOverAFileUriAndReportAFailedSave() throws Exception
    {
        // A file under the app's cache directory serves as the local copy for the helpers.
        File file = new File(App.getInstance().getCacheDir(), "0123456789abcdef.txt");
        Files.writeString(file.toPath(), "Site example.test, the longer text");
        Uri uri = Uri.fromFile(file);
        // The shorter text must replace the longer one entirely, so the file has to be truncated
        // rather than overwritten from its start.
        assertTrue(FilesUtils.writeToFile(App.getInstance(), uri, "Edited"));
        assertEquals("Edited", Files.readString(file.toPath()));
        // The File that createFileFromUri gives for the same URI reads back the saved text.
        assertEquals("Edited", Files.readString(FilesUtils.createFileFromUri(App.getInstance(), uri).toPath()));

        // This path puts a name under a regular file, so the write cannot succeed and writeToFile
        // reports false instead of throwing.
        assertFalse(FilesUtils.writeToFile(App.getInstance(), Uri.fromFile(new File(file, "x.txt")), "Edited"));
    }

    @Test
    public void createsAFileAndAFolderWithNameChecks() throws Exception
    {
        open();
        shadowOf(activity).clickMenuItem(R.id.files_new_file);
        // An empty name and .. are refused with a toast while the dialog stays open for another
        // try.
        name("");
        assertEquals(activity.getString(R.string.DIALOG_ERROR_BLANK_FILE_NAME), toast());
        name("..");
        assertEquals(activity.getString(R.string.DIALOG_ERROR_WRONG_FILE_NAME), toast());
        assertTrue(dialog().isShowing());
        name("notes.txt");
        TestSupport.waitFor("notes.txt", () -> names().contains("notes.txt"));
        // A new file is created empty on the server.
        assertEquals("", disk("notes.txt"));

        shadowOf(activity).clickMenuItem(R.id.files_new_dir);
        name("docs");
        TestSupport.waitFor("docs", () -> names().contains("docs"));
        assertTrue(new File(SITE, "docs").isDirectory());

        shadowOf(activity).clickMenuItem(R.id.files_new_file);
        // A name already in the folder is refused with the file-exists toast, and the old file
        // keeps its text.
        name("readme.txt");
        TestSupport.waitFor("exists", () -> activity.getString(R.string.DIALOG_FILE_EXISTS).equals(toast()));
        assertTrue(disk("readme.txt").startsWith("Site example.test"));
    }

    private void rename(String from, String to)
    {
        int i = names().indexOf(from);
        // The row's options button opens a popup menu whose first item starts the rename dialog.
        list.getAdapter().getView(i, null, list).findViewById(R.id.files_options).performClick();
        android.widget.PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        name(to);
    }

    @Test
    public void renamesAFileAndAFolder() throws Exception
    {
        open();
        rename("readme.txt", "about.txt");
        TestSupport.waitFor("about.txt", () -> names().contains("about.txt"));
        assertTrue(disk("about.txt").startsWith("Site example.test"));
        assertFalse(new File(SITE, "readme.txt").exists());

        rename("images", "media");
        TestSupport.waitFor("media", () -> names().contains("media"));
        assertTrue(new File(SITE, "media").isDirectory());

        // Renaming onto an existing name is refused, and index.html stays in place.
        rename("index.html", "about.txt");
        TestSupport.waitFor("exists", () -> activity.getString(R.string.DIALOG_FILE_EXISTS).equals(toast()));
        assertTrue(new File(SITE, "index.html").exists());
    }

    @Test
    public void deletesSeveralFilesAndFolders() throws Exception
    {
        new File(SITE, "images/thumbs").mkdir();
        Files.writeString(new File(SITE, "images/thumbs/a.png").toPath(), "a");
        Files.writeString(new File(SITE, "images/logo.png").toPath(), "png");
        open();
        // The long press selects index.html and shows the bottom panel; tapping images in
        // selection mode selects it instead of entering it, so it stays listed.
        longPress("index.html");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_panel).getVisibility());
        showsAfter("images", "images");
        activity.findViewById(R.id.files_delete).performClick();
        assertEquals(activity.getString(R.string.DIALOG_DELETE_FILES), shadowOf(dialog()).getMessage().toString());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Deleting images also removes its nested folder and files, leaving only the parent row
        // and readme.txt.
        TestSupport.waitFor("deleted", () -> names().equals(List.of("..", "readme.txt")));
        assertFalse(new File(SITE, "index.html").exists());
        assertFalse(new File(SITE, "images").exists());
        assertTrue(new File(SITE, "readme.txt").exists());
    }

    @Test
    public void anUnreachableFtpServerShowsTheServerError()
    {
        // A host where the FTP server cannot be reached, so the first listing fails.
        open("127.0.0.2");
        TestSupport.waitFor("error", () -> dialog() != null);
        assertEquals(activity.getString(R.string.DIALOG_UNAVAILABLE_FTP_SERVER), shadowOf(dialog()).getTitle().toString());
        // The list still has an adapter after the failure.
        assertNotNull(list.getAdapter());
    }
}
