/*
 * Runs the thread-pool code two ways: through TestUI.main, whose console output is captured and
 * searched, and through ThreadPoolManager's singleton pool directly. The second test sets the
 * static core size and calls init twice before submitting work, in that order. The pool found
 * under "DEFAULT" must survive the repeated init. The same singleton must run Callables on threads
 * named after that pool and refuse a pool name it never created.
 */
package cn.taldalin.threadpool4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ThreadPoolTest {

    @Test
    public void testUiRunsItsThreeTasksOnDefaultOtherAndHello() throws Exception {
        // The original stream is kept and restored in the finally block, so a failing main cannot
        // leave later tests printing into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush is on and the charset is UTF-8, so the Chinese output decodes back intact with
        // the same charset below.
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            TestUI.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String printed = captured.toString("UTF-8");
        // Tasks 1 to 3 must each print both a start line and a timing line. The whole output
        // serves as the failure message.
        for (int task = 1; task <= 3; task++) {
            assertTrue(printed, printed.contains("执行异步任务" + task));
            assertTrue(printed, printed.contains("time " + task + " = "));
        }
    }

    @Test
    public void recognizerPoolRunsTheCallsAndRefusesAnUnknownPool() throws Exception {
        // As CardRecognizer does for every card: set the core size, then init again.
        ThreadPoolConfig.CorePoolSize_1 = 1;
        ThreadPoolManager.getSingleton().init();
        // Each lookup goes through a new ThreadPoolImpl, so the test needs the pools map to be
        // shared rather than per instance. assertSame then proves the second init kept the very
        // same pool object.
        Object defaultPool = new ThreadPoolImpl().getThreadPools().get("DEFAULT");
        ThreadPoolManager.getSingleton().init();
        assertSame("a second init replaced the live pool", defaultPool, new ThreadPoolImpl().getThreadPools().get("DEFAULT"));
        List<Callable<String>> calls = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            final int n = i;
            // The loop index is copied into an effectively final local so each lambda captures its
            // own value 0, 1 or 2.
            calls.add(() -> Thread.currentThread().getName() + ":" + n);
        }
        // invokeAll returns futures in the order of the list, which is what lets future i be
        // matched against the suffix ":" + i. Tasks still running after 10 seconds are cancelled.
        List<Future<String>> futures = ThreadPoolManager.getSingleton().getThreadPool().invokeAll(calls, 10, TimeUnit.SECONDS);
        assertEquals(3, futures.size());
        for (int i = 0; i < 3; i++) {
            // get throws CancellationException for a task cancelled by the timeout, which fails
            // the test.
            String ran = futures.get(i).get();
            assertTrue(ran, ran.startsWith("DEFAULT-thread-") && ran.endsWith(":" + i));
        }

        // A pool that no createThreadPool made has no executor: submit refuses the task.
        try {
            // The two-argument submit names the target pool, and this name was never created.
            ThreadPoolManager.getSingleton().getThreadPool().submit(() -> { }, "NO_SUCH_POOL");
            fail("an unknown pool took the task");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("NO_SUCH_POOL"));
        }
    }
}
