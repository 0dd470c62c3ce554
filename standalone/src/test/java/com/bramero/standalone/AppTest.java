/*
 * Placeholder test that always passes, checking only that the test setup runs.
 */
package com.bramero.standalone;

import org.assertj.core.api.Assertions;
import org.junit.jupiter.api.Test;

public class AppTest {
    @Test
    public void sampleTest() {
        Assertions.assertThat(true).isTrue();
    }
}
