package activation;

public final class StringSplitter {

    /**
     * Separate this string, using the char passed as separator
     * @param stringToSplit sentence to be splitted
     * @param delimeter delimeter, only its first char is used
     * @return the parts between the separators
     */
    public static String[] splitByChar(String stringToSplit, String delimeter) {

        final char delimeterChar = delimeter.charAt(0); //only the first char is used as separator

        //add an additional separator to the string to be able to use the algorithm
        stringToSplit = new StringBuffer(String.valueOf(stringToSplit)).append(delimeterChar).toString();

        // Parse stringToSplit and count delimeterChar
        int count = 0;
        int stringLength = stringToSplit.length();
        for (int i = 0; i < stringLength; i++) {
            if (stringToSplit.charAt(i) == delimeterChar) {
                count++;
            }
        }

        String[] result = new String[count];

        int last = 0;

        for (int i = 0; i < count; i++) {

            int sep_pos = stringToSplit.indexOf(delimeterChar, last);

            result[i] = stringToSplit.substring(last, sep_pos);
            last = sep_pos + 1;
        }
        return result;
    }
}
