/*
 * Keeps an in-memory list of tsumego packs. A pack is either built in, named by a string resource
 * and a path under the app's private problems directory, or a folder pack backed by a
 * DocumentFile; isFolderPack tells them apart and getTitle uses the folder name or the resource.
 * addPack reads a built-in pack's info before listing it, while getSubfoldersAsPackList builds
 * folder packs without adding them. getAllPacks hands out a copy of the list.
 */
package zalneza.games.ego.data;

import android.content.Context;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import net.zalneza.gogame.android.solver.PackInfo;
import net.zalneza.gogame.android.solver.TsumegoPack;

public final class TsumegoPacksManager {

    public static final class Pack {
        public Pack(int titleResId, String path) {
            // Throws when path is null, as the other Intrinsics checks do for their parameters.
            Intrinsics.checkParameterIsNotNull(path, "path");
            this.titleResId = titleResId;
            this.path = path;
        }

        public Pack(DocumentFile folderFile, PackInfo packInfo) {
            Intrinsics.checkParameterIsNotNull(folderFile, "folderFile");
            Intrinsics.checkParameterIsNotNull(packInfo, "packInfo");
            this.folderFile = folderFile;
            this.packInfo = packInfo;
            // Copied once at construction. For the path constructor addPack copies it.
            this.problemCount = packInfo.problemCount;
        }

        /**
         * True when the pack has a folder, which the DocumentFile constructor sets.
         */
        public final boolean isFolderPack() {
            return folderFile != null;
        }

        public int titleResId;
        public String path;
        public DocumentFile folderFile;
        public PackInfo packInfo;
        public int problemCount;

        public final String getTitle(Context context) {
            Intrinsics.checkParameterIsNotNull(context, "context");

            String title;
            if (folderFile != null) {
                title = folderFile.getName();
            } else {
                title = context.getString(titleResId);
            }

            return title;
        }
    }

    private final Context _context;
    private final ArrayList<Pack> _packs;

    public TsumegoPacksManager(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        this._context = context;
        _packs = new ArrayList<>();
    }

    /**
     * A new list, so callers cannot change the manager's list, though the Pack objects are shared.
     */
    public final ArrayList<Pack> getAllPacks() {
        return new ArrayList<>(_packs);
    }

    public final void addPack(Pack pack) throws IOException {
        Intrinsics.checkParameterIsNotNull(pack, "pack");
        // path is resolved under the app's private problems directory, which getDir creates if
        // needed.
        File problemsDir = _context.getDir("problems", Context.MODE_PRIVATE);
        File file = new File(problemsDir, pack.path);
        DocumentFile f = DocumentFile.fromFile(file);

        // Read as an lrp pack; an IOException here leaves the pack out of the list.
        pack.packInfo = TsumegoPack.Companion.readPackInfo("lrp", _context, f);
        pack.problemCount = pack.packInfo.problemCount;
        _packs.add(pack);
    }

    public final List<Pack> getSubfoldersAsPackList(DocumentFile folder) throws IOException {
        Intrinsics.checkParameterIsNotNull(folder, "folder");

        ArrayList<Pack> puzzlePacks = new ArrayList<>();
        DocumentFile[] puzzleFolders = folder.listFiles();

        // Only subdirectories become packs, their info read in folder mode; plain files are
        // skipped.
        for (DocumentFile f : puzzleFolders) {
            if (f.isDirectory()) {
                PackInfo info = TsumegoPack.Companion.readPackInfo("folder", _context, f);
                puzzlePacks.add(new Pack(f, info));
            }
        }

        return puzzlePacks;
    }


}
