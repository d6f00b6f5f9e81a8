/*
 * Shows database search results. onCreate reads a QueryInfo from the launching intent; if it is
 * absent, it shows an error toast and closes. Otherwise it adds a results fragment built from that
 * QueryInfo. The fragment reports back through its Listener: one callback sets the result-count
 * subtitle and the other closes the activity on a search error. QueryInfo carries the query across
 * the intent as a Parcelable whose layout switches on a flag byte between a board-position search
 * and a players, event and date search.
 */
package zalneza.games.ego.activities;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import java.util.Calendar;
import java.util.GregorianCalendar;

import zalneza.games.ego.R;
import zalneza.games.ego.fragments.DatabaseResultsFragment;

import net.zalneza.gogame.lrf.Board;
import net.zalneza.gogame.android.activities.BaseActivity2;

public class DatabaseResultsActivity extends BaseActivity2 implements DatabaseResultsFragment.Listener {
    /**
     * Intent extra key under which the caller must place the QueryInfo.
     */
    public static final String INTENT_QUERY_DATA = "zalneza.games.ego..QUERY_DATA";

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_fragment_container);
        if (savedInstanceState == null) {
            final DatabaseResultsActivity.QueryInfo queryInfo = this.getIntent().getParcelableExtra(INTENT_QUERY_DATA);
            if (queryInfo == null) {
                Toast.makeText(this, R.string.err_internal, Toast.LENGTH_SHORT).show();
                this.finish();
                return;
            }
            this.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, DatabaseResultsFragment.Companion.newInstance(queryInfo)).commit();
        }
    }

    public void onNewResults(final int totalSize, final int maxSize) {
        // Both counts are formatted into the subtitle resource, so totalSize 40 and maxSize 500
        // show that resource's text with 40 and 500 filled in.
        this.getSupportActionBar().setSubtitle(this.getString(R.string.search_results_subtitle, totalSize, maxSize));
    }

    public void onSearchError() {
        this.finish();
    }

    public static final class QueryInfo implements Parcelable {
        public static final Creator<DatabaseResultsActivity.QueryInfo> CREATOR = new Creator<QueryInfo>() {
            public DatabaseResultsActivity.QueryInfo createFromParcel(final Parcel source) {
                return new DatabaseResultsActivity.QueryInfo(source);
            }

            public DatabaseResultsActivity.QueryInfo[] newArray(final int size) {
                return new DatabaseResultsActivity.QueryInfo[size];
            }
        };
        public String dbPath;
        public Board board;
        public String player1;
        public String player2;
        public String event;
        public Calendar startDate;
        public Calendar endDate;
        public boolean randomOrder;

        public QueryInfo() {
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; a change on one side must
         * be mirrored on the other, or every later read is misaligned.
         */
        private QueryInfo(final Parcel src) {
            this.dbPath = src.readString();
            // 0: search by players/event/dates, otherwise: search by board position
            if (src.readByte() == 0) {
                this.player1 = src.readString();
                this.player2 = src.readString();
                this.event = src.readString();
                // GregorianCalendar takes a zero-based month, matching the MONTH value written, so
                // the year, month and day values read back rebuild the same calendar day.
                this.startDate = new GregorianCalendar(src.readInt(), src.readInt(), src.readInt());
                this.endDate = new GregorianCalendar(src.readInt(), src.readInt(), src.readInt());
                this.randomOrder = src.readByte() > 0;
            } else {
                // The buffer holds 361 cells, one per point of a 19 by 19 board (19 × 19 = 361),
                // which matches the size passed to Board.
                final byte[] bytes = new byte[361];
                src.readByteArray(bytes);
                this.board = new Board(19, bytes);
            }
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeString(this.dbPath);
            // A null board selects the players, event and date layout; both dates must then be
            // set, because they are dereferenced without checks.
            if (this.board == null) {
                dest.writeByte((byte) 0);
                dest.writeString(this.player1);
                dest.writeString(this.player2);
                dest.writeString(this.event);
                // MONTH is zero-based.
                dest.writeInt(this.startDate.get(Calendar.YEAR));
                dest.writeInt(this.startDate.get(Calendar.MONTH));
                dest.writeInt(this.startDate.get(Calendar.DAY_OF_MONTH));
                dest.writeInt(this.endDate.get(Calendar.YEAR));
                dest.writeInt(this.endDate.get(Calendar.MONTH));
                dest.writeInt(this.endDate.get(Calendar.DAY_OF_MONTH));
                dest.writeByte((byte) (this.randomOrder ? 1 : 0));
            } else {
                dest.writeByte((byte) 1);
                dest.writeByteArray(this.board.getCells());
            }
        }
    }
}
