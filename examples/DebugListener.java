import solnotra.zpe.core.ZPEDebugger;

import java.net.ServerSocket;

/**
 * The debugger's listening side: waits on the port for one script run under the debugger, prints
 * the variables at each breakpoint and resumes, and prints where the profile samples find it.
 *
 * java -cp target/zpe.jar examples/DebugListener.java 5005
 */
public class DebugListener {
    /**
     * The last function printed. It is null at first, so the first sample is always printed.
     */
    private static String function;

    public static void main(String[] args) throws Exception {
        ZPEDebugger.addBreakPointReachedListener((breakPoint, variables) -> {
            System.out.println("breakpoint: " + variables);
            // Resuming at once lets the script run on to its next breakpoint.
            breakPoint.resume();
        });
        ZPEDebugger.addProfileSampleListener(sample -> {
            // Samples arrive about a hundred times a second; a change of function is printed.
            if (!sample.functionName.equals(function)) {
                function = sample.functionName;
                System.out.println("profile: in function '" + function + "', " + sample.heapUsed + " bytes of heap in use");
            }
        });
        // args[0] is the port, and respond listens on it for the run.
        ZPEDebugger.respond(new ServerSocket(Integer.parseInt(args[0])));
    }
}
