/*
 * Stores per-connection usage sessions in a local SQLite table and answers time-range queries over
 * them. Callers open the database before any query, insert or delete, and close it afterwards.
 * Every data method throws a NullPointerException while the database is closed. Each insert also
 * prunes that connection's rows older than thirty days, so each id keeps about a month of history.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;
import kotlin.jvm.internal.Intrinsics;

public final class UsageDatabase {
   public static final UsageDatabase.Companion companion = new UsageDatabase.Companion((byte)0);

   private SQLiteDatabase database;
   private final UsageDatabase.DatabaseHelper helper;

   /**
    * Opening twice keeps the first handle, and the first open on a device runs the helper's
    * onCreate to build the table.
    */
   public final void open() {
      if(this.database == null) {
         this.database = this.helper.getWritableDatabase();
      }
   }

   public final void close() {
      SQLiteDatabase database = this.database;
      if(database != null) {
         if(database == null) {
            Intrinsics.throwNpe();
         }

         database.close();
      }

      // Reset to null so a later open gets a fresh handle.
      this.database = null;
   }

   /**
    * Returns one row of sums over sessions whose start time lies in the inclusive range from to
    * to, and with no matching rows SQLite yields null sums. from and to are numbers appended into
    * the selection, while vpnId is bound through the placeholder.
    */
   public final Cursor queryTotals(String vpnId, long from, long to) {
      String[] columns = new String[]{"sum(duration) AS duration", "sum(data_sent) AS data_sent", "sum(data_received) AS data_received"};
      String selection = "vpn_id = ? AND start_time >= " + from + " AND start_time <= " + to;
      SQLiteDatabase database = this.database;
      if(database == null) {
         Intrinsics.throwNpe();
      }

      return database.query("usage_statistics", columns, selection, new String[]{String.valueOf(vpnId)}, null, null, null);
   }

   /**
    * Uses the same range and id filter as queryTotals, but returns each session row ordered by
    * start time, oldest first.
    */
   public final Cursor queryUsage(String vpnId, long from, long to) {
      String[] columns = new String[]{"start_time", "duration", "data_sent", "data_received"};
      String selection = "vpn_id = ? AND start_time >= " + from + " AND start_time <= " + to;
      SQLiteDatabase database = this.database;
      if(database == null) {
         Intrinsics.throwNpe();
      }

      return database.query("usage_statistics", columns, selection, new String[]{String.valueOf(vpnId)}, null, null, "start_time ASC");
   }

   public final void insertUsage(String vpnId, long startTime, long duration, long dataSent, long dataReceived) {
      ContentValues values = new ContentValues();
      values.put("vpn_id", vpnId);
      values.put("start_time", Long.valueOf(startTime));
      values.put("duration", Long.valueOf(duration));
      values.put("data_sent", Long.valueOf(dataSent));
      values.put("data_received", Long.valueOf(dataReceived));
      SQLiteDatabase database = this.database;
      if(database == null) {
         Intrinsics.throwNpe();
      }

      database.insert("usage_statistics", null, values);
      // Drop entries older than 30 days, counted from the start of today
      Calendar cutoff = Calendar.getInstance();
      cutoff.set(Calendar.HOUR_OF_DAY, 0);
      cutoff.set(Calendar.MINUTE, 0);
      cutoff.set(Calendar.SECOND, 0);
      cutoff.set(Calendar.MILLISECOND, 0);
      cutoff.add(Calendar.DAY_OF_YEAR, -30);
      // Only rows of this same vpnId are pruned. Example: called at 15:20, the cutoff is midnight
      // thirty days before today. A session that began at 23:59 just before that midnight is
      // removed, while one starting exactly at that midnight stays.
      String selection = "vpn_id = ? AND start_time < " + cutoff.getTimeInMillis();
      SQLiteDatabase database1 = this.database;
      if(database1 == null) {
         Intrinsics.throwNpe();
      }

      database1.delete("usage_statistics", selection, new String[]{String.valueOf(vpnId)});
   }

   /**
    * Removes every session of one id, whatever its time.
    */
   public final void deleteUsage(String vpnId) {
      String selection = "vpn_id = ?";
      SQLiteDatabase database = this.database;
      if(database == null) {
         Intrinsics.throwNpe();
      }

      database.delete("usage_statistics", selection, new String[]{String.valueOf(vpnId)});
   }

   public UsageDatabase(Context context) {
      this.helper = new UsageDatabase.DatabaseHelper(context);
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(byte marker) {
         this();
      }
   }

   static final class DatabaseHelper extends SQLiteOpenHelper {
      public static final UsageDatabase.DatabaseHelper.Companion companion = new UsageDatabase.DatabaseHelper.Companion((byte)0);

      private final String databasePath;

      @Override
      public final void onCreate(SQLiteDatabase database) {
         // Every column except the id is required. start_time is compared with Calendar
         // milliseconds elsewhere in this class, so it is expected in epoch milliseconds.
         database.execSQL("CREATE TABLE usage_statistics (_id integer primary key autoincrement, vpn_id text not null, start_time integer not null, duration integer not null, data_sent integer not null, data_received integer not null);");
      }

      @Override
      public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
      }

      public DatabaseHelper(Context context) {
         // Opens a version 1 database file named "database", and onCreate runs only when that file
         // does not exist yet.
         super(context, "database", null, 1);
         this.databasePath = context.getDatabasePath("database").getAbsolutePath();
      }

      public static final class Companion {
         private Companion() {
         }

         public Companion(byte marker) {
            this();
         }
      }
   }
}
