/*
 * Checks that SuppressedExceptionCompat.addSuppressed attaches the second exception to the first,
 * so getSuppressed returns exactly that one.
 */
package lt.lanlelin.protegus_gator;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.compat.SuppressedExceptionCompat;

@RunWith(RobolectricTestRunner.class)
public class SuppressedExceptionCompatTest {
    @Test
    public void addsTheSuppressedException() {
        Exception e = new Exception("main");
        Exception s = new Exception("suppressed");
        new SuppressedExceptionCompat().addSuppressed(e, s);
        assertArrayEquals(new Throwable[]{s}, e.getSuppressed());
    }
}
