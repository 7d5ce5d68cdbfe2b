/*
 * Converts a four-hex-digit emoji code string into a replacement string by looking it up in a
 * fixed table, and returns "〓" when the code has no entry. The table is a static map filled once
 * when the class loads. The single public method upper-cases its argument before each lookup and
 * sends debug output through LogManager. A replacement is either one character from the same
 * private-use range as the keys or a short bracketed text, so callers can get back more than one
 * character.
 */
package jp.galmerio.oshiraseshare.util;

import java.util.HashMap;

/**
 * Only static members are shown, so callers use the class without creating an instance.
 */
public class ConvertSoftbankEmoji {

	/**
	 * The map is filled by an instance initializer on an anonymous HashMap subclass, which is why
	 * the serialVersionUID warning is suppressed. Only this initializer writes to the private map,
	 * so after class loading the table stays fixed. Keys are upper-case hex text, and lookups
	 * upper-case their input to match.
	 */
	@SuppressWarnings("serial")
	private static final HashMap<String, String> hash = new HashMap<String, String>() {
		{
			// The mapping is many-to-one: these four keys and several later ones (E001, E002,
			// E004, E005) all return the same replacement character, so the original code cannot
			// be recovered from the output.
			put("E415", "\uE6F0");
			put("E056", "\uE6F0");
			put("E057", "\uE6F0");
			put("E414", "\uE6F0");
			put("E405", "\uE729");
			put("E106", "\uE726");
			put("E418", "\uE726");
			put("E417", "\uE726");
			put("E40D", "\uE72A");
			put("E40A", "\uE721");
			put("E404", "\uE753");
			put("E105", "\uE728");
			put("E409", "\uE728");
			put("E40E", "\uE725");
			put("E402", "\uE72C");
			put("E108", "\uE723");
			put("E403", "\uE720");
			put("E058", "\uE6F2");
			put("E407", "\uE6F3");
			put("E401", "\uE723");
			put("E40F", "\uE723");
			put("E40B", "\uE757");
			put("E406", "\uE72B");
			put("E413", "\uE72E");
			put("E411", "\uE72D");
			put("E412", "\uE72D");
			put("E410", "\uE6F4");
			put("E107", "\uE757");
			put("E059", "\uE6F1");
			put("E416", "\uE724");
			put("E408", "\uE701");
			put("E022", "\uE6EC");
			put("E023", "\uE6EE");
			put("E327", "\uE6EC");
			put("E328", "\uE6ED");
			put("E329", "\uE6EC");
			put("E32A", "\uE6EC");
			put("E32B", "\uE6EC");
			put("E32C", "\uE6EC");
			put("E32D", "\uE6EC");
			put("E021", "\uE702");
			put("E337", "\uE702");
			// Some keys map to bracketed plain text instead of a single character. The caller gets
			// that whole string inserted, such as the three-character "[?]", rather than one
			// glyph.
			put("E020", "[?]");
			put("E336", "[?]");
			put("E03E", "\uE6F6");
			put("E326", "\uE6FF");
			put("E32E", "\uE6FA");
			put("E32F", "[☆]");
			put("E335", "[☆]");
			put("E010", "\uE693");
			put("E011", "\uE694");
			put("E012", "\uE695");
			put("E00E", "\uE727");
			put("E00D", "\uE6FD");
			put("E420", "\uE70B");
			put("E421", "\uE700");
			put("E41E", "\uE695");
			put("E003", "\uE6F9");
			put("E41C", "\uE6F9");
			put("E419", "\uE691");
			put("E41B", "\uE692");
			// Bracketed text entries can be long and can contain full-width characters. This value
			// is nine characters, so output length is not tied to input length.
			put("E427", "[＼(^o^)／]");
			put("E422", "\uE695");
			put("E424", "\uE70B");
			put("E423", "\uE72F");
			put("E426", "[m(_ _)m]");
			put("E536", "\uE698");
			put("E201", "\uE733");
			put("E115", "\uE733");
			put("E330", "\uE708");
			put("E331", "\uE706");
			put("E13C", "\uE701");
			put("E334", "\uE6FC");
			put("E04A", "\uE63E");
			put("E04B", "\uE640");
			put("E049", "\uE63F");
			put("E048", "\uE641");
			put("E04C", "\uE69F");
			put("E13D", "\uE642");
			put("E443", "\uE643");
			put("E43E", "\uE73F");
			put("E03B", "\uE740");
			put("E030", "\uE748");
			put("E304", "\uE743");
			put("E118", "\uE747");
			put("E110", "\uE741");
			put("E04F", "\uE6A2");
			put("E052", "\uE6A1");
			put("E10B", "\uE755");
			put("E01A", "\uE754");
			put("E52A", "\uE6A1");
			put("E134", "\uE754");
			put("E523", "\uE74F");
			put("E521", "\uE74F");
			put("E055", "\uE750");
			put("E019", "\uE751");
			put("E522", "\uE751");
			put("E112", "\uE685");
			put("E34B", "\uE686");
			put("E10E", "\uE71A");
			put("E325", "\uE713");
			put("E114", "\uE6DC");
			put("E10F", "\uE6FB");
			put("E311", "\uE6FE");
			put("E018", "\uE656");
			put("E016", "\uE653");
			put("E015", "\uE655");
			put("E42A", "\uE658");
			put("E014", "\uE654");
			put("E013", "\uE657");
			put("E017", "\uE712");
			put("E135", "\uE6A3");
			put("E132", "\uE659");
			put("E043", "\uE66F");
			put("E047", "\uE672");
			put("E30C", "\uE672");
			put("E044", "\uE671");
			put("E30B", "\uE74B");
			put("E338", "\uE71E");
			put("E045", "\uE670");
			put("E046", "\uE74A");
			put("E342", "\uE749");
			put("E33E", "\uE74C");
			put("E339", "\uE74D");
			put("E120", "\uE673");
			put("E340", "\uE74C");
			put("E345", "\uE745");
			put("E136", "\uE71D");
			put("E01B", "\uE65E");
			put("E42E", "\uE65F");
			put("E159", "\uE660");
			put("E15A", "\uE65E");
			put("E01E", "\uE65B");
			put("E434", "\uE65C");
			put("E01F", "\uE65D");
			put("E435", "\uE65D");
			put("E202", "\uE661");
			put("E01C", "\uE6A3");
			put("E01D", "\uE662");
			put("E006", "\uE70E");
			put("E007", "\uE699");
			put("E13E", "\uE674");
			put("E31A", "\uE674");
			put("E314", "\uE684");
			put("E503", "\uE67C");
			put("E323", "\uE682");
			put("E11E", "\uE682");
			put("E43C", "\uE645");
			put("E034", "\uE71B");
			put("E035", "\uE71B");
			put("E31C", "\uE710");
			put("E03F", "\uE6D9");
			put("E144", "\uE6D9");
			put("E145", "\uE6D9");
			put("E12F", "\uE715");
			put("E148", "\uE683");
			put("E301", "\uE689");
			put("E313", "\uE675");
			put("E12A", "\uE68A");
			put("E00C", "\uE716");
			put("E103", "\uE6CF");
			put("E104", "\uE6CE");
			put("E00A", "\uE688");
			put("E009", "\uE687");
			put("E00B", "\uE6D0");
			put("E008", "\uE681");
			put("E03C", "\uE676");
			put("E30A", "\uE67A");
			put("E126", "\uE68C");
			put("E127", "\uE68C");
			put("E03D", "\uE677");
			put("E324", "\uE6AC");
			put("E125", "\uE67E");
			put("E502", "\uE67B");
			put("E11F", "\uE6B2");
			put("E30E", "\uE67F");
			put("E208", "\uE680");
			put("E140", "\uE66E");
			put("E31F", "\uE675");
			put("E13F", "\uE6F7");
			put("E111", "\uE6F9");
			put("E425", "\uE6ED");
			put("E001", "\uE6F0");
			put("E002", "\uE6F0");
			put("E004", "\uE6F0");
			put("E005", "\uE6F0");
			put("E04D", "\uE63E");
			put("E449", "\uE63E");
			put("E44A", "\uE63E");
			put("E44B", "\uE6B3");
			put("E033", "\uE6A4");
			put("E036", "\uE663");
			put("E038", "\uE664");
			put("E101", "\uE665");
			put("E102", "\uE665");
			put("E153", "\uE665");
			put("E14D", "\uE667");
			put("E154", "\uE668");
			put("E155", "\uE666");
			put("E156", "\uE66A");
			put("E157", "\uE73E");
			put("E158", "\uE669");
			put("E501", "\uE669");
			put("E123", "\uE6F7");
			put("E03A", "\uE66B");
			put("E14E", "\uE66D");
			put("E252", "\uE737");
			put("E14F", "\uE66C");
			put("E151", "\uE66E");
			put("E309", "[WC]");
			put("E20A", "\uE69B");
			put("E507", "\uE677");
			put("E138", "[♂]");
			put("E139", "[♀]");
			put("E02F", "\uE6BA");
			put("E024", "\uE6BA");
			put("E025", "\uE6BA");
			put("E026", "\uE6BA");
			put("E027", "\uE6BA");
			put("E028", "\uE6BA");
			put("E029", "\uE6BA");
			put("E02A", "\uE6BA");
			put("E02B", "\uE6BA");
			put("E02C", "\uE6BA");
			put("E02D", "\uE6BA");
			put("E02E", "\uE6BA");
			put("E332", "\uE6A0");
			put("E333", "[×]");
			put("E20C", "\uE68D");
			put("E20D", "\uE68F");
			put("E20E", "\uE68E");
			put("E20F", "\uE690");
			put("E236", "\uE678");
			put("E237", "\uE697");
			put("E238", "\uE696");
			put("E239", "\uE6A5");
			put("E232", "[↑]");
			put("E233", "[↓]");
			put("E234", "[→]");
			put("E235", "[←]");
			put("E23A", "[>]");
			put("E23B", "[<]");
			put("E23C", "[>>]");
			put("E23D", "[<<]");
			put("E22E", "[↑]");
			put("E22F", "[↓]");
			put("E230", "[→]");
			put("E231", "[←]");
			put("E21C", "\uE6E2");
			put("E21D", "\uE6E3");
			put("E21E", "\uE6E4");
			put("E21F", "\uE6E5");
			put("E220", "\uE6E6");
			put("E221", "\uE6E7");
			put("E222", "\uE6E8");
			put("E223", "\uE6E9");
			put("E224", "\uE6EA");
			put("E225", "\uE6EB");
			put("E210", "\uE6E0");
			put("E23F", "\uE646");
			put("E240", "\uE647");
			put("E241", "\uE648");
			put("E242", "\uE649");
			put("E243", "\uE64A");
			put("E244", "\uE64B");
			put("E245", "\uE64C");
			put("E246", "\uE64D");
			put("E247", "\uE64E");
			put("E248", "\uE64F");
			put("E249", "\uE650");
			put("E24A", "\uE651");
			put("E532", "[A]");
			put("E533", "[B]");
			put("E534", "[AB]");
			put("E535", "[O]");
			// In Java source, the doubled backslash is one backslash, so the stored value is the
			// four characters '[', '$', '\' and ']'.
			put("E149", "[$\\]");
			put("E133", "[777]");
			put("E24D", "\uE70B");
			put("E24C", "[TOP]");
			put("E212", "\uE6DD");
			put("E213", "[UP]");
			put("E214", "[COOL]");
			put("E203", "[ｺｺ]");
			put("E12E", "[VS]");
			put("E22A", "\uE73B");
			put("E22B", "\uE739");
			put("E226", "[得]");
			put("E227", "[割]");
			put("E228", "[サ]");
			put("E22C", "[指]");
			put("E22D", "[営]");
			put("E229", "\uE6D8");
			put("E215", "[有]");
			put("E216", "[無]");
			put("E217", "[月]");
			put("E218", "[申]");
			put("E30D", "[祝]");
			put("E315", "\uE734");
			put("E031", "\uE71A");
			put("E219", "\uE69C");
			put("E204", "\uE6F8");
			put("E205", "\uE6F8");
			put("E206", "\uE6F8");
			put("E21A", "\uE69C");
			put("E21B", "\uE69C");
			put("E211", "\uE6DF");
			put("E24E", "\uE731");
			put("E24F", "\uE736");
			// Last entry. Any code not listed up to here falls through to the "〓" default in the
			// lookup method.
			put("E537", "\uE732");
		}
	};

	/**
	 * 絵文字グリフをSoftbankのUnicodeからWillcomのUnicodeに変換
	 * 
	 * @param glyphStr
	 *            SoftbankのUnicode(16進文字列)
	 * @return WillcomのUnicode文字列。対応がない場合は「〓」
	 */
	public static String fromUnicodeSoftbankToUnicodeWillcomGlyph(String glyphStr) {
		// ログ
		LogManager.debugLog("glyphStr.toUpperCase()：" + glyphStr.toUpperCase());
		// Each containsKey and get call upper-cases the argument, so "e40d" and "E40D" find the
		// same entry. For example, "e40d" returns the value stored under "E40D", and an absent
		// code such as "E999" returns "〓". The debug call above builds its message even when
		// logging is off, so a null glyphStr throws NullPointerException there before any lookup.
		if (hash.containsKey(glyphStr.toUpperCase())) {
			// This logs the value that the return line looks up again.
			LogManager.debugLog("hash.get：" + hash.get(glyphStr.toUpperCase()));
		}

		// 対応がない場合は「〓」を返す
		return hash.containsKey(glyphStr.toUpperCase()) ? hash.get(glyphStr.toUpperCase()) : "〓";
	}

}
