/*
 * Defines the app's fixed colours as opaque Compose Color values: loose swatches first, then
 * matching light and dark role palettes. Most entries pass a 0xRRGGBB Int through colorMapper,
 * which adds full alpha. swatch10 to swatch14 use Color's red, green, blue constructor instead.
 * All vals are set in declaration order when the object is first used. colorMapper must therefore
 * stay above every val that calls it, or those calls would find it still null.
 */
package unnamed

import androidx.compose.ui.graphics.Color

object AppColors {

	// Maps an RGB value to an opaque Color.
	private val colorMapper: (Int) -> Color = ArgbColorMapper

	/**
	 * Swatches 1 to 7 step from near-white down to near-black. In 0xF7F2F2 the red byte F7 sits
	 * just above green and blue at F2.
	 */
	private val swatch1: Color = colorMapper(0xF7F2F2)

	private val swatch2: Color = colorMapper(0xE7E2E2)

	val swatch3: Color = colorMapper(0xDED8D8)

	val swatch4: Color = colorMapper(0xD3CACA)

	private val swatch5: Color = colorMapper(0x9D9999)

	private val swatch6: Color = colorMapper(0x646161)

	private val swatch7: Color = colorMapper(0x020202)

	val swatch8: Color = colorMapper(0x029502)

	val swatch9: Color = colorMapper(0xD17617)

	/**
	 * Each argument is one channel from 0 to 255 and alpha defaults to opaque, so this form does
	 * not go through colorMapper.
	 */
	private val swatch10: Color = Color(113, 224, 112)

	val swatch11: Color = Color(255, 138, 115)

	val swatch12: Color = Color(255, 38, 15)

	val swatch13: Color = Color(168, 3, 5)

	val swatch14: Color = Color(0, 0, 0)

	/**
	 * The light palette starts here, and every role in it has a same-named Dark counterpart below.
	 */
	val primaryLight: Color = colorMapper(0x984062)

	val onPrimaryLight: Color = colorMapper(0xFFFFFF)

	val primaryContainerLight: Color = colorMapper(0xFFD9E2)

	val onPrimaryContainerLight: Color = colorMapper(0x3E001E)

	val secondaryLight: Color = colorMapper(0x74565F)

	/**
	 * Equal values are still separate vals, so editing this one leaves onPrimaryLight,
	 * onTertiaryLight and onErrorLight unchanged.
	 */
	val onSecondaryLight: Color = colorMapper(0xFFFFFF)

	val secondaryContainerLight: Color = colorMapper(0xFFD9E2)

	val onSecondaryContainerLight: Color = colorMapper(0x2B151C)

	val tertiaryLight: Color = colorMapper(0x7C5635)

	val onTertiaryLight: Color = colorMapper(0xFFFFFF)

	val tertiaryContainerLight: Color = colorMapper(0xFFDCC2)

	val onTertiaryContainerLight: Color = colorMapper(0x2E1500)

	val errorLight: Color = colorMapper(0xBA1A1A)

	val errorContainerLight: Color = colorMapper(0xFFDAD6)

	val onErrorLight: Color = colorMapper(0xFFFFFF)

	val onErrorContainerLight: Color = colorMapper(0x410002)

	val backgroundLight: Color = colorMapper(0xFFFBFF)

	val onBackgroundLight: Color = colorMapper(0x201A1B)

	val surfaceLight: Color = colorMapper(0xFFFBFF)

	val onSurfaceLight: Color = colorMapper(0x201A1B)

	val surfaceVariantLight: Color = colorMapper(0xF2DDE2)

	val onSurfaceVariantLight: Color = colorMapper(0x514347)

	val outlineLight: Color = colorMapper(0x837377)

	val inverseOnSurfaceLight: Color = colorMapper(0xFAEEEF)

	val inverseSurfaceLight: Color = colorMapper(0x352F30)

	/**
	 * This holds the same value as primaryDark, and inversePrimaryDark holds primaryLight's value.
	 * Nothing links the two schemes, so changing either primary means editing its inverse by hand.
	 */
	val inversePrimaryLight: Color = colorMapper(0xFFB0C9)

	/**
	 * Equal to primaryLight's value, just as surfaceTintDark equals primaryDark.
	 */
	val surfaceTintLight: Color = colorMapper(0x984062)

	val outlineVariantLight: Color = colorMapper(0xD5C2C6)

	/**
	 * 0x000000 maps to 0xFF000000, opaque black, because the mapper adds alpha without touching
	 * the RGB bytes.
	 */
	val scrimLight: Color = colorMapper(0x000000)

	val primaryDark: Color = colorMapper(0xFFB0C9)

	val onPrimaryDark: Color = colorMapper(0x5E1133)

	val primaryContainerDark: Color = colorMapper(0x7B294A)

	val onPrimaryContainerDark: Color = colorMapper(0xFFD9E2)

	val secondaryDark: Color = colorMapper(0xE2BDC7)

	val onSecondaryDark: Color = colorMapper(0x422931)

	val secondaryContainerDark: Color = colorMapper(0x5A3F47)

	val onSecondaryContainerDark: Color = colorMapper(0xFFD9E2)

	val tertiaryDark: Color = colorMapper(0xEFBD94)

	val onTertiaryDark: Color = colorMapper(0x48290C)

	val tertiaryContainerDark: Color = colorMapper(0x623F20)

	val onTertiaryContainerDark: Color = colorMapper(0xFFDCC2)

	val errorDark: Color = colorMapper(0xFFB4AB)

	val errorContainerDark: Color = colorMapper(0x93000A)

	val onErrorDark: Color = colorMapper(0x690005)

	val onErrorContainerDark: Color = colorMapper(0xFFDAD6)

	/**
	 * In the dark scheme, background and surface share 0x201A1B, as they share 0xFFFBFF in the
	 * light one.
	 */
	val backgroundDark: Color = colorMapper(0x201A1B)

	val onBackgroundDark: Color = colorMapper(0xEBE0E1)

	val surfaceDark: Color = colorMapper(0x201A1B)

	val onSurfaceDark: Color = colorMapper(0xEBE0E1)

	val surfaceVariantDark: Color = colorMapper(0x514347)

	val onSurfaceVariantDark: Color = colorMapper(0xD5C2C6)

	val outlineDark: Color = colorMapper(0x9E8C90)

	val inverseOnSurfaceDark: Color = colorMapper(0x201A1B)

	val inverseSurfaceDark: Color = colorMapper(0xEBE0E1)

	val inversePrimaryDark: Color = colorMapper(0x984062)

	val surfaceTintDark: Color = colorMapper(0xFFB0C9)

	val outlineVariantDark: Color = colorMapper(0x514347)

	val scrimDark: Color = colorMapper(0x000000)
}
