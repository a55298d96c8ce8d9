/*
 * Gives artist image storage its own helper type, inheriting all database setup from
 * MusicDatabaseHelper.
 */
package unnamed;

import android.content.Context;

public class ArtistImageDatabaseHelper extends MusicDatabaseHelper {

    public ArtistImageDatabaseHelper(Context context) {
        super(context);
    }

}
