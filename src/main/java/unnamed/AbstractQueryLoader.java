/*
 * Loads data in the background with AsyncTaskLoader and keeps the last delivered result, so a
 * restart shows it again at once. A new load runs only when nothing is held or the content changed
 * while the loader was stopped. Reset drops the held result and cancels any running load.
 * queryWithSearch runs a ContentResolver query and can add a LIKE filter for a search string. It
 * returns null instead of a cursor when storage permission is missing, the search string is empty,
 * or the query throws SQLException.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.database.DatabaseUtilsCompat;

public abstract class AbstractQueryLoader<D> extends AsyncTaskLoader<D> {
  private String selection;
  private String[] projection;
  private String sortOrder;
  private D result;
  private String defaultSortOrder = null;

  public AbstractQueryLoader(Context context) {
    super(context);
  }

  @Override
  protected void onStartLoading() {
    if (result != null) {
      // If we've got an old result, deliver that first
      deliverResult(result);
    }

    // takeContentChanged also clears the changed flag, so each content change causes only one
    // reload.
    if (takeContentChanged() || result == null) {
      forceLoad();
    }
  }

  public String getSelection() {
    return selection;
  }

  @Override
  protected void onReset() {
    super.onReset();

    // Clearing the result makes the next onStartLoading deliver nothing old and start a fresh
    // load.
    result = null;

    // Ensure the loader is stopped
    onStopLoading();
  }

  @Override
  protected void onStopLoading() {
    // Attempt to cancel the current load task if possible.
    super.onStopLoading();
    cancelLoad();
  }

  @Override
  public void deliverResult(D data) {
    // After a reset, late results from a load that was still running are dropped and not kept.
    if (!isReset()) {
      // Kept, so the next start delivers it again.
      result = data;
      super.deliverResult(data);
    }

  }

  protected Cursor queryWithSearch(
          Uri uri,
          String[] projection,
          String selection,
          String[] selectionArgs,
          String searchColumn,
          String query,
          String sortOrder)
  {

    // Callers must handle a null cursor, because read permission is checked before any query runs.
    if (!MusicUtils.hasPermission(getContext(), "android.permission.READ_EXTERNAL_STORAGE"))
    {
      return null;
    }

    // A null query means no search filter. An empty query returns null rather than every row.
    if (query != null) {
      if (query.equals("")) {
        return null;
      }

      // Example: selection "is_music=1", searchColumn "title" and query "love" give "(is_music=1)
      // AND (title LIKE ?)", with "%love%" appended to the arguments.
      selection = DatabaseUtilsCompat.concatenateWhere(selection, searchColumn + " LIKE ?");
      selectionArgs = DatabaseUtilsCompat.appendSelectionArgs(
              selectionArgs,
              new String[]{"%" + query + "%"}
      );
    }
    final String selectionCopy = selection;
    final String[] selectionArgsCopy = selectionArgs;
    Cursor c = null;
    try {
      c = getContext().getContentResolver()
              .query(uri, projection, selectionCopy, selectionArgsCopy, sortOrder);
    } catch (SQLException e) {

      return null;
    }
    return c;
  }

  protected String getSortOrder() {
    return sortOrder;
  }

  protected String[] getProjection() {
    return projection;
  }

  protected Cursor queryWithSearch(
          Uri uri,
          String[] projection,
          String selection,
          String[] selectionArgs,
          String searchColumn,
          String query) {

    // defaultSortOrder is null, so this overload leaves the order to the provider.
    Cursor cursor =
            queryWithSearch(uri, projection, selection, selectionArgs, searchColumn, query, defaultSortOrder);
    return cursor;
  }
}
