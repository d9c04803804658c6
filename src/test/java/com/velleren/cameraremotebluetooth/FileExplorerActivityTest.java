/*
 * Builds a small folder tree under the app's root directory before each test, starts
 * FileExplorerActivity on it, and checks the rows its list lays out. The checks cover titles,
 * sizes, folder counts, thumbnails, moving into a subfolder and back, deleting, menu filters and
 * the chooser intents for opening and sharing. Rows are read by measuring and laying out the
 * RecyclerView at a fixed 1080 by 5000 size on each call, so helpers see the rows bound after the
 * latest change.
 */
package com.velleren.cameraremotebluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velleren.cameraremotebluetooth.classes.AppShared;
import com.velleren.cameraremotebluetooth.classes.ImageInfo;
import com.velleren.cameraremotebluetooth.util.AppUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileExplorerActivityTest {

    private FileExplorerActivity mActivity;
    private File mRoot;
    private File mSub;

    @Before
    public void setUp() throws Exception {
        TestHost.Reset();
        // Makes the app's folders, so gRootDirectory exists before files are written into it.
        AppUtil.CheckAndCreateAppFolders();
        mRoot = AppShared.gRootDirectory;
        // A landscape and a portrait photo, so each row's thumbnail shows which file it came from
        SavePhoto(new File(mRoot, "photo1.jpg"), 640, 480);
        SavePhoto(new File(mRoot, "photo2.jpg"), 480, 640);
        // Zero-filled files: only their names and lengths matter, not their contents.
        Save(new File(mRoot, "clip.mp4"), 3000);
        Save(new File(mRoot, "notes.txt"), 100);
        mSub = new File(mRoot, "sub");
        // mkdirs also creates sub, giving sub one folder inside it.
        new File(mSub, "inner").mkdirs();
        // sub ends up with two images (jpg and png), one video and one folder, which its row
        // reports.
        Save(new File(mSub, "a.jpg"), 10);
        Save(new File(mSub, "b.png"), 10);
        Save(new File(mSub, "c.mp4"), 10);
        mActivity = Robolectric.buildActivity(FileExplorerActivity.class).setup().get();
    }

    private static void Save(File file, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    private static void SavePhoto(File file, int width, int height) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real JPEG of the given size, so the explorer has something it can decode.
            Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    // The rows as the list lays them out on a screen
    private ViewGroup[] Rows() {
        RecyclerView list = mActivity.findViewById(R.id.recyclerView);
        // Exact specs force a measure and layout at this size, so rows exist as child views
        // without a window.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        ViewGroup[] rows = new ViewGroup[list.getChildCount()];
        // Children come back in layout order, which is the list's order.
        for (int i = 0; i < rows.length; i++) rows[i] = (ViewGroup) list.getChildAt(i);
        return rows;
    }

    private static String Text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private String[] Titles() {
        ViewGroup[] rows = Rows();
        String[] titles = new String[rows.length];
        for (int i = 0; i < rows.length; i++) titles[i] = Text(rows[i], R.id.textViewItemTitle);
        return titles;
    }

    private ViewGroup Row(String title) {
        for (ViewGroup row : Rows()) {
            if (Text(row, R.id.textViewItemTitle).equals(title)) return row;
        }
        // A missing row fails the test rather than returning null.
        throw new AssertionError("no row " + title);
    }

    // The options menu item with this title, clicked
    private void ClickMenu(int titleId) {
        RoboMenu menu = new RoboMenu(mActivity);
        // The menu is inflated into a fresh RoboMenu so items can be found by title.
        mActivity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(mActivity.getString(titleId))) {
                // clickMenuItem returns true only when the activity handled the item.
                assertTrue(shadowOf(mActivity).clickMenuItem(item.getItemId()));
                return;
            }
        }
        throw new AssertionError("no menu item");
    }

    private static Bitmap Thumb(ViewGroup row) {
        ViewGroup container = row.findViewById(R.id.layoutImageContainer);
        // The thumbnail is taken as the first child of the row's image container.
        return ((BitmapDrawable) ((ImageView) container.getChildAt(0)).getDrawable()).getBitmap();
    }

    // The intent the chooser was started with
    private Intent StartedIntent() {
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void explorerShowsOpensGoesBackAndDeletes() {
        // Names come in alphabetical order with folders among the files; "thumb" is listed
        // although setUp writes no such entry.
        assertArrayEquals(new String[]{"clip.mp4", "notes.txt", "photo1.jpg", "photo2.jpg", "sub", "thumb"}, Titles());
        for (String name : new String[]{"clip.mp4", "notes.txt", "photo1.jpg", "photo2.jpg"}) {
            assertEquals(AppUtil.GetFileSizeString(new File(mRoot, name).length()), Text(Row(name), R.id.textViewFileSize));
        }
        // Folder rows show counts in place of a size: sub holds one folder, inner.
        assertEquals("1 folders", Text(Row("sub"), R.id.textViewFileSize));
        // a.jpg and b.png count as images and c.mp4 as a video, with the spacing as shown.
        assertEquals("2 images,   1 videos", Text(Row("sub"), R.id.textViewItemDateTime));

        // The thumbnails are the photos read at a quarter, into the 120 by 72 dp box
        TestHost.IdleFor(200);
        Bitmap thumb1 = Thumb(Row("photo1.jpg"));
        Bitmap thumb2 = Thumb(Row("photo2.jpg"));
        // The 640x480 photo read at a quarter gives 160x120; the 480x640 one gives 120x160.
        assertEquals(160, thumb1.getWidth());
        assertEquals(120, thumb1.getHeight());
        assertEquals(120, thumb2.getWidth());
        assertEquals(160, thumb2.getHeight());

        // Clicking a folder lists its contents and sets the title to its name.
        Row("sub").performClick();
        assertArrayEquals(new String[]{"a.jpg", "b.png", "c.mp4", "inner"}, Titles());
        assertEquals("sub", mActivity.getTitle().toString());
        // Back inside a folder returns to the root listing instead of closing the activity.
        mActivity.onBackPressed();
        assertEquals(6, Titles().length);
        assertFalse(mActivity.isFinishing());

        // The delete button removes the file from disk and the list.
        Row("notes.txt").findViewById(R.id.imageViewDelete).performClick();
        assertFalse(new File(mRoot, "notes.txt").exists());
        assertArrayEquals(new String[]{"clip.mp4", "photo1.jpg", "photo2.jpg", "sub", "thumb"}, Titles());

        // Back at the root closes the activity.
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void videoAndImageListsFilterAndFilesOpenAndShare() {
        ClickMenu(R.string.menu_videos);
        // The videos filter keeps clip.mp4 and the folders, dropping photos and text.
        assertArrayEquals(new String[]{"clip.mp4", "sub", "thumb"}, Titles());
        // Opening a video starts a chooser around an ACTION_VIEW for the file's Uri with type
        // video/mp4.
        Row("clip.mp4").performClick();
        Intent view = StartedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(mRoot, "clip.mp4")), view.getData());
        assertEquals("video/mp4", view.getType());

        ClickMenu(R.string.menu_images);
        ViewGroup[] rows = Rows();
        // The images view has one row for each photo in the root.
        assertEquals(2, rows.length);
        for (int i = 0; i < rows.length; i++) {
            ImageView image = rows[i].findViewById(R.id.myImageView);
            // Each image's tag holds an ImageInfo whose path names its source file, in order
            // photo1 then photo2.
            assertEquals(new File(mRoot, "photo" + (i + 1) + ".jpg").getAbsolutePath(), ((ImageInfo) image.getTag()).GetPath());
            assertTrue(image.getDrawable() instanceof BitmapDrawable);
        }

        ClickMenu(R.string.menu_explorer);
        // Sharing wraps an ACTION_SEND carrying the file's Uri in EXTRA_STREAM.
        Row("photo2.jpg").findViewById(R.id.imgFileShare).performClick();
        Intent share = StartedIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(new File(mRoot, "photo2.jpg")), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/jpeg", share.getType());
    }
}
