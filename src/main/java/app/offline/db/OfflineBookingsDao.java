/*
 * Keeps passenger booking details offline as JSON text rows in one SQLite table and edits them
 * seat by seat. saveItem inserts the text as given, and loadBookings parses every row, newest
 * first. removeSeats takes each requested seat and finds the first loaded booking that holds it.
 * It then finds that booking's row by matching its re-serialized JSON and rewrites or deletes the
 * row. Each method opens the database itself and closes it at the end, and the database field is
 * reassigned on every call.
 */
package app.offline.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;

import com.velvilix.bussewaoperator.model.OfflineTransactionDTO;

import java.util.ArrayList;
import java.util.List;

public class OfflineBookingsDao {

    // Database fields
    private SQLiteDatabase database;
    private OfflineBookingsDbHelper dbHelper;
    private Gson converter;
    /**
     * The order matters: findIdBySavedItem reads the id with cursor.getInt(0), so COLUMN_ID must
     * stay first.
     */
    private final String[] columns = {
            OfflineBookingsDbHelper.COLUMN_ID,
            OfflineBookingsDbHelper.COLUMN_DATE,
            OfflineBookingsDbHelper.SAVED_ITEM};

    public OfflineBookingsDao(Context context) {
        dbHelper = new OfflineBookingsDbHelper(context);
        converter = new Gson();
    }

    /**
     * Returns the id of a row whose stored text equals item character for character, or -1 when no
     * row matches. Only the first row the cursor yields is used.
     */
    private int findIdBySavedItem(String item) {
        database = dbHelper.getReadableDatabase();
        Cursor cursor = database.query(
                OfflineBookingsDbHelper.TABLE_OFFLINE_BOOKINGS,
                columns,
                OfflineBookingsDbHelper.SAVED_ITEM + "=?",
                new String[]{item},
                null,
                null,
                null);
        int id = -1;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            id = cursor.getInt(0);
        }
        cursor.close();
        database.close();
        dbHelper.close();
        return id;
    }

    /**
     * A booking with seats left has its JSON rewritten and its date reset to now, which moves it
     * to the front of loadBookings. A booking whose seat list is empty has its row deleted; for
     * example, a booking holding only A1 is removed once A1 is taken out.
     */
    private void updateOrDeleteBooking(int id, OfflineTransactionDTO.PassengerDetailBean booking) {
        database = dbHelper.getReadableDatabase();
        if (booking.getSeat().size() > 0) {
            try {
                database.execSQL("UPDATE " + OfflineBookingsDbHelper.TABLE_OFFLINE_BOOKINGS + " SET " +
                                OfflineBookingsDbHelper.COLUMN_DATE + "=CURRENT_TIMESTAMP, " +
                                OfflineBookingsDbHelper.SAVED_ITEM + "=?" +
                                " WHERE " + OfflineBookingsDbHelper.COLUMN_ID + "=?",
                        new String[]{converter.toJson(booking), String.valueOf(id)}
                );
            } finally {
                database.close();
                dbHelper.close();
            }
        } else {
            database.delete(OfflineBookingsDbHelper.TABLE_OFFLINE_BOOKINGS, OfflineBookingsDbHelper.COLUMN_ID + "=" + id, null);
            database.close();
            dbHelper.close();
        }

    }

    /**
     * Each seat is removed from at most one booking: the first loaded booking, newest first, whose
     * seat list contains it. Seats that no booking holds are skipped.
     */
    public void removeSeats(List<String> seats) {
        List<OfflineTransactionDTO.PassengerDetailBean> allBookings = loadBookings();
        for (int i = 0; i < seats.size(); i++) {
            String seat = seats.get(i);
            for (int j = 0; j < allBookings.size(); j++) {
                OfflineTransactionDTO.PassengerDetailBean booking = allBookings.get(j);
                List<String> bookedSeats = booking.getSeat();
                boolean found = false;
                for (int k = 0; k < bookedSeats.size(); k++) {
                    if (bookedSeats.get(k).equals(seat)) {
                        found = true;
                        break;
                    }
                }

                if (found) {
                    // The lookup must run before the seat is removed, because the stored text
                    // matches the booking as it was loaded, not as it is after the change.
                    int id = findIdBySavedItem(converter.toJson(booking));
                    // This removes the first equal entry. The booking object stays in allBookings,
                    // so a later seat from the same booking is serialized from the reduced list,
                    // which matches the JSON that updateOrDeleteBooking just wrote.
                    bookedSeats.remove(seat);
                    booking.setSeat(bookedSeats);
                    updateOrDeleteBooking(id, booking);
                    break;
                }
            }
        }
    }

    /**
     * Deletes every row. Any exception from the delete is printed and not rethrown.
     */
    public void clearAll() {
        database = dbHelper.getReadableDatabase();
        try {
            database.delete(OfflineBookingsDbHelper.TABLE_OFFLINE_BOOKINGS, null,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        database.close();
    }

    /**
     * An empty table returns an empty list, because moveToFirst fails and isAfterLast is already
     * true. Index 2 is SAVED_ITEM because SELECT * follows the column order set in onCreate.
     */
    public List<OfflineTransactionDTO.PassengerDetailBean> loadBookings() {
        List<OfflineTransactionDTO.PassengerDetailBean> list = new ArrayList<>();
        database = dbHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery(
                "SELECT * FROM " + OfflineBookingsDbHelper.TABLE_OFFLINE_BOOKINGS + " ORDER BY "+
                        OfflineBookingsDbHelper.COLUMN_DATE + " DESC  ",
                null
        );
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(converter.fromJson(cursor.getString(2), OfflineTransactionDTO.PassengerDetailBean.class));
            cursor.moveToNext();
        }
        cursor.close();
        database.close();
        dbHelper.close();
        return list;
    }

    /**
     * The text is stored as given. removeSeats finds the row again only if the text equals
     * converter.toJson of the booking read back.
     */
    public void saveItem(String json) {
        database = dbHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        // Only the text is set; the row id is assigned on insert and the date comes from the
        // column's CURRENT_TIMESTAMP default.
        contentValues.put(OfflineBookingsDbHelper.SAVED_ITEM, json);
        try {
            database.insert(OfflineBookingsDbHelper.TABLE_OFFLINE_BOOKINGS, null,
                    contentValues);
        } finally {
            database.close();
            dbHelper.close();
        }
    }
}
