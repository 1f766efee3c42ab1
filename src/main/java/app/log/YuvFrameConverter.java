package app.log;

import image.ImagePlane;

/**
 * Converts between planar YUV layouts and packed RGB with channels in 0..255. mode picks the
 * conversion and shift rescales sample values. The destination arrays must already be sized.
 */
public final class YuvFrameConverter implements FrameTransform {

    public final int mode;
    public final int shift;

    /**
     * The arguments are taken as (shift, mode), the reverse of the field order.
     */
    public YuvFrameConverter(int shift, int mode) {
        this.mode = mode;
        this.shift = shift;
    }

    /**
     * Halves chroma in both directions by averaging each 2x2 block with rounding, so dst needs
     * (stride/2)*(rows/2) entries. stride must be even; with an odd row count the last row is
     * ignored. For example, 10, 12 over 14, 16 gives (22 + 30 + 2) >> 2 = 13.
     */
    public void averageChroma(int stride, int rows, int[] src, int[] dst) {
        int srcIndex1 = 0;
        int dstIndex = 0;
        for (int y = 0; y < rows >> 1; y++) {
            int x = 0; // col
            while (x < stride) {
                int left = src[srcIndex1] + src[srcIndex1 + 1];
                int srcIndex2 = srcIndex1 + stride;
                int right = src[srcIndex2] + src[srcIndex2 + 1]; // same pair on the next row
                int dstOffset = dstIndex++; // write a single sample
                dst[dstOffset] = (left + right + 2) >> 2; // rounded average of 4 samples
                x += 2; // 2 samples consumed per iteration
                srcIndex1 += 2;
            }
            srcIndex1 += stride; // skip the second row of the pair
        }
    }

    // Converts a single YUV pixel to RGB and writes it into rgb as B, G, R
    public static void yuvToRgb(int yInt, int uInt, int vInt, int i, int[] rgb) {
        // Fixed-point BT.601 video-range conversion with coefficients scaled by 256; adding 128
        // rounds before the >> 8. For example, y 235 with neutral chroma gives (219*298 + 128) >>
        // 8 = 255, and y 16 gives 0.
        int u = uInt - 128;
        int v = vInt - 128;
        int c = (yInt - 16) * 298;
        // G calculation has U & V factors to calculate
        int r = (c + 409 * v + 128) >> 8;
        int g = (c - 100 * u - 208 * v + 128) >> 8;
        int b = (c + 516 * u + 128) >> 8;
        // Out-of-range inputs push channels below 0 or above 255, so every channel is clamped.
        clampAndAssign(b, i, rgb);
        clampAndAssign(g, i + 1, rgb);
        clampAndAssign(r, i + 2, rgb);
    }

    private static void clampAndAssign(int length, int to, int[] dst) {
        if (length < 0) {
            dst[to] = 0; }
        else if (length > 255) {
            dst[to] = 255; }
        else {
            dst[to] = length;
        }
    }

    @Override
    public final void accept(ImagePlane imagePlane, ImagePlane imagePlane2) {
        switch(this.mode) {
            case 0:
                // Mode 0 reads 3 values per pixel and writes two luma samples plus one shared u
                // and v for each pixel pair. Width must be even, otherwise the input index drifts
                // by 3 values on every row.
                int[] yPlane = ((int[][])imagePlane.data)[0];
                int[][] dstPlanesY = (int[][]) imagePlane2.data;
                int yOffset = 0;
                int xFourTex2 = 0;
                int dstOffsetYfourTex = 0;
                for (int line = 0; line < imagePlane.height; line++) {
                    for(int col = 0; col < imagePlane.width >> 1;) {
                        int[] uTex2 = dstPlanesY[1];
                        // Both packPixels calls below target this same u and v slot, so the slot
                        // is cleared first.
                        uTex2[yOffset] = 0;
                        int[] vTex2 = dstPlanesY[2];
                        vTex2[yOffset] = 0;
                        xFourTex2 = yOffset << 1;
                        ChromaPacker.packPixels(yPlane[dstOffsetYfourTex], yPlane[dstOffsetYfourTex + 1], yPlane[dstOffsetYfourTex + 2], dstPlanesY[0], xFourTex2, uTex2, yOffset, vTex2, yOffset);
                        int[] dst2 = dstPlanesY[0];
                        // This mode applies shift as a left shift, the opposite direction from
                        // modes 1 and 3.
                        dst2[xFourTex2] = dst2[xFourTex2] << this.shift;
                        int p3 = yPlane[dstOffsetYfourTex + 3];
                        int p5 = yPlane[dstOffsetYfourTex + 5];
                        int p4 = yPlane[dstOffsetYfourTex + 4];
                        dstOffsetYfourTex += 6;
                        ChromaPacker.packPixels(p3, p4, p5, dst2, xFourTex2 + 1, dstPlanesY[1], yOffset, dstPlanesY[2], yOffset);
                        int[] dst = dstPlanesY[0];
                        dst[xFourTex2 + 1] = dst[xFourTex2 + 1] << this.shift;
                        int[] uPackedTex2 = dstPlanesY[1];
                        // The pair's chroma is scaled by the shift and then halved.
                        uPackedTex2[yOffset] = (uPackedTex2[yOffset] << this.shift) >> 1;
                        int[] vPackedTex2 = dstPlanesY[2];
                        vPackedTex2[yOffset] = (vPackedTex2[yOffset] << this.shift) >> 1;
                        col++;
                        yOffset++;
                    }
                }
                break;

            case 1:
                int[][] psdata1 = (int[][])imagePlane.data;
                int[] yPlane2 = psdata1[0];
                int[] uPlane = psdata1[1];
                int[] vPlane = psdata1[2];
                int[] rgb = ((int[][])imagePlane2.data)[0];
                int oddErrorTex2 = 0;
                int divTex2 = 0;
                // Mode 1 expects one u and one v per two pixels along each row, with the chroma
                // index continuing from row to row. Width must be even.
                for (int line = 0; line < imagePlane2.height; line++) {
                    for (int row = 0; row < imagePlane2.width; row += 2) {
                        // Samples are right-shifted before conversion, so shift 2 turns a 10-bit
                        // 1020 into 255. The output offset is the pixel index times 3.
                        yuvToRgb(yPlane2[oddErrorTex2] >> this.shift, uPlane[divTex2] >> this.shift, vPlane[divTex2] >> this.shift, oddErrorTex2 * 3, rgb);
                        yuvToRgb(yPlane2[oddErrorTex2 + 1] >> this.shift, uPlane[divTex2] >> this.shift, vPlane[divTex2] >> this.shift, (oddErrorTex2 + 1) * 3, rgb);
                        oddErrorTex2 += 2; // two luma samples share one chroma pair
                        divTex2++; // moving along u, v
                    }
                }
                break;

            case 2:
                int[][] psArr0 = (int[][])imagePlane.data;
                int[] psdPsArr0 = psArr0[0];
                int[] uPlanes = psArr0[1];
                int[] vPlanes = psArr0[2];
                int[][] dstData = (int[][])imagePlane2.data;
                int[] psdDstData0 = dstData[0];
                int[] psdDstData1 = dstData[1];
                int[] psdDstData2 = dstData[2];
                // Mode 2 copies luma unchanged and halves chroma vertically by averaging row pairs
                // with rounding, for example (5 + 6 + 1) >> 1 = 6.
                System.arraycopy(psdPsArr0, 0, psdDstData0, 0, imagePlane.width * imagePlane.height);
                int uStride = imagePlane.getStride(1);
                int uRows = imagePlane.getRows(1);
                // With an odd row count the last row is dropped; the destination needs
                // stride*(rows/2) entries.
                for (int uRow = 0, dstUIndex = 0, srcUIndex = 0; uRow < uRows / 2; ) {
                    for (int col = 0; col < uStride; ) {
                        int top = uPlanes[srcUIndex];
                        int bottom = uPlanes[srcUIndex + uStride];
                        int dstUIndex2 = dstUIndex++;
                        psdDstData1[dstUIndex2] = top + bottom + 1 >> 1;
                        col++;
                        srcUIndex++;
                    }
                    srcUIndex += uStride;
                    uRow++;
                }
                int vStride = imagePlane.getStride(2);
                int vRows = imagePlane.getRows(2);
                for (int vRow = 0, dstVIndex = 0, srcVIndex = 0; vRow < vRows / 2; ) {
                    for (int col = 0; col < vStride; ) {
                        int top = vPlanes[srcVIndex];
                        int bottom = vPlanes[srcVIndex + vStride];
                        int dstUIndex2 = dstVIndex++;
                        psdDstData2[dstUIndex2] = top + bottom + 1 >> 1;
                        col++;
                        srcVIndex++;
                    }
                    srcVIndex += vStride;
                    vRow++;
                }
                // A negative shift scales up by -shift bits, a positive one scales down, and zero
                // leaves the copied samples as they are. The loops cover the whole destination
                // arrays, not just the written part.
                int shift = this.shift;
                if(shift < 0) {
                    int dstVIndex = 0 - shift;
                    for(int k = 0; k < psdDstData0.length; k++) {
                        psdDstData0[k] = psdDstData0[k] << dstVIndex;
                    }
                    for(int k = 0; k < psdDstData1.length; k++) {
                        psdDstData1[k] = psdDstData1[k] << dstVIndex;
                    }
                    for(int k = 0; k < psdDstData2.length; k++) {
                        psdDstData2[k] = psdDstData2[k] << dstVIndex;
                    }
                }else if(shift > 0) {
                    for(int k = 0; k < psdDstData0.length; k++) {
                        psdDstData0[k] = psdDstData0[k] >> shift;
                    }
                    for(int k = 0; k < psdDstData1.length; k++) {
                        psdDstData1[k] = psdDstData1[k] >> shift;
                    }
                    for(int k = 0; k < psdDstData2.length; k++) {
                        psdDstData2[k] = psdDstData2[k] >> shift;
                    }
                }
                break;

            case 3:
                int[][] psdImagePlane = (int[][])imagePlane.data;
                int[] psdImagePlaneY = psdImagePlane[0];
                int[] psdU = psdImagePlane[1];
                int[] psdV = psdImagePlane[2];
                int[] rgbPixel = ((int[][])imagePlane2.data)[0];
                int pixelRow = 0;
                int rgbOffset = 0;
                // Mode 3 has one u and one v per pixel, so all three planes advance together.
                for (int line = 0; line < imagePlane2.height; line++) {
                    for(int col = 0; col < imagePlane2.width; ) {
                        int u = psdU[pixelRow] >> this.shift;
                        int v = psdV[pixelRow] >> this.shift;
                        yuvToRgb(psdImagePlaneY[pixelRow] >> this.shift, u, v, rgbOffset, rgbPixel);
                        col++; // pixel iterate
                        pixelRow++;
                        rgbOffset += 3;
                    }
                } break;

            default:
                // The default mode copies luma and averages chroma 2x2 through averageChroma.
                // shift then works as in mode 2, so shift -2 turns 200 into 800.
                int i = imagePlane.width * imagePlane.height;
                int[][] srcPlanes = (int[][])imagePlane.data;
                int[][] dstPlanes = (int[][])imagePlane2.data;
                System.arraycopy(srcPlanes[0], 0, dstPlanes[0], 0, i);
                averageChroma(imagePlane.getStride(1), imagePlane.getRows(1), srcPlanes[1], dstPlanes[1]);
                averageChroma(imagePlane.getStride(2), imagePlane.getRows(2), srcPlanes[2], dstPlanes[2]);
                int intensity = this.shift;
                if (intensity < 0) {
                    int amount = 0 - intensity;
                    int[] d = dstPlanes[0];
                    for (int k = 0; k < d.length; k++) {
                        d[k] = d[k] << amount;
                    }
                    int[] d2 = dstPlanes[1];
                    for (int k = 0; k < d2.length; k++) {
                        d2[k] = d2[k] << amount;
                    }
                    int[] d3 = dstPlanes[2];
                    for (int k = 0; k < d3.length; k++) {
                        d3[k] = d3[k] << amount;
                    }
                    return;
                } else if (intensity > 0) {
                    int[] d4 = dstPlanes[0];
                    for (int k = 0; k < d4.length; k++) {
                        d4[k] = d4[k] >> intensity;
                    }
                    int[] d5 = dstPlanes[1];
                    for (int k = 0; k < d5.length; k++) {
                        d5[k] = d5[k] >> intensity;
                    }
                    int[] d6 = dstPlanes[2];
                    for (int k = 0; k < d6.length; k++) {
                        d6[k] = d6[k] >> intensity;
                    }
                }
                break;
        }
    }
}
