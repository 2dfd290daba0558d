/*
 * Stand-in for the action server's part: loads an action class by name as the server does, gives each input
 * not supplied the value of its template's static binding, runs consecutive calls with one session context,
 * and prints each result. Not part of the project's jar.
 */
package actionserver;

import com.iconclude.webservices.extensions.java.interfaces.ISessionContext;
import com.iconclude.webservices.extensions.java.types.ActionRequest;
import com.iconclude.webservices.extensions.java.types.ActionResult;
import com.iconclude.webservices.extensions.java.types.ActionTemplate;
import com.iconclude.webservices.extensions.java.types.Map;
import com.iconclude.webservices.extensions.java.types.MapEntry;
import com.iconclude.webservices.extensions.java.types.RASBinding;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;

/**
 * Usage: {@code ActionRunner <calls file>} or {@code ActionRunner --template <action class>}.
 * A calls file holds one block a call: a line {@code call <action class>}, then {@code name=value} lines;
 * blank lines and lines starting with # are skipped. A class name without a package is taken from
 * com.lanvezo.pas.content.commons.util.http.
 */
public class ActionRunner {
    private static final String ACTIONS_PACKAGE = "com.lanvezo.pas.content.commons.util.http.";

    public static void main(String[] args) throws Exception {
        if (args.length == 2 && args[0].equals("--template")) {
            printTemplate(loadAction(args[1]), System.out);
        } else if (args.length == 1) {
            run(Files.readAllLines(Paths.get(args[0])), System.out);
        } else {
            System.err.println("usage: ActionRunner <calls file> | --template <action class>");
            System.exit(2);
        }
    }

    public static void run(List<String> lines, PrintStream out) throws Exception {
        ISessionContext session = new Session();
        String action = null;
        Map inputs = new Map();
        for (String line : lines) {
            if (line.startsWith("call ")) {
                if (action != null) {
                    call(action, inputs, session, out);
                }
                action = line.substring(5).trim();
                inputs = new Map();
            } else if (!line.trim().isEmpty() && !line.startsWith("#")) {
                int eq = line.indexOf('=');
                inputs.add(line.substring(0, eq).trim(), line.substring(eq + 1));
            }
        }
        if (action != null) {
            call(action, inputs, session, out);
        }
    }

    /** One session's values, kept between the calls of a run. */
    public static class Session implements ISessionContext {
        private final java.util.Map<String, Object> values = new HashMap<>();

        public Object get(String name) {
            return values.get(name);
        }

        public void put(String name, Object value) {
            values.put(name, value);
        }
    }

    private static void call(String action, Map inputs, ISessionContext session, PrintStream out) throws Exception {
        ActionResult result = execute(loadAction(action), inputs, session);
        out.println("== " + action);
        out.println("returnCode: " + result.getReturnCode());
        out.println("exception: " + result.getException());
        for (MapEntry entry : result.getEntries()) {
            out.println(entry.getName() + ": " + entry.getValue());
        }
    }

    /** Runs an action as the server does: each input not supplied gets its static binding's value. */
    public static ActionResult execute(Object instance, Map inputs, ISessionContext session) throws Exception {
        ActionTemplate template = (ActionTemplate) instance.getClass().getMethod("getActionTemplate").invoke(instance);
        for (MapEntry parameter : template.getParameters().getEntries()) {
            RASBinding binding = (RASBinding) parameter.getValue();
            if (inputs.map(parameter.getName()) == null && binding.staticValue != null) {
                inputs.add(parameter.getName(), binding.staticValue);
            }
        }
        ActionRequest request = new ActionRequest();
        request.setParameters(inputs);
        return (ActionResult) instance.getClass()
                .getMethod("execute", ISessionContext.class, ActionRequest.class,
                        com.iconclude.webservices.extensions.java.interfaces.IActionRegistry.class)
                .invoke(instance, session, request, null);
    }

    static void printTemplate(Object action, PrintStream out) throws Exception {
        ActionTemplate template = (ActionTemplate) action.getClass().getMethod("getActionTemplate").invoke(action);
        out.println(template.getDescription());
        printMap("parameters", template.getParameters(), out);
        printMap("resultFields", template.getResultFields(), out);
        printMap("responses", template.getResponses(), out);
    }

    private static void printMap(String title, Map map, PrintStream out) {
        out.println(title + ":");
        for (MapEntry entry : map.getEntries()) {
            out.println("  " + entry.getName() + ": " + entry.getValue());
        }
    }

    private static Object loadAction(String name) throws Exception {
        String className = name.contains(".") ? name : ACTIONS_PACKAGE + name;
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
