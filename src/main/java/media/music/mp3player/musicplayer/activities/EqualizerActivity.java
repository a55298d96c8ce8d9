/*
 * Edits the audio effects held by EqualizerHelper through four controls: an on/off switch in the
 * toolbar menu, a bass-boost slider, one slider per band built at runtime, and a preset spinner.
 * onCreate builds the controls through initEqualizer, and any exception there shows a toast and
 * finishes the screen. The switch only exists once the options menu is inflated, so initSwitch is
 * called from both paths and slidersInitialized makes it set up once. Changes go straight to the
 * helper, updateBandLabels re-reads it to sync sliders and labels, and onPause calls its release.
 */
package media.music.mp3player.musicplayer.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ohftsot.sicmu.playermusic.vplay.R;

import java.util.Arrays;
import java.util.List;

import unnamed.BackgroundUtils;
import unnamed.EqualizerHelper;

public class EqualizerActivity extends BaseActivity {

  private SwitchCompat enableSwitch;
  private Spinner presetsSpinner;

  /**
   * Snapshot of the helper's state taken when the switch is set up; the switch listener does not
   * update it.
   */
  boolean equalizerEnabled;
  private boolean slidersInitialized;
  private RelativeLayout bannerContainer;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_equalizer);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setVisibility(View.VISIBLE);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // Reset before initEqualizer so the switch setup can run from whichever of onCreate or
    // onCreateOptionsMenu finds the switch first.
    slidersInitialized = false;
    initEqualizer();
    // Looked up before loadBanner, whose override shows the banner in this container.
    bannerContainer = (RelativeLayout) findViewById(R.id.ll_banner_bottom);
    loadBanner();
  }

  @Override
  public void onPause() {
    EqualizerHelper.release(this);
    super.onPause();
  }

  /**
   * Toolbar children and their subtrees are skipped, so the toolbar keeps its state while the rest
   * of the screen is disabled.
   */
  private void setViewEnabledRecursive(View view, boolean enabled) {
    view.setEnabled(enabled);
    if (view instanceof ViewGroup) {
      ViewGroup viewGroup = (ViewGroup) view;
      for (int i = 0; i < viewGroup.getChildCount(); i++) {
        View child = viewGroup.getChildAt(i);
        if (!(child instanceof Toolbar))
          setViewEnabledRecursive(child, enabled);
      }
    }
  }

  private void initSwitch() {
    // Has no effect until the menu has supplied enableSwitch, and none after the first full setup.
    if (!slidersInitialized && enableSwitch != null) {
      equalizerEnabled = EqualizerHelper.isEnabled();

      enableSwitch.setChecked(equalizerEnabled);
      LinearLayout mainLayout = (LinearLayout) findViewById(R.id.layout_equalizer);
      setViewEnabledRecursive(mainLayout, equalizerEnabled);
      enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          EqualizerHelper.setEnabled(isChecked);
          LinearLayout equalizerLayout = (LinearLayout) findViewById(R.id.layout_equalizer);
          setViewEnabledRecursive(equalizerLayout, isChecked);
        }
      });
      slidersInitialized = true;
    }
  }

  /**
   * Order matters: updateBandLabels reads the slider views that initBands adds, and initPresets
   * comes last because its listener also calls updateBandLabels. The toast has its own try, so a
   * failure there still lets the screen finish.
   */
  private void initEqualizer() {
    try {
      initSwitch();
      initBassBoost();
      initBands();
      updateBandLabels();
      initPresets();
    } catch (Exception e) {
      try {
        Toast.makeText(this, getString(R.string.error_to_load_equalizer), Toast.LENGTH_LONG).show();
      } catch (Exception e1) {
        e1.printStackTrace();
      }
      finish();
      e.printStackTrace();
    }
  }

  private void initPresets() {
    presetsSpinner = (Spinner) findViewById(R.id.presets_spinner);
    PresetAdapter presetAdapter = new PresetAdapter(this,
        R.layout.item_spinner_equalizer, Arrays.asList(EqualizerHelper.getPresetNames(this)));

    presetsSpinner.setAdapter(presetAdapter);
    try {
      // An out-of-range stored preset selects the last entry: with 11 entries and a stored 14,
      // position 10 is chosen.
      if (EqualizerHelper.getCurrentPreset() < presetsSpinner.getCount()) {
        presetsSpinner.setSelection(EqualizerHelper.getCurrentPreset());
      } else {
        presetsSpinner.setSelection(presetsSpinner.getCount() - 1);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    presetsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
          // Position 0 is the custom setting; presets start at 1
          if (position >= 1) {
            EqualizerHelper.setPreset((short) (position - 1));
          }
          // Re-reads the helper so the sliders and labels show the preset's levels; selecting
          // position 0 only refreshes them.
          updateBandLabels();
        } catch (Exception e) {
          finish();
          e.printStackTrace();
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });
  }

  private void initBassBoost() {
    SeekBar bassboostSlider = (SeekBar) findViewById(R.id.bassboost_slider);

    // Progress runs from 0 to 1000 and is passed as the strength, cast to short.
    bassboostSlider.setMax(1000);
    bassboostSlider.setProgress(EqualizerHelper.getBassBoost());

    bassboostSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      // Progress when the touch started, restored if the helper rejects the new strength.
      private int lastProgress;

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
        if (byUser) {
          if (!EqualizerHelper.setBassBoost((short) seekBar.getProgress())) {
            Toast.makeText(EqualizerActivity.this, getString(R.string.equalizer_unsupport_operation),
                Toast.LENGTH_SHORT).show();
            // Setting progress from code reports byUser as false, so this rollback does not call
            // the helper again.
            seekBar.setProgress(lastProgress);
          }
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        lastProgress = seekBar.getProgress();
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {

      }
    });
  }

  private void initBands() {
    ViewGroup equalizerLayout = (ViewGroup) findViewById(R.id.equalizer_layout);
    // Band levels are in hundredths of a dB, since the labels divide by 100, and bandRange holds
    // the minimum then the maximum. Slider progress is the level minus the minimum, so a range of
    // -1500 to 1500 gives a slider from 0 to 3000.
    final short[] bandRange = EqualizerHelper.getBandRange();
    // With no range, no sliders are built; updateBandLabels returns on the same check.
    if (bandRange == null) return;

    LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.FILL_PARENT,
        0, 1.0f);

    for (short i = 0, bands = EqualizerHelper.getNumberOfBands(); i < bands; i++) {
      View equalizerSlider = getLayoutInflater().inflate(R.layout.equalizer_slider, equalizerLayout, false);
      final SeekBar seekBar = (SeekBar) equalizerSlider.findViewById(R.id.seek_bar);
      seekBar.setMax(bandRange[1] - bandRange[0]);
      // The band index is boxed as a Short, which matches the Short cast in the listener.
      seekBar.setTag(i);

      final TextView level = (TextView) equalizerSlider.findViewById(R.id.level);

      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
          if (byUser) {
            final short bandNumber = (Short) seekBar.getTag();
            // Undoes the offset: a minimum of -1500 and progress of 2000 give level 500, shown as
            // +5dB.
            final short loggedLevel = (short) (seekBar.getProgress() + bandRange[0]);
            EqualizerHelper.setBandLevel(bandNumber, (short) loggedLevel);
            // Integer division truncates toward zero, so 50 reads +0dB and -250 reads -2dB.
            level.setText((loggedLevel > 0 ? "+" : "") + (loggedLevel / 100) + "dB");
            // A manual band change moves the spinner to the custom entry at position 0.
            presetsSpinner.setSelection(0);
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
      // Added at index i, so child i of the layout is band i, which updateBandLabels relies on.
      equalizerLayout.addView(equalizerSlider, i, lParams);
    }
  }


  private void updateBandLabels() {
    ViewGroup equalizerLayout = (ViewGroup) findViewById(R.id.equalizer_layout);
    final short[] bandRange = EqualizerHelper.getBandRange();
    if (bandRange == null) return;

    for (short i = 0, bands = EqualizerHelper.getNumberOfBands(); i < bands; i++) {
      View equalizerSlider = equalizerLayout.getChildAt(i);
      TextView frequencyTv = (TextView) equalizerSlider.findViewById(R.id.frequency);
      TextView levelTv = (TextView) equalizerSlider.findViewById(R.id.level);
      SeekBar seekBar = (SeekBar) equalizerSlider.findViewById(R.id.seek_bar);

      // The division by 1000 for Hz means the value is in thousandths of a Hz. Values below
      // 1,000,000 show in Hz and the rest in kHz, so 60000 reads 60Hz and 14000000 reads 14kHz.
      final int frequency = EqualizerHelper.getCenterFrequency(i);

      if (frequency < 100 * 10000) {
        frequencyTv.setText((frequency / 1000) + "Hz");
      } else {
        frequencyTv.setText((frequency / 1000000) + "kHz");
      }

      final short level = EqualizerHelper.getBandLevel(i);
      // Applies the same offset by the minimum that the slider listener undoes.
      seekBar.setProgress(level - bandRange[0]);
      levelTv.setText((level > 0 ? "+" : "") + (level / 100) + "dB");
    }
  }


  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.equalizer, menu);


    // The switch is inside the menu item's action view, so it can only be wired after inflation.
    // initSwitch then finishes the setup that onCreate could not do.
    enableSwitch = (SwitchCompat) MenuItemCompat.getActionView(menu.findItem(R.id.action_switch)).findViewById(R.id.switch_button);
    initSwitch();
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    int id = item.getItemId();

    //noinspection SimplifiableIfStatement
    if (id == android.R.id.home) {
      onBackPressed();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    super.onResume();
    BackgroundUtils.applyBackground(this, findViewById(R.id.layout_equalizer));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Inflates a new view on every call without reusing convertView, with separate layouts for the
   * closed spinner and its dropdown.
   */
  class PresetAdapter extends ArrayAdapter<String> {
    List<String> presetNames;

    public PresetAdapter(final Context context, final int resource, final List<String> objects) {
      super(context, resource, objects);
      presetNames = objects;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
      View spinView = getLayoutInflater().inflate(R.layout.item_spinner_equalizer, parent, false);
      TextView name = (TextView) (spinView.findViewById(R.id.item_name_equalizer));
      name.setText(presetNames.get(position));
      return spinView;
    }

    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
      View spinView = getLayoutInflater().inflate(R.layout.item_dropdown_view_spinner, parent, false);
      TextView name = (TextView) (spinView.findViewById(R.id.item_name_equalizer));
      name.setText(presetNames.get(position));
      return spinView;
    }
  }


  @Override
  protected void loadBanner() {
    // Relies on bannerContainer, which onCreate sets just before calling this.
    showBanner( bannerContainer, getString(R.string.banner_id));
  }
}
