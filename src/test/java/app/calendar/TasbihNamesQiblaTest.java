/*
 * Robolectric tests of three MainActivity drawer destinations. Position 6 shows the tasbih
 * fragment in place, while positions 3 and 5 start the names and qibla activities. A started
 * intent is read from the shadow activity and used to build the target, since Robolectric records
 * the start without launching it. The qibla test registers fake accelerometer and magnetometer
 * sensors before the activity starts. It then pushes readings through ShadowSensorManager and
 * checks the arrow rotation, the calibration hint and unregistering on pause.
 */
package app.calendar;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import app.rentavia.ui.TasbihFragment;
import inc.com.youbo.invocationsquotidiennes.main.activity.MainActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.NamesActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.QiblaActivity;
import inc.com.youbo.invocationsquotidiennes.main.activity.SettingsActivity;
import inc.com.youbo.invocationsquotidiennes.pro.R;

import static app.calendar.CalendarTestSupport.*;
import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TasbihNamesQiblaTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private static int bead(View root) {
        // The resource the bead drawable was created from identifies the current theme.
        return shadowOf(((ImageView) root.findViewById(R.id.tasbih_bead)).getDrawable()).getCreatedFromResId();
    }

    /** Drawer 6 counts each tap, resets, and steps through the bead themes; all kept for the next visit. */
    @Test
    public void tasbihCountsResetsAndChangesBeads() {
        returningUser(ctx, false);
        View root = shown(openDrawerItem(6).get(), TasbihFragment.class).getView();
        assertEquals("0", text(root, R.id.tasbih_count));
        assertEquals(R.drawable.tasbih_bead, bead(root));
        for (int i = 0; i < 3; i++) root.findViewById(R.id.tasbih_counter).performClick();
        assertEquals("3", text(root, R.id.tasbih_count));
        root.findViewById(R.id.tasbih_reset).performClick();
        assertEquals("0", text(root, R.id.tasbih_count));

        // One tap moves from the default bead to tasbih_bead_4 with black count text; six more
        // return to the default, so the themes cycle every seven taps.
        root.findViewById(R.id.tasbih_theme).performClick();
        assertEquals(R.drawable.tasbih_bead_4, bead(root));
        assertEquals(0xFF000000, ((TextView) root.findViewById(R.id.tasbih_count)).getCurrentTextColor());
        for (int i = 0; i < 6; i++) root.findViewById(R.id.tasbih_theme).performClick();
        assertEquals(R.drawable.tasbih_bead, bead(root));
        // Selects tasbih_bead_4 again and counts one tap, the state the reopened screen must show.
        root.findViewById(R.id.tasbih_theme).performClick();
        root.findViewById(R.id.tasbih_counter).performClick();

        // openDrawerItem builds a new MainActivity, so count 1 and the bead come from stored
        // state, not the old view.
        root = shown(openDrawerItem(6).get(), TasbihFragment.class).getView();
        assertEquals("1", text(root, R.id.tasbih_count));
        assertEquals(R.drawable.tasbih_bead_4, bead(root));
    }

    /** Drawer 3 opens the 99 names, in their order, each numbered with its transliteration. */
    @Test
    public void namesListShowsTheNinetyNineNames() {
        returningUser(ctx, false);
        MainActivity main = openDrawerItem(3).get();
        // Position 3 starts NamesActivity instead of showing a fragment; its intent is reused to
        // build it.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(NamesActivity.class.getName(), started.getComponent().getClassName());
        NamesActivity names = Robolectric.buildActivity(NamesActivity.class, started).setup().get();
        assertEquals(ctx.getString(R.string.drawer_item_names), names.getTitle().toString());
        ListView list = names.findViewById(R.id.names_list);
        assertEquals(99, list.getAdapter().getCount());
        // Each entry is an adapter position, the expected text1 and the expected text2; position p
        // is numbered p + 1.
        String[][] expected = {{"0", "الرحمن", "1. Ar-Rahman"}, {"66", "الأحد", "67. Al-Ahad"}, {"98", "الصبور", "99. As-Sabur"}};
        for (String[] name : expected) {
            View row = list.getAdapter().getView(Integer.parseInt(name[0]), null, list);
            assertEquals(name[1], text(row, android.R.id.text1));
            assertEquals(name[2], text(row, android.R.id.text2));
        }
    }

    /** Drawer 5 gives the bearing from the stored town (Paris: 119°), the arrow follows the compass; without a town the screen says so. */
    @Test
    public void qiblaBearingFromTownArrowFollowsCompass() {
        returningUser(ctx, true);
        // Both sensors are added before the activity starts, so its registration finds them.
        SensorManager sensors = ctx.getSystemService(SensorManager.class);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowSensors.addSensor(accelerometer);
        shadowSensors.addSensor(magnetometer);
        MainActivity main = openDrawerItem(5).get();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(QiblaActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<QiblaActivity> controller = Robolectric.buildActivity(QiblaActivity.class, started).setup();
        QiblaActivity qibla = controller.get();
        assertEquals(View.VISIBLE, qibla.findViewById(R.id.position_found).getVisibility());
        // The label rounds to whole degrees, and with no compass reading yet the arrow sits at the
        // raw bearing, 119.2 within 0.3.
        assertEquals("Qibla: 119°", text(qibla, R.id.qibla_bearing));
        assertEquals("Paris, France", text(qibla, R.id.position_text));
        View arrow = qibla.findViewById(R.id.qibla_arrow);
        assertEquals(119.2, arrow.getRotation(), 0.3);

        // The phone lies flat, its top 30° east of magnetic north.
        double turn = Math.toRadians(30);
        // Gravity along +z means the phone lies flat. The field (-20 sin t, 20 cos t, -40) is a
        // north field turned by t, so the heading reads 30° and the arrow shows 119.2 - 30 = 89.2.
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.81f})
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer,
                new float[]{(float) (-20 * Math.sin(turn)), (float) (20 * Math.cos(turn)), -40})
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        assertEquals(89.2, arrow.getRotation(), 0.5);
        // At high accuracy the calibration hint stays gone; the same reading at LOW accuracy shows
        // it.
        assertEquals(View.GONE, qibla.findViewById(R.id.qibla_calibrate).getVisibility());
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer,
                new float[]{(float) (-20 * Math.sin(turn)), (float) (20 * Math.cos(turn)), -40})
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_LOW).build());
        assertEquals(View.VISIBLE, qibla.findViewById(R.id.qibla_calibrate).getVisibility());
        // The compass is smoothed over the last 10 readings: 30° then 50° reads 32°.
        turn = Math.toRadians(50);
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer,
                new float[]{(float) (-20 * Math.sin(turn)), (float) (20 * Math.cos(turn)), -40})
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build());
        // 119.2 minus the smoothed 32° heading gives 87.2.
        assertEquals(87.2, arrow.getRotation(), 0.5);
        controller.pause();
        // Pausing must unregister both listeners, leaving the shadow's list empty.
        assertTrue(shadowSensors.getListeners().isEmpty());

        // With the town removed, a fresh QiblaActivity from the same intent shows the no-position
        // view.
        prefs().edit().remove(ctx.getString(R.string.key_choose_town)).commit();
        qibla = Robolectric.buildActivity(QiblaActivity.class, started).setup().get();
        assertEquals(View.VISIBLE, qibla.findViewById(R.id.no_position_found).getVisibility());
        assertEquals(View.GONE, qibla.findViewById(R.id.position_found).getVisibility());
        // The settings button starts SettingsActivity with FRAGMENT_KEY set to the prayer-times
        // screen key.
        qibla.findViewById(R.id.go_to_parameters_btn).performClick();
        Intent settings = shadowOf(qibla).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(ctx.getString(R.string.key_pray_time_screen), settings.getStringExtra("FRAGMENT_KEY"));
    }
}
