/*
 * Converts frames between packed pixels, planar YUV and RGB held in int arrays, with mode choosing
 * the conversion that accept performs. Mode 0 turns three-value pixels into a luma plane plus one
 * chroma pair per two horizontal pixels; mode 1 turns that layout into B, G, R triples; mode 3
 * does the same for full-resolution chroma; mode 2 and the default copy luma and average chroma
 * down over rows, or over rows and columns. The shift field scales samples by powers of two: left
 * in mode 0, right in modes 1 and 3, and by its sign otherwise.
 */
package app.log;

import image.ImagePlane;

public final class YuvFrameConverter implements FrameTransform {

    /**
     * Values 0 to 3 select distinct conversions; any other value takes the default branch.
     */
    public final int mode;
    /**
     * Number of bits to scale samples by; the direction depends on the mode.
     */
    public final int shift;

    /**
     * Arguments arrive as (shift, mode), the reverse of the field order.
     */
    public YuvFrameConverter(int shift, int mode) {
        this.mode = mode;
        this.shift = shift;
    }

    /**
     * Downsamples a plane by 2 in both directions, writing (stride/2)*(rows/2) values; stride must
     * be even and src must hold rows*stride values, and an odd last row is ignored. Example: 10,
     * 11 above 12, 13 gives (21 + 25 + 2) >> 2 = 12.
     */
    public void averageChroma(int stride, int rows, int[] src, int[] dst) {
        int srcIndex = 0;
        int dstIndex = 0;
        for (int y = 0; y < rows >> 1; y++) {
            int x = 0; // col
            while (x < stride) {
                int left = src[srcIndex] + src[srcIndex + 1];
                int nextRowIndex = srcIndex + stride;
                int right = src[nextRowIndex] + src[nextRowIndex + 1]; // same pair on the next row
                int dstOffset = dstIndex++; // write a single sample
                dst[dstOffset] = (left + right + 2) >> 2; // rounded average of 4 samples
                x += 2; // 2 samples consumed per iteration
                srcIndex += 2;
            }
            srcIndex += stride; // skip the second row of the pair
        }
    }

    // Converts a single YUV pixel to RGB and writes it into rgb as B, G, R
    public static void yuvToRgb(int yInt, int uInt, int vInt, int offset, int[] rgb) {
        // Integer BT.601 limited-range form: coefficients are scaled by 256, +128 rounds and >> 8
        // divides. Example: Y=16, U=V=128 gives 0 in every channel, while Y=235 gives (219*298 +
        // 128) >> 8 = 255.
        int u = uInt - 128;
        int v = vInt - 128;
        int c = (yInt - 16) * 298;
        // G calculation has U & V factors to calculate
        int r = (c + 409 * v + 128) >> 8;
        int g = (c - 100 * u - 208 * v + 128) >> 8;
        int b = (c + 516 * u + 128) >> 8;
        // Strong colours can push results outside 0..255, so each channel is clamped before
        // storing.
        clampAndAssign(b, offset, rgb);
        clampAndAssign(g, offset + 1, rgb);
        clampAndAssign(r, offset + 2, rgb);
    }

    /**
     * Out-of-range values saturate: -5 stores 0 and 300 stores 255.
     */
    private static void clampAndAssign(int value, int to, int[] dst) {
        if (value < 0) {
            dst[to] = 0; }
        else if (value > 255) {
            dst[to] = 255; }
        else {
            dst[to] = value;
        }
    }

    /**
     * Both ImagePlane data fields must be int[][] in the shape the mode expects, or the casts and
     * indexing throw.
     */
    @Override
    public final void accept(ImagePlane input, ImagePlane output) {
        switch(this.mode) {
            case 0:
                // Input is one packed array with three values per pixel; each inner step uses two
                // pixels (six values) and produces two luma samples and one chroma pair.
                int[] packedPixels = ((int[][])input.data)[0];
                int[][] yuvPlanes = (int[][]) output.data;
                int chromaIndex = 0;
                int lumaIndex = 0;
                int packedIndex = 0;
                for (int line = 0; line < input.height; line++) {
                    // chromaIndex keeps running across lines, so the chroma planes hold width/2
                    // entries per line back to back.
                    for(int col = 0; col < input.width >> 1;) {
                        int[] uOut = yuvPlanes[1];
                        // Chroma slots are cleared before the two packPixels calls write into
                        // them.
                        uOut[chromaIndex] = 0;
                        int[] vOut = yuvPlanes[2];
                        vOut[chromaIndex] = 0;
                        // Luma for this pair sits at twice the chroma index, for example chroma 5
                        // maps to luma 10 and 11.
                        lumaIndex = chromaIndex << 1;
                        ChromaPacker.packPixels(packedPixels[packedIndex], packedPixels[packedIndex + 1], packedPixels[packedIndex + 2], yuvPlanes[0], lumaIndex, uOut, chromaIndex, vOut, chromaIndex);
                        int[] dst2 = yuvPlanes[0];
                        dst2[lumaIndex] = dst2[lumaIndex] << this.shift;
                        int p3 = packedPixels[packedIndex + 3];
                        int p5 = packedPixels[packedIndex + 5];
                        int p4 = packedPixels[packedIndex + 4];
                        packedIndex += 6;
                        ChromaPacker.packPixels(p3, p4, p5, dst2, lumaIndex + 1, yuvPlanes[1], chromaIndex, yuvPlanes[2], chromaIndex);
                        int[] dst = yuvPlanes[0];
                        dst[lumaIndex + 1] = dst[lumaIndex + 1] << this.shift;
                        int[] uScaled = yuvPlanes[1];
                        // Once both pixels are in, chroma is scaled up by shift and halved; with
                        // shift 2, a stored 100 becomes 400 >> 1 = 200.
                        uScaled[chromaIndex] = (uScaled[chromaIndex] << this.shift) >> 1;
                        int[] vScaled = yuvPlanes[2];
                        vScaled[chromaIndex] = (vScaled[chromaIndex] << this.shift) >> 1;
                        col++;
                        chromaIndex++;
                    }
                }
                break;

            case 1:
                // Reads the layout mode 0 writes: one U and V per two horizontal pixels with no
                // vertical subsampling, and writes three values per pixel.
                int[][] planarInput = (int[][])input.data;
                int[] yPlane = planarInput[0];
                int[] uPlane = planarInput[1];
                int[] vPlane = planarInput[2];
                int[] rgb = ((int[][])output.data)[0];
                int pixelIndex = 0;
                int chromaPairIndex = 0;
                for (int line = 0; line < output.height; line++) {
                    for (int col = 0; col < output.width; col += 2) {
                        // The output offset is pixelIndex * 3, so pixel 4 fills rgb[12] to
                        // rgb[14].
                        yuvToRgb(yPlane[pixelIndex] >> this.shift, uPlane[chromaPairIndex] >> this.shift, vPlane[chromaPairIndex] >> this.shift, pixelIndex * 3, rgb);
                        yuvToRgb(yPlane[pixelIndex + 1] >> this.shift, uPlane[chromaPairIndex] >> this.shift, vPlane[chromaPairIndex] >> this.shift, (pixelIndex + 1) * 3, rgb);
                        pixelIndex += 2; // two luma samples share one chroma pair
                        chromaPairIndex++; // moving along u, v
                    }
                }
                break;

            case 2:
                // Keeps chroma width and halves chroma height by averaging each pair of rows,
                // rounding halves up: 100 over 103 gives (203 + 1) >> 1 = 102.
                int[][] inputPlanes = (int[][])input.data;
                int[] yInput = inputPlanes[0];
                int[] uInput = inputPlanes[1];
                int[] vInput = inputPlanes[2];
                int[][] outputPlanes = (int[][])output.data;
                int[] yOutput = outputPlanes[0];
                int[] uOutput = outputPlanes[1];
                int[] vOutput = outputPlanes[2];
                // The luma copy needs width*height values with no row padding.
                System.arraycopy(yInput, 0, yOutput, 0, input.width * input.height);
                int uStride = input.getStride(1);
                int uRows = input.getRows(1);
                for (int uRow = 0, dstUIndex = 0, srcUIndex = 0; uRow < uRows / 2; ) {
                    for (int col = 0; col < uStride; ) {
                        int top = uInput[srcUIndex];
                        int bottom = uInput[srcUIndex + uStride];
                        int outIndex = dstUIndex++;
                        uOutput[outIndex] = top + bottom + 1 >> 1;
                        col++;
                        srcUIndex++;
                    }
                    // Skips the second row of the pair just consumed.
                    srcUIndex += uStride;
                    uRow++;
                }
                int vStride = input.getStride(2);
                int vRows = input.getRows(2);
                for (int vRow = 0, dstVIndex = 0, srcVIndex = 0; vRow < vRows / 2; ) {
                    for (int col = 0; col < vStride; ) {
                        int top = vInput[srcVIndex];
                        int bottom = vInput[srcVIndex + vStride];
                        int outIndex = dstVIndex++;
                        vOutput[outIndex] = top + bottom + 1 >> 1;
                        col++;
                        srcVIndex++;
                    }
                    srcVIndex += vStride;
                    vRow++;
                }
                int shift = this.shift;
                // A negative shift scales up by its magnitude and a positive one scales down,
                // while zero leaves values as computed; the loops cover whole output arrays,
                // including any slots past those written above.
                if(shift < 0) {
                    int upShift = 0 - shift;
                    for(int k = 0; k < yOutput.length; k++) {
                        yOutput[k] = yOutput[k] << upShift;
                    }
                    for(int k = 0; k < uOutput.length; k++) {
                        uOutput[k] = uOutput[k] << upShift;
                    }
                    for(int k = 0; k < vOutput.length; k++) {
                        vOutput[k] = vOutput[k] << upShift;
                    }
                }else if(shift > 0) {
                    for(int k = 0; k < yOutput.length; k++) {
                        yOutput[k] = yOutput[k] >> shift;
                    }
                    for(int k = 0; k < uOutput.length; k++) {
                        uOutput[k] = uOutput[k] >> shift;
                    }
                    for(int k = 0; k < vOutput.length; k++) {
                        vOutput[k] = vOutput[k] >> shift;
                    }
                }
                break;

            case 3:
                // Full-resolution chroma: each pixel reads its own U and V at the same index as
                // its Y.
                int[][] pixelPlanes = (int[][])input.data;
                int[] yPixels = pixelPlanes[0];
                int[] uPixels = pixelPlanes[1];
                int[] vPixels = pixelPlanes[2];
                int[] rgbPixel = ((int[][])output.data)[0];
                int sampleIndex = 0;
                int rgbOffset = 0;
                for (int line = 0; line < output.height; line++) {
                    for(int col = 0; col < output.width; ) {
                        int u = uPixels[sampleIndex] >> this.shift;
                        int v = vPixels[sampleIndex] >> this.shift;
                        yuvToRgb(yPixels[sampleIndex] >> this.shift, u, v, rgbOffset, rgbPixel);
                        col++; // pixel iterate
                        sampleIndex++;
                        rgbOffset += 3;
                    }
                } break;

            default:
                // Luma is copied as is, chroma is reduced to a quarter of its samples by
                // averageChroma, and then every plane is rescaled by shift as in mode 2.
                int lumaCount = input.width * input.height;
                int[][] srcPlanes = (int[][])input.data;
                int[][] dstPlanes = (int[][])output.data;
                System.arraycopy(srcPlanes[0], 0, dstPlanes[0], 0, lumaCount);
                averageChroma(input.getStride(1), input.getRows(1), srcPlanes[1], dstPlanes[1]);
                averageChroma(input.getStride(2), input.getRows(2), srcPlanes[2], dstPlanes[2]);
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
                    // Returning here ends accept just as the break below does.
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
