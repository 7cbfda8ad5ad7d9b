package com.pelrevex.javaormashcode.query;

/**
 * One page of rows. Pages count from 1, so page 3 of size 20 starts at offset 40.
 */
public record PageRequest(int pageNumber, int pageSize) {

    public int offset() {
        return (pageNumber - 1) * pageSize;
    }
}
