/*
 * Drives Home > Tsumego under Robolectric: checks the two tabs, the built-in list of shipped packs
 * and the intents its grid button and rows start, then the SD card tab fed from a picked folder.
 * FolderProvider serves a temporary directory as documents: ids are paths under a static base,
 * queries return a document or its sorted children, files open for reading only, and
 * deleteDocument calls remove a folder. userFolderPacks sets base and registers the provider
 * before the list asks for the tree, and delivers the folder picker's result by hand. listOf is
 * also used by TsumegoBoardTest.
 */
package zalneza.games.ego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import zalneza.games.ego.activities.FullTsumegoListActivity;
import zalneza.games.ego.fragments.TsumegoListFragment;
import net.zalneza.gogame.android.activities.TsumegoBoardActivity;
import net.zalneza.gogame.android.activities.TsumegoBrowserActivity;

/**
 * Home > Tsumego: the built-in tab lists the shipped packs and opens their problems; the
 * SD card tab lists the sub-folders of a picked folder as packs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TsumegoListTest {

    @Test
    public void builtInPacks() throws Exception {
        Activity home = StartTest.launch();
        home.findViewById(R.id.btn_tsumego).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(FullTsumegoListActivity.class.getName(), next.getComponent().getClassName());

        // The click only recorded the start, so the list activity is built from that recorded
        // intent.
        FragmentActivity list = Robolectric.buildActivity(FullTsumegoListActivity.class, next).setup().visible().get();
        ShadowLooper.idleMainLooper();
        TabLayout tabs = list.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Tsumego", tabs.getTabAt(0).getText().toString());
        assertEquals("SD card", tabs.getTabAt(1).getText().toString());
        StartTest.shot(list.getWindow().getDecorView(), "tsumego_list.png");

        ListView lv = listOf(list, false);
        // Five rows, matching the five shipped packs registered at start.
        assertEquals(5, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Beginner", ((TextView) row.findViewById(R.id.lv_title)).getText().toString());
        // The description counts the pack's problems: 3 for the first pack.
        assertEquals("3 problems", ((TextView) row.findViewById(R.id.lv_description)).getText().toString());
        assertEquals("Lv 1", ((TextView) row.findViewById(R.id.lv_level)).getText().toString());

        // the grid button opens the pack's problem grid
        row.findViewById(R.id.btn_grid).performClick();
        Intent grid = shadowOf(list).getNextStartedActivity();
        assertEquals(TsumegoBrowserActivity.class.getName(), grid.getComponent().getClassName());
        // The grid receives the copy of the pack file in the app's private problems folder, not a
        // packaged asset.
        assertTrue(grid.getData().getPath().endsWith("app_problems/beginner_lv1.lrp"));
        assertEquals("1001", grid.getStringExtra("net.zalneza.android.go.TBA_F"));

        // a row opens the board at the pack's last problem
        BaseApp.getDataManager().setLastProblem("1001", 2);
        row.findViewById(R.id.main_panel).performClick();
        Intent board = shadowOf(list).getNextStartedActivity();
        assertEquals(TsumegoBoardActivity.class.getName(), board.getComponent().getClassName());
        assertEquals(2, board.getIntExtra("net.lrstudio.android.go.BTBA_F", -1));
        assertEquals("1001", board.getStringExtra("net.lrstudio.android.go.BTBA_B"));
    }

    /**
     * Returns the list view of the TsumegoListFragment whose ues argument equals external: true
     * gives the folder tab's list, false the built-in one. Throws an AssertionError when no
     * fragment matches.
     */
    static ListView listOf(FragmentActivity activity, boolean external) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof TsumegoListFragment && f.getArguments().getBoolean("ues") == external)
                return f.getView().findViewById(android.R.id.list);
        throw new AssertionError("no list fragment");
    }

    @Test
    public void userFolderPacks() throws Exception {
        // a picked folder: two sub-folders of .sgf files are two packs, a plain file is not
        FolderProvider.base = Files.createTempDirectory("packs").toFile();
        File root = new File(FolderProvider.base, "root");
        root.mkdir();
        for (String pack : new String[]{"corner", "edge"}) {
            new File(root, pack).mkdir();
            // corner gets two .sgf files and edge one, giving the 2 problems checked for corner
            // below.
            for (int i = 1; i <= (pack.equals("corner") ? 2 : 1); i++)
                Files.write(new File(root, pack + "/" + i + ".sgf").toPath(),
                        "(;SZ[9]AB[aa][ba]AW[ca][ab];B[bb]C[RIGHT])".getBytes("UTF-8"));
        }
        // A plain file next to the folders, which must not become a pack.
        Files.write(new File(root, "notes.txt").toPath(), "x".getBytes("UTF-8"));
        ProviderInfo info = new ProviderInfo();
        info.authority = "test.folders";
        info.exported = true;
        info.grantUriPermissions = true;
        // Reads and writes are guarded by MANAGE_DOCUMENTS, as for the system's documents
        // providers.
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderProvider.class).create(info);

        // Built without an intent, since this test does not pass through the home screen.
        FragmentActivity list = Robolectric.buildActivity(FullTsumegoListActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        ListView lv = listOf(list, true);
        // Before any folder is picked, the folder tab's list is empty.
        assertEquals(0, lv.getAdapter().getCount());
        ((View) lv.getParent().getParent()).findViewById(R.id.btn_pick_folder_uri).performClick();
        Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri("test.folders", "root");
        // The folder picker never runs; its result, the tree URI of root, is delivered straight
        // back with RESULT_OK.
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        ShadowLooper.idleMainLooper();

        // Two rows, one per sub-folder; notes.txt gives no row.
        assertEquals(2, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        // corner is first because the provider lists children sorted by name.
        assertEquals("corner", ((TextView) row.findViewById(R.id.lv_title)).getText().toString());
        assertEquals("2 problems", ((TextView) row.findViewById(R.id.lv_description)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.lv_btn_delete).getVisibility());

        // delete one pack: confirm, the folder goes and the list shrinks
        row.findViewById(R.id.lv_btn_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming makes the app send deleteDocument to FolderProvider, which removes the
        // folder's files and then the folder.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(!new File(root, "corner").exists());
        assertEquals(1, lv.getAdapter().getCount());
    }

    /** A documents provider over a plain folder, standing for the folder the user picks. */
    public static final class FolderProvider extends ContentProvider {
        /** Document ids are paths under base; the picked folder is "root". */
        static File base;

        @Override public boolean onCreate() { return true; }

        /**
         * Maps one projection column to its value for a document id: folders get the directory
         * MIME type and every other entry an SGF type, every document reports delete support, and
         * columns not handled give null.
         */
        private static Object column(String col, String id) {
            File f = new File(base, id);
            switch (col) {
                case DocumentsContract.Document.COLUMN_DOCUMENT_ID: return id;
                case DocumentsContract.Document.COLUMN_DISPLAY_NAME: return f.getName();
                case DocumentsContract.Document.COLUMN_MIME_TYPE:
                    return f.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "application/x-go-sgf";
                case DocumentsContract.Document.COLUMN_FLAGS: return DocumentsContract.Document.FLAG_SUPPORTS_DELETE;
                case DocumentsContract.Document.COLUMN_SIZE: return f.length();
                case DocumentsContract.Document.COLUMN_LAST_MODIFIED: return f.lastModified();
                default: return null;
            }
        }

        /**
         * Answers in the caller's projection order, one row per document.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor c = new MatrixCursor(projection);
            String id = DocumentsContract.getDocumentId(uri);
            List<String> ids = new ArrayList<>();
            // A URI ending in /children lists the direct entries of the id's folder, sorted by a
            // TreeSet, as ids of the form id/name; for root that gives root/corner, root/edge and
            // root/notes.txt. Any other URI returns the single document.
            if (uri.getPath().endsWith("/children"))
                for (String name : new java.util.TreeSet<>(java.util.Arrays.asList(new File(base, id).list()))) ids.add(id + "/" + name);
            else ids.add(id);
            for (String doc : ids) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) row[i] = column(projection[i], doc);
                c.addRow(row);
            }
            return c;
        }

        /** Like a read-only grant, it opens documents for reading only (no FLAG_SUPPORTS_WRITE). */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Any mode other than r throws, as if the document did not exist.
            if (!"r".equals(mode)) throw new java.io.FileNotFoundException("read-only: " + uri);
            return ParcelFileDescriptor.open(new File(base, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public Bundle call(String method, String arg, Bundle extras) {
            // DocumentsContract.deleteDocument reaches the provider as a call with this method
            // name and the document URI in the uri extra.
            if ("android:deleteDocument".equals(method)) {
                File f = new File(base, DocumentsContract.getDocumentId((Uri) extras.getParcelable("uri")));
                // Only one level of children is removed before the folder itself, which covers the
                // flat pack folders built by these tests, since File.delete cannot remove a folder
                // that still has entries.
                for (File child : f.listFiles()) child.delete();
                f.delete();
            }
            // An empty bundle is returned for every method, handled or not.
            return new Bundle();
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
