/*
 * Reads games from a read-only database that stores player names in a separate table, joining each
 * game to its white and black player rows. Searches match lowercased player names, with
 * punctuation and spaces removed, against a stored search column. Each player's name list is then
 * reduced to one name for the query language, and inserting or updating throws.
 */
package zalneza.games.ego.data;

import android.database.Cursor;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalneza.gogame.lrf.GameTree;

public class ExtendedGameDB extends GameDB {
    private final static String TABLE_NAMES = "Names";
    private final static String NAMES_PLAYER_ID = "playerId";
    private final static String GAMES_BLACK_PLAYER_ID = "blackPlayerId";
    private final static String GAMES_WHITE_PLAYER_ID = "whitePlayerId";
    private final static String NAMES_NAME_LIST = "nameList";
    private final static String NAMES_SEARCH_NAME = "searchName";

    private String _queryLanguage;
    /**
     * Sorted in the constructor so makeSearchName can use binary search on it.
     */
    private final char[] SEARCH_NAME_FILTER_CHARS = "_-#@$!:;,?./%^*$'\"\u00e7\u00e8\u00e0()=& ".toCharArray();


    protected ExtendedGameDB(File file) {
        super(file);
        Arrays.sort(SEARCH_NAME_FILTER_CHARS);
    }


    /**
     * Keeps only the first two characters, so "en_US" becomes "en"; getLocalizedName compares
     * against exactly "ja" and "zh".
     */
    public void setQueryLanguage(String language) {
        _queryLanguage = language;
        if (_queryLanguage.length() > 2)
            _queryLanguage = _queryLanguage.substring(0, 2);
    }


    @Override
    public List<ResultRow> query(GameDBQueryParams params) {
        setQueryLanguage(params.language);

        // LIMIT offset,40 is SQLite's offset-first form: with startOffset 80, rows 81 to 120 of
        // the matches are returned.
        final String orderBy = params.randomOrder ? "ORDER BY RANDOM()" : "";
        final String limitPart = "LIMIT " + params.startOffset + ",40";

        final String query = "SELECT n1." + NAMES_NAME_LIST + " as 'WhiteNameList', " +
                "n2." + NAMES_NAME_LIST + " as 'BlackNameList', g.* FROM " +
                "Games" + " g JOIN " +
                TABLE_NAMES + " n1 ON (n1." + NAMES_PLAYER_ID + " = g." + GAMES_WHITE_PLAYER_ID +
                " AND n1." + NAMES_SEARCH_NAME + " LIKE ?) JOIN " +
                TABLE_NAMES + " n2 ON (n2." + NAMES_PLAYER_ID + " = g." + GAMES_BLACK_PLAYER_ID +
                " AND n2." + NAMES_SEARCH_NAME + " LIKE ?) " + orderBy + " " + limitPart;

        // Both names are wrapped in % so the search is a substring match; an empty name becomes
        // "%%" and matches every player.
        return readRows(db.rawQuery(query, new String[]{"%" + makeSearchName(params.player1) + "%",
                "%" + makeSearchName(params.player2) + "%"}));
    }


    @Override
    public ResultRow getById(long id) {
        String query = "SELECT n1." + NAMES_NAME_LIST + " as 'WhiteNameList', " +
                "n2." + NAMES_NAME_LIST + " as 'BlackNameList', g.* FROM " +
                "Games" + " g JOIN " +
                TABLE_NAMES + " n1 ON (n1." + NAMES_PLAYER_ID + " = g." + GAMES_WHITE_PLAYER_ID +
                " AND g." + "_id" + " = ?) JOIN " +
                TABLE_NAMES + " n2 ON (n2." + NAMES_PLAYER_ID + " = g." + GAMES_BLACK_PLAYER_ID +
                " AND g." + "_id" + " = ?) ";

        // The id is bound twice because each join repeats the filter on g._id; with no matching
        // game the cursor is empty and null is returned.
        Cursor cursor = db.rawQuery(query, new String[]{id+"", id+""});
        ResultRow row = null;
        if (cursor.moveToFirst())
            row = readRow(cursor);
        cursor.close();
        return row;
    }


    @Override
    public boolean add(GameTree tree) {
        // Games can only be read through this class.
        throw new RuntimeException("Inserting games is not supported");
    }


    @Override
    public boolean update(long id, GameTree tree) {
        throw new RuntimeException("Updating games is not supported");
    }


    @Override
    protected ResultRow readRow(Cursor cursor) {
        ResultRow item = new ResultRow();
        item.id = cursor.getLong(cursor.getColumnIndex("_id"));
        // Uses the language from the last setQueryLanguage call. When none was set, the base name
        // is used. A query without the joined name lists (the pattern search) reads them by player id.
        int black = cursor.getColumnIndex("BlackNameList"), white = cursor.getColumnIndex("WhiteNameList");
        item.blackName = getLocalizedName(black >= 0 ? cursor.getString(black) : getNameList(cursor.getLong(cursor.getColumnIndex(GAMES_BLACK_PLAYER_ID))), _queryLanguage);
        item.whiteName = getLocalizedName(white >= 0 ? cursor.getString(white) : getNameList(cursor.getLong(cursor.getColumnIndex(GAMES_WHITE_PLAYER_ID))), _queryLanguage);
        item.handicap = cursor.getInt(cursor.getColumnIndex("handicap"));
        // Komi is stored as an integer in tenths, so a stored 65 becomes 6.5.
        item.komi = cursor.getInt(cursor.getColumnIndex("komi")) / 10.0D;
        item.result = cursor.getString(cursor.getColumnIndex("result"));
        item.event = cursor.getString(cursor.getColumnIndex("event"));
        item.sgf = cursor.getString(cursor.getColumnIndex("sgf"));
        return item;
    }


    /**
     * Returns null when no row matches the player id.
     */
    public String getNameList(long playerId) {
        Cursor cursor = db.query(TABLE_NAMES, new String[]{NAMES_NAME_LIST},
                NAMES_PLAYER_ID + " = ?", new String[]{playerId+""}, null, null, null);
        String result = null;
        if (cursor.moveToFirst())
            result = cursor.getString(cursor.getColumnIndex(NAMES_NAME_LIST));
        cursor.close();
        return result;
    }


    /**
     * Lowercases and drops every character in the filter set, so "Go Seigen" gives "goseigen".
     */
    private String makeSearchName(String playerName) {
        char[] nameChars = playerName.toLowerCase().toCharArray();
        StringBuilder sb = new StringBuilder(nameChars.length);

        for (char nameChar : nameChars) {
            if (Arrays.binarySearch(SEARCH_NAME_FILTER_CHARS, nameChar) < 0)
                sb.append(nameChar);
        }

        return sb.toString();
    }


    /**
     * Raw names hold a base name followed by |tag:name parts, for example "A|ja:B|cn:C"; tags are
     * lowercased but the language is not. With "ja" this returns B, falling back to the cn name;
     * with "zh" it returns C. Any other language, a null language or a missing tag gives A.
     */
    public static String getLocalizedName(String rawName, String language) {
        String[] parts = rawName.split("\\|");

        if (language != null) {
            Map<String,String> nameAssoc = new HashMap<>();
            String[] tmp;

            // Index 0 is the base name, so the tagged parts start at 1.
            for (int i = 1; i < parts.length; ++i) {
                tmp = parts[i].split(":");
                nameAssoc.put(tmp[0].toLowerCase(), tmp[1]);
            }

            if (language.equals("ja")) {
                String name = nameAssoc.get("ja");
                if (name == null)
                    name = nameAssoc.get("cn");
                if (name != null)
                    return name;
            } else if (language.equals("zh")) {
                String name = nameAssoc.get("cn");
                if (name != null)
                    return name;
            }
        }

        return parts[0];
    }
}
