/*
 * SQLite access to the table Mesajlar in the file Okuloskop.db at schema version 4. onCreate and
 * onUpgrade do nothing, so the tables come only from the asset copied by copyDatabaseIfMissing,
 * which must run before the first getWritableDatabase or getReadableDatabase. If it does not, the
 * helper creates an empty file, and the copy is then skipped because the file exists. Writes set
 * MesajDurum to "0" on edit, "1" in markSent, "2" in markDelivered and "3" in markFailed, and
 * MesajSil hides rows from queryMessages.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MessageDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = MessageDatabaseHelper.class.getSimpleName();
    private final Context context;

    public MessageDatabaseHelper(Context context) {
        super(context, "Okuloskop.db", null, 4);
        this.context = context;

    }

    public String insertMessage(String tur, String alici, String adres, String metin, String durum, String aciklama, String okulid) {
        SQLiteDatabase database = getWritableDatabase();
        // The division is on ints before rounding: 1 to 160 chars give 0, while 161 and 320 both
        // give 1. The stored MesajAdet is that value plus one, so 160 chars counts as 1.
        int hesapla = Math.round((metin.length() - 1) / 160);
        // Each replacement swaps one character for one, so the text length the count was based on
        // does not change; "şüİ" becomes "suI". For empty text, -1 / 160 truncates to 0 and
        // MesajAdet is 1.
        metin = metin.replace("ş", "s");
        metin = metin.replace("ç", "c");
        metin = metin.replace("ğ", "g");
        metin = metin.replace("ü", "u");
        metin = metin.replace("ı", "i");
        metin = metin.replace("ö", "o");
        metin = metin.replace("Ş", "S");
        metin = metin.replace("Ç", "C");
        metin = metin.replace("Ğ", "G");
        metin = metin.replace("Ü", "U");
        metin = metin.replace("İ", "I");
        metin = metin.replace("Ö", "O");
        ContentValues cv = new ContentValues();
        cv.put("okulid", okulid);
        cv.put("MesajTuru", tur);
        cv.put("MesajAlici", alici);
        cv.put("MesajAdres", adres);
        cv.put("MesajMetin", metin);
        cv.put("MesajAdet", hesapla + 1);
        cv.put("MesajDurum", durum);
        cv.put("MesajAciklama", aciklama);
        // The fixed-width yyyy-MM-dd HH:mm:ss format keeps text order equal to time order, which
        // queryMessages relies on when it sorts by MesajTarih1.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        cv.put("MesajTarih1", sdf.format(new Date()));

        // insert returns the new row id, or -1 on failure; both are returned as text. MesajId is
        // the nullColumnHack, used only when cv is empty.
        return String.valueOf(database.insert("Mesajlar", "MesajId", cv));
    }

    /**
     * An edit resets the row to status "0" and clears the delete flag.
     */
    public int updateMessage(String MesajId, String MesajMetin, String MesajAciklama) {
        // Same count and character replacement as insertMessage, done before the write.
        int hesapla = Math.round((MesajMetin.length() - 1) / 160);
        MesajMetin = MesajMetin.replace("ş", "s");
        MesajMetin = MesajMetin.replace("ç", "c");
        MesajMetin = MesajMetin.replace("ğ", "g");
        MesajMetin = MesajMetin.replace("ü", "u");
        MesajMetin = MesajMetin.replace("ı", "i");
        MesajMetin = MesajMetin.replace("ö", "o");
        MesajMetin = MesajMetin.replace("Ş", "S");
        MesajMetin = MesajMetin.replace("Ç", "C");
        MesajMetin = MesajMetin.replace("Ğ", "G");
        MesajMetin = MesajMetin.replace("Ü", "U");
        MesajMetin = MesajMetin.replace("İ", "I");
        MesajMetin = MesajMetin.replace("Ö", "O");


        SQLiteDatabase db = getWritableDatabase();


        ContentValues data = new ContentValues();

        data.put("MesajMetin", MesajMetin);
        data.put("MesajAdet", hesapla + 1);
        data.put("MesajAciklama", MesajAciklama);

        data.put("MesajSil", "0");
        data.put("MesajDurum", "0");

        String[] where = new String[1];
        where[0] = MesajId;
        // Returns the number of rows changed, which is 0 when no row has this MesajId.
        return db.update("Mesajlar", data, "MesajId=?", where);

    }

    public int markSent(String messageId) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("MesajDurum", "1");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        cv.put("MesajTarih2", simpleDateFormat.format(new Date()));
        // MesajTarih2 is overwritten by each of the mark methods, so it holds only the time of the
        // latest change.
        return database.update("Mesajlar", cv, "MesajId=?", new String[]{messageId});
    }

    public int markFailed(String messageId, String aciklama) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("MesajDurum", "3");
        cv.put("MesajAciklama", aciklama);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        cv.put("MesajTarih2", sdf.format(new Date()));
        return database.update("Mesajlar", cv, "MesajId=?", new String[]{messageId});
    }

    public int markDelivered(String messageId) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("MesajDurum", "2");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        cv.put("MesajTarih2", sdf.format(new Date()));
        return database.update("Mesajlar", cv, "MesajId=?", new String[]{messageId});
    }

    public Cursor queryMessages(String mesajturu, String mesajdurum, String okulid) {

        SQLiteDatabase database = getReadableDatabase();

        // String.valueOf turns a null argument into the text "null", which then matches only
        // stored values that are literally that text.
        Cursor c = database.rawQuery(" SELECT * FROM Mesajlar WHERE MesajSil='0' AND MesajDurum=? AND MesajTuru=? AND okulid=?  ORDER BY MesajTarih1 DESC ",
                new String[]{String.valueOf(mesajdurum), String.valueOf(mesajturu), String.valueOf(okulid)});
        // An empty result is closed and reported as null, so callers must check for null and close
        // any cursor they get back.
        if (c.getCount() > 0) {
            return c;
        }
        c.close();
        return null;
    }

    public int markDeleted(String messageId) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues cv = new ContentValues();
        // The row is only flagged; queryMessages skips it because it returns only rows with
        // MesajSil '0'.
        cv.put("MesajSil", 1);
        return database.update("Mesajlar", cv, "MesajId=?", new String[]{messageId});
    }

    public void copyDatabaseIfMissing() {
        try {
            File outFile = context.getDatabasePath("Okuloskop.db");
            // An existing file is never overwritten, so a newer asset does not replace a database
            // that is already installed.
            if (!outFile.exists()) {
                // Creates the databases directory on a fresh install so the FileOutputStream can
                // open the file.
                outFile.getParentFile().mkdirs();
                try (InputStream in = context.getAssets().open("Okuloskop.db")) {
                    copyStream(in, new FileOutputStream(outFile));
                }
            }
        } catch (Throwable t) {
            // Checked I/O errors leave as unchecked throws, so this method declares nothing.
            throw sneakyThrow(t);
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, then closes both streams, also on an error.
     */
    public void copyStream(InputStream from, OutputStream to) {
        // Both streams close when the block ends, to first and then from.
        try (from; to) {
            byte[] buf = new byte[1024];
            for (; ; ) {
                int read = from.read(buf);
                if (read == -1) break;
                to.write(buf, 0, read);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // At the call sites T is inferred as RuntimeException, so the compiler asks for no throws
        // clause; the RuntimeException return type lets callers write throw sneakyThrow(t).
        throw (T) t;
    }
}
