// Stand-in for the support RenderScript blur intrinsic (see RenderScript.java): a separable
// Gaussian blur over the input allocation, with the intrinsic's radius range (0, 25] and its
// sigma of 0.4 * radius + 0.6. Edges repeat the border pixels.
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {

    private final RenderScript mRS;
    private float mRadius = 5f;
    private Allocation mInput;

    private ScriptIntrinsicBlur(RenderScript rs) {
        mRS = rs;
    }

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        rs.validate();
        // Rejects only null; the real create also rejects elements other than U8 and U8_4.
        if (e == null) {
            throw new IllegalArgumentException("Unsupported element type");
        }
        return new ScriptIntrinsicBlur(rs);
    }

    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25)");
        }
        mRadius = radius;
    }

    public void setInput(Allocation ain) {
        mInput = ain;
    }

    public void forEach(Allocation aout) {
        mRS.validate();
        if (mInput == null) {
            throw new IllegalStateException("No input allocation set");
        }
        if (aout.mWidth != mInput.mWidth || aout.mHeight != mInput.mHeight) {
            throw new IllegalArgumentException("Input and output allocations differ in size");
        }
        float[] kernel = kernel(mRadius);
        int width = mInput.mWidth;
        int height = mInput.mHeight;
        int[] horizontal = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                horizontal[y * width + x] = sample(mInput.mPixels, kernel, y * width, 1, x, width);
            }
        }
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                aout.mPixels[y * width + x] = sample(horizontal, kernel, x, width, y, height);
            }
        }
    }

    /**
     * Weighs the pixels of one row or column around index i; start is the offset of the line's
     * first pixel and step the distance between its pixels.
     */
    private static int sample(int[] pixels, float[] kernel, int start, int step, int i, int length) {
        int r = kernel.length / 2;
        float a = 0, red = 0, green = 0, blue = 0;
        for (int k = -r; k <= r; k++) {
            int j = Math.min(length - 1, Math.max(0, i + k));
            int color = pixels[start + j * step];
            float w = kernel[k + r];
            a += w * (color >>> 24);
            red += w * ((color >> 16) & 0xff);
            green += w * ((color >> 8) & 0xff);
            blue += w * (color & 0xff);
        }
        return (Math.round(a) << 24) | (Math.round(red) << 16) | (Math.round(green) << 8) | Math.round(blue);
    }

    private static float[] kernel(float radius) {
        float sigma = 0.4f * radius + 0.6f;
        int r = (int) Math.ceil(radius);
        float[] kernel = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) {
            kernel[i + r] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += kernel[i + r];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        return kernel;
    }
}
