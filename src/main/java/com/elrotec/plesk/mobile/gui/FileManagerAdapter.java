/*
 * Feeds FTP entries into a list view, giving each row an options button and icons that show
 * multi-select state. The adapter changes the caller's list directly: on tablets
 * onConfigurationChanged puts a create-file row and a create-folder row at the top. getView asks
 * the FileManagerProvider for each entry's local file to decide whether to show the sync marker.
 * The options popup's rename item hands the entry back to the provider. Selection is a
 * SparseBooleanArray keyed by list position, and every selection method refreshes the view after
 * changing it.
 */
package com.elrotec.plesk.mobile.gui;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.elrotec.plesk.mobile.R;
import com.elrotec.plesk.mobile.logic.FtpFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FileManagerAdapter extends ArrayAdapter<FtpFile> {
    /**
     * Placeholder entry for the create-folder action row; getView recognises it by type and shows
     * a plus icon with no options button or sync marker.
     */
    public static class CreateFolder extends FtpFile {

        public CreateFolder(String name) {
            super(name, false, false, false, "stub");
        }

    }

    public static class CreateFile extends FtpFile {
        public CreateFile(String name) {
            super(name, false, false, false, "stub");
        }
    }

    /**
     * Callbacks into the host screen; of these, the adapter itself calls only createUniqueFile and
     * renameFile.
     */
    public interface FileManagerProvider {
        File createUniqueFile(FtpFile ftpFile);
        void createNewDirectoryOnFTPServer(String path);
        void createNewFileOnFTPServer(String path);
        void renameFileOnFTPServer(String file, String newName);
        void renameFile(FtpFile selectedMenuFile);
    }

    private LayoutInflater vi;
    private Context context;
    /**
     * The same list is passed to the ArrayAdapter superclass, so adding or removing entries here
     * changes what the adapter counts and shows.
     */
    private List<FtpFile> files;
    /**
     * Names compared against createUniqueFile(...).getName() to decide whether a row shows its
     * sync marker.
     */
    private List<String> asyncFiles;
    private FileManagerProvider fileManagerProvider;

    private final class ViewHolder {
        public TextView fileName;
        public TextView syncView;
        public ImageView fileIcon;
        public ImageButton fileButton;
    }

    /**
     * Maps selected positions to true. Unselected positions are deleted rather than stored as
     * false, so size() equals the number of selected rows. Positions include any action rows at
     * the top.
     */
    private SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();

    public FileManagerAdapter(Context context, ArrayList<FtpFile> files, ArrayList<String> asyncFiles
            , FileManagerProvider fileManagerProvider) {
        super(context, 0, files);
        this.context = context;
        vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.files = files;
        this.asyncFiles = asyncFiles;
        this.fileManagerProvider = fileManagerProvider;
        onConfigurationChanged();
    }

    public void onConfigurationChanged() {
        // Old action rows are stripped first so that repeated calls never stack duplicate pairs.
        Iterator<FtpFile> iterator = files.iterator();
        while (iterator.hasNext()) {
            FtpFile file = iterator.next();
            if (file instanceof CreateFile || file instanceof CreateFolder)
                iterator.remove();
        }

        if (com.elrotec.plesk.mobile.logic.server.Utils.isTablet()) {
            // Indexes 0 and 1 put create-file first and create-folder second, shifting every real
            // entry down by two.
            files.add(0, new CreateFile(context.getString(R.string.DIALOG_LABEL_CREATE_FILE)));
            files.add(1, new CreateFolder(context.getString(R.string.DIALOG_LABEL_CREATE_DIR)));
        }

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        if (v == null) {
            // Inflated without a parent. The holder is stored as the view's tag so recycled views
            // skip the findViewById lookups.
            v = vi.inflate(R.layout.list_item_file_manager, null);
            holder = new ViewHolder();
            holder.fileName = (TextView) v.findViewById(R.id.file_name);
            holder.fileIcon = (ImageView) v.findViewById(R.id.file_image);
            holder.syncView = (TextView) v.findViewById(R.id.sync_indicator);
            holder.fileButton = (ImageButton) v.findViewById(R.id.files_options);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        final FtpFile file = files.get(position);
        holder.fileName.setText(file.name);

        if (file instanceof CreateFolder) {
            holder.fileButton.setVisibility(View.GONE);
            holder.syncView.setVisibility(View.GONE);
            holder.fileIcon.setImageResource(R.drawable.plus);
        } else if (file instanceof CreateFile) {
            holder.fileButton.setVisibility(View.GONE);
            holder.syncView.setVisibility(View.GONE);
            holder.fileIcon.setImageResource(R.drawable.plus);
        } else {
            // An entry counts as pending sync when the name of its local counterpart from the
            // provider appears in asyncFiles.
            holder.syncView.setVisibility(asyncFiles.contains(fileManagerProvider.createUniqueFile(file).getName())
                    ? View.VISIBLE : View.GONE);

            // Keeps the button from taking focus, so the row itself can still receive list item
            // clicks.
            holder.fileButton.setFocusable(false);
            holder.fileButton.setOnClickListener(popupOptionsClickListener);
            // showPopupOptions reads the entry back from this tag.
            holder.fileButton.setTag(file);

            if (file.name.equals("..")) {
                holder.fileIcon.setImageResource(R.drawable.client_root_dir);
                holder.fileButton.setVisibility(View.GONE);
            } else {
                holder.fileButton.setVisibility(View.VISIBLE);
                if (file.isDirectory) {
                    // With nothing selected, the plain icon is used. Once anything is selected,
                    // every entry shows a select or unselect variant. For example, with only
                    // position 3 selected, a folder at 3 gets client_folder_select and a folder at
                    // 4 gets client_folder_unselect.
                    if (mSelectedItemsIds.size() == 0)
                        holder.fileIcon.setImageResource(R.drawable.client_folder);
                    else if (mSelectedItemsIds.get(position))
                        holder.fileIcon.setImageResource(R.drawable.client_folder_select);
                    else
                        holder.fileIcon.setImageResource(R.drawable.client_folder_unselect);
                } else {
                    if (mSelectedItemsIds.size() == 0)
                        holder.fileIcon.setImageResource(R.drawable.client_file);
                    else if (mSelectedItemsIds.get(position))
                        holder.fileIcon.setImageResource(R.drawable.client_file_select);
                    else
                        holder.fileIcon.setImageResource(R.drawable.client_file_unselect);
                }
            }
        }

        return v;
    }

    public View.OnClickListener popupOptionsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
           showPopupOptions(v);
        }
    };

    private void showPopupOptions(View v) {
        final FtpFile file = (FtpFile) v.getTag();
        PopupMenu popup = new PopupMenu(context, v);
        // Item id 1 is the only action, and the click listener below matches on it.
        popup.getMenu().add(Menu.NONE, 1, 0, R.string.LABEL_RENAME);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 1) {
                    fileManagerProvider.renameFile(file);
                }
                return false;
            }
        });

        popup.show();
    }

    public void selectView(int position, boolean value) {
        // Deleting on false keeps getSelectedCount equal to the number of selected rows.
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);

        notifyDataSetChanged();
    }

    /**
     * Marks every position except ".." and the action rows. The index comes from indexOf, which
     * returns the first matching entry.
     */
    public void selectAll() {
        removeSelection();
        for (FtpFile file : files) {
            if (file.name.equals("..") || file instanceof CreateFile || file instanceof CreateFolder)
                continue;
            mSelectedItemsIds.put(files.indexOf(file), true);
        }
        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        // get returns false for an absent position, so an unselected row becomes selected and a
        // selected one is removed.
        selectView(position, !mSelectedItemsIds.get(position));
    }

    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    public SparseBooleanArray getSelectedIds() {
        // Returns the live array. removeSelection swaps in a new instance, so a reference taken
        // earlier keeps the old selection.
        return mSelectedItemsIds;
    }

    public void removeSelection() {
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }
}
