// Stand-in for the support RenderScript Allocation (see RenderScript.java): a copy of a bitmap's
// pixels as premultiplied ARGB, which is how an 8-bit RGBA allocation holds them.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {

    final int mWidth;
    final int mHeight;
    final int[] mPixels;

    private Allocation(int width, int height) {
        mWidth = width;
        mHeight = height;
        mPixels = new int[width * height];
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        rs.validate();
        Allocation allocation = new Allocation(bitmap.getWidth(), bitmap.getHeight());
        bitmap.getPixels(allocation.mPixels, 0, allocation.mWidth, 0, 0, allocation.mWidth, allocation.mHeight);
        for (int i = 0; i < allocation.mPixels.length; i++) {
            allocation.mPixels[i] = premultiply(allocation.mPixels[i]);
        }
        return allocation;
    }

    public void copyTo(Bitmap bitmap) {
        if (bitmap.getWidth() != mWidth || bitmap.getHeight() != mHeight) {
            throw new IllegalArgumentException("Bitmap size does not match the allocation");
        }
        int[] pixels = new int[mPixels.length];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = unpremultiply(mPixels[i]);
        }
        bitmap.setPixels(pixels, 0, mWidth, 0, 0, mWidth, mHeight);
    }

    private static int premultiply(int color) {
        int a = color >>> 24;
        if (a == 255) return color;
        int r = ((color >> 16) & 0xff) * a / 255;
        int g = ((color >> 8) & 0xff) * a / 255;
        int b = (color & 0xff) * a / 255;
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static int unpremultiply(int color) {
        int a = color >>> 24;
        if (a == 255) return color;
        if (a == 0) return 0;
        int r = Math.min(255, ((color >> 16) & 0xff) * 255 / a);
        int g = Math.min(255, ((color >> 8) & 0xff) * 255 / a);
        int b = Math.min(255, (color & 0xff) * 255 / a);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
