/*
 * Author equality and hashing go by email: two authors with different ids and the same email count
 * once in a HashSet.
 */
package com.bravazo.mod.rest.domain;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class AuthorTest {

    @Test
    public void authorsWithTheSameEmailAreOneInAHashSet() {
        Author first = new Author(1), again = new Author(2);
        first.setEmail("ann@demo.test");
        again.setEmail("ann@demo.test");
        assertEquals(1, new HashSet<>(Arrays.asList(first, again)).size());
    }
}
