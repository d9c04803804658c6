/*
 * Lists the files of one folder at a time in a RecyclerView and lets the user open, share or
 * delete them. mFolder starts at AppShared.gRootDirectory. Opening a directory moves into it, and
 * Back climbs to the parent until the root is reached, where Back leaves the screen. mList, set
 * from the options menu, chooses how ShowFolder fills the view: a three-column image grid, a plain
 * file list, a video list or the explorer list. Each change of folder, list choice or deletion
 * rebuilds the adapter through ShowFolder, and adapter item events come back to OpenFile,
 * ShareFile and DeleteFile.
 */
package com.velleren.cameraremotebluetooth;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velleren.cameraremotebluetooth.classes.AppConstants;
import com.velleren.cameraremotebluetooth.classes.AppShared;
import com.velleren.cameraremotebluetooth.classes.ImageInfo;
import com.velleren.cameraremotebluetooth.classes.MyListAdapters;
import com.velleren.cameraremotebluetooth.util.AppUtil;
import com.velleren.cameraremotebluetooth.util.UriUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The saved photos and videos: the files of a folder, starting at AppShared.gRootDirectory, in one
 * of the four adapters of MyListAdapters, chosen from the options menu.
 */
public class FileExplorerActivity extends Activity implements MyListAdapters.AdapterItemEvents, MyListAdapters.FileListEvent {

    /**
     * The four list choices double as menu item ids, so onOptionsItemSelected can store the picked
     * item's id straight into mList.
     */
    private static final int LIST_EXPLORER = 0;
    private static final int LIST_FILES = 1;
    private static final int LIST_VIDEOS = 2;
    private static final int LIST_IMAGES = 3;

    private RecyclerView mRecyclerView;
    /**
     * The folder being shown; it changes only through OpenFile on a directory and through Back,
     * and ShowFolder reads it on every rebuild.
     */
    private File mFolder;
    /**
     * Any value other than LIST_IMAGES, LIST_FILES or LIST_VIDEOS falls through to the explorer
     * list in ShowFolder.
     */
    private int mList = LIST_EXPLORER;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CameraActivity.InitScreen(this);
        // The folder is listed right away, without waiting for the result of this request.
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, AppConstants.PermissionRequestCodeGeneral);

        setContentView(R.layout.activity_files);
        mRecyclerView = findViewById(R.id.recyclerView);
        mFolder = AppShared.gRootDirectory;
        // Passes this activity to MyListAdapters as its FileListEvent receiver before the first
        // list is built.
        MyListAdapters.SetFileEvent(this);
        ShowFolder();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, LIST_EXPLORER, Menu.NONE, R.string.menu_explorer);
        menu.add(Menu.NONE, LIST_FILES, Menu.NONE, R.string.menu_files);
        menu.add(Menu.NONE, LIST_VIDEOS, Menu.NONE, R.string.menu_videos);
        menu.add(Menu.NONE, LIST_IMAGES, Menu.NONE, R.string.menu_images);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        mList = item.getItemId();
        ShowFolder();
        return true;
    }

    @Override
    public void onBackPressed() {
        // At the root, Back closes the screen; below it, each Back goes up one folder and redraws,
        // so going up stops at the root.
        if (mFolder.equals(AppShared.gRootDirectory)) {
            super.onBackPressed();
        } else {
            mFolder = mFolder.getParentFile();
            ShowFolder();
        }
    }

    /**
     * Returns the matching entries of mFolder sorted by File.compareTo, which compares path names,
     * each wrapped as a FileInfo with false as its second argument. When listFiles returns null,
     * for example for a folder that cannot be read, the result is an empty list.
     */
    private ArrayList<MyListAdapters.FileInfo> ListFolder(FileFilter filter) {
        ArrayList<MyListAdapters.FileInfo> list = new ArrayList<>();
        File[] files = mFolder.listFiles(filter);
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                // FileInfo is an inner class of MyListAdapters, so it is built through the
                // singleton instance.
                list.add(MyListAdapters.getInstance().new FileInfo(file, false));
            }
        }
        return list;
    }

    private void ShowFolder() {
        MyListAdapters adapters = MyListAdapters.getInstance();
        setTitle(mFolder.getName());
        // Images take their own path: each file's index in the sorted array becomes its ImageInfo
        // id, so the third file gets 2.
        if (mList == LIST_IMAGES) {
            ArrayList<ImageInfo> images = new ArrayList<>();
            File[] files = mFolder.listFiles(AppShared.ImageListFilterFile);
            if (files != null) {
                Arrays.sort(files);
                for (int i = 0; i < files.length; i++) {
                    images.add(new ImageInfo(i, files[i].getAbsolutePath()));
                }
            }
            // Three columns for the image grid; the other lists use a single vertical column.
            mRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
            mRecyclerView.setAdapter(adapters.new ImagesListAdapter(this, null, images));
            // Returning here keeps the linear layout manager below from replacing the grid.
            return;
        }
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        if (mList == LIST_FILES) {
            mRecyclerView.setAdapter(adapters.new FileInfoListAdapter(this, ListFolder(AppShared.FileListFilter)));
        } else if (mList == LIST_VIDEOS) {
            MyListAdapters.VideoListAdapter adapter = adapters.new VideoListAdapter(this, ListFolder(AppShared.VideoListFilter));
            // Only the video and explorer adapters are given this activity for item events; the
            // plain file list adapter is built without it.
            adapter.SetItemEvents(this);
            mRecyclerView.setAdapter(adapter);
        } else {
            MyListAdapters.FileExplorerListAdapter adapter = adapters.new FileExplorerListAdapter(this, ListFolder(AppShared.FileListFilter));
            adapter.SetItemEvents(this);
            mRecyclerView.setAdapter(adapter);
        }
    }

    private void OpenFile(File file) {
        // Directories are entered instead of opened, so a tap on a folder in any list navigates.
        if (file.isDirectory()) {
            mFolder = file;
            ShowFolder();
            return;
        }
        UriUtil.DisableDeathOnFileUriException2();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type comes from the file's path, and the chooser title is the file name.
        intent.setDataAndType(Uri.fromFile(file), AppUtil.GetFileMimeType2(file.getAbsolutePath()));
        startActivity(Intent.createChooser(intent, file.getName()));
    }

    private void ShareFile(File file) {
        UriUtil.DisableDeathOnFileUriException2();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(AppUtil.GetFileMimeType2(file.getAbsolutePath()));
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        startActivity(Intent.createChooser(intent, file.getName()));
    }

    private void DeleteFile(File file) {
        // The list is rebuilt after the delete call whatever it returns, so the screen shows what
        // is left in the folder.
        file.delete();
        ShowFolder();
    }

    //region MyListAdapters.AdapterItemEvents

    @Override
    public void ItemDeleteClicked(MyListAdapters.FileInfo fileInfoTemp) {
        // Delete, view and share from the video and explorer adapters lead to the same three
        // helpers as the file list events below.
        DeleteFile(fileInfoTemp.GetFile());
    }

    @Override
    public void ItemViewClicked(MyListAdapters.FileInfo fileInfoTemp) {
        OpenFile(fileInfoTemp.GetFile());
    }

    @Override
    public void ItemShareClicked(MyListAdapters.FileInfo fileInfoTemp) {
        ShareFile(fileInfoTemp.GetFile());
    }

    //endregion

    //region MyListAdapters.FileListEvent

    @Override
    public void FileInfoClick(int filePosition, MyListAdapters.FileInfo mFileInfo) {
        // Tapping an entry and tapping its image both open it, and on a directory both move into
        // it.
        OpenFile(mFileInfo.GetFile());
    }

    @Override
    public void FileListImageClick(int filePosition, MyListAdapters.FileInfo mFileInfo) {
        OpenFile(mFileInfo.GetFile());
    }

    @Override
    public void FileDeleteClick(int filePosition, MyListAdapters.FileInfo mFileInfo) {
        DeleteFile(mFileInfo.GetFile());
    }

    @Override
    public void FileShareClick(int filePosition, MyListAdapters.FileInfo mFileInfo) {
        ShareFile(mFileInfo.GetFile());
    }

    //endregion
}
