/*
 * Reduces a quote symbol to a bare form. It drops one leading "^" even when overrideSymbols is
 * set; otherwise it cuts the last "." suffix unless useExchangeList is on and the exchange is in
 * EXCHANGE_CODES. Both flags are static and shared by all callers.
 */
package app.stock;

public class SymbolNormalizer {

    public static boolean overrideSymbols = false;
    public static boolean useExchangeList = false;
    public static final String[] EXCHANGE_CODES = { "NMS", "NYQ", "NGM", "NCM", "PNK", "NAS", "OBB", "NYS", "ASE",
            "PCX", "CBT", "NYB", "DJI", "NIM", "SNP" };

    public static String normalizeSymbol(String symbol, String exchange) {

        if (symbol.startsWith("^")) {
            symbol = symbol.substring(1);
        }

        if (overrideSymbols) {
            return symbol;
        }

        boolean toMatch = useExchangeList;

        if (toMatch) {
            toMatch = false;
            for (String code : EXCHANGE_CODES) {
                if (code.equals(exchange)) {
                    toMatch = true;
                    break;
                }
            }
        }

        if (!toMatch) { // use symbol suffix
            int pos = symbol.lastIndexOf(".");
            // "Z74.SI" becomes "Z74". pos > 0 leaves a symbol whose only dot is its first
            // character unchanged.
            if (pos > 0) {
                symbol = symbol.substring(0, pos);
            }
        }

        return symbol;
    }

}
