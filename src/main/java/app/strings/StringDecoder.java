package app.strings;

public class StringDecoder {
    // Compressed string data tables
    // Format: Index -> Offset -> Char
    // indexTable holds 32-bit start offsets, each stored as two chars (low half, high half),
    // split into segments of 4096 entries.
    // offsetTable holds char ids, split into segments of 8192 chars.
    // charTable holds the distinct chars, split into segments of 8192 chars.
    private static final String[] charTable = {
        ""
    };

    private static final String[] offsetTable = {
        ""
    };

    private static final String[] indexTable = {
        ""
    };

    /**
     * Decodes a single obfuscated string at runtime.
     * 
     * Algorithm:
     * 1. Read the start offsets of entries index and index+1 from indexTable to get the offset range
     * 2. For each position in range:
     *    a. Read charId from offsetTable
     *    b. Read char from charTable
     * 3. Concatenate and return
     * 
     * @param index Index into the indexTable (0-based)
     * @return Decoded string
     */
    public static String decodeString(int index) {
        // Decode offset range for this string
        // indexTable is split into segments of 4096 two-char entries, so we need two-level lookup
        int indexTableSegment = index / 4096;
        int indexTableOffset = index % 4096;
        
        // For end offset, we need index + 1
        int nextIndex = index + 1;
        int nextSegment = nextIndex / 4096;
        int nextOffset = nextIndex % 4096;
        
        String startEntry = indexTable[indexTableSegment];
        String endEntry = indexTable[nextSegment];
        
        int startPos = indexTableOffset * 2;
        // The tables hold no entry for this index
        if (startEntry.length() < startPos + 2 || endEntry.length() < nextOffset * 2 + 2) return "";
        int startOffset = (startEntry.charAt(startPos + 1) & 0xffff) << 16 | (startEntry.charAt(startPos) & 0xffff);
        
        int endPos = nextOffset * 2;
        int endOffset = endEntry.charAt(endPos + 1) << 16 | endEntry.charAt(endPos);
        
        // Gather characters for this string
        char[] chars = new char[endOffset - startOffset];
        
        for (int i = startOffset; i < endOffset; i++) {
            // Two-level lookup into offsetTable
            int offsetTableSegment = i / 8192;
            int offsetTableOffset = i % 8192;
            
            int charIndex = offsetTable[offsetTableSegment].charAt(offsetTableOffset) & 0xffff;
            
            // Two-level lookup into charTable
            int charTableSegment = charIndex / 8192;
            int charTableOffset = charIndex % 8192;
            
            chars[i - startOffset] = charTable[charTableSegment].charAt(charTableOffset);
        }
        
        return new String(chars);
    }
}
