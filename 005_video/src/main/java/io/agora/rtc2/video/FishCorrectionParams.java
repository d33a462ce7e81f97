/*
 * Holds fisheye correction settings as public mutable floats: center, scale, two focal lengths,
 * split height and five ss coefficients. The no-argument constructor fills fixed defaults, and the
 * other takes each value from its arguments.
 */
package io.agora.rtc2.video;

public class FishCorrectionParams {
    public float _x_center;
    public float _y_center;
    public float _scale_factor;
    public float _focal_length;
    public float _pol_focal_length;
    public float _split_height;
    /**
     * Sized for exactly five coefficients, matching the five copies in each constructor.
     */
    public float[] _ss = new float[5];

    public FishCorrectionParams() {
        this._x_center = 0.49f;
        this._y_center = 0.48f;
        this._scale_factor = 4.5f;
        this._focal_length = 31.0f;
        this._pol_focal_length = 31.0f;
        this._split_height = 1.0f;
        this._ss[0] = 0.9375f;
        this._ss[1] = 0.0f;
        this._ss[2] = -2.944f;
        this._ss[3] = 5.7344f;
        this._ss[4] = -4.4564f;
    }

    public FishCorrectionParams(float x_center, float y_center, float scale_factor, float focal_length, float pol_focal_length, float split_height, float[] ss)
    {
        this._x_center = x_center;
        this._y_center = y_center;
        this._scale_factor = scale_factor;
        this._focal_length = focal_length;
        this._pol_focal_length = pol_focal_length;
        this._split_height = split_height;
        // ss must be non-null with at least five entries, or an exception is thrown; extra entries
        // are ignored, and later changes to the caller's array don't reach this object.
        this._ss[0] = ss[0];
        this._ss[1] = ss[1];
        this._ss[2] = ss[2];
        this._ss[3] = ss[3];
        this._ss[4] = ss[4];
    }
}
