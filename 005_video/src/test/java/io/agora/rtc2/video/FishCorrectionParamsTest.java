/*
 * Pins FishCorrectionParams to its defaults and checks that the constructor copies only the first
 * five ss coefficients into its own array. It also checks how construction fails on a short or
 * null array.
 */
package io.agora.rtc2.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class FishCorrectionParamsTest {
    @Test
    public void defaults() {
        FishCorrectionParams params = new FishCorrectionParams();
        // A delta of 0f demands exact float equality, so changing any default value by any amount
        // fails.
        assertArrayEquals(new float[]{0.49f, 0.48f, 4.5f, 31.0f, 31.0f, 1.0f},
                new float[]{params._x_center, params._y_center, params._scale_factor, params._focal_length,
                        params._pol_focal_length, params._split_height}, 0f);
        assertArrayEquals(new float[]{0.9375f, 0.0f, -2.944f, 5.7344f, -4.4564f}, params._ss, 0f);
    }

    @Test
    public void customParamsCopyFiveCoefficients() {
        float[] ss = {1f, 2f, 3f, 4f, 5f, 6f};
        FishCorrectionParams params = new FishCorrectionParams(0.5f, 0.4f, 2f, 20f, 21f, 0.5f, ss);
        // Changing the caller's array after construction must not reach params._ss, which shows
        // the values were copied.
        ss[0] = 9f;
        assertArrayEquals(new float[]{0.5f, 0.4f, 2f, 20f, 21f, 0.5f},
                new float[]{params._x_center, params._y_center, params._scale_factor, params._focal_length,
                        params._pol_focal_length, params._split_height}, 0f);
        // The sixth input coefficient, 6f, is dropped.
        assertArrayEquals(new float[]{1f, 2f, 3f, 4f, 5f}, params._ss, 0f);
    }

    @Test
    public void shortOrNullCoefficientsThrow() {
        // Reading five coefficients from a four-element array throws.
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> new FishCorrectionParams(0f, 0f, 0f, 0f, 0f, 0f, new float[4]));
        assertThrows(NullPointerException.class,
                () -> new FishCorrectionParams(0f, 0f, 0f, 0f, 0f, 0f, null));
    }
}
