/*
 * Maps each tier to a fixed six-colour palette and splits a tier number into bars and dots. Lookup
 * indexes a static array by tier ordinal, so the array order must match Tier's declaration order,
 * with one entry per tier.
 */
package com.melnevex.core.tier;

/**
 * Each component is an ARGB int, and Tier.label() draws its text in trimLight.
 */
public record TierStyle(
		int trimDark, int trim, int trimLight,
		int well, int rim, int mark) {

	// Opaque ARGB colours, one entry per tier in ordinal order.
	private static final TierStyle[] STYLES = {
			new TierStyle(0xFF8A4224, 0xFFC86B3A, 0xFFF3B07A, 0xFF100E0D, 0xFFC86B3A, 0xFFF3B07A),
			new TierStyle(0xFF7A5A22, 0xFFB88E3C, 0xFFE8C872, 0xFF261A0D, 0xFFB88E3C, 0xFFE8C872),
			new TierStyle(0xFF2E3032, 0xFF4E5052, 0xFF7A7C7E, 0xFF292A29, 0xFF4E5052, 0xFF7A7C7E),
			new TierStyle(0xFF46648C, 0xFF6E96C4, 0xFFAACCEC, 0xFF18222E, 0xFF6E96C4, 0xFFAACCEC),
			new TierStyle(0xFF96700A, 0xFFE8B81C, 0xFFFFE26E, 0xFF131416, 0xFFE8B81C, 0xFFE8B81C),
			new TierStyle(0xFF6C7076, 0xFFC4C8CC, 0xFFF0F2F4, 0xFF46494B, 0xFFC4C8CC, 0xFFF0F2F4),
			new TierStyle(0xFF6E3C78, 0xFFAA6EC8, 0xFFECC86E, 0xFF1F1E24, 0xFF4B6FD3, 0xFFFAECC8),
			new TierStyle(0xFF96B4D2, 0xFFD2E6F5, 0xFFFAFDFF, 0xFF0A1230, 0xFFD2E6F5, 0xFFFAFDFF),
			new TierStyle(0xFF503C8C, 0xFF8C78DC, 0xFFC8F0FA, 0xFF0A090D, 0xFF8C78DC, 0xFFECFAFF),
			new TierStyle(0xFF704C10, 0xFFD4A034, 0xFFFFE48C, 0xFF040306, 0xFFD4A034, 0xFFFFE48C) };

	public static TierStyle of(Tier tier) {
		// A STYLES array shorter than Tier.values() would throw ArrayIndexOutOfBoundsException for
		// the later tiers.
		return STYLES[tier.ordinal()];
	}

	// Tier number split into groups of five (bars) and the remainder (dots).
	public static int bars(Tier tier) {
		// Integer division, so T7 gives 7 / 5 = 1 bar and T10 gives 2.
		return tier.number() / 5;
	}

	public static int dots(Tier tier) {
		// T7 leaves 2 dots, while T5 and T10 leave 0 and show only bars.
		return tier.number() % 5;
	}
}
