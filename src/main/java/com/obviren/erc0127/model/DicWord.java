package com.obviren.erc0127.model;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

/**
 * A dictionary word of a book. Equal by word, so a list's contains finds it by its word.
 */
public class DicWord {
    @Getter
    @Setter
    String word;

    @Getter
    @Setter
    String meaning;

    @Getter
    @Setter
    long bookId;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(word, ((DicWord) o).getWord());
    }

    @Override
    public int hashCode() {
        return Objects.hash(word);
    }
}
