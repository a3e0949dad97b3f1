/*
 * Checks, through get, three ways a future from c_2.t() can end. After p it yields that value.
 * After q, get throws an ExecutionException wrapping the very cause given. After r on another
 * future, it stays undone until that future gets a value, then yields the same value.
 */
package androidx.work.impl.utils.o;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class c_2Test {
    @Test
    public void completesWithAValueFailsWithAnExceptionOrFollowsAnotherFuture() throws Exception {
        c_2<String> future = c_2.t();
        future.p("value");
        assertEquals("value", future.get());

        c_2<String> failed = c_2.t();
        IOException cause = new IOException();
        failed.q(cause);
        try {
            failed.get();
            fail();
        } catch (ExecutionException e) {
            assertSame(cause, e.getCause());
        }

        c_2<String> follower = c_2.t();
        c_2<String> leader = c_2.t();
        follower.r(leader);
        assertFalse(follower.isDone());
        leader.p("led");
        assertEquals("led", follower.get());
    }
}
