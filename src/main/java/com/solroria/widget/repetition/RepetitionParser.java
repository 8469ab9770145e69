package com.solroria.widget.repetition;

/**
 * Reads a repetition from its text form; null when the text is no repetition.
 */
public final class RepetitionParser {

    private RepetitionParser() {
    }

    public static CountRepetition parse(String description) {
        return CountRepetition.parse(description);
    }
}
