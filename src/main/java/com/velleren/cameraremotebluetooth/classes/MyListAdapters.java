/*
 * Builds RecyclerView adapters that show files and folders as cards: a file list with selection
 * checkboxes, a video list, a file explorer list and an image grid. Each row is backed by a
 * FileInfo, which wraps a File, a selection flag and a MyImageView2 thumbnail. The adapters
 * rebuild that thumbnail on every bind and place it in the row's image container. Clicks leave
 * either through the static FileListEvent set with SetFileEvent or through an AdapterItemEvents
 * set on each adapter instance. FileInfo and the adapters are non-static inner classes, so callers
 * create them from a MyListAdapters instance, such as the one getInstance returns, and
 * AppShared.gContext must be set before that instance is built.
 */
package com.velleren.cameraremotebluetooth.classes;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velleren.cameraremotebluetooth.R;
import com.velleren.cameraremotebluetooth.util.AppUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Holds shared list state and provides the outer instance needed to construct the non-static inner
 * classes, e.g. getInstance().new FileInfo(file, false).
 */
public class MyListAdapters {
    /**
     * Lazily created shared instance; the constructor is public, so other instances can exist
     * alongside it.
     */
    private static MyListAdapters mMyListAdapters;

    /**
     * The first call builds the instance, which reads AppShared.gContext in the constructor; every
     * later call returns that same object.
     */
    public static MyListAdapters getInstance() {
        if (mMyListAdapters == null) {
            mMyListAdapters = new MyListAdapters();
        }

        return mMyListAdapters;
    }

    /**
     * Static, so one listener serves every FileInfoListAdapter at once. Rows already bound see a
     * replacement listener too, because their click handlers read this field when clicked, not
     * when bound.
     */
    private static FileListEvent mFileEvent;

    /**
     * Both sizes come from AppUtil.GetDisplayPixel with 64 and are computed once per instance;
     * AppShared.gContext has to be non-null before the first instance is built.
     */
    public MyListAdapters() {
        ThumbSize = AppUtil.GetDisplayPixel(AppShared.gContext, 64);
        IconSize = AppUtil.GetDisplayPixel(AppShared.gContext, 64);
    }

    /**
     * Pass null to stop share and delete callbacks; the click handlers check for null before
     * calling.
     */
    public static void SetFileEvent(FileListEvent FileEvent) {
        mFileEvent = FileEvent;
    }


    /**
     * Static lists shared by every instance; the adapters below are given their own list
     * references at construction and do not read these fields.
     */
    public static ArrayList<FileInfo> FileInfoArrayList = new ArrayList<>();
    public static ArrayList<FileInfo> ImagesArrayList = new ArrayList<>();
    /**
     * Set by VideoListAdapter when a folder row is tapped, just before the item event fires, so
     * the listener can read the folder being entered.
     */
    public static File FileInfoListRootFile = null;

    public static void AddNewFileInfo(File mFile, boolean Selected) {
    }

    /**
     * FileShareClick and FileDeleteClick are raised by FileInfoListAdapter with the adapter
     * position captured when the row was bound, plus the entry itself.
     */
    public interface FileListEvent {
        void FileInfoClick(int filePosition, FileInfo mFileInfo);

        void FileListImageClick(int filePosition, FileInfo mFileInfo);

        void FileDeleteClick(int filePosition, FileInfo mFileInfo);

        void FileShareClick(int filePosition, FileInfo mFileInfo);
    }


    /**
     * One list entry: a File plus selection state and its thumbnail view. mUseIcon is fixed at
     * construction for files, but SetImageProperties forces it to true once it sees a directory.
     */
    public class FileInfo implements Serializable {
        private File mFile = null;
        private boolean mSelected = false;
        private MyImageView2 mMyImageView = null;
        private int mImageWidth = 0;
        private int mImageHeight = 0;
        private boolean mUseIcon = false;

        /**
         * Selection always starts cleared; ShowIcon becomes the icon flag passed to each
         * MyImageView2 this entry builds.
         */
        public FileInfo(File file, boolean ShowIcon) {
            mFile = file;
            mSelected = false;
            mUseIcon = ShowIcon;
        }

        /**
         * Same as the File constructor, but it wraps the path in a new File; the path is not
         * checked for existence.
         */
        public FileInfo(String filePath, boolean ShowIcon) {
            mFile = new File(filePath);
            mSelected = false;
            mUseIcon = ShowIcon;
        }

        public File GetFile() {
            return mFile;
        }

        /**
         * Returns an empty string when no file is held, otherwise the absolute path.
         */
        public String Path() {
            if (mFile == null) return "";
            return mFile.getAbsolutePath();
        }

        public boolean IsSelected() {
            return mSelected;
        }

        /**
         * Called by the checkbox listeners with the box's checked state; the adapters read it back
         * on the next bind to restore the box.
         */
        public void Selected(boolean Selected) {
            mSelected = Selected;
        }

        /**
         * Stores the size and rebuilds the thumbnail view on each call, so every adapter bind gets
         * a fresh MyImageView2 sized to its container, e.g. 104 by 80 through GetDisplayPixel in
         * the file list. If mFile is null or construction throws, the exception is printed and the
         * previous view, possibly null, stays.
         */
        public void SetImageProperties(int imageWidth, int imageHeight) {
            mImageWidth = imageWidth;
            mImageHeight = imageHeight;

            try {
                // Directories always get the icon form whatever ShowIcon was, and the flag stays
                // true afterwards.
                if (mFile.isDirectory()) mUseIcon = true;
                mMyImageView = new MyImageView2(AppShared.gContext, mFile, mUseIcon, -1, mImageWidth, mImageHeight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Adopts a view built elsewhere. When that view already sits in a parent,
         * SetImageProperties then replaces it with a new MyImageView2 sized to the parent's
         * current width and height, so the stored view is no longer the one passed in.
         */
        public void SetMyImageView(MyImageView2 myImageView) {
            mMyImageView = myImageView;
            View parent = (View) mMyImageView.getParent();
            if (parent != null)
                SetImageProperties(parent.getWidth(), parent.getHeight());
        }

        /**
         * Null until SetImageProperties or SetMyImageView succeeds, which is why every adapter
         * calls SetImageProperties before reading it.
         */
        public MyImageView2 GetMyImageView() {
            return mMyImageView;
        }

        public int ImageWidth() {
            return mImageWidth;
        }

        public int ImageHeight() {
            return mImageHeight;
        }


    }

    /**
     * Set once in the constructor through GetDisplayPixel with 64; the adapters in this class size
     * their thumbnails from their own values instead.
     */
    public int ThumbSize;
    public int IconSize;

    /**
     * Card list of files and folders with a selection checkbox, a file size, a date or a folder
     * summary, and share and delete sections that report to the static FileListEvent.
     */
    public class FileInfoListAdapter extends RecyclerView.Adapter<FileInfoListAdapter.ViewHolder> {
        private ArrayList<FileInfo> mList;
        private Context mContext;

        /**
         * The raw ArrayList is stored as is, so the adapter shows the caller's list; after
         * changing that list, the caller must notify the adapter for the rows to update.
         */
        public FileInfoListAdapter(Context context, ArrayList list) {
            mList = list;
            mContext = context;
        }

        /**
         * Views are looked up by id; a field whose view is absent stays null, and onBindViewHolder
         * skips the matching section.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout ImageContainer;
            public ImageButton DeleteButton;
            public ImageButton ShareButton;
            public TextView Title;
            public TextView DateTime;
            public CheckBox Selected;
            public LinearLayout SelectedContainer;
            public TextView FileSize;

            public ViewHolder(View itemView) {
                super(itemView);

                ImageContainer = itemView.findViewById(R.id.layoutImageContainer);
                Title = itemView.findViewById(R.id.textViewItemTitle);
                DateTime = itemView.findViewById(R.id.textViewItemDateTime);
                Selected = itemView.findViewById(R.id.checkBoxItemSelected);
                SelectedContainer = itemView.findViewById(R.id.layoutSelected);
                FileSize = itemView.findViewById(R.id.textViewFileSize);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ViewHolder holder = null;

            try {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                View view = inflater.inflate(R.layout.cardview_fileinfo_list_item, parent, false);
                holder = new ViewHolder(view);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, final int viewPosition) {
            try {
                final FileInfo fileInfoTemp = mList.get(viewPosition);

                if (holder.ImageContainer != null) {
                    // Rows are recycled, so the old thumbnail has to be removed before the freshly
                    // built one is added.
                    if (holder.ImageContainer.getChildCount() > 0) holder.ImageContainer.removeAllViews();

                    // Fixed thumbnail box for this card, from GetDisplayPixel with 104 wide and 80
                    // high.
                    int w = AppUtil.GetDisplayPixel(AppShared.gContext, 104);
                    int h = AppUtil.GetDisplayPixel(AppShared.gContext, 80);

                    // The same w and h go to the container and to SetImageProperties, so the
                    // thumbnail is built at the size it is shown.
                    RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(w, h);
                    holder.ImageContainer.setLayoutParams(rParams);

                    // Builds a new MyImageView2 for this entry and replaces any earlier one, which
                    // is why GetMyImageView is read only after this call.
                    fileInfoTemp.SetImageProperties(w, h);
                    fileInfoTemp.GetMyImageView().setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    // Folders show their icon unscaled in the centre (CENTER); files are scaled to
                    // fit inside the box and keep their aspect ratio (FIT_CENTER).
                    if (fileInfoTemp.GetFile().isDirectory())
                        fileInfoTemp.GetMyImageView().setScaleType(ImageView.ScaleType.CENTER);
                    else fileInfoTemp.GetMyImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);

                    holder.ImageContainer.addView(fileInfoTemp.GetMyImageView());
                }

                if (holder.Title != null) {
                    if (fileInfoTemp.GetFile().isFile()) {
                        holder.Title.setText(fileInfoTemp.GetFile().getName());
                    } else {
                        holder.Title.setText(fileInfoTemp.GetFile().getName());
                    }
                }

                // Only files show a size, formatted by AppUtil.GetFileSizeString from the byte
                // length; folders hide the view with GONE so it takes no space.
                if (holder.FileSize != null) {
                    if (fileInfoTemp.GetFile().isFile()) {
                        holder.FileSize.setVisibility(View.VISIBLE);
                        holder.FileSize.setText(AppUtil.GetFileSizeString(fileInfoTemp.GetFile().length()));
                    } else {
                        holder.FileSize.setVisibility(View.GONE);
                    }
                }


                // Files show their last-modified time through AppShared.formatDate; folders show
                // counts from a listing filtered by AppShared.ImageListFilter.
                if (holder.DateTime != null) {
                    if (fileInfoTemp.GetFile().isFile()) {
                        Date lastModified = new Date(fileInfoTemp.GetFile().lastModified());
                        holder.DateTime.setText(AppShared.formatDate.format(lastModified));
                    } else {
                        // Entries the filter passes are split into folders and everything else,
                        // e.g. 2 subfolders and 5 matching files give "2 folders, 5 images".
                        // listFiles returns null for an unreadable path, which leaves both counts
                        // at zero.
                        int iDirs = 0;
                        int iFiles = 0;
                        File[] ImageFiles = fileInfoTemp.GetFile().listFiles(AppShared.ImageListFilter);
                        if (ImageFiles != null) {
                            for (File mFile : ImageFiles) {
                                if (mFile.isDirectory()) iDirs++;
                                else iFiles++;
                            }
                        }
                        holder.DateTime.setText(iDirs + " folders, " + iFiles + " images");
                    }
                }


                // Folders cannot be selected. The box area is hidden with INVISIBLE, which keeps
                // its space so folder and file cards line up, and the box is disabled.
                if (holder.Selected != null) {
                    if (fileInfoTemp.GetFile().isDirectory()) {
                        holder.SelectedContainer.setVisibility(View.INVISIBLE);
                        holder.Selected.setEnabled(false);
                    } else {
                        holder.SelectedContainer.setVisibility(View.VISIBLE);
                        holder.Selected.setEnabled(true);
                        holder.Selected.setChecked(fileInfoTemp.IsSelected());
                        // The listener reads the entry from the tag rather than from a captured
                        // variable, so a recycled box updates the entry it was last tagged with.
                        holder.Selected.setTag(fileInfoTemp);
                        holder.Selected.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final CheckBox chkBoxTemp = (CheckBox) v;
                                final FileInfo fileInfoTemp = (FileInfo) chkBoxTemp.getTag();
                                // The box has already toggled when onClick runs, so isChecked
                                // gives the new state.
                                fileInfoTemp.Selected(chkBoxTemp.isChecked());
                            }
                        });
                    }
                }

                // Files get the share icon and folders the zip icon; both stay visible and both
                // report FileShareClick.
                if (holder.ShareButton != null) {
                    if (fileInfoTemp.GetFile().isFile()) {
                        holder.ShareButton.setImageResource(R.drawable.ic_action_share_dark);

                        holder.ShareButton.setVisibility(View.VISIBLE);
                    } else {
                        holder.ShareButton.setImageResource(R.drawable.ic_action_zip);
                        holder.ShareButton.setVisibility(View.VISIBLE);
                    }

                    holder.ShareButton.setTag(fileInfoTemp);
                    // viewPosition is the position at bind time; if the list changes without a
                    // rebind, the reported position may not match the entry passed alongside it.
                    holder.ShareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (mFileEvent != null) {
                                mFileEvent.FileShareClick(viewPosition, fileInfoTemp);
                            }
                        }
                    });
                }

                // Only files get a delete button; the click checks isFile again, so an entry whose
                // path stopped being a file after binding is not reported.
                if (holder.DeleteButton != null) {
                    if (fileInfoTemp.GetFile().isFile()) {
                        holder.DeleteButton.setVisibility(View.VISIBLE);
                        holder.DeleteButton.setTag(fileInfoTemp);
                        holder.DeleteButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if ((mFileEvent != null) && (fileInfoTemp.GetFile().isFile())) {
                                    mFileEvent.FileDeleteClick(viewPosition, fileInfoTemp);
                                }
                            }
                        });
                    } else {
                        holder.DeleteButton.setVisibility(View.GONE);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } // end of onBindViewHolder(...)

        @Override
        public int getItemCount() {
            // Counts the caller's list directly, so the list passed to the constructor must not be
            // null.
            return mList.size();
        }

    }


    /**
     * Card list for video files and folders; a row tap reports through AdapterItemEvents and, for
     * folders, first records the folder in FileInfoListRootFile.
     */
    public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.ViewHolder> {
        private ArrayList<FileInfo> mList;
        private Context mContext;
        private AdapterItemEvents mItemEvents;

        public VideoListAdapter(Context context, ArrayList list) {
            mList = list;
            mContext = context;
        }

        /**
         * Throws IndexOutOfBoundsException for a position outside the list.
         */
        public FileInfo getItem(final int viewPosition) {
            return mList.get(viewPosition);
        }

        /**
         * Must be set before any row is tapped, because the row listener calls it without a null
         * check and runs outside the bind's try.
         */
        public void SetItemEvents(AdapterItemEvents ItemEvents) {
            mItemEvents = ItemEvents;
        }

        @Override
        public VideoListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ViewHolder holder = null;

            try {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                View view = inflater.inflate(R.layout.cardview_fileinfo_video_list_item, parent, false);
                holder = new ViewHolder(view);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull VideoListAdapter.ViewHolder holder, final int viewPosition) {
            try {
                final FileInfo fileInfoTemp = mList.get(viewPosition);

                if (holder.ImageContainer != null) {
                    if (holder.ImageContainer.getChildCount() > 0) holder.ImageContainer.removeAllViews();

                    int w = AppUtil.GetDisplayPixel(AppShared.gContext, 104);
                    int h = AppUtil.GetDisplayPixel(AppShared.gContext, 80);

                    RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(w, h);
                    holder.ImageContainer.setLayoutParams(rParams);

                    fileInfoTemp.SetImageProperties(w, h);
                    fileInfoTemp.GetMyImageView().setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    // Folders keep their icon unscaled; video thumbnails are stretched to fill the
                    // box with FIT_XY, which can change their aspect ratio.
                    if (fileInfoTemp.GetFile().isDirectory())
                        fileInfoTemp.GetMyImageView().setScaleType(ImageView.ScaleType.CENTER);
                    else fileInfoTemp.GetMyImageView().setScaleType(ImageView.ScaleType.FIT_XY);

                    holder.ImageContainer.addView(fileInfoTemp.GetMyImageView());
                }

                if (holder.Title != null) {
                    if (fileInfoTemp.GetFile().isFile()) {
                        holder.Title.setText(fileInfoTemp.GetFile().getName());
                    } else {
                        holder.Title.setText(fileInfoTemp.GetFile().getName());
                    }
                }

                if (holder.FileSize != null) {
                    if (fileInfoTemp.GetFile().isFile()) {
                        holder.FileSize.setVisibility(View.VISIBLE);

                        holder.FileSize.setText(AppUtil.GetFileSizeString(fileInfoTemp.GetFile().length()));
                    } else {
                        holder.FileSize.setVisibility(View.GONE);
                    }
                } // end of holder.FileSize


                // Folder counts come from AppShared.VideoListFilter, e.g. 1 subfolder and 3
                // matching files give "1 folders, 3 videos(mp4)".
                if (holder.DateTime != null) {
                    if (fileInfoTemp.GetFile().isFile()) {
                        Date lastModified = new Date(fileInfoTemp.GetFile().lastModified());
                        holder.DateTime.setText(AppShared.formatDate.format(lastModified));
                    } else {
                        int iDirs = 0;
                        int iFiles = 0;
                        File[] videoFiles = fileInfoTemp.GetFile().listFiles(AppShared.VideoListFilter);
                        if (videoFiles != null) {
                            for (File mFile : videoFiles) {
                                if (mFile.isDirectory()) iDirs++;
                                else iFiles++;
                            }
                        }
                        holder.DateTime.setText(iDirs + " folders, " + iFiles + " videos(mp4)");
                    }
                }


                // Sets FileInfoListRootFile before calling ItemViewClicked so the listener sees
                // the new folder; file taps leave it unchanged. The entry is looked up again by
                // the bound position, so a list that has shrunk since binding throws here.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (fileInfoTemp.GetFile().isDirectory()) MyListAdapters.FileInfoListRootFile = fileInfoTemp.GetFile();
                        mItemEvents.ItemViewClicked(mList.get(viewPosition));
                    }

                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }  // end of onBindViewHolder(...)

        @Override
        public int getItemCount() {
            return mList.size();
        }


        /**
         * Views of the video card looked up by id; any view not present stays null, and its
         * section of the bind is skipped.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout ImageContainer;
            public TextView Title;
            public TextView DateTime;
            public CheckBox Selected;
            public TextView FileSize;

            public ViewHolder(View itemView) {
                super(itemView);

                ImageContainer = itemView.findViewById(R.id.layoutImageContainer);
                Title = itemView.findViewById(R.id.textViewItemTitle);
                DateTime = itemView.findViewById(R.id.textViewItemDateTime);
                Selected = itemView.findViewById(R.id.checkBoxItemSelected);
                FileSize = itemView.findViewById(R.id.textViewFileSize);

            }
        }

    }

    /**
     * File-explorer list with share, delete and row-tap actions reported through
     * AdapterItemEvents; the view-type constants let onCreateViewHolder choose between a file row
     * and an ad card.
     */
    public class FileExplorerListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int VIEW_TYPE_ITEM = 0;
        private static final int VIEW_TYPE_AD = 1;
        private ArrayList<FileInfo> mList;
        private Context mContext;
        private AdapterItemEvents mItemEvents;

        /**
         * Keeps the caller's list itself, which is read at every bind and count.
         */
        public FileExplorerListAdapter(Context context, ArrayList list) {
            for (int i = 0; i < list.size(); i++) {
            }

            mList = list;
            mContext = context;
        }

        public FileInfo getItem(final int viewPosition) {
            return mList.get(viewPosition);
        }

        public void SetItemEvents(AdapterItemEvents ItemEvents) {
            mItemEvents = ItemEvents;
        }

        /**
         * Returns VIEW_TYPE_ITEM for every position, so every row is created and bound as a file
         * row.
         */
        @Override
        public int getItemViewType(int position) {
            return VIEW_TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;

            try {
                // Any type other than VIEW_TYPE_AD inflates the explorer row into a
                // ViewHolderItem; VIEW_TYPE_AD inflates the native ad card into a
                // ViewHolderAdView, which holds no views.
                if (viewType != VIEW_TYPE_AD) {

                    LayoutInflater inflater = LayoutInflater.from(mContext);
                    View view = inflater.inflate(R.layout.cardview_fileinfo_explorer_list_item, parent, false);
                    holder = new ViewHolderItem(view);

                } else {

                    LayoutInflater inflater = LayoutInflater.from(mContext);
                    View view = inflater.inflate(R.layout.cardview_adview_native, parent, false);
                    holder = new ViewHolderAdView(view);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int viewPosition) {
            try {
                // Checked before the cast, so only ViewHolderItem rows are cast and filled; other
                // holders are left untouched.
                if (getItemViewType(viewPosition) != VIEW_TYPE_AD) {
                    ViewHolderItem vHolder = (ViewHolderItem) holder;
                    final FileInfo fileInfoTemp = mList.get(viewPosition);
                    int w, h;

                    if (vHolder.ImageContainer != null) {
                        if (vHolder.ImageContainer.getChildCount() > 0) vHolder.ImageContainer.removeAllViews();

                        // Thumbnail box from GetDisplayPixel with 120 by 72.
                        w = AppUtil.GetDisplayPixel(AppShared.gContext, 120);
                        h = AppUtil.GetDisplayPixel(AppShared.gContext, 72);

                        // In landscape the container spans the row width at height h; in portrait
                        // it is w by h. It is centred in both cases, and the thumbnail itself
                        // stays w wide in either orientation.
                        if (AppShared.gResources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            LinearLayout.LayoutParams rParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h);
                            rParams.gravity = Gravity.CENTER;
                            vHolder.ImageContainer.setLayoutParams(rParams);
                        } else {
                            LinearLayout.LayoutParams rParams = new LinearLayout.LayoutParams(w, h);
                            rParams.gravity = Gravity.CENTER;
                            vHolder.ImageContainer.setLayoutParams(rParams);
                        }

                        // Unlike the other adapters, this one sets no scale type, so the thumbnail
                        // keeps the one MyImageView2 gives it.
                        fileInfoTemp.SetImageProperties(w, h);
                        fileInfoTemp.GetMyImageView().setLayoutParams(new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT));
                        vHolder.ImageContainer.addView(fileInfoTemp.GetMyImageView());
                    } // end of holder.ImageContainer

                    if (vHolder.Title != null) {
                        if (fileInfoTemp.GetFile().isFile()) {
                            vHolder.Title.setText(fileInfoTemp.GetFile().getName());
                        } else {
                            vHolder.Title.setText(fileInfoTemp.GetFile().getName());
                        }
                    }

                    // Folders get two spaces rather than GONE, which keeps the line in place; the
                    // DateTime section below overwrites it with the folder count when DateTime
                    // exists.
                    if (vHolder.FileSize != null) {
                        if (fileInfoTemp.GetFile().isFile()) {
                            vHolder.FileSize.setVisibility(View.VISIBLE);

                            vHolder.FileSize.setText(AppUtil.GetFileSizeString(fileInfoTemp.GetFile().length()));
                        } else {
                            vHolder.FileSize.setText("  ");
                            vHolder.FileSize.setVisibility(View.VISIBLE);
                        }
                    } // end of holder.FileSize


                    if (vHolder.DateTime != null) {
                        if (fileInfoTemp.GetFile().isFile()) {
                            Date lastModified = new Date(fileInfoTemp.GetFile().lastModified());
                            vHolder.DateTime.setText(AppShared.formatDate.format(lastModified));
                        } else {
                            // Builds the folder summary from two filtered listings: folders and
                            // images come from ImageListFilter, and videos come from
                            // VideoListFilter counting files only, so subfolders are counted once.
                            // E.g. 1 subfolder and 3 images, then 1 subfolder and 2 videos, show
                            // "1 folders" in FileSize and "3 images,   2 videos".
                            int iImages = 0;
                            int iVideos = 0;
                            int iDirs = 0;

                            File[] ImageFiles = fileInfoTemp.GetFile().listFiles(AppShared.ImageListFilter);
                            if (ImageFiles != null) {
                                for (File mFile : ImageFiles) {
                                    if (mFile.isDirectory()) iDirs++;
                                    else iImages++;
                                }
                            }
                            ImageFiles = fileInfoTemp.GetFile().listFiles(AppShared.VideoListFilter);
                            if (ImageFiles != null) {
                                for (File mFile : ImageFiles) {
                                    if (mFile.isFile()) iVideos++;
                                }
                            }

                            vHolder.FileSize.setVisibility(View.VISIBLE);
                            vHolder.FileSize.setText(iDirs + " folders");
                            vHolder.DateTime.setText(iImages + " images" + ",   " + iVideos + " videos");
                        }
                    }


                    vHolder.SelectedContainer.setVisibility(View.GONE);


                    if (vHolder.DeleteButton != null) {
                        if (fileInfoTemp.GetFile().isDirectory()) vHolder.DeleteButton.setVisibility(View.GONE);

                        vHolder.DeleteButton.setVisibility(View.VISIBLE);

                        // The delete, share and row clicks all look up the entry again by the
                        // bound position and call mItemEvents without a null check, so
                        // SetItemEvents must run before the first tap.
                        vHolder.DeleteButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mItemEvents.ItemDeleteClicked(mList.get(viewPosition));
                            }
                        });
                    } // end of DeleteButton


                    // Folders show the zip icon and files the share icon; both report
                    // ItemShareClicked.
                    if (vHolder.ShareButton != null) {
                        if (fileInfoTemp.GetFile().isDirectory()) {
                            vHolder.ShareButton.setImageResource(R.drawable.ic_action_zip);
                            vHolder.ShareButton.setVisibility(View.VISIBLE);

                        } else {
                            vHolder.ShareButton.setImageResource(R.drawable.ic_action_share_dark);
                            vHolder.ShareButton.setVisibility(View.VISIBLE);
                        }

                        vHolder.ShareButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mItemEvents.ItemShareClicked(mList.get(viewPosition));
                            }
                        });
                    }


                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mItemEvents.ItemViewClicked(mList.get(viewPosition));
                        }
                    });

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }  // end of onBindViewHolder(...)

        @Override
        public int getItemCount() {
            return mList.size();
        }


        /**
         * Explorer row views; here DeleteButton and ShareButton are ImageViews found by their own
         * ids.
         */
        public class ViewHolderItem extends RecyclerView.ViewHolder {
            public LinearLayout ImageContainer;
            public ImageView DeleteButton;
            public ImageView ShareButton;
            public TextView Title;
            public TextView DateTime;
            public CheckBox Selected;
            public LinearLayout SelectedContainer;
            public TextView FileSize;

            public ViewHolderItem(View itemView) {
                super(itemView);

                ImageContainer = itemView.findViewById(R.id.layoutImageContainer);
                Title = itemView.findViewById(R.id.textViewItemTitle);
                DateTime = itemView.findViewById(R.id.textViewItemDateTime);
                Selected = itemView.findViewById(R.id.checkBoxItemSelected);
                SelectedContainer = itemView.findViewById(R.id.layoutSelected);
                FileSize = itemView.findViewById(R.id.textViewFileSize);
                DeleteButton = itemView.findViewById(R.id.imageViewDelete);
                ShareButton = itemView.findViewById(R.id.imgFileShare);
            }

        }

        /**
         * Holder for the ad card; it keeps no view references.
         */
        public class ViewHolderAdView extends RecyclerView.ViewHolder {
            public ViewHolderAdView(View itemView) {
                super(itemView);
            }
        }
    }


    /**
     * Row callbacks for the video and explorer adapters; each receives the FileInfo found at the
     * bound position.
     */
    public interface AdapterItemEvents {
        void ItemDeleteClicked(FileInfo fileInfoTemp);

        void ItemViewClicked(FileInfo fileInfoTemp);

        void ItemShareClicked(FileInfo fileInfoTemp);
    }

    /**
     * Grid of square thumbnails fed either by FileInfo entries or, when no file list is given, by
     * ImageInfo entries whose images are decoded from their paths.
     */
    public class ImagesListAdapter extends RecyclerView.Adapter<ImagesListAdapter.ViewHolder> {
        private Context mContext;
        private ArrayList<FileInfo> mList;
        private int mWidth;
        private int mHeight;
        private ArrayList<ImageInfo> mImageList;

        /**
         * With no image list, only FileInfo rows can be shown; the cell is GetDisplayPixel with
         * 104 on both sides.
         */
        public ImagesListAdapter(Context context, ArrayList list) {
            mList = list;
            mContext = context;

            mWidth = AppUtil.GetDisplayPixel(context, 104);
            mHeight = AppUtil.GetDisplayPixel(mContext, 104);
        }

        /**
         * Pass null as list to show ImageList instead; when both are given, list is the one shown.
         */
        public ImagesListAdapter(Context context, ArrayList list, ArrayList ImageList) {
            mList = list;
            mImageList = ImageList;
            mContext = context;

            mWidth = AppUtil.GetDisplayPixel(context, 104);
            mHeight = AppUtil.GetDisplayPixel(mContext, 104);
        }

        /**
         * Image is the view the ImageInfo path draws into; the FileInfo path adds its own
         * MyImageView2 to ImageContainer instead.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout ImageContainer;
            public TextView Title;
            public TextView DateTime;
            public CheckBox Selected;
            public LinearLayout SelectedContainer;
            public ImageView Image;


            public ViewHolder(View itemView) {
                super(itemView);

                ImageContainer = itemView.findViewById(R.id.layoutImageContainer);
                Image = itemView.findViewById(R.id.myImageView);
                Title = itemView.findViewById(R.id.textViewItemTitle);
                DateTime = itemView.findViewById(R.id.textViewItemDateTime);
                Selected = itemView.findViewById(R.id.checkBoxItemSelected);
                SelectedContainer = itemView.findViewById(R.id.layoutSelected);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ViewHolder holder = null;

            try {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                View view = inflater.inflate(R.layout.cardview_images_list_item, parent, false);
                holder = new ViewHolder(view);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int viewPosition) {
            try {
                // the file list takes precedence; the image list is used only when there is no file list
                final FileInfo fileInfoTemp = (mList != null) ? mList.get(viewPosition) : null;
                // mImageList is indexed only when mList is null, so the two lists need not be the
                // same length.
                final ImageInfo imageInfoTemp = (mList == null && mImageList != null) ? mImageList.get(viewPosition) : null;

                // Both paths share the same fixed cell size, 104 by 104 through GetDisplayPixel.
                if (holder.ImageContainer != null) {
                    RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(mWidth, mHeight);
                    holder.ImageContainer.setLayoutParams(rParams);

                    if (fileInfoTemp != null) {
                        // Only the FileInfo path clears the container, because it adds a new child
                        // on each bind; the ImageInfo path reuses holder.Image.
                        if (holder.ImageContainer.getChildCount() > 0) holder.ImageContainer.removeAllViews();

                        fileInfoTemp.SetImageProperties(mWidth, mHeight);
                        fileInfoTemp.GetMyImageView().setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                        if (fileInfoTemp.GetFile().isDirectory())
                            fileInfoTemp.GetMyImageView().setScaleType(ImageView.ScaleType.CENTER);
                        else fileInfoTemp.GetMyImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);

                        holder.ImageContainer.addView(fileInfoTemp.GetMyImageView());

                        // Here folders hide the selection area with GONE rather than INVISIBLE, so
                        // folder cells give up its space.
                        if (holder.Selected != null) {
                            if (fileInfoTemp.GetFile().isDirectory()) {
                                holder.SelectedContainer.setVisibility(View.GONE);
                                holder.Selected.setEnabled(false);
                            } else {
                                holder.SelectedContainer.setVisibility(View.VISIBLE);
                                holder.Selected.setEnabled(true);
                                holder.Selected.setChecked(fileInfoTemp.IsSelected());
                                holder.Selected.setTag(fileInfoTemp);
                                holder.Selected.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        final CheckBox chkBoxTemp = (CheckBox) v;
                                        final FileInfo fileInfoTemp = (FileInfo) chkBoxTemp.getTag();
                                        fileInfoTemp.Selected(chkBoxTemp.isChecked());
                                    }
                                });
                            }
                        }
                    } // end of if (fileInfoTemp != null)

                    else if (imageInfoTemp != null) {
                        // Decodes the whole file and then, after LoadImageThumbSize runs, scales
                        // it to AppUtil.LayerContainerWidth by LayerContainerHeight. Every step
                        // goes through static fields in AppUtil, so binds must run on a single
                        // thread, as RecyclerView binds on the main thread.
                        AppUtil.BitmapTemporary = BitmapFactory.decodeFile(imageInfoTemp.GetPath());
                        AppUtil.LoadImageThumbSize();
                        AppUtil.BitmapForThumb = AppUtil.GetScaledBitmap(AppUtil.BitmapTemporary, AppUtil.LayerContainerWidth, AppUtil.LayerContainerHeight);

                        // The cell gets its own RGB_565 copy (2 bytes per pixel, no alpha,
                        // immutable), so the next bind overwriting AppUtil.BitmapForThumb does not
                        // change this cell.
                        holder.Image.setImageBitmap(AppUtil.BitmapForThumb.copy( Bitmap.Config.RGB_565, false));

                        // Selection is shown by the container background colour rather than by a
                        // checkbox.
                        if (imageInfoTemp.IsSelected()) {
                            holder.ImageContainer.setBackgroundColor(mContext.getResources().getColor(R.color.redD_d4));
                        } else {
                            holder.ImageContainer.setBackgroundColor(mContext.getResources().getColor(R.color.bw00_20));
                        }
                        // The tag lets code that holds the ImageView get back to its ImageInfo.
                        holder.Image.setTag(imageInfoTemp);
                    }
                } // end of holder.ImageContainer
            } catch (Exception e) {
                e.printStackTrace();
            }
        }  // end of onBindViewHolder(...)

        @Override
        public int getItemCount() {
            if (mList != null) return mList.size();
            else if (mImageList != null) return mImageList.size();
            else return 0;
        }

    }

}
