package unnamed

import androidx.compose.ui.graphics.Color

/**
 * Object properties initialise top-down, so colorMapper must stay above the first swatch that
 * calls it, or it would still be null when that swatch is built.
 */
object AppColors {

	// Maps an RGB value to an opaque Color.
	private val colorMapper: (Int) -> Color = ArgbColorMapper

	/**
	 * Arguments are plain 24-bit RGB; colorMapper adds the opaque alpha.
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
	 * The Int-channel constructor takes 0..255 per channel and defaults to opaque alpha, so this
	 * equals colorMapper(0x71E070).
	 */
	private val swatch10: Color = Color(113, 224, 112)

	val swatch11: Color = Color(255, 138, 115)

	val swatch12: Color = Color(255, 38, 15)

	val swatch13: Color = Color(168, 3, 5)

	/**
	 * Same opaque black as colorMapper(0x000000).
	 */
	val swatch14: Color = Color(0, 0, 0)

	val swatch15: Color = colorMapper(0x984062)

	val swatch16: Color = colorMapper(0xFFFFFF)

	val swatch17: Color = colorMapper(0xFFD9E2)

	val swatch18: Color = colorMapper(0x3E001E)

	val swatch19: Color = colorMapper(0x74565F)

	/**
	 * Equal values are still separate vals, so editing this one leaves swatch16, swatch24 and
	 * swatch29 unchanged.
	 */
	val swatch20: Color = colorMapper(0xFFFFFF)

	val swatch21: Color = colorMapper(0xFFD9E2)

	val swatch22: Color = colorMapper(0x2B151C)

	val swatch23: Color = colorMapper(0x7C5635)

	val swatch24: Color = colorMapper(0xFFFFFF)

	val swatch25: Color = colorMapper(0xFFDCC2)

	val swatch26: Color = colorMapper(0x2E1500)

	val swatch27: Color = colorMapper(0xBA1A1A)

	val swatch28: Color = colorMapper(0xFFDAD6)

	val swatch29: Color = colorMapper(0xFFFFFF)

	val swatch30: Color = colorMapper(0x410002)

	val swatch31: Color = colorMapper(0xFFFBFF)

	val swatch32: Color = colorMapper(0x201A1B)

	val swatch33: Color = colorMapper(0xFFFBFF)

	val swatch34: Color = colorMapper(0x201A1B)

	val swatch35: Color = colorMapper(0xF2DDE2)

	val swatch36: Color = colorMapper(0x514347)

	val swatch37: Color = colorMapper(0x837377)

	val swatch38: Color = colorMapper(0xFAEEEF)

	val swatch39: Color = colorMapper(0x352F30)

	val swatch40: Color = colorMapper(0xFFB0C9)

	val swatch41: Color = colorMapper(0x984062)

	val swatch42: Color = colorMapper(0xD5C2C6)

	val swatch43: Color = colorMapper(0x000000)

	val swatch44: Color = colorMapper(0xFFB0C9)

	val swatch45: Color = colorMapper(0x5E1133)

	val swatch46: Color = colorMapper(0x7B294A)

	val swatch47: Color = colorMapper(0xFFD9E2)

	val swatch48: Color = colorMapper(0xE2BDC7)

	val swatch49: Color = colorMapper(0x422931)

	val swatch50: Color = colorMapper(0x5A3F47)

	val swatch51: Color = colorMapper(0xFFD9E2)

	val swatch52: Color = colorMapper(0xEFBD94)

	val swatch53: Color = colorMapper(0x48290C)

	val swatch54: Color = colorMapper(0x623F20)

	val swatch55: Color = colorMapper(0xFFDCC2)

	val swatch56: Color = colorMapper(0xFFB4AB)

	val swatch57: Color = colorMapper(0x93000A)

	val swatch58: Color = colorMapper(0x690005)

	val swatch59: Color = colorMapper(0xFFDAD6)

	val swatch60: Color = colorMapper(0x201A1B)

	val swatch61: Color = colorMapper(0xEBE0E1)

	val swatch62: Color = colorMapper(0x201A1B)

	val swatch63: Color = colorMapper(0xEBE0E1)

	val swatch64: Color = colorMapper(0x514347)

	val swatch65: Color = colorMapper(0xD5C2C6)

	val swatch66: Color = colorMapper(0x9E8C90)

	val swatch67: Color = colorMapper(0x201A1B)

	val swatch68: Color = colorMapper(0xEBE0E1)

	val swatch69: Color = colorMapper(0x984062)

	val swatch70: Color = colorMapper(0xFFB0C9)

	val swatch71: Color = colorMapper(0x514347)

	val swatch72: Color = colorMapper(0x000000)
}
