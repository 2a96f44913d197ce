package global.omemo.app.miniapps.run;

import static global.omemo.app.miniapps.MiniAppTesting.context;

import java.lang.reflect.Field;
import java.util.Arrays;

/** Test support for runs: a fresh run store per test, and runs made on the portal as a crew's device does. */
final class RunTesting {

    private RunTesting() {}

    /** Forgets the store singleton, which would outlive the test's application. */
    static void freshStore() throws Exception {
        final Field instance = RunDb.class.getDeclaredField("instance");
        instance.setAccessible(true);
        final RunDb current = (RunDb) instance.get(null);
        if (current != null) current.close();
        instance.set(null, null);
        context().deleteDatabase("omemo_run.db");
    }

    /** A run with a pickup and a drop-off created on the portal by this device, taken in locally. */
    static RunClient.ServerRun serverRun(String label) throws Exception {
        final RunClient.ServerRun run = RunClient.createRun(context(), label, Arrays.asList(),
                Arrays.asList(new RunClient.StopInput(1, "PICKUP", "Central Bank"),
                        new RunClient.StopInput(2, "DROPOFF", "Store 12")));
        RunActivity.ingest(context(), run);
        return run;
    }
}
