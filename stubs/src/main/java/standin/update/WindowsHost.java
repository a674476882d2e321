/*
 * Stand-in for a Windows host, as far as the programs ask for one: the application updater
 * (base.appupd.client.Updater, Windows and macOS only) and the other callers of commons-lang's
 * SystemUtils take the operating system from os.name, which SystemUtils reads once when it loads.
 * A whole JVM started with -Dos.name=Windows does not run on this machine (the JDK's socket options
 * and JavaFX's window and font code then look for their Windows parts), so this launcher names
 * Windows only while SystemUtils loads, restores the real name and then calls the program's main.
 *
 * Start: java <JVM options> -cp <program classpath with stubs> standin.update.WindowsHost
 *        <main class> [<program arguments>]
 */
package standin.update;

import java.util.Arrays;

public class WindowsHost {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: WindowsHost <main class> [<program arguments>]");
            System.exit(2);
        }
        String osName = System.getProperty("os.name");
        System.setProperty("os.name", "Windows 10");
        try {
            Class.forName("org.apache.commons.lang3.SystemUtils", true, WindowsHost.class.getClassLoader());
        } finally {
            System.setProperty("os.name", osName);
        }
        Class.forName(args[0]).getMethod("main", String[].class)
                .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    }
}
