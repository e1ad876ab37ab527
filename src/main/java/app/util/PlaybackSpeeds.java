/*
 * The parallel arrays list each playback speed and its labels at the same index.
 */
package app.util;

public class PlaybackSpeeds {

    public static final float[] speedValues= {0.5f, 0.75f, 1, 1.5f, 2};
    public static final String[] speedLabels= {"x0.5", "x0.75", "x1", "x1.5", "x2"};
    public static final String[] shortLabels= {"1", "2", "3", "\u221E", "C"};

    /**
     * The index is a double, so buildKey("speed", 2) yields "speed_2.0".
     */
    public static String buildKey(String prefKeyAppendix, double index){
        return prefKeyAppendix + "_" + String.valueOf(index);
    }
}
