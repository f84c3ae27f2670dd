/**
 * Integer cosine and sine for angles of 256 steps per turn (0..255), scaled by a radius.
 */
public class Polar {

    /**
     * Sine of 0..64 steps (a quarter turn), scaled by 1024.
     */
    static final short SINE_TABLE[] = {
        0, 25, 50, 75, 100, 125, 150, 175, 200, 224, 249, 273, 297, 321, 345, 369,
        392, 415, 438, 460, 483, 505, 526, 548, 569, 590, 610, 630, 650, 669, 688, 706,
        724, 742, 759, 775, 792, 807, 822, 837, 851, 865, 878, 891, 903, 915, 926, 936,
        946, 955, 964, 972, 980, 987, 993, 999, 1004, 1009, 1013, 1016, 1019, 1021, 1023,
        1024, 1024
    };

    public static int sin(int angle, int radius) {
        angle &= 255;
        int s;
        if (angle <= 64) {
            s = SINE_TABLE[angle];
        } else if (angle <= 128) {
            s = SINE_TABLE[128 - angle];
        } else if (angle <= 192) {
            s = -SINE_TABLE[angle - 128];
        } else {
            s = -SINE_TABLE[256 - angle];
        }
        // Adding half of 1024 before the shift rounds to the nearest whole pixel.
        return (s * radius + 512) >> 10;
    }

    public static int cos(int angle, int radius) {
        return sin(angle + 64, radius);
    }
}
