/*
 * A checkbox that can tint its button with colours derived from three theme attributes.
 * setUseMaterialThemeColors turns the tint on or off, building the ColorStateList once and caching
 * it in tintList. onAttachedToWindow reapplies the tint when the flag is set but no button tint is
 * present.
 */
package material.checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import theme.ThemeColors;

import widget.BaseCheckBox;

public final class MaterialCheckBox extends BaseCheckBox {

	/**
	 * Row order must match the colors array built below: enabled checked, enabled unchecked,
	 * disabled checked, disabled unchecked. A negated attribute means that state is absent.
	 */
	public static final int[][] CHECKED_STATES = {
		new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
		new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked},
		new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked},
		new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked},
	};

	public ColorStateList tintList;
	public boolean useMaterialThemeColors;

	public MaterialCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private ColorStateList getMaterialThemeColorsTintList() {
		// Built on first use and then reused, so the theme attributes are resolved once per view.
		if (tintList == null) {
			int[] colors = new int[4];
			int background = ThemeColors.resolveColor(this, 2130903269);
			int alpha54 = ThemeColors.resolveColor(this, 2130903284);
			int alpha38 = ThemeColors.resolveColor(this, 2130903301);

			// The enabled checked state uses blend factor 1.0 and the enabled unchecked state uses
			// 0.54. Both disabled states use 0.38 and end up with the same colour.
			colors[0] = ThemeColors.blend(1.0F, alpha38, background);
			colors[1] = ThemeColors.blend(0.54F, alpha38, alpha54);
			colors[2] = ThemeColors.blend(0.38F, alpha38, alpha54);
			colors[3] = ThemeColors.blend(0.38F, alpha38, alpha54);

			tintList = new ColorStateList(CHECKED_STATES, colors);
		}
		return tintList;
	}

	@Override
	public final void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Applies the cached tint only when no button tint is set, so a tint set explicitly
		// elsewhere is kept.
		if (useMaterialThemeColors && getButtonTintList() == null) {
			setUseMaterialThemeColors(true);
		}
	}

	public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
		this.useMaterialThemeColors = useMaterialThemeColors;
		if (useMaterialThemeColors) {
			setButtonTintList(getMaterialThemeColorsTintList());
		} else {
			setButtonTintList(null);
		}
	}

}
