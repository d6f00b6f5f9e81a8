package net.zalneza.gogame.android

import net.zalneza.gogame.android.solver.CursorProblemLoader
import net.zalneza.gogame.android.solver.ProductCatalog
import net.zalneza.problemappslib.LastProblemStore
import net.zalneza.problemappslib.db.BookmarkDbHelper

/**
 * What the board and browser screens read from the application.
 */
interface GoCommonBinder {
    val sharedPrefsHelper: LastProblemStore
    val packs: ProductCatalog?
    val problemDatabase: CursorProblemLoader?
    val bookmarksDatabase: BookmarkDbHelper?
}
