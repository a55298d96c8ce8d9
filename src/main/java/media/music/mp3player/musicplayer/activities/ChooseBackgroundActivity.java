/*
 * Shows the bundled background images in a grid. Tapping one stores its index through
 * BackgroundUtils and relaunches the app so the choice takes effect. The adapter is an inner class
 * that reads the activity's drawable array, and onResume applies the currently stored background
 * to the root layout.
 */
package media.music.mp3player.musicplayer.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.ohftsot.sicmu.playermusic.vplay.R;

import media.music.mp3player.musicplayer.widgets.RectangleImageView;

import unnamed.BackgroundUtils;
import unnamed.ImageLoader;

@SuppressLint("NewApi")
public class ChooseBackgroundActivity extends Activity {
  /**
   * Stored choices are indices into this array, so reordering or removing entries changes which
   * image a saved index shows.
   */
  private int[] backgroundResIds = new int[]{
      R.drawable.bg_1,
      R.drawable.bg_2,
      R.drawable.bg_3,
      R.drawable.bg_4,
      R.drawable.bg_5,
      R.drawable.bg_6
  };

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView, or the framework throws.
    getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    getActionBar().setHomeButtonEnabled(true);

    setContentView(R.layout.activity_choose_background);
    final GridView grid = (GridView) findViewById(R.id.gridview_bg_preview);
    grid.setAdapter(new BackgroundAdapter(this));
  }

  @Override
  protected void onResume() {
    super.onResume();
    BackgroundUtils.applyBackground(this,
        findViewById(R.id.layout_main));
  }

  @Override
  public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
    // Home acts as back. True is returned for every item, so no selection goes on to the default
    // handling.
    if (item.getItemId() == android.R.id.home) {
      onBackPressed();
    }
    return true;
  }


  public class BackgroundAdapter extends BaseAdapter {

    private Context context;

    public BackgroundAdapter(final Context context) {
      this.context = context;
    }

    @Override
    public int getCount() {
      return backgroundResIds.length;
    }

    @Override
    public Object getItem(final int position) {
      // Items are the position boxed as an Integer, not the drawable id, and every item id is 0.
      return itemAt(position);
    }

    @Override
    public long getItemId(final int position) {
      return 0;
    }

    public Integer itemAt(final int position) {
      return position;
    }


    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
      // A reused cell keeps its inflated layout, but the image and the click listener are set
      // again on every call. This way a recycled cell saves its new position, not its old one.
      View finalView = convertView;

      if (finalView == null) {
        finalView = LayoutInflater.from(context).inflate(R.layout.gridview_background_item, parent, false);
      }

      final RectangleImageView imageView = (media.music.mp3player.musicplayer.widgets.RectangleImageView) finalView.findViewById(R.id.bg_preview);
      imageView.setImageResource(backgroundResIds[position]);

      finalView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          BackgroundUtils.saveBackground(ChooseBackgroundActivity.this, position);

          // Relaunch the app so the new background is applied
          PackageManager pm = getPackageManager();
          Intent intent = pm.getLaunchIntentForPackage(getPackageName());
          // If an instance of the launch activity is already in the task, the activities above it
          // are finished, including this screen when it sits above.
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);
        }
      });

      return finalView;
    }
  }

}
