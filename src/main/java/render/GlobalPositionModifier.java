/*
 * Rotates the target by size times factor with the fixed arguments 180 and 90, then translates it
 * by size times factor along the first axis only, because sin 90° is 1 and sin 0° is 0.
 */
package render;

import drawing.RenderUtils;

public final class GlobalPositionModifier extends RenderUtils {
  @Override
  public final void applyTransform(TransformTarget transformTarget, float factor, float size) {
    transformTarget.rotate(size * factor, 180.0f, 90.0f);
    double sin = Math.sin(Math.toRadians(90.0f));
    double sizeValue = size;
    double factorValue = factor;
    double sinZero = Math.sin(Math.toRadians(0.0f));
    transformTarget.translate((float) (sin * sizeValue * factorValue), (float) (sinZero * sizeValue * factorValue));
  }
}
