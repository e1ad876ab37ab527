/*
 * Each resume reads the stored town, computes the great-circle bearing to the Kaaba and turns an
 * arrow as compass readings arrive from OrientationTracker. Without a stored position, the screen
 * shows a prompt with a button to the prayer-time settings and the tracker is never started.
 * onResume starts the tracker and onPause stops it only when positionFound is set, so that flag
 * must not change between the two calls. Accuracy below medium shows a calibration hint.
 */
package inc.com.youbo.invocationsquotidiennes.main.activity;

import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.util.OrientationTracker;
import app.util.PrayerUtils;
import app.util.SupplicationNavigator;

import inc.com.youbo.invocationsquotidiennes.pro.R;

import java.text.NumberFormat;

/**
 * Points to the Kaaba from the stored town: the arrow turns by the Qibla bearing minus the
 * compass azimuth.
 */
public class QiblaActivity extends AppBaseActivity implements OrientationTracker.OrientationListener {

  /**
   * Kaaba position in decimal degrees, the fixed end point of every bearing.
   */
  static final double KAABA_LATITUDE = 21.4225;
  static final double KAABA_LONGITUDE = 39.8262;

  private OrientationTracker orientationTracker;
  private View noPositionFoundLayout;
  private View positionFoundLayout;
  private View arrowView;
  private TextView bearingText;
  private TextView positionText;
  private TextView calibrateText;
  private double qiblaBearing;
  /**
   * Written in onResume and read in onPause to decide whether the tracker must be stopped.
   */
  private boolean positionFound;

  /**
   * Initial great-circle bearing from the given point to the Kaaba, in degrees clockwise from
   * true north (0..360).
   */
  static double computeBearing(double latitude, double longitude) {
    // Initial-bearing formula on a sphere, atan2 of the east and north components. The modulo maps
    // atan2's -180..180 onto 0..360, so -45 becomes 315. Due north of the Kaaba, y is 0 and x is
    // negative, giving 180, due south.
    double phi1 = Math.toRadians(latitude);
    double phi2 = Math.toRadians(KAABA_LATITUDE);
    double deltaLambda = Math.toRadians(KAABA_LONGITUDE - longitude);
    double y = Math.sin(deltaLambda) * Math.cos(phi2);
    double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(deltaLambda);
    return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.qibla_activity);
    configureActionBarElevation();
    setTitle(R.string.drawer_item_qibla);

    noPositionFoundLayout = findViewById(R.id.no_position_found);
    positionFoundLayout = findViewById(R.id.position_found);
    arrowView = findViewById(R.id.qibla_arrow);
    bearingText = findViewById(R.id.qibla_bearing);
    positionText = findViewById(R.id.position_text);
    calibrateText = findViewById(R.id.qibla_calibrate);
    findViewById(R.id.go_to_parameters_btn).setOnClickListener(
            v -> SupplicationNavigator.openSettings(this, getString(R.string.key_pray_time_screen)));

    orientationTracker = new OrientationTracker(this, 10);
    orientationTracker.setListener(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // A null array means no usable town; otherwise index 0 is the latitude and index 1 the
    // longitude.
    double[] coordinates = PrayerUtils.parseDoubleArray(prefs.getString(getString(R.string.key_choose_town), null));
    positionFound = coordinates != null;
    noPositionFoundLayout.setVisibility(positionFound ? View.GONE : View.VISIBLE);
    positionFoundLayout.setVisibility(positionFound ? View.VISIBLE : View.GONE);
    if (positionFound) {
      qiblaBearing = computeBearing(coordinates[0], coordinates[1]);
      // The bearing is rounded to whole degrees and formatted for the locale before it goes into
      // the label.
      bearingText.setText(String.format(getString(R.string.qibla_bearing),
              NumberFormat.getInstance().format(Math.round(qiblaBearing))));
      String locationName = prefs.getString(getString(R.string.key_chosen_town_default_name), "0");
      // The "0" default goes through isEmptyLocation. INVISIBLE hides the name but keeps its space
      // in the layout.
      if (PrayerUtils.isEmptyLocation(locationName)) {
        positionText.setVisibility(View.INVISIBLE);
      } else {
        positionText.setVisibility(View.VISIBLE);
        positionText.setText(locationName);
      }
      // The arrow is drawn at once from the tracker's current azimuth, treated as north when NaN,
      // before live readings begin.
      updateArrow(orientationTracker.getAzimuth());
      orientationTracker.start();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (positionFound) orientationTracker.stop();
  }

  /** Before any reading the phone is taken to face north. */
  private void updateArrow(double azimuth) {
    // With a bearing of 60 and the phone facing 90, the arrow turns to -30, which is 30 degrees to
    // the left.
    arrowView.setRotation((float) (qiblaBearing - (Double.isNaN(azimuth) ? 0 : azimuth)));
  }

  @Override
  public void notifyAzimuth(double azimuth, int accuracy) {
    updateArrow(azimuth);
    // Every azimuth reading also refreshes the calibration hint.
    notifyAccuracy(accuracy);
  }

  @Override
  public void notifyAccuracy(int accuracy) {
    // MEDIUM and HIGH hide the hint; LOW, UNRELIABLE and any lower status show it.
    calibrateText.setVisibility(accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM ? View.VISIBLE : View.GONE);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }
}
