/*
 * Type-0 LayoutSpec that also keeps the original arguments in call order. The superclass reorders
 * them, so row gets the max and column the min.
 */
package app.render;

public final class SizedLayoutSpec extends LayoutSpec {
    public final int firstValue;
    public final int secondValue;

    public SizedLayoutSpec(int primary, int secondary) {
        super(primary, secondary);
        this.firstValue = primary;
        this.secondValue = secondary;
    }
}
