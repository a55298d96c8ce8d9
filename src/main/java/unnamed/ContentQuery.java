/*
 * Thin base for media-store queries: it holds a Context and sends each query straight to that
 * context's ContentResolver. The subclasses also use the context for localized strings.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class ContentQuery {
	protected Context context;
	
	public ContentQuery(Context context) {
		this.context = context;
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
	}
}
